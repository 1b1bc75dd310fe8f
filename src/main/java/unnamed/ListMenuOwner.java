package unnamed;

import android.view.LayoutInflater;

/** What a MenuAdapter lists: the menu, and the inflater for its rows. */
public final class ListMenuOwner {
    public final MenuModel menu;
    public final LayoutInflater inflater;

    public ListMenuOwner(MenuModel menu, LayoutInflater inflater) {
        this.menu = menu;
        this.inflater = inflater;
    }
}
