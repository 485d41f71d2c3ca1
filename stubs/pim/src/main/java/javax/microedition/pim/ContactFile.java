/*
 * Reads contacts from a UTF-8 file rather than a device store: each non-blank line not starting
 * with '#' gives one contact whose TEL values are its '|' parts after the first.
 */
package javax.microedition.pim;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Stand-in (see PIM): the contact list read from its data file, a line per contact, NAME|TEL|TEL...
 * ('#' starts a comment line). The name tells the reader of the file whose numbers they are.
 */
final class ContactFile implements PIMList {
    private final List<Contact> contacts = new ArrayList<Contact>();
    private boolean closed;

    ContactFile(String path) throws PIMException {
        if (path == null) {
            throw new PIMException("no contact file (system property pim.contacts)");
        }
        try {
            for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
                if (line.trim().length() > 0 && !line.startsWith("#")) {
                    final String[] f = line.trim().split("\\|");
                    contacts.add(new Contact() {
                        public int countValues(int field) {
                            return field == TEL ? f.length - 1 : 0;
                        }

                        public String getString(int field, int index) {
                            return Arrays.asList(f).subList(1, countValues(field) + 1).get(index);
                        }
                    });
                }
            }
        } catch (IOException e) {
            throw new PIMException("contact file " + path + ": " + e);
        }
    }

    public Enumeration items() throws PIMException {
        if (closed) {
            throw new PIMException("list closed");
        }
        return Collections.enumeration(contacts);
    }

    public void close() throws PIMException {
        if (closed) {
            throw new PIMException("list closed");
        }
        closed = true;
    }
}
