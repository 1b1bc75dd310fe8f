package unnamed;

import java.util.ArrayList;

/** A menu of grouped items with one selected item; dividers may mark where groups change. */
public final class Message {
    public final ArrayList<MenuItem> items = new ArrayList<>();
    public final ArrayList<MenuItem> actionItems = new ArrayList<>();
    private final ArrayList<MenuItem> visibleItems = new ArrayList<>();
    public MenuItem selectedItem;
    public boolean groupDividers;

    /** The visible items, in order. */
    public ArrayList<MenuItem> getVisibleItems() {
        visibleItems.clear();
        for (MenuItem item : items) {
            if (item.visible) visibleItems.add(item);
        }
        return visibleItems;
    }

    /** Refills actionItems with the visible items shown as actions. */
    public void updateActionItems() {
        actionItems.clear();
        for (MenuItem item : getVisibleItems()) {
            if (item.action) actionItems.add(item);
        }
    }

    public boolean shouldShowDividers() {
        return groupDividers;
    }
}
