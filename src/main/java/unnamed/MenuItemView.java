package unnamed;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.view.menu.ListMenuItemView;

/** An appcompat menu row that shows a Message item; its layout must hold the title view. */
public final class MenuItemView extends ListMenuItemView {
    public MenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(MenuItem item) {
        setTitle(item.title);
    }
}
