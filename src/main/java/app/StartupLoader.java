package app;

/**
 * Loads the entries of the address book that PageCanvas.showAddressBook lists through StartupThread:
 * one label per telephone number, which the form's input box takes over when chosen. A phone book is
 * only reachable through the PIM API (JSR-75), which is not part of MIDP 2.0 nor of this build; without
 * it (HexinMidlet.isSupportPim false) there are no entries, and the canvas reports that there is no data.
 */
final class StartupLoader {
    private String[] items = null;

    StartupLoader() {
    }

    /**
     * Blocking; runs on StartupThread.
     */
    final void load() {
        this.items = null;
    }

    final String[] getItems() {
        return this.items;
    }
}
