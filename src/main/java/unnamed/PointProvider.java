/*
 * Supplies a point, as a PointF, for a given integer index.
 */
package unnamed;

import android.graphics.PointF;

public interface PointProvider {
     PointF pointAt(int i);
}
