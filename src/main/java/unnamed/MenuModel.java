package unnamed;

import java.util.ArrayList;

/** A menu's entries; items holds the visible ones once updateItems has run. */
public final class MenuModel {
    public final ArrayList<MenuItemEntry> entries = new ArrayList<>();
    public final ArrayList<MenuItemEntry> items = new ArrayList<>();
    public MenuItemEntry checkedItem;

    /** Refills items with the visible entries, in order. */
    public void updateItems() {
        items.clear();
        for (MenuItemEntry entry : entries) {
            if (entry.visible) items.add(entry);
        }
    }
}
