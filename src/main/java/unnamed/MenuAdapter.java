/*
 * Adapts a host's menu items to a list view while leaving out the checked item. checkedIndex holds
 * that item's position in the menu's item list, or -1 when no item is checked. getCount and
 * getItem both shift around that position. The position is recomputed at construction and on every
 * notifyDataSetChanged, so changes to the checked item show up only after a notify.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renvaro.app.u183.R;

import java.util.ArrayList;

public final class MenuAdapter extends BaseAdapter {
    public final ListMenuOwner host;
    public int checkedIndex = -1;

    public MenuAdapter(ListMenuOwner owner) {
        this.host = owner;
        updateCheckedIndex();
    }

    /**
     * Compares by identity, and leaves -1 both when no item is checked and when the checked item
     * is not in the list.
     */
    public final void updateCheckedIndex() {
        MenuModel menuModel = this.host.menu;
        MenuItemEntry checkedItem = menuModel.checkedItem;
        if (checkedItem != null) {
            menuModel.updateItems();
            ArrayList arrayList = menuModel.items;
            int size = arrayList.size();
            for (int i = 0; i < size; i++) {
                if (arrayList.get(i) == checkedItem) {
                    this.checkedIndex = i;
                    return;
                }
            }
        }
        this.checkedIndex = -1;
    }

    @Override // android.widget.Adapter
    public final int getCount() {
        ListMenuOwner owner = this.host;
        MenuModel menuModel = owner.menu;
        menuModel.updateItems();
        int size = menuModel.items.size();
        // When an item is checked, the count is one less than the list size, because that item is
        // hidden.
        return this.checkedIndex < 0 ? size : size - 1;
    }

    @Override // android.widget.Adapter
    public final MenuItemEntry getItem(int i) {
        ListMenuOwner owner = this.host;
        MenuModel menuModel = owner.menu;
        menuModel.updateItems();
        ArrayList arrayList = menuModel.items;
        int checked = this.checkedIndex;
        // Positions at or past the hidden item move up by one. For example, with items [A, B, C]
        // and B checked, the count is 2, position 0 gives A and position 1 gives C.
        if (checked >= 0 && i >= checked) {
            i++;
        }
        return (MenuItemEntry) arrayList.get(i);
    }

    @Override // android.widget.Adapter
    public final long getItemId(int i) {
        return i;
    }

    @Override // android.widget.Adapter
    public final View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            // A recycled row view is reused as is; only a missing one is inflated, and both are
            // cast to ItemView before binding.
            view = this.host.inflater.inflate(R.layout.abc_list_menu_item_layout, viewGroup, false);
        }
        ((ItemView) view).bind(getItem(i));
        return view;
    }

    @Override // android.widget.BaseAdapter
    public final void notifyDataSetChanged() {
        // The index is recomputed before the base notify so that views redrawn by the notify see
        // the new count.
        updateCheckedIndex();
        super.notifyDataSetChanged();
    }
}
