package shape;

import app.privacy.ShapeData;

/**
 * Content that transforms shape data.
 */
public interface PathModifier extends Content {
    ShapeData modifyPath(ShapeData shapeData);
}
