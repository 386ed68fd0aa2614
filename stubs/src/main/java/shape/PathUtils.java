/*
 * Stand-in for the vendor widget library's path helper shape.PathUtils, which no registry serves:
 * the vendor draws a smoothed rounded rectangle; this adds Android's plain rounded rectangle.
 */
package shape;

import android.graphics.Path;
import android.graphics.RectF;

public final class PathUtils {

    private PathUtils() {
    }

    public static Path addRoundRect(Path path, RectF rect, float radius) {
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        return path;
    }
}
