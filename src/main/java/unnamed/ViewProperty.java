package unnamed;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Property;
import android.view.View;

public final class ViewProperty extends Property {
    public final int kind;

    /**
     * The kind fixed here decides which bounds, point or value get and set act on.
     */
    public ViewProperty(Class type, String name, int kind) {
        super(type, name);
        this.kind = kind;
    }

    @Override // android.util.Property
    public final Object get(Object target) {
        switch (this.kind) {
            // The point properties are write-only.
            case 0:
                return null;
            case 1:
                return null;
            case 2:
                return null;
            case 3:
                return null;
            case 4:
                return null;
            case 5:
                // Kinds 5 and 6 read real values: kind 5 a float through ViewBoundsHelper.impl,
                // and other kinds the view's clip bounds.
                return ViewBoundsHelper.impl.getFloatValue((View) target);
            default:
                return ((View) target).getClipBounds();
        }
    }

    @Override // android.util.Property
    public final void set(Object target, Object value) {
        switch (this.kind) {
            // Kinds 0 and 1 set the top-left and bottom-right corners of a BoundsTracker. The
            // view's bounds are applied only once both counters are equal, and then both reset to
            // 0. For example, a top-left set makes the counts 1 and 0, so nothing happens; a
            // following bottom-right set makes them 1 and 1, so the bounds are applied.
            case 0:
                BoundsTracker tracker = (BoundsTracker) target;
                PointF pointF = (PointF) value;
                // Coordinates are rounded to the nearest int with ties rounded up, so 10.5 becomes
                // 11 and -10.5 becomes -10.
                tracker.left = Math.round(pointF.x);
                tracker.top = Math.round(pointF.y);
                int i2 = tracker.topLeftCount + 1;
                tracker.topLeftCount = i2;
                if (tracker.bottomRightCount == i2) {
                    ViewBoundsHelper.setLeftTopRightBottom(tracker.view, tracker.left, tracker.top, tracker.right, tracker.bottom);
                    tracker.topLeftCount = 0;
                    tracker.bottomRightCount = 0;
                    return;
                }
                return;
            case 1:
                BoundsTracker tracker2 = (BoundsTracker) target;
                PointF pointF2 = (PointF) value;
                tracker2.right = Math.round(pointF2.x);
                tracker2.bottom = Math.round(pointF2.y);
                int i3 = tracker2.bottomRightCount + 1;
                tracker2.bottomRightCount = i3;
                if (tracker2.topLeftCount == i3) {
                    ViewBoundsHelper.setLeftTopRightBottom(tracker2.view, tracker2.left, tracker2.top, tracker2.right, tracker2.bottom);
                    tracker2.topLeftCount = 0;
                    tracker2.bottomRightCount = 0;
                    return;
                }
                return;
            case 2:
                View view = (View) target;
                PointF pointF3 = (PointF) value;
                // Moves only the bottom-right corner, keeping the view's current left and top,
                // which changes the view's size.
                ViewBoundsHelper.setLeftTopRightBottom(view, view.getLeft(), view.getTop(), Math.round(pointF3.x), Math.round(pointF3.y));
                return;
            case 3:
                View view2 = (View) target;
                PointF pointF4 = (PointF) value;
                // Moves only the top-left corner, keeping the current right and bottom.
                ViewBoundsHelper.setLeftTopRightBottom(view2, Math.round(pointF4.x), Math.round(pointF4.y), view2.getRight(), view2.getBottom());
                return;
            case 4:
                View view3 = (View) target;
                PointF pointF5 = (PointF) value;
                // Moves the view while keeping its size. For example, a width of 100 and the point
                // (10.4, 20.6) give left 10, top 21 and right 110.
                int round = Math.round(pointF5.x);
                int round2 = Math.round(pointF5.y);
                ViewBoundsHelper.setLeftTopRightBottom(view3, round, round2, view3.getWidth() + round, view3.getHeight() + round2);
                return;
            case 5:
                View view4 = (View) target;
                float floatValue = ((Float) value).floatValue();
                ViewBoundsHelper.impl.setFloatValue(view4, floatValue);
                return;
            default:
                ((View) target).setClipBounds((Rect) value);
                return;
        }
    }
}
