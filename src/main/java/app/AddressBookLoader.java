package app;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

/**
 * Loads the entries of the address book that PageCanvas.showAddressBook lists through AddressBookThread:
 * one label per telephone number, which the form's input box takes over when chosen. The phone book is
 * read through the PIM API (JSR-75); without it (HexinMidlet.isSupportPim false) or on a PIM error there
 * are no entries, and the canvas reports that there is no data.
 */
final class AddressBookLoader {
    /**
     * Null until load has finished, and also when PIM is missing or failed; an empty array when
     * the book holds no numbers.
     */
    private String[] items = null;

    AddressBookLoader() {
    }

    /**
     * Blocking; runs on AddressBookThread.
     */
    final void load() {
        // Cleared first so a failed reload does not leave the previous entries in place.
        this.items = null;
        if (!HexinMidlet.isSupportPim) {
            return;
        }
        Vector numbers = new Vector();
        try {
            PIMList list = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
            try {
                for (Enumeration e = list.items(); e.hasMoreElements(); ) {
                    Contact contact = (Contact) e.nextElement();
                    for (int i = 0; i < contact.countValues(Contact.TEL); i++) {
                        numbers.addElement(contact.getString(Contact.TEL, i));
                    }
                }
            } finally {
                // Closed in finally so the list is released even when reading a contact throws.
                list.close();
            }
        } catch (PIMException e) {
            return;
        }
        this.items = new String[numbers.size()];
        numbers.copyInto(this.items);
    }

    final String[] getItems() {
        return this.items;
    }
}
