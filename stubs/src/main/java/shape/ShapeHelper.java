/*
 * Stand-in for the vendor widget library's shape helper shape.ShapeHelper, which no registry
 * serves: one shared Path that drawing code refills on each use (UI thread only).
 */
package shape;

import android.graphics.Path;

public final class ShapeHelper {

    public static final class ShapeHolder {
        public static final ShapeHelper shapeHelper = new ShapeHelper();

        private ShapeHolder() {
        }
    }

    private final Path path = new Path();

    private ShapeHelper() {
    }

    /** The shared path, emptied for the caller to fill. */
    public Path getPath() {
        path.reset();
        return path;
    }
}
