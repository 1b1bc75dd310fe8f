/*
 * Adapts a menu's items for a list view, leaving out the menu's selected item. updateHiddenIndex
 * finds that item's position in actionItems. getCount and getItem then shift around that position,
 * reading either actionItems or the visible items depending on useRawItems. notifyDataSetChanged
 * recomputes the position before refreshing the list.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.view.menu.ListMenuItemView;

import java.util.ArrayList;

public final class MenuItemAdapter extends BaseAdapter {
   public final LayoutInflater inflater;
   public final Message menu;
   public final int itemLayout;
   public final boolean useRawItems;
   // Position of the menu's selected item, which is left out of the list; -1 if there is none.
   public int hiddenIndex;
   public boolean forceShowIcon;

   public MenuItemAdapter(Message menu, LayoutInflater inflater, boolean useRawItems, int itemLayout) {
      this.useRawItems = useRawItems;
      this.inflater = inflater;
      this.menu = menu;
      this.itemLayout = itemLayout;
      this.hiddenIndex = -1;
      this.updateHiddenIndex();
   }

   /**
    * Matches the selected item by identity. If there is no selected item or it isn't found,
    * hiddenIndex is reset to -1.
    */
   public final void updateHiddenIndex() {
      MenuItem selected = this.menu.selectedItem;
      if (selected != null) {
         this.menu.updateActionItems();
         ArrayList items = this.menu.actionItems;
         int idx = 0;

         for(int size = items.size(); idx < size; ++idx) {
            if (items.get(idx) == selected) {
               this.hiddenIndex = idx;
               return;
            }
         }
      }

      this.hiddenIndex = -1;
   }

   @Override
   public final MenuItem getItem(int position) {
      ArrayList items;
      if (this.useRawItems) {
         this.menu.updateActionItems();
         items = this.menu.actionItems;
      } else {
         items = this.menu.getVisibleItems();
      }
      // Positions at or past the hidden index shift by one. For example, with hiddenIndex 2,
      // position 1 reads item 1 and position 2 reads item 3.
      return (MenuItem)items.get(this.hiddenIndex >= 0 && position >= this.hiddenIndex ? position + 1 : position);
   }

   @Override
   public final long getItemId(int position) {
      return position;
   }

   @Override
   public final int getCount() {
      ArrayList items;
      if (this.useRawItems) {
         this.menu.updateActionItems();
         items = this.menu.actionItems;
      } else {
         items = this.menu.getVisibleItems();
      }
      int size = items.size();
      if (this.hiddenIndex < 0) {
         return size;
      } else {
         // One row fewer, because the hidden item is skipped.
         return size - 1;
      }
   }

   @Override
   public final View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      if (convertView == null) {
         view = this.inflater.inflate(this.itemLayout, parent, false);
      }

      int groupId = this.getItem(position).groupId;
      // A divider appears only where the group changes from the previous row. Row 0 compares with
      // itself, so it never gets one.
      int previousGroupId = position > 0 ? this.getItem(position - 1).groupId : groupId;
      // The inflated layout must be both a ListMenuItemView and a MenuItemView, or these casts
      // throw.
      ListMenuItemView listItemView = (ListMenuItemView)view;
      listItemView.setGroupDividerEnabled(this.menu.shouldShowDividers() && groupId != previousGroupId);
      MenuItemView itemView = (MenuItemView)view;
      if (this.forceShowIcon) {
         listItemView.setForceShowIcon(true);
      }

      itemView.bind(this.getItem(position));
      return view;
   }

   @Override
   public final void notifyDataSetChanged() {
      // The hidden index is updated first, so the list reads its count and items with the current
      // selection.
      this.updateHiddenIndex();
      super.notifyDataSetChanged();
   }
}
