package crypto;

import androidx.annotation.NonNull;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Util {

    /**
     * 使用 MD5 算法计算输入字节数组的哈希值。
     *
     * @param data 要计算哈希的数据。
     * @return 数据的 MD5 哈希值；算法不可用时返回空数组。
     */
    public static byte[] md5(@NonNull byte[] data) {
        try {
            // 创建 MD5 消息摘要对象
            MessageDigest md = MessageDigest.getInstance("MD5");
            // 计算哈希
            return md.digest(data);
        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            noSuchAlgorithmException.printStackTrace();
        }
        return new byte[0];
    }
}
