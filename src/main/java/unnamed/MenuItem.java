package unnamed;

/** One item of a Message menu, in a group; action items are the ones shown as actions. */
public final class MenuItem {
    public final int groupId;
    public final CharSequence title;
    public boolean visible = true;
    public boolean action;

    public MenuItem(int groupId, CharSequence title) {
        this.groupId = groupId;
        this.title = title;
    }
}
