/*
 * Wraps one ItemEntry that is set in the constructor and read back through getItem.
 */
package model;

import app.camera.ItemEntry;

public class ItemHolder {

    private ItemEntry item;

    public ItemHolder(ItemEntry item) {
        this.item = item;
    }

    public ItemEntry getItem() {
        return item;
    }

}
