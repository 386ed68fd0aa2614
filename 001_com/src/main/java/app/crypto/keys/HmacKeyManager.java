package app.crypto.keys;

import com.google.crypto.tink.proto.HmacKey;

import crypto.KeyTypeManager;

/**
 * Key manager for Tink's HmacKey proto; the type URL from getKeyType is the name the Registry
 * files it under.
 */
public final class HmacKeyManager extends KeyTypeManager<HmacKey> {
    @Override
    public final String getKeyType() {
        return "type.googleapis.com/google.crypto.tink.HmacKey";
    }

    public HmacKeyManager(KeyTypeManager.PrimitiveFactory[] factories) {
        super(factories);
    }
}
