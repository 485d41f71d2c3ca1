package javax.microedition.pim;

import java.util.Enumeration;

/** Stand-in (see PIM): an open PIM list. */
public interface PIMList {
    /**
     * Only items() and close() exist here, unlike the JSR 75 PIMList, which declares many more
     * methods.
     */
    Enumeration items() throws PIMException;

    void close() throws PIMException;
}
