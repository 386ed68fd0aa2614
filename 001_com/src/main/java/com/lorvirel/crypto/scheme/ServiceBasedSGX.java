/*
 * Builds cipher engines whose data key is protected twice, once encrypted with a configured public
 * key as server material and once with a keystore cipher as client material. Both copies are
 * stored in a CipherMaterialV2 protobuf that travels as a wrapped payload. For encryption, the
 * code either mints a fresh key and material through createCipherMaterial or reuses parsed
 * material, and may attach a time-based attestation nonce. For decryption, it parses the material
 * from the argument or from the stream. Under FIRST_TIME, the volatile isFirstRemoteAttestation
 * flag keeps encryptions asking for attestation until a decrypted material reports status 0.
 */
package com.lorvirel.crypto.scheme;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import logging.Logger2;

import com.lorvirel.crypto.api.AndesCryptoKit;
import com.lorvirel.crypto.engine.EngineAesGCMCipher;
import com.lorvirel.crypto.engine.EngineFileCipher;
import com.lorvirel.crypto.engine.EngineTransCipher;
import com.lorvirel.crypto.entity.ConfigureEntity;
import com.lorvirel.crypto.enums.RemoteAttestationType;
import com.lorvirel.crypto.exception.AuthException;
import com.lorvirel.crypto.proto.AndesCryptoKitProto;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import crypto.AttestationHelper;
import crypto.CipherMaterialCodec;
import crypto.KeystoreHelper;

import java.io.InputStream;

import javax.crypto.Cipher;

@Keep
public final class ServiceBasedSGX implements AndesCryptoKit {
    private static final String TAG = ServiceBasedSGX.class.getSimpleName();

    /**
     * Read by isNeedAttestation to decide whether encryption attaches a nonce: always, only until
     * the first status-0 material, or never.
     */
    private final RemoteAttestationType mRemoteAttestationType;
    /**
     * Public key used by createCipherMaterial to encrypt each newly generated data key for the
     * server material.
     */
    private final String mPublicKey;
    /**
     * Starts true and is only ever cleared, by changeIsFirstRemoteAttestation; volatile so a clear
     * made on one thread is seen by encryptions on others.
     */
    private volatile boolean isFirstRemoteAttestation = true;

    /**
     * Rejects an empty or null public key and a missing attestation type with AuthException, so
     * both final fields are non-null in every constructed instance.
     */
    public ServiceBasedSGX(@NonNull final ConfigureEntity configureEntity) throws AuthException {
        if (TextUtils.isEmpty(configureEntity.getPublicKey())) {
            Logger2.e(TAG, "init", "public key is null!");
            throw new AuthException("public key is null!");
        }
        if (configureEntity.getRemoteAttestationType() == null) {
            Logger2.e(TAG, "init", "remoteAttestationType is null!");
            throw new AuthException("remoteAttestationType is null!");
        }
        mPublicKey = configureEntity.getPublicKey();
        mRemoteAttestationType = configureEntity.getRemoteAttestationType();
    }

    @Nullable
    @Override
    public EngineAesGCMCipher newEngineAesGCMCipher(@Nullable final byte[] cipherMaterial) {
        final AndesCryptoKitProto.CipherMaterialV2 cipherMaterialV2;
        // With no material, a fresh key is generated and wrapped into new material carrying a
        // newly generated IV and the hmac flag off.
        if (cipherMaterial == null) {
            final byte[] keyBytes = AttestationHelper.createKey();
            if (keyBytes == null) {
                Logger2.e(TAG, "newEngineAesGCMCipher", "create key failed!");
                return null;
            }
            cipherMaterialV2 = createCipherMaterial(keyBytes, false);
        } else {
            try {
                // Existing material is reused as parsed; unlike the file and trans ciphers, no new
                // IV is drawn and no attestation nonce is added.
                cipherMaterialV2 = AndesCryptoKitProto.CipherMaterialV2.parseFrom(
                        CipherMaterialCodec.unwrapPayload(cipherMaterial)
                );
            } catch (InvalidProtocolBufferException e) {
                Logger2.e(TAG, "newEngineAesGCMCipher", "parse cipher material failed!");
                return null;
            }
        }
        // This check also catches a null from createCipherMaterial when either encryption of the
        // new key failed.
        if (cipherMaterialV2 == null) {
            Logger2.e(TAG, "newEngineAesGCMCipher", "cipher material is null!");
            return null;
        }
        // The key is always recovered from the keystore-encrypted client copy, so even a
        // just-generated key goes through the keystore round trip before use.
        final byte[] keyBytes = ((KeystoreHelper.ReeKeyHolder) null).keystoreCipher.decrypt(
                cipherMaterialV2.getClientMaterial().getKeystoreCipherDEK().toByteArray()
        );
        if (keyBytes == null) {
            Logger2.e(TAG, "newEngineAesGCMCipher", "decrypt key failed!");
            return null;
        }
        // The protobuf is serialized and wrapped again, so the engine holds material in the same
        // wrapped form callers pass back in.
        return new EngineAesGCMCipher(
                keyBytes,
                CipherMaterialCodec.wrapPayload(cipherMaterialV2.toByteArray())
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
        AndesCryptoKitProto.CipherMaterialV2 cipherMaterialV2;
        // Any mode other than ENCRYPT_MODE takes the decryption path, which reads existing
        // material instead of creating or refreshing it.
        if (encryptMode == Cipher.ENCRYPT_MODE) {
            if (cipherMaterial == null) {
                final byte[] keyBytes = AttestationHelper.createKey();
                if (keyBytes == null) {
                    Logger2.e(TAG, "newEngineFileCipher", "create key failed!");
                    return null;
                }
                cipherMaterialV2 = createCipherMaterial(keyBytes, false);
            } else {
                try {
                    // Reused material keeps the same data key but gets a fresh IV on every
                    // encryption, so two outputs from one material never share that IV field.
                    final AndesCryptoKitProto.CipherMaterialV2 cipherMaterialV2NoRa = AndesCryptoKitProto.CipherMaterialV2.parseFrom(
                            CipherMaterialCodec.unwrapPayload(cipherMaterial)
                    );
                    // 更新IV
                    cipherMaterialV2 = cipherMaterialV2NoRa.toBuilder()
                            .setIv(ByteString.copyFrom(AttestationHelper.generateIv()))
                            .build();
                } catch (InvalidProtocolBufferException e) {
                    Logger2.e(TAG, "newEngineFileCipher", "parse cipher material failed!");
                    return null;
                }
            }
            // The null check skips attestation when createCipherMaterial failed; the protobuf
            // setter replaces any attestation block already present in reused material.
            if (cipherMaterialV2 != null && isNeedAttestation()) {
                cipherMaterialV2 = cipherMaterialV2.toBuilder().setRemoteAttestation(
                        AndesCryptoKitProto.RemoteAttestation.newBuilder().setNonce(
                                ByteString.copyFrom(getNonce())
                        ).build()
                ).build();
            }
        } else {
            byte[] cipherMaterialBytes;
            // Material comes from the argument if given, otherwise from the stream through
            // readWrappedPayload; with neither, IllegalArgumentException is thrown instead of
            // returning null.
            if (cipherMaterial == null) {
                if (inputStream == null) {
                    Logger2.e(TAG, "newEngineFileCipher", "inputStream and cipherMaterial are null!");
                    throw new IllegalArgumentException("at least one of the inputStream and "
                            + "cipherMaterial must not be null!");
                }
                cipherMaterialBytes = CipherMaterialCodec.readWrappedPayload(inputStream);
            } else {
                cipherMaterialBytes = CipherMaterialCodec.unwrapPayload(cipherMaterial);
            }
            // Null here means that unwrapping the argument or reading from the stream produced
            // nothing.
            if (cipherMaterialBytes == null) {
                Logger2.e(TAG, "newEngineFileCipher", "decrypt cipherMaterial is null!");
                return null;
            }
            try {
                cipherMaterialV2 = AndesCryptoKitProto.CipherMaterialV2.parseFrom(cipherMaterialBytes);
            } catch (InvalidProtocolBufferException e) {
                Logger2.e(TAG, "newEngineFileCipher", "parse cipher material failed!");
                return null;
            }
            // A successfully parsed material whose attestation status is 0 ends FIRST_TIME nonces
            // for all later encryptions on this instance.
            changeIsFirstRemoteAttestation(cipherMaterialV2);
        }
        // Null can arrive here only from the encryption path, when createCipherMaterial failed and
        // the attestation step was therefore skipped.
        if (cipherMaterialV2 == null) {
            Logger2.e(TAG, "newEngineFileCipher", "cipher material is null!");
            return null;
        }
        // In both modes the data key is recovered by decrypting the client material's
        // keystore-encrypted copy.
        final byte[] keyBytes = ((KeystoreHelper.ReeKeyHolder) null).keystoreCipher.decrypt(
                cipherMaterialV2.getClientMaterial().getKeystoreCipherDEK().toByteArray()
        );
        if (keyBytes == null) {
            Logger2.e(TAG, "newEngineFileCipher", "decrypt key failed!");
            return null;
        }
        // The engine receives the rewrapped material, which on encryption includes the new IV and
        // any nonce.
        return new EngineFileCipher(
                encryptMode,
                CipherMaterialCodec.wrapPayload(cipherMaterialV2.toByteArray()),
                keyBytes,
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
        AndesCryptoKitProto.CipherMaterialV2 cipherMaterialV2;
        // Stays non-null when a key is generated here, so the keystore decryption further down is
        // skipped for fresh material.
        byte[] keyBytes = null;
        if (encryptMode == Cipher.ENCRYPT_MODE) {
            if (cipherMaterial == null) {
                keyBytes = AttestationHelper.createKey();
                if (keyBytes == null) {
                    Logger2.e(TAG, "newEngineTransCipher", "create key failed!");
                    return null;
                }
                // For new material, bypassOldVer is stored as the material's hmac flag.
                cipherMaterialV2 = createCipherMaterial(keyBytes, bypassOldVer);
            } else {
                try {
                    // Reused material gets a fresh IV, and its hmac flag is overwritten with the
                    // current bypassOldVer value.
                    final AndesCryptoKitProto.CipherMaterialV2 cipherMaterialV2NoRa = AndesCryptoKitProto.CipherMaterialV2.parseFrom(
                            CipherMaterialCodec.unwrapPayload(cipherMaterial)
                    );
                    // 更新IV
                    cipherMaterialV2 = cipherMaterialV2NoRa.toBuilder()
                            .setIv(ByteString.copyFrom(AttestationHelper.generateIv()))
                            .setHmac(bypassOldVer)
                            .build();
                } catch (InvalidProtocolBufferException e) {
                    Logger2.e(TAG, "newEngineTransCipher", "parse cipher material failed!");
                    return null;
                }
            }
            // The attestation rule is the same as in the file cipher: the nonce is the current
            // millisecond time as text.
            if (cipherMaterialV2 != null && isNeedAttestation()) {
                cipherMaterialV2 = cipherMaterialV2.toBuilder().setRemoteAttestation(
                        AndesCryptoKitProto.RemoteAttestation.newBuilder().setNonce(
                                ByteString.copyFrom(getNonce())
                        ).build()
                ).build();
            }
        } else {
            byte[] cipherMaterialBytes;
            // The decryption path mirrors the file cipher, including the exception thrown when
            // both sources are null.
            if (cipherMaterial == null) {
                if (inputStream == null) {
                    Logger2.e(TAG, "newEngineTransCipher", "inputStream and cipherMaterial are null!");
                    throw new IllegalArgumentException("at least one of the inputStream and "
                            + "cipherMaterial must not null!");
                }
                cipherMaterialBytes = CipherMaterialCodec.readWrappedPayload(inputStream);
            } else {
                cipherMaterialBytes = CipherMaterialCodec.unwrapPayload(cipherMaterial);
            }
            if (cipherMaterialBytes == null) {
                Logger2.e(TAG, "newEngineTransCipher", "decrypt cipherMaterial is null!");
                return null;
            }
            try {
                cipherMaterialV2 = AndesCryptoKitProto.CipherMaterialV2.parseFrom(cipherMaterialBytes);
            } catch (InvalidProtocolBufferException e) {
                Logger2.e(TAG, "newEngineTransCipher", "parse cipher material failed!");
                return null;
            }
            changeIsFirstRemoteAttestation(cipherMaterialV2);
        }
        if (cipherMaterialV2 == null) {
            Logger2.e(TAG, "newEngineTransCipher", "cipher material is null!");
            return null;
        }
        // Only reused or decrypted material needs the keystore to recover the key; for example,
        // encrypting with null material keeps the generated keyBytes and never calls decrypt.
        if (keyBytes == null) {
            keyBytes = ((KeystoreHelper.ReeKeyHolder) null).keystoreCipher.decrypt(
                    cipherMaterialV2.getClientMaterial().getKeystoreCipherDEK().toByteArray()
            );
        }
        if (keyBytes == null) {
            Logger2.e(TAG, "newEngineTransCipher", "decrypt key failed!");
            return null;
        }
        try {
            // Unlike the file engine, the trans engine also receives the IV from the material as a
            // separate argument.
            return new EngineTransCipher(
                    encryptMode,
                    CipherMaterialCodec.wrapPayload(cipherMaterialV2.toByteArray()),
                    keyBytes,
                    cipherMaterialV2.getIv().toByteArray(),
                    inputStream,
                    bypassOldVer
            );
        } catch (UnsupportedOperationException e) {
            // UnsupportedOperationException is rethrown; every other constructor failure becomes a
            // null return.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.e(TAG, "newEngineTransCipher", "new Engine failed!");
            return null;
        }
    }

    /**
     * Encrypts the key with mPublicKey for the server material and with the keystore cipher for
     * the client material. It then adds a fresh IV and sets hmac to bypassOldVer. If either
     * encryption yields null, it logs and returns null.
     */
    private AndesCryptoKitProto.CipherMaterialV2 createCipherMaterial(
            final byte[] keyBytes,
            final boolean bypassOldVer
    ) {
        final byte[] encKeyBytes = AttestationHelper.encryptWithPublicKey(mPublicKey, keyBytes);
        if (encKeyBytes == null) {
            Logger2.e(TAG, "createCipherMaterial", "encrypt key by rsa failed!");
            return null;
        }
        final byte[] clientMaterialBytes = ((KeystoreHelper.ReeKeyHolder) null).keystoreCipher.encrypt(keyBytes);
        if (clientMaterialBytes == null) {
            Logger2.e(TAG, "createCipherMaterial", "encrypt key by keystore failed!");
            return null;
        }
        return AndesCryptoKitProto.CipherMaterialV2.newBuilder()
                .setIv(ByteString.copyFrom(AttestationHelper.generateIv()))
                .setServerMaterial(AndesCryptoKitProto.ServerMaterial.newBuilder()
                        .setAsymCipherDEK(ByteString.copyFrom(encKeyBytes))
                        .build())
                .setClientMaterial(AndesCryptoKitProto.ClientMaterial.newBuilder()
                        .setKeystoreCipherDEK(ByteString.copyFrom(clientMaterialBytes))
                        .build())
                .setHmac(bypassOldVer).build();
    }

    /**
     * Clears the flag only when material is present, the flag is still set and the embedded
     * attestation status is 0; all other cases leave it unchanged.
     */
    private void changeIsFirstRemoteAttestation(
            final AndesCryptoKitProto.CipherMaterialV2 cipherMaterialV2
    ) {
        if (cipherMaterialV2 != null
                && isFirstRemoteAttestation
                && (cipherMaterialV2.getRemoteAttestation().getStatus() == 0)) {
            isFirstRemoteAttestation = false;
        }
    }

    /**
     * The nonce is the decimal text of System.currentTimeMillis in the platform default charset,
     * so two calls in the same millisecond give equal nonces.
     */
    private byte[] getNonce() {
        return (System.currentTimeMillis() + "").getBytes();
    }

    /**
     * EVERY_TIME always asks for attestation, FIRST_TIME asks only while isFirstRemoteAttestation
     * is set, and any other type never does.
     */
    private boolean isNeedAttestation() {
        switch (mRemoteAttestationType) {
            case EVERY_TIME:
                return true;
            case FIRST_TIME:
                return isFirstRemoteAttestation;
            default:
                return false;
        }
    }
}
