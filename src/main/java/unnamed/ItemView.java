package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The row of R.layout.abc_list_menu_item_layout: shows one menu entry's title. */
public final class ItemView extends TextView {
    public ItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(MenuItemEntry entry) {
        setText(entry.title);
    }
}
