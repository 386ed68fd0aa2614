/*
 * Ties the HmacKey type to the Mac primitive through the base factory.
 */
package app.crypto.keys;

import com.google.crypto.tink.proto.HmacKey;

import crypto.KeyTypeManager;
import crypto.Mac;

public final class HmacPrimitiveFactory extends KeyTypeManager.PrimitiveFactory<Mac, HmacKey> {
    public HmacPrimitiveFactory(Class cls) {
        super(cls);
    }
}
