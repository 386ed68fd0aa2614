/*
 * Builds cipher engines for a configuration that supplies a public key, choosing a codec family on
 * each call by the key's type. ECC keys go to the CipherMaterialCodec entity builders and other
 * keys go to the V1 builders. Each method turns optional serialized material or an input stream
 * into a CipherEntity and wraps its key, IV and material in an engine. When no entity is produced,
 * the method logs and returns null. The constructor rejects an empty public key and forces the
 * KeyStoreCipher singleton to exist; the class requires API 23.
 */
package com.lorvirel.crypto.scheme;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import logging.Logger2;

import com.lorvirel.crypto.api.AndesCryptoKit;
import com.lorvirel.crypto.engine.EngineAesGCMCipher;
import com.lorvirel.crypto.engine.EngineFileCipher;
import com.lorvirel.crypto.engine.EngineTransCipher;
import com.lorvirel.crypto.entity.ConfigureEntity;
import com.lorvirel.crypto.enums.EncryptKeyType;
import com.lorvirel.crypto.exception.AuthException;
import com.lorvirel.crypto.exception.SeException;

import crypto.CipherMaterialCodec;
import crypto.KeyStoreCipher;

import material.CipherEntity;

import java.io.IOException;
import java.io.InputStream;

@Keep
@RequiresApi(api = Build.VERSION_CODES.M)
public final class ServiceBasedTEE implements AndesCryptoKit {
    private static final String TAG = ServiceBasedTEE.class.getSimpleName();

    private final String mPublicKey;

    /**
     * A missing or empty public key fails construction with AuthException, so mPublicKey is
     * non-empty in every instance.
     */
    public ServiceBasedTEE(final ConfigureEntity configureEntity) throws AuthException {
        if (TextUtils.isEmpty(configureEntity.getPublicKey())) {
            Logger2.e(TAG, "init", "public key is null!");
            throw new AuthException("public key is null!");
        }
        mPublicKey = configureEntity.getPublicKey();
        // Loads the keystore cipher singleton.
        KeyStoreCipher keyStoreCipher = KeyStoreCipher.SingletonHolder.INSTANCE;
    }

    @Nullable
    @Override
    public EngineAesGCMCipher newEngineAesGCMCipher(@Nullable final byte[] cipherMaterial) {
        CipherEntity cipherEntity = null;
        // The two branches are exclusive: an exception in either one only logs and leaves
        // cipherEntity null for the check below.
        if (CipherMaterialCodec.isEccPublicKey(mPublicKey)) {
            try {
                // GCM material uses the KEYSTORE key type, while the file and trans ciphers below
                // use SE.
                cipherEntity = CipherMaterialCodec.getGcmCipherMaterialEntity(
                        EncryptKeyType.KEYSTORE,
                        mPublicKey,
                        cipherMaterial
                );
            } catch (SeException seException) {
                Logger2.e(TAG, "newEngineAesGCMCipher",
                        "ECC version failed, try V1: " + seException.getMessage());
            }
        } else {
            try {
                // The V1 builder takes an extra leading integer argument and can also throw
                // IOException, which this catch handles along with SeException.
                cipherEntity = CipherMaterialCodec.getGcmCipherMaterialEntityV1(
                        425,
                        EncryptKeyType.KEYSTORE,
                        mPublicKey,
                        cipherMaterial
                );

            } catch (IOException | SeException e) {
                Logger2.e(TAG, "newEngineAesGCMCipher",
                        "RSA version also failed :" + e.getMessage());
            }
        }
        if (cipherEntity == null) {
            Logger2.e(TAG, "newEngineAesGCMCipher", "cipher material is null!");
            return null;
        }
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
        if (CipherMaterialCodec.isEccPublicKey(mPublicKey)) {
            try {
                // Any exception from this builder is caught and logged, not only SeException as in
                // the V1 branch; file material always passes bypassOldVer as false.
                cipherEntity = CipherMaterialCodec.getCipherMaterialEntity(
                        EncryptKeyType.SE,
                        mPublicKey,
                        encryptMode,
                        cipherMaterial,
                        inputStream,
                        false
                );
            } catch (Exception exception) {
                Logger2.e(TAG, "newEngineFileCipher",
                        "ECC version failed, try V1: " + exception.getMessage());
            }
        } else {
            try {
                // The V1 builder takes no bypassOldVer argument.
                cipherEntity = CipherMaterialCodec.getCipherMaterialEntityV1(
                        425,
                        EncryptKeyType.SE,
                        mPublicKey,
                        encryptMode,
                        cipherMaterial,
                        inputStream
                );
            } catch (SeException seException) {
                Logger2.e(TAG, "newEngineFileCipher",
                        "RSA version also failed :" + seException.getMessage());
            }
        }
        // Null if the chosen builder returned null or threw.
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
            final boolean bypassOldVer
    ) {
        CipherEntity cipherEntity = null;
        if (CipherMaterialCodec.isEccPublicKey(mPublicKey)) {
            try {
                // Forwards the caller's bypassOldVer to this builder; the V1 builder below takes
                // none, though the engine still receives the flag.
                cipherEntity = CipherMaterialCodec.getCipherMaterialEntity(
                        EncryptKeyType.SE,
                        mPublicKey,
                        encryptMode,
                        cipherMaterial,
                        inputStream,
                        bypassOldVer
                );
            } catch (Exception exception) {
                Logger2.e(TAG, "newEngineTransCipher",
                        "ECC version failed, try V1: " + exception.getMessage());
            }
        } else {
            try {
                cipherEntity = CipherMaterialCodec.getCipherMaterialEntityV1(
                        425,
                        EncryptKeyType.SE,
                        mPublicKey,
                        encryptMode,
                        cipherMaterial,
                        inputStream
                );
            } catch (Exception e) {
                Logger2.e(TAG, "newEngineTransCipher",
                        "RSA version also failed :" + e.getMessage());
            }
        }
        if (cipherEntity == null) {
            Logger2.e(TAG, "newEngineTransCipher", "cipher material is null!");
            return null;
        }

        try {
            // The IV comes from the entity built by whichever codec branch ran.
            return new EngineTransCipher(
                    encryptMode,
                    cipherEntity.cipherMaterial,
                    cipherEntity.key,
                    cipherEntity.iv,
                    inputStream,
                    bypassOldVer
            );
        } catch (UnsupportedOperationException e) {
            // UnsupportedOperationException propagates; other failures are logged with their
            // message and fall through to the null return.
            throw e;
        } catch (Exception e) {
            Logger2.e(TAG, "newEngineTransCipher",
                    "newEngineTransCipher failed: " + e.getMessage());
        }
        return null;
    }
}
