package javax.microedition.pim;

/**
 * Stand-in for the PIM API of JSR-75 (javax.microedition.pim), which no package registry serves: only the
 * members app.AddressBookLoader calls. The phone book it opens is a data file of made-up contacts whose path the
 * start command gives in the system property pim.contacts (start.sh: stubs/pim/contacts.txt); see ContactFile.
 */
public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    private static final PIM INSTANCE = new PIM();

    private PIM() {
    }

    public static PIM getInstance() {
        return INSTANCE;
    }

    /** The contact list, read-only: the one list this phone book has. */
    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType != CONTACT_LIST || mode != READ_ONLY) {
            throw new PIMException("only the contact list, read-only");
        }
        return new ContactFile(System.getProperty("pim.contacts"));
    }
}
