package unnamed;

/** One row of a MenuModel; hidden rows are left out of its items. */
public final class MenuItemEntry {
    public final CharSequence title;
    public boolean visible = true;

    public MenuItemEntry(CharSequence title) {
        this.title = title;
    }
}
