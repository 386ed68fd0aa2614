/*
 * Stand-in for the vendor KMS SDK's service scheme com.lorvirel.crypto.scheme.ServiceBasedKMS, which
 * no registry serves. The real scheme binds the device's KMS system service and streams data through
 * its transport cipher; this host has no such service, so making the scheme fails as the real one
 * does when the service is missing.
 */
package com.lorvirel.crypto.scheme;

import com.lorvirel.crypto.entity.ConfigureEntity;

import java.io.InputStream;

public final class ServiceBasedKMS {

    public ServiceBasedKMS(ConfigureEntity entity) {
        throw new IllegalStateException("no KMS service on this device");
    }

    /** Streams {@code input} through the service's cipher in {@code mode} (Cipher.ENCRYPT_MODE or DECRYPT_MODE). */
    public InputStream newEngineTransCipher(int mode, byte[] associatedData, InputStream input, boolean withHeader) {
        throw new IllegalStateException("no KMS service on this device");
    }
}
