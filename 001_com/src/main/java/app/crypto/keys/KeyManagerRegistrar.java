/*
 * Registers the HMAC and AES-CMAC key managers and the Mac primitive wrapper with the Registry.
 * This happens once when the class is initialised, and again on each explicit call to register.
 */
package app.crypto.keys;

import com.google.crypto.tink.proto.RegistryConfig;

import crypto.KeyTypeManager;
import crypto.Mac;
import crypto.Registry;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;

public final class KeyManagerRegistrar {
    static {
        KeyTypeManager.PrimitiveFactory[] factories = {new HmacPrimitiveFactory(Mac.class)};
        HashMap hashMap = new HashMap();
        KeyTypeManager.PrimitiveFactory factory = factories[0];
        Class cls = factory.clazz;
        if (!hashMap.containsKey(cls)) {
            hashMap.put(cls, factory);
            Collections.unmodifiableMap(hashMap);
            RegistryConfig.getDefaultInstance();
            try {
                register();
            } catch (GeneralSecurityException e) {
                // Because register runs during class initialisation, its failure makes the class
                // unusable, and later uses throw NoClassDefFoundError.
                throw new ExceptionInInitializerError(e);
            }
        } else {
            throw new IllegalArgumentException("KeyTypeManager constructed with duplicate factories for primitive " + cls.getCanonicalName());
        }
    }

    public static void register() throws GeneralSecurityException {
        Registry.registerKeyManager(new HmacKeyManager(new KeyTypeManager.PrimitiveFactory[]{new HmacPrimitiveFactory(Mac.class)}), true);
        Registry.registerKeyManager(new AesCmacKeyManager(new KeyTypeManager.PrimitiveFactory[]{new AesCmacPrimitiveFactory(Mac.class)}), true);
        Registry.registerPrimitiveWrapper(new PrimitiveClassProvider());
    }
}
