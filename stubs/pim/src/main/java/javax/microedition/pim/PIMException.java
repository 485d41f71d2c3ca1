package javax.microedition.pim;

/** Stand-in (see PIM): a PIM list that cannot be opened, read or closed. */
public class PIMException extends Exception {
    /**
     * The only constructor; the JSR 75 PIMException also takes a reason code, read back with
     * getReason().
     */
    public PIMException(String detailMessage) {
        super(detailMessage);
    }
}
