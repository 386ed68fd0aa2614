/*
 * Ties the AesCmacKey type to the Mac primitive; the constructor only hands the primitive class to
 * the base factory.
 */
package app.crypto.keys;

import com.google.crypto.tink.proto.AesCmacKey;

import crypto.KeyTypeManager;
import crypto.Mac;

public final class AesCmacPrimitiveFactory extends KeyTypeManager.PrimitiveFactory<Mac, AesCmacKey> {
    public AesCmacPrimitiveFactory(Class primitiveClass) {
        super(primitiveClass);
    }
}
