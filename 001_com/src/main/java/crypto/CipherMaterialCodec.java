/*
 * Builds, stores and reopens per-file key material. A fresh data key from AttestationHelper is
 * encrypted for the device (REE holder, keystore or SE) and, optionally, for a server public key,
 * then recorded in a V2 or V1 protobuf message. Later the key is decrypted again to fill a
 * CipherEntity with the key, the IV and the material bytes. V2 material travels framed by
 * wrapPayload/readWrappedPayload (four magic bytes, a big-endian length, then the message), while
 * V1 material is handled as raw message bytes. The get...Entity methods are the entry points: they
 * create material or parse existing bytes, then recover the key through decryptClientKey or
 * decryptClientKeyV1 using the same EncryptKeyType, and the class keeps no state of its own.
 */
package crypto;

import android.os.Build;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import com.lorvirel.crypto.enums.EncryptKeyType;
import com.lorvirel.crypto.proto.AndesCryptoKitProto;
import com.lorvirel.crypto.protov1.AndesCryptoKitProtoV1;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import entity.CipherEntity;
import logging.Logger2;

public final class CipherMaterialCodec {

    /**
     * 从包装格式中提取 Protocol Buffers 数据。
     *
     * 该方法解析特定格式的字节数组，提取有效的 Protocol Buffers 载荷。
     * 期望的字节数组格式如下：
     * - 首4字节为预设的魔数标识 (0x1A, 0x2B, 0x3C, 0x4D)，用于验证格式有效性。
     * - 接下来 4 字节表示数据长度（大端字节序）。
     * - 之后是实际的 Protocol Buffers 数据。
     *
     * @param wrapper 包装后的字节数组。
     * @return 提取的 Protocol Buffers 数据字节数组；如果格式错误或解析失败，返回 null。
     */
    public static byte[] unwrapPayload(byte[] wrapper) {
        // A null array is rejected before any stream is built; otherwise parsing goes to
        // readWrappedPayload, which returns null for a short array or a wrong magic. Bytes after
        // the declared payload length are ignored.
        if (wrapper == null) {
            return null;
        }

        try {
            byte[] result;
            InputStream is = new ByteArrayInputStream(wrapper);
            result = CipherMaterialCodec.readWrappedPayload(is);
            return result;
        } catch (IOException ioe) {
            // Reads from a ByteArrayInputStream do not throw IOException, so this catch only keeps
            // the signature free of it; the method then falls through to null.
            ioe.printStackTrace();
        }

        return null;
    }

    /**
     * 将 Protocol Buffers 数据包装为特定格式。
     * <p>
     * 该方法将输入的 Protocol Buffers 数据转换为特定格式的字节数组。格式如下：
     * - 首 4 字节为预设的魔数 (0x1A, 0x2B, 0x3C, 0x4D)。
     * - 接下来 4 字节表示数据长度（大端字节序）。
     * - 之后是实际的 Protocol Buffers 数据。
     *
     * @param protoBuf 需要包装的 Protocol Buffers 数据。
     * @return 包装后的字节数组。
     * @throws IOException 如果在写入字节数组时出现错误。
     */
    public static byte[] wrapPayload(byte[] protoBuf) throws IOException {
        // protoBuf must be non-null, since its length is read directly. Output is 8 + n bytes
        // (magic, length, payload), the exact layout readWrappedPayload expects.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte[] MAGIC_BYTES = new byte[] {0x1A, 0x2B, 0x3C, 0x4D};
        bos.write(MAGIC_BYTES);

        int length = protoBuf.length;
        byte[] lengthBytes = new byte[4];
        for (int i = 0; i < lengthBytes.length; i++) {
            // Big-endian: i=0 takes bits 24..31 and i=3 takes bits 0..7. For a 300-byte payload
            // (0x12C) this writes 00 00 01 2C.
            lengthBytes[i] = (byte) ((length >> 8 * (lengthBytes.length - 1 - i)) & 0xFF);
        }
        bos.write(lengthBytes);

        bos.write(protoBuf);

        return bos.toByteArray();
    }

    /**
     * Encrypts plainKey for the device according to encryptKeyType and, when publicKeyStr is
     * given, for the server. It returns null as soon as any required encryption fails. The plain
     * key is not placed in the message, only its encrypted forms and, for SE, its MD5 digest.
     * Callers get the key back only through decryptClientKey with the same key type.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static AndesCryptoKitProto.CipherMaterialV2 createCipherMaterial(EncryptKeyType encryptKeyType, String publicKeyStr, byte[] plainKey, boolean enableHmac) {
        AndesCryptoKitProto.CipherMaterialV2 cipherMaterial = null;

        if (encryptKeyType == null) return null;
        AndesCryptoKitProto.CipherMaterialV2.CipherMaterialV2Builder builder = AndesCryptoKitProto.CipherMaterialV2.newBuilder();

        byte[] encryptClientKey;
        AndesCryptoKitProto.ClientMaterial.ClientMaterialBuilder clientInfoBuilder = AndesCryptoKitProto.ClientMaterial.newBuilder();
        // REE: the ReeKeyHolder instance encrypts the key and the result goes into
        // keystoreCipherDEK, the field decryptClientKey reads back for REE.
        if (EncryptKeyType.REE.equals(encryptKeyType)) {
            encryptClientKey = ((ReeKeyHolder.Holder) null).instance.encrypt(plainKey);
            if (encryptClientKey == null) {
                Logger2.e("a", "createCipherMaterial", "encrypt key by ree failed!");
                return null;
            }
            clientInfoBuilder.setKeystoreCipherDEK(ByteString.copyFrom(encryptClientKey));

        } else if (EncryptKeyType.SE.equals(encryptKeyType)) {
            byte[] SeEncryptedKey = null;
            // With strongBoxMode set, only the keystore holder encrypts the key and SE is not
            // tried. The result lands in keystoreCipherDEK and seCipherDEK stays unassigned, so
            // decryptClientKey's SE branch takes its keystore path.
            if (KeystoreKeyHolder.Holder.instance.strongBoxMode) {
                SeEncryptedKey = KeystoreKeyHolder.Holder.instance.encrypt(plainKey);
                if (SeEncryptedKey == null) {
                    Logger2.e("a", "createCipherMaterial", " StrongBoxMode encrypt failed!");
                    return null;
                }
                clientInfoBuilder.setKeystoreCipherDEK(ByteString.copyFrom(SeEncryptedKey));
            } else {
                // Without StrongBox, SE encryption is tried first and falls back to the keystore
                // holder on null; null is returned only when both fail. Exactly one of seCipherDEK
                // and keystoreCipherDEK is filled here.
                SeEncryptedKey = AttestationHelper.encryptBySe(plainKey);
                if (SeEncryptedKey == null) {
                    encryptClientKey = KeystoreKeyHolder.Holder.instance.encrypt(plainKey);
                    if (encryptClientKey == null) {
                        Logger2.e("a", "createCipherMaterial", "encrypt key by se and keystore failed!");
                        return null;
                    }
                    clientInfoBuilder.setKeystoreCipherDEK(ByteString.copyFrom(encryptClientKey));
                } else {
                    // Assigned directly rather than through a setter; onChanged follows, as it
                    // does after every direct field assignment in this class.
                    clientInfoBuilder.seCipherDEK = ByteString.copyFrom(SeEncryptedKey);
                    clientInfoBuilder.onChanged();
                }
            }
            // The MD5 digest of the plain key is stored for every SE-type material, whichever
            // branch wrapped the key; decryptClientKey hands it to decryptBySe together with the
            // SE ciphertext.
            clientInfoBuilder.sha256DEK = ByteString.copyFrom(Md5Util.md5(plainKey));
            clientInfoBuilder.onChanged();
        } else if (EncryptKeyType.KEYSTORE.equals(encryptKeyType)) {
            // KEYSTORE: the keystore holder wraps the key into keystoreCipherDEK, which
            // decryptClientKey reads back for this type.
            encryptClientKey = KeystoreKeyHolder.Holder.instance.encrypt(plainKey);
            if (encryptClientKey == null) {
                Logger2.e("a", "createGCMCipherMaterial", "encrypt key by keystore failed!");
                return null;
            }
            clientInfoBuilder.setKeystoreCipherDEK(ByteString.copyFrom(encryptClientKey));

        }

        // The current SDK version is stamped on each new material; getCipherMaterialEntity stamps
        // it again when reopening existing material.
        ByteString sdkVersion = ByteString.copyFrom(AttestationHelper.getSdkVersion());
        builder.setSdkVersion(sdkVersion);
        builder.clientMaterial = clientInfoBuilder.build();
        builder.onChanged();
        builder.enableHmac = enableHmac;
        builder.onChanged();

        // Server material is optional: a null publicKeyStr leaves serverMaterial unset. A given
        // key that fails to encrypt aborts the whole material with null rather than yielding
        // client-only material.
        if (publicKeyStr != null) {
            byte[] encryptServerKey = AttestationHelper.encryptWithPublicKey(publicKeyStr, plainKey);
            if (encryptServerKey == null) {
                Logger2.e("a", "createCipherMaterial", "encrypt key by rsa failed!");
                return null;
            }
            AndesCryptoKitProto.ServerMaterial.ServerMaterialBuilder serverBuilder = AndesCryptoKitProto.ServerMaterial.newBuilder();
            serverBuilder.serverCipherDEK = ByteString.copyFrom(encryptServerKey);
            serverBuilder.onChanged();
            AndesCryptoKitProto.ServerMaterial serverInfo = serverBuilder.build();

            builder.serverMaterial = serverInfo;
            builder.onChanged();
        }
        cipherMaterial = builder.build();
        return cipherMaterial;
    }

    /**
     * Builds V1 material, chosen by callers when keyAlgo equals 0x156. The key is encrypted for
     * the server with encryptWithPublicKeyV1 and by the ReeKeyHolder instance into teeCipherDEK.
     * Server encryption runs first, so its failure returns null before the device step.
     */
    public static AndesCryptoKitProtoV1.CipherMaterial createCipherMaterialV1(String publicKey, byte[] plainKey) {
        byte[] encryptTEEKey = AttestationHelper.encryptWithPublicKeyV1(publicKey, plainKey);
        if (encryptTEEKey == null) {
            Logger2.e("a", "createCipherMaterial", "encrypt key by rsa failed!");
            return null;
        }

        byte[] encryptTACKey = ((ReeKeyHolder.Holder) null).instance.encrypt(plainKey);
        if (encryptTACKey == null) {
            Logger2.e("a", "createCipherMaterial", "encrypt key by keystore failed!");
            return null;
        }
        AndesCryptoKitProtoV1.CipherMaterial.CipherMaterialBuilder builder = AndesCryptoKitProtoV1.CipherMaterial.newBuilder();
        ByteString sdkVersion = ByteString.copyFrom(AttestationHelper.getSdkVersion());
        builder.setSdkVersion(sdkVersion);
        builder.serverCipherDEK = ByteString.copyFrom(encryptTEEKey);
        // Each bit is ORed in right after its field is assigned: 1 pairs with serverCipherDEK and
        // 4 with teeCipherDEK. createCipherMaterialV1Se also uses 0x10 for seCipherDEK and 0x20
        // for sha256DEK.
        builder.bitField |= 1;
        builder.onChanged();
        builder.teeCipherDEK = ByteString.copyFrom(encryptTACKey);
        builder.bitField |= 4;
        builder.onChanged();
        builder.setCipherVersion(2);
        return builder.build();
    }

    /**
     * Builds V1 material with both an SE slot and a TEE slot, where one holds real ciphertext and
     * the other a zero-filled placeholder. Server encryption must succeed first; then SE is tried,
     * with the keystore holder as fallback.
     */
    public static AndesCryptoKitProtoV1.CipherMaterial createCipherMaterialV1Se(String publicKey, byte[] EncryptKey) {
        byte[] encryptTEEKey= AttestationHelper.encryptWithPublicKeyV1(publicKey, EncryptKey);
        if (encryptTEEKey == null) {
            Logger2.e("a", "createCipherMaterial", "encrypt key by rsa failed!");
            return null;
        }

        byte[] SeEncryptedKey =  AttestationHelper.encryptBySe(EncryptKey);
        byte [] encryptTACKey;
        if (SeEncryptedKey == null) {
            encryptTACKey = KeystoreKeyHolder.Holder.instance.encrypt(EncryptKey);
            if (encryptTACKey == null) {
                Logger2.e("a", "createCipherMaterial", "encrypt key by se and keystore failed!");
                return null;
            }
            // SE failed, so the keystore ciphertext is real and seCipherDEK gets 64 zero bytes.
            // decryptClientKeyV1 treats an all-zero SE slot as absent and decrypts teeCipherDEK
            // with the keystore holder instead.
            SeEncryptedKey = new byte[48 + 16]; // 预留 se 密文填充
        } else {
            // SE succeeded, so teeCipherDEK gets a 60-byte zero placeholder; the real SE
            // ciphertext is later decrypted by decryptBySe together with the stored digest.
            encryptTACKey = new byte[44 + 16]; // 预留 keystore 密文填充
        }

        AndesCryptoKitProtoV1.CipherMaterial.CipherMaterialBuilder builder = AndesCryptoKitProtoV1.CipherMaterial.newBuilder();
        ByteString sdkVersion = ByteString.copyFrom(AttestationHelper.getSdkVersion());
        builder.setSdkVersion(sdkVersion);
        builder.serverCipherDEK = ByteString.copyFrom(encryptTEEKey);
        builder.bitField |= 1;
        builder.onChanged();
        // MD5 digest of the plain key, later passed to decryptBySe; it is set even when the SE
        // slot holds only the placeholder.
        builder.sha256DEK = ByteString.copyFrom(Md5Util.md5(EncryptKey));
        builder.bitField |= 0x20;
        builder.onChanged();
        builder.setCipherVersion(2);
        builder.seCipherDEK = ByteString.copyFrom(SeEncryptedKey);
        builder.bitField |= 0x10;
        builder.onChanged();
        builder.teeCipherDEK = ByteString.copyFrom(encryptTACKey);
        builder.bitField |= 4;
        builder.onChanged();
        return builder.build();
    }


    /**
     * 基于密钥类型和密文材料获取客户端密钥。
     *
     * @param encryptKeyType 密钥类型。
     * @param cipherMaterial 密文材料。
     * @return 解密后的客户端密钥，如果失败返回null。
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static byte[] decryptClientKey(EncryptKeyType encryptKeyType, AndesCryptoKitProto.CipherMaterialV2 cipherMaterial) {
        // Each key type reads the slot its creator filled: REE and KEYSTORE read
        // keystoreCipherDEK, while SE prefers seCipherDEK. A null or unmatched type leaves the
        // result null, and failures of a holder or helper pass through as null.
        byte[] symmetricKey = null;

        // 不同的密钥类型使用不同的解密方式获取密钥
        if (EncryptKeyType.REE.equals(encryptKeyType)) {
            symmetricKey = ((ReeKeyHolder.Holder) null).instance.decrypt(cipherMaterial.getClientMaterial().getKeystoreCipherDEK().toByteArray());
        } else if (EncryptKeyType.SE.equals(encryptKeyType)) {
            AndesCryptoKitProto.ClientMaterial clientMaterial = cipherMaterial.getClientMaterial();
            ByteString se_encryptedKey = clientMaterial.getSeCipherDEK();
            boolean isNotExpire = false;
            // The SE slot counts as usable only if it is non-empty and has at least one non-zero
            // byte. Otherwise the key was wrapped by the keystore holder, so 64 zero bytes leave
            // isNotExpire false and route to the keystore branch.
            if (!se_encryptedKey.isEmpty()) {
                byte[] keyBytes = se_encryptedKey.toByteArray();
                for (byte b : keyBytes) {
                    if (b != 0) {
                        isNotExpire = true;
                        break;
                    }
                }
            }
            if (isNotExpire) {
                // SE decryption takes both the SE ciphertext and the MD5 digest stored at
                // creation.
                symmetricKey = AttestationHelper.decryptBySe(clientMaterial.getSeCipherDEK().toByteArray(), clientMaterial.getSha256DEK().toByteArray());
            } else {
                symmetricKey = KeystoreKeyHolder.Holder.instance.decrypt(clientMaterial.getKeystoreCipherDEK().toByteArray());
            }
        } else if (EncryptKeyType.KEYSTORE.equals(encryptKeyType)) {
            symmetricKey = KeystoreKeyHolder.Holder.instance.decrypt(cipherMaterial.getClientMaterial().getKeystoreCipherDEK().toByteArray());
        }
        return symmetricKey;
    }

    /**
     * V1 counterpart of decryptClientKey. V1 keeps both REE and keystore ciphertext in
     * teeCipherDEK, so the key type alone picks the holder that unwraps it. It must match the
     * holder that encrypted: createCipherMaterialV1 uses the REE holder, and the fallback in
     * createCipherMaterialV1Se uses the keystore holder.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static byte[] decryptClientKeyV1(EncryptKeyType encryptKeyType, AndesCryptoKitProtoV1.CipherMaterial cipherMaterial) {
        byte[] symmetricKey = null;
        // 不同的密钥类型使用不同的解密方式获取密钥
        if (EncryptKeyType.REE.equals(encryptKeyType)) {
            symmetricKey = ((ReeKeyHolder.Holder) null).instance.decrypt(cipherMaterial.getTEECipherDEK().toByteArray());
        } else if (EncryptKeyType.SE.equals(encryptKeyType)) {
            ByteString se_encryptedKey = cipherMaterial.getSECipherDEK();
            boolean isNotExpire = false;
            // Same non-zero test as the V2 path. The zero placeholder written by
            // createCipherMaterialV1Se when SE failed sends decryption to teeCipherDEK.
            if (!se_encryptedKey.isEmpty()) {
                byte[] keyBytes = se_encryptedKey.toByteArray();
                for (byte b : keyBytes) {
                    if (b != 0) {
                        isNotExpire = true;
                        break;
                    }
                }
            }
            if (isNotExpire) {
                symmetricKey = AttestationHelper.decryptBySe(cipherMaterial.getSECipherDEK().toByteArray(), cipherMaterial.getSha256DEK().toByteArray());
            } else {
                symmetricKey = KeystoreKeyHolder.Holder.instance.decrypt(cipherMaterial.getTEECipherDEK().toByteArray());
            }
        } else if (EncryptKeyType.KEYSTORE.equals(encryptKeyType)) {
            symmetricKey = KeystoreKeyHolder.Holder.instance.decrypt(cipherMaterial.getTEECipherDEK().toByteArray());
        }
        return symmetricKey;
    }


    /**
     * 根据提供的参数获取对应的密钥文件实体。
     *
     * @param encryptKeyType 加密密钥类型。
     * @param publicKeyStr 公钥字符串。
     * @param engine_id 引擎 ID。
     * @param cipherMaterial 密钥材料。
     * @param inputStream 输入流。
     * @return 密钥文件实体，如果失败返回null。
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static CipherEntity getCipherMaterialEntity(EncryptKeyType encryptKeyType, String publicKeyStr, int engine_id, byte[] cipherMaterial, InputStream inputStream , boolean enable_hmac) throws IOException {

        // Returns a CipherEntity with the plain key, the IV and the material re-wrapped in the
        // magic/length frame. engine_id 1 creates fresh material or reopens framed bytes. Any
        // other engine_id takes framed bytes from cipherMaterial or, when that is null, reads one
        // frame from inputStream. A null key type returns null before anything else.
        CipherEntity cipherEntity = null;
        AndesCryptoKitProto.CipherMaterialV2 material = null;

        if (encryptKeyType == null) return null;

        cipherEntity = new CipherEntity();

        /* 1.获取密钥文件实体 */
        if (engine_id == 1) {
            // 创建密钥材料
            if (cipherMaterial == null) {
                // Fresh material: a new key from AttestationHelper.createKey is wrapped. Its plain
                // value is not kept, because the key later comes from decryptClientKey, so the
                // material must be decryptable with this same key type.
                byte[] plainKey = AttestationHelper.createKey();
                if (plainKey == null) {
                    Logger2.e("a", "getCipherMaterialEntity", "create key failed!");
                    return null;
                }
                material = createCipherMaterial(encryptKeyType, publicKeyStr, plainKey, enable_hmac);
            } else {
                // 使用已有的密钥材料
                byte[] output = CipherMaterialCodec.unwrapPayload(cipherMaterial);
                if (output == null) {
                    Logger2.e("a", "getCipherMaterialEntity", "unwrap cipherMaterial failed!");
                    return null;
                }
                // Parse errors here propagate as InvalidProtocolBufferException, an IOException.
                // The other engine path logs them and returns null instead. The SDK version and
                // enableHmac are overwritten with current values before re-wrapping.
                material = AndesCryptoKitProto.CipherMaterialV2.parseFrom(output);
                ByteString sdkVersion = ByteString.copyFrom(AttestationHelper.getSdkVersion());
                AndesCryptoKitProto.CipherMaterialV2.CipherMaterialV2Builder builder = material.toBuilder();

                builder.setSdkVersion(sdkVersion);
                builder.enableHmac = enable_hmac;
                builder.onChanged();
                material = builder.build();
            }
        } else {
            // Both sources null is a caller error and throws IllegalArgumentException rather than
            // returning null. When the byte array is present, the stream is not read at all.
            if (cipherMaterial == null){
                if (inputStream == null){
                    Logger2.e("a", "getCipherMaterialEntity", "inputStream and cipherMaterial are null!");
                    throw new IllegalArgumentException("at least one of the inputStream and cipherMaterial must not be null!");
                }
                // Only one frame is consumed, leaving the stream just after the payload. A wrong
                // magic or a truncated stream yields null, which the check below turns into a null
                // result.
                cipherMaterial =  CipherMaterialCodec.readWrappedPayload(inputStream);
            }else {
                byte[] output = CipherMaterialCodec.unwrapPayload(cipherMaterial);
                cipherMaterial = output;
            }
            try {
                if (cipherMaterial == null){
                    Logger2.e("a", "getCipherMaterialEntity", "decrypt cipherMaterial is null!");
                    return null;
                }
                material = AndesCryptoKitProto.CipherMaterialV2.parseFrom(cipherMaterial);
            } catch (InvalidProtocolBufferException ex) {
                Logger2.e("a", "getCipherMaterialEntity", " CipherMaterialV2 parsed failed :" + ex.getMessage());
                return null;
            }
        }

        if (material == null) {
            Logger2.e("a", "getCipherMaterialEntity", "material is null!");
            return null;
        }
        // The key is always recovered by decryption here, even for material created earlier in
        // this same call.
        byte[] symmetricKey = CipherMaterialCodec.decryptClientKey(encryptKeyType, material);
        if (symmetricKey == null) {
            Logger2.e("a", "getCipherMaterialEntity", "plaintKey is null!");
            return null;
        }
        cipherEntity.key = symmetricKey;

        // createCipherMaterial assigns no IV, so for fresh material this is whatever getIv returns
        // for the unassigned field.
        byte[] ivBytes = material.getIv().toByteArray();
        cipherEntity.iv = ivBytes;

        /* 重新包装 cipherMaterial*/
        byte[] wapperCipherMaterial = CipherMaterialCodec.wrapPayload(material.toByteArray());
        // Stored framed, so it can be passed back later as cipherMaterial and accepted by
        // unwrapPayload.
        cipherEntity.cipherMaterial = wapperCipherMaterial;

        return cipherEntity;
    }

    /**
     * 根据提供的参数获取对应的密钥文件实体。
     *
     * @param engine_id 引擎 ID。
     * @param encryptKeyType 加密密钥类型。
     * @param publicKeyStr 公钥字符串。
     * @param cipherMaterial 密钥材料。
     * @param inputStream 输入流。
     * @return 密钥文件实体，如果失败返回null。
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static CipherEntity getCipherMaterialEntityV1(int keyAlgo , EncryptKeyType encryptKeyType, String publicKeyStr, int engine_id, byte[] cipherMaterial, InputStream inputStream) throws IOException {
        // keyAlgo has two roles here. With engine_id 1 and no material it picks the creator: 0x156
        // selects createCipherMaterialV1, anything else createCipherMaterialV1Se. On other engines
        // with no byte array it is the number of bytes to read from inputStream. V1 material is
        // unframed on both input and output.
        if (encryptKeyType == null) return null;

        CipherEntity       cipherEntity = null;
        AndesCryptoKitProtoV1.CipherMaterial material     = null;
        byte[]              plainKey = null;

        cipherEntity = new CipherEntity();

        /* 1.获取密钥文件实体 */
        if (engine_id == 1) {
            if (cipherMaterial == null) {
                // 创建密钥材料
                plainKey = AttestationHelper.createKey();
                if (plainKey == null) {
                    Logger2.e("a", "getCipherMaterialEntityV1", "create key failed!");
                    return null;
                }
                // The freshly created plainKey is kept in the local variable, so step 2 skips
                // decryption for new material.
                if (keyAlgo == 0x156) {
                    material = createCipherMaterialV1(publicKeyStr, plainKey);
                } else {
                    material = createCipherMaterialV1Se(publicKeyStr, plainKey);

                }
            } else {
                // 使用已有的密钥材料
                material = AndesCryptoKitProtoV1.CipherMaterial.parseFrom(cipherMaterial);
                // Existing material is parsed from raw bytes with no magic/length frame, and
                // plainKey is cleared so decryptClientKeyV1 recovers it. cipherVersion is forced
                // to 2 alongside the new SDK version.
                plainKey = null;
                ByteString sdkVersion = ByteString.copyFrom(AttestationHelper.getSdkVersion());
                AndesCryptoKitProtoV1.CipherMaterial.CipherMaterialBuilder builder = material.toBuilder();

                builder.setSdkVersion(sdkVersion);
                builder.setCipherVersion(2);
                material = builder.build();
            }
        } else {
            if (cipherMaterial == null) {
                Logger2.e("a", "getCipherMaterialEntityV1", "cipherMaterial is null ,need read from inputStream !");
                if (inputStream == null) {
                    Logger2.e("a", "newEngineTransCipher", "inputStream and cipherMaterial are null!");
                    throw new IllegalArgumentException("at least one of the inputStream and cipherMaterial must not null!");
                }
                // Here keyAlgo is a byte count. For -1 nothing is read and the method returns null
                // below. A count of 0 gives an empty, non-null array that goes on to parseFrom.
                // Any other negative value throws when the buffer is allocated.
                int totalLength = keyAlgo;
                byte[] cipher_data = null;
                if (totalLength != -1) {
                    int currentLength = 0, readLength = 0;
                    byte[] buffer = new byte[totalLength];

                    // read may return fewer bytes than asked, so the loop continues until the
                    // count is met or the stream ends. For example, a count of 200 with the stream
                    // ending after 150 bytes leaves a 150-byte copy, and ending before any byte
                    // leaves null.
                    while (currentLength < totalLength && (readLength = inputStream.read(buffer, currentLength, totalLength - currentLength)) != -1) {
                        currentLength += readLength;
                    }

                    if (currentLength == totalLength) {
                        cipher_data = buffer;
                    } else if (currentLength > 0) {
                        cipher_data = new byte[currentLength];
                        System.arraycopy(buffer, 0, cipher_data, 0x0, currentLength);
                    }
                }
                cipherMaterial = cipher_data;
            }
            if (cipherMaterial == null) {
                Logger2.e("a", "getCipherMaterialEntityV1", "cipherMaterial read from inputStream is null!");
                return null;
            }
            // Parse errors on this path propagate to the caller as InvalidProtocolBufferException.
            material = AndesCryptoKitProtoV1.CipherMaterial.parseFrom(cipherMaterial);
        }
        if (material == null) {
            Logger2.e("a", "getCipherMaterialEntityV1", "material is null!");
            return null;
        }

        /* 2.解密并组合密文密钥，获得真实密钥 */
        if (plainKey == null) {
            // Only existing material reaches this branch; the key type is logged before the slot
            // is decrypted.
            Logger2.e("AndesCryptoKitDemo", "encryptKeyType", encryptKeyType.toString());
            plainKey = decryptClientKeyV1(encryptKeyType, material);
            if (plainKey == null) {
                Logger2.e("a", "getCipherMaterialEntityV1", "decrypt key failed!");
                return null;
            }
        }
        cipherEntity.key = plainKey;

        /* 3.获得IV */
        byte[] ivBytes = material.getIV().toByteArray();
        cipherEntity.iv = ivBytes;

        /* 4.重新包装 cipherMaterial*/
        int MaterLen = material.toByteArray().length;
        // The raw message bytes are stored, not a framed copy, matching how V1 bytes are read back
        // in.
        cipherEntity.cipherMaterial = material.toByteArray();

        return cipherEntity;
    }

    /**
     * GCM variant of getCipherMaterialEntity without engine or stream handling. Fresh material is
     * created with enableHmac false, and existing bytes are unwrapped and parsed without a new SDK
     * stamp. No IV is copied into the entity.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static CipherEntity getGcmCipherMaterialEntity(EncryptKeyType encryptKeyType, String publicKeyStr, byte[] cipherMaterial) throws IOException {
        CipherEntity cipherEntity = null;
        AndesCryptoKitProto.CipherMaterialV2 material = null;

        if (encryptKeyType == null) return null;

        cipherEntity = new CipherEntity();

        /* 1.获取密钥文件实体 */
        if (cipherMaterial == null) {
            byte[] plainKey = AttestationHelper.createKey();
            if (plainKey == null) {
                Logger2.e("a", "getGcmCipherMaterialEntity", "create key failed!");
                return null;
            }
            material = CipherMaterialCodec.createCipherMaterial(encryptKeyType, publicKeyStr, plainKey, false);
        } else {
            byte[] output = CipherMaterialCodec.unwrapPayload(cipherMaterial);
            if (output != null){
                material = AndesCryptoKitProto.CipherMaterialV2.parseFrom(output);
            }
        }
        // Covers both a failed creation and a frame that unwrapPayload rejected; a parse error
        // above propagates instead of reaching here.
        if (material == null) {
            Logger2.e("a", "getGcmCipherMaterialEntity", "cipher material is null!");
            return null;
        }

        /* 2.解密并组合密文密钥，获得真实密钥 */
        byte[] plainKey = CipherMaterialCodec.decryptClientKey(encryptKeyType, material);
        if (plainKey == null) {
            Logger2.e("a", "getGcmCipherMaterialEntity", "plaintKey is null!");
            return null;
        }
        cipherEntity.key = plainKey;
        /* 3.重新包装 cipherMaterial*/
        byte[] wapperCipherMaterial = CipherMaterialCodec.wrapPayload(material.toByteArray());
        // Re-framed, so the caller can pass it straight back on the next call.
        cipherEntity.cipherMaterial = wapperCipherMaterial;

        return cipherEntity;
    }

    /**
     * V1 GCM variant: keyAlgo only selects the creator (0x156 for createCipherMaterialV1),
     * existing bytes are parsed unframed, and the material is returned raw without an IV. Unlike
     * getCipherMaterialEntityV1, the freshly created key is discarded and recovered by
     * decryptClientKeyV1, so creator and key type must agree.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static CipherEntity getGcmCipherMaterialEntityV1(int keyAlgo , EncryptKeyType encryptKeyType, String publicKeyStr, byte[] cipherMaterial) throws InvalidProtocolBufferException {
        if (encryptKeyType == null) return null;

        CipherEntity       cipherEntity = null;
        AndesCryptoKitProtoV1.CipherMaterial material     = null;
        byte[]              plainKey =null;

        cipherEntity = new CipherEntity();

        /* 1.获取密钥文件实体 */
        if (cipherMaterial == null) {
            plainKey = AttestationHelper.createKey();
            if (plainKey == null) {
                Logger2.e("a", "getGcmCipherMaterialEntityV1", "create key failed!");
                return null;
            }
            if (keyAlgo == 0x156) {
                material = createCipherMaterialV1(publicKeyStr, plainKey);
            }else {
                material = createCipherMaterialV1Se(publicKeyStr, plainKey);
            }
        } else {
            material = AndesCryptoKitProtoV1.CipherMaterial.parseFrom(cipherMaterial);
        }
        if (material == null) {
            Logger2.e("a", "getGcmCipherMaterialEntityV1", "cipher material is null!");
            return null;
        }
        /* 2.解密并组合密文密钥，获得真实密钥 */
        plainKey = decryptClientKeyV1(encryptKeyType, material);
        if (plainKey == null) {
            Logger2.e("a", "getGcmCipherMaterialEntityV1", "plaintKey is null!");
            return null;
        }
        cipherEntity.key = plainKey;
        // Stored unframed, in the same form parseFrom accepts on the next call.
        cipherEntity.cipherMaterial = material.toByteArray();

        return cipherEntity;
    }

    //判断公钥是否为 ecc 类型
    public static boolean isEccPublicKey(String base64PublicKey) {
        // Returns false only when the Base64 text decodes to an X.509 key that KeyFactory accepts
        // as RSA. Null, empty, undecodable or otherwise unparsable input all yield true, so the
        // result means "not parsed as RSA".
        if (base64PublicKey == null || base64PublicKey.isEmpty()) {
            return true; // 公钥为空时默认ECC
        }
        try {
            // 1. Base64 解码
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.NO_WRAP);

            // 2. 尝试解析为RSA公钥（成功即返回false）
            try {
                // The inner catch covers key specs the RSA factory rejects. The outer one covers
                // Base64.decode rejecting malformed text, and only that path logs.
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
                PublicKey publicKey = keyFactory.generatePublic(keySpec);
                if (publicKey instanceof RSAPublicKey) {
                    return false; // 解析成功且为RSA类型
                }
            } catch (Exception e) {
                return true;
            }
        } catch (Exception e) {
            Logger2.e("a", "isEccPublicKey", "Failed to determine key type: " + e.getMessage());
            return true;
        }
        return true;
    }

    /**
     * 从 InputStream 中读取并验证包装格式的 Protocol Buffers 载荷。
     * <p>
     * 此方法读取并解析特定包装格式的输入流，验证魔数，提取长度字段，并读取实际的 Protocol Buffers
     * 载荷数据。
     * </p>
     *
     * @param is 输入流，包含包装格式的 Protocol Buffers 数据。
     * @return 提取的 Protocol Buffers 载荷字节数组；如果输入流为空、魔数不匹配或已到达流末尾，则返回 null。
     * @throws IOException 如果读取输入流时出现错误。
     */
    public static byte[] readWrappedPayload(InputStream is) throws IOException {
        // Reads exactly one frame: 4 magic bytes, 4 big-endian length bytes, then that many
        // payload bytes. Returns null for a null stream, a stream that ends early or a mismatched
        // magic. Bytes after the payload stay in the stream.
        if (is == null) {
            return null;
        }

        // 读取魔数
        byte[] MAGIC_BYTES = new byte[] {0x1A, 0x2B, 0x3C, 0x4D};
        byte[] magicBytesRead = new byte[4];
        if (!readFully(is, magicBytesRead)) {
            return null;
        }

        // The four magic bytes are consumed even on mismatch, so the caller cannot retry the same
        // stream from its start.
        if (!Arrays.equals(magicBytesRead, MAGIC_BYTES)) {
            return null;
        }

        // 读取数据长度
        byte[] lengthBytes = new byte[4];
        if (!readFully(is, lengthBytes)) {
            return null;
        }
        int length = 0;
        for (int i = 0; i < 4; i++) {
            // Inverse of wrapPayload's encoding: bytes 00 00 01 2C give 300. The & 0xFF stops
            // bytes above 0x7F from being sign-extended into the higher bits.
            length |= (lengthBytes[i] & 0xFF) << (8 * (3 - i));
        }
        // A first length byte of 0x80 or more makes the int negative and is rejected. A length of
        // 0 is allowed and yields an empty array.
        if (length < 0) {
            return null;
        }

        // 读取PB数据
        ByteArrayOutputStream protoBuf = new ByteArrayOutputStream(Math.min(length, 8192));
        // Initial capacity is capped at 8192, so a large declared length does not allocate that
        // size before data arrives; reads go in chunks of at most 8192.
        byte[] buffer = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int readLength = is.read(buffer, 0, Math.min(buffer.length, remaining));
            // A stream ending before the declared length counts as a bad frame, and what was read
            // so far is discarded.
            if (readLength == -1) {
                return null;
            }
            protoBuf.write(buffer, 0, readLength);
            remaining -= readLength;
        }
        return protoBuf.toByteArray();
    }

    /**
     * Fills b completely, looping because read may return fewer bytes than requested. Returns
     * false if the stream ends first, leaving b partly filled; an empty array succeeds without
     * reading.
     */
    private static boolean readFully(InputStream is, byte[] b) throws IOException {
        int off = 0;
        while (off < b.length) {
            int n = is.read(b, off, b.length - off);
            if (n == -1) {
                return false;
            }
            off += n;
        }
        return true;
    }
}
