/*
 * Holds two caches created together: passing 1 makes both Vector2D instances, and any other value
 * makes both ConcurrentHashMap instances. The fields are typed Object, so callers cast them to
 * match the value they passed.
 */
package app.routing;

import java.util.concurrent.ConcurrentHashMap;

import math.Vector2D;

public final class CachePair {
    public final Object primaryCache;

    public final Object secondaryCache;

    public CachePair(int i) {
        switch (i) {
            case 1:
                this.primaryCache = new Vector2D();
                this.secondaryCache = new Vector2D();
                break;
            default:
                this.primaryCache = new ConcurrentHashMap();
                this.secondaryCache = new ConcurrentHashMap();
                break;
        }
    }
}
