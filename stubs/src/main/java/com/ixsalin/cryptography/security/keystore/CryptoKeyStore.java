/*
 * Stand-in for the vendor crypto SDK's key store com.ixsalin.cryptography.security.keystore.CryptoKeyStore,
 * which no registry serves: only the member the program names, b, the store's background step for a
 * key alias. The device key store behind it can't be had, and nothing in the program reads a key
 * from it, so the step has nothing to do here.
 */
package com.ixsalin.cryptography.security.keystore;

import android.content.Context;

public final class CryptoKeyStore {

    private CryptoKeyStore() {
    }

    public static void b(Context context, String alias) {
    }
}
