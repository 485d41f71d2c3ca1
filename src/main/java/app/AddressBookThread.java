/*
 * Runs an address book load off the UI thread and then updates the owning PageCanvas. It clears
 * status bit 8 and stops the animation. If no items came back, it drops the item list and shows a
 * no-data prompt; otherwise it fills the list, sets its area and repaints.
 */
package app;

final class AddressBookThread extends Thread {
    private final PageCanvas owner;

    AddressBookThread(PageCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        PageCanvas.setLoader(this.owner, new AddressBookLoader());
        PageCanvas.getLoader(this.owner).load();
        this.owner.status &= ~8;
        this.owner.stopAnimation();
        if (PageCanvas.getLoader(this.owner).getItems() == null || PageCanvas.getLoader(this.owner).getItems().length == 0) {
            PageCanvas.itemListActive = false;
            this.owner.itemList = null;
            this.owner.restoreView();
            this.owner.showConfirm("温馨提示", AppConfig.noDataMessage);
        } else {
            this.owner.itemList.setItems(PageCanvas.getLoader(this.owner).getItems(), null);
            this.owner.itemList.setArea(this.owner.listArea);
            this.owner.repaint();
        }
    }
}
