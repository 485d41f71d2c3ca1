package javax.microedition.pim;

/** Stand-in (see PIM): an entry of the contact list; only its telephone numbers are read. */
public interface Contact {
    int TEL = 115;

    int countValues(int field);

    String getString(int field, int index);
}
