/*
 * Primitive wrapper for Mac; getPrimitiveClass tells the Registry which primitive type it wraps.
 */
package app.crypto.keys;

import crypto.Mac;
import crypto.PrimitiveWrapper;

import java.util.logging.Logger;

public final class PrimitiveClassProvider implements PrimitiveWrapper<Mac> {
    static {
        Logger.getLogger(PrimitiveClassProvider.class.getName());
    }

    @Override
    public final Class<Mac> getPrimitiveClass() {
        return Mac.class;
    }
}
