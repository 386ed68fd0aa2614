/*
 * Key manager for Tink's AesCmacKey proto; the type URL from getKeyType is the name the Registry
 * files it under.
 */
package app.crypto.keys;

import com.google.crypto.tink.proto.AesCmacKey;

import crypto.KeyTypeManager;

public final class AesCmacKeyManager extends KeyTypeManager<AesCmacKey> {
    @Override
    public final String getKeyType() {
        return "type.googleapis.com/google.crypto.tink.AesCmacKey";
    }

    public AesCmacKeyManager(KeyTypeManager.PrimitiveFactory[] factories) {
        super(factories);
    }
}
