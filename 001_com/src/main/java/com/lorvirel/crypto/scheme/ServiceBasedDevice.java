/*
 * Builds the three cipher engines from key material held by the platform keystore. Each factory
 * method asks CipherMaterialCodec to turn the caller's optional serialized cipher material, or for
 * the stream ciphers the input stream, into a CipherEntity holding a key, an IV and the material
 * to store. It then wraps those values in an engine. Every method reports failure by logging and
 * returning null, so callers must check the result. The constructor only forces the KeyStoreCipher
 * singleton to exist before any factory call and never reads its configuration; the class requires
 * API 23.
 */
package com.lorvirel.crypto.scheme;

import android.os.Build;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import logging.Logger2;

import com.lorvirel.crypto.api.AndesCryptoKit;
import com.lorvirel.crypto.engine.EngineAesGCMCipher;
import com.lorvirel.crypto.engine.EngineFileCipher;
import com.lorvirel.crypto.engine.EngineTransCipher;
import com.lorvirel.crypto.entity.ConfigureEntity;
import com.lorvirel.crypto.enums.EncryptKeyType;
import com.lorvirel.crypto.exception.SeException;

import crypto.CipherMaterialCodec;
import crypto.KeyStoreCipher;

import material.CipherEntity;

import java.io.InputStream;

@Keep
@RequiresApi(api = Build.VERSION_CODES.M)
public final class ServiceBasedDevice implements AndesCryptoKit {
    private static final String TAG = ServiceBasedDevice.class.getSimpleName();

    public ServiceBasedDevice(@NonNull final ConfigureEntity configureEntity) {
        // Loads the keystore cipher singleton.
        KeyStoreCipher keyStoreCipher = KeyStoreCipher.SingletonHolder.INSTANCE;
    }

    @Nullable
    @Override
    public EngineAesGCMCipher newEngineAesGCMCipher(@Nullable final byte[] cipherMaterial) {
        CipherEntity cipherEntity = null;
        try {
            // No public key is passed, so the result depends only on the KEYSTORE key type and on
            // cipherMaterial, which may be null.
            cipherEntity = CipherMaterialCodec.getGcmCipherMaterialEntity(
                    EncryptKeyType.KEYSTORE,
                    null,
                    cipherMaterial
            );
        } catch (SeException seException) {
            // A codec failure is only printed; cipherEntity stays null and the check below turns
            // that into a null return.
            seException.printStackTrace();
        }
        if (cipherEntity == null) {
            Logger2.e(TAG, "newEngineAesGCMCipher", "cipher material is null!");
            return null;
        }
        // The GCM engine takes the key first and the material second, while the file and trans
        // engines below take the material before the key.
        return new EngineAesGCMCipher(
                cipherEntity.key,
                cipherEntity.cipherMaterial
        );
    }

    @Nullable
    @Override
    public EngineFileCipher newEngineFileCipher(
            final int encryptMode,
            @Nullable final byte[] cipherMaterial,
            @Nullable final InputStream inputStream,
            final int bufferSize
    ) {
        CipherEntity cipherEntity = null;
        try {
            // The final false is the bypassOldVer flag, fixed off for file ciphers; the same input
            // stream goes both to the codec and to the engine.
            cipherEntity = CipherMaterialCodec.getCipherMaterialEntity(
                    EncryptKeyType.KEYSTORE,
                    null,
                    encryptMode,
                    cipherMaterial,
                    inputStream,
                    false
            );
        } catch (SeException seException) {
            seException.printStackTrace();
        }
        if (cipherEntity == null) {
            Logger2.e(TAG, "newEngineFileCipher", "cipher material is null!");
            return null;
        }
        return new EngineFileCipher(
                encryptMode,
                cipherEntity.cipherMaterial,
                cipherEntity.key,
                inputStream,
                bufferSize
        );
    }

    @Nullable
    @Override
    public EngineTransCipher newEngineTransCipher(
            final int encryptMode,
            @Nullable final byte[] cipherMaterial,
            @Nullable final InputStream inputStream,
            final boolean bypassOldVer) {
        CipherEntity cipherEntity = null;
        try {
            // This is the same codec call as the file cipher, except that the caller's
            // bypassOldVer is forwarded and the entity's IV is handed to the engine.
            cipherEntity = CipherMaterialCodec.getCipherMaterialEntity(
                    EncryptKeyType.KEYSTORE,
                    null,
                    encryptMode,
                    cipherMaterial,
                    inputStream,
                    bypassOldVer
            );
        } catch (SeException seException) {
            seException.printStackTrace();
        }
        if (cipherEntity == null) {
            Logger2.e(TAG, "newEngineTransCipher", "cipher material is null!");
            return null;
        }
        try {
            return new EngineTransCipher(
                    encryptMode,
                    cipherEntity.cipherMaterial,
                    cipherEntity.key,
                    cipherEntity.iv,
                    inputStream,
                    bypassOldVer
            );
        } catch (UnsupportedOperationException e) {
            // UnsupportedOperationException escapes to the caller, while any other construction
            // error is printed, logged and mapped to null.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.e(TAG, "newEngineTransCipher", "new Engine failed!");
            return null;
        }
    }
}
