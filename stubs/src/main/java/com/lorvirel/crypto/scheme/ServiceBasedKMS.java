/*
 * Stand-in for the vendor KMS SDK's service scheme com.lorvirel.crypto.scheme.ServiceBasedKMS, which
 * no registry serves. The real scheme binds the device's KMS system service and streams data through
 * its transport cipher; this host has no such service, so here the transport cipher passes the bytes
 * through unchanged in both modes: no crypto, no key (the config server on this machine reads and
 * answers plain JSON).
 */
package com.lorvirel.crypto.scheme;

import com.lorvirel.crypto.entity.ConfigureEntity;

import java.io.InputStream;

public final class ServiceBasedKMS {

    public ServiceBasedKMS(ConfigureEntity entity) {
    }

    /** Streams {@code input} through the transport cipher in {@code mode} (Cipher.ENCRYPT_MODE or DECRYPT_MODE): the same bytes. */
    public InputStream newEngineTransCipher(int mode, byte[] associatedData, InputStream input, boolean withHeader) {
        return input;
    }
}
