/*
 * Encrypts and decrypts UTF-8 strings with DES, using a key built from the UTF-8 bytes of a key
 * string, and carries the ciphertext as Base64. Both directions go through doFinal, which builds
 * the key through a SecretKeyFactory, asks for the "DES" cipher without naming a mode or padding,
 * and wraps every checked crypto exception in RuntimeException.
 */
package com.github.melrevia.algorithm.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;

public final class Des {

    private static final String DES_DECRYPTION = "DES"; // 解密用的key的算法，必须为“DES”

    private Des() {
        // Avoid instantiate
    }

    public static String encrypt(String data, String key) {
        // A null data or key is not passed through here; calling getBytes on it throws
        // NullPointerException.
        byte[] binaryData = encrypt(data.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeBase64String(binaryData);
    }

    public static String decrypt(String data, String key) {
        // A null ciphertext is returned as null instead of failing. A null key with non-null data
        // still throws.
        if (Objects.nonNull(data)) {
            byte[] binaryData = Base64.decodeBase64(data);
            binaryData = decrypt(binaryData, key.getBytes(StandardCharsets.UTF_8));
            return new String(binaryData, StandardCharsets.UTF_8);
        }
        return data;
    }

    /**
     * 加密
     *
     * @param data 二进制待加密数据
     * @param key  二进制密钥，长度至少为8字节
     * @return 二进制密文
     */
    private static byte[] encrypt(byte[] data, byte[] key) {
        return doFinal(data, key, Cipher.ENCRYPT_MODE);
    }

    /**
     * 解密
     *
     * @param data 二进制密文
     * @param key  二进制密钥，长度至少为8字节
     * @return 二进制明文
     */
    private static byte[] decrypt(byte[] data, byte[] key) {
        return doFinal(data, key, Cipher.DECRYPT_MODE);
    }

    private static byte[] doFinal(byte[] data, byte[] key, int mode) {
        try {
            // Passed to Cipher.init as the randomness source.
            SecureRandom sr = new SecureRandom();
            // DESKeySpec reads only the first 8 bytes of the key. A shorter key throws
            // InvalidKeyException, and longer keys that share their first 8 bytes act as the same
            // key.
            DESKeySpec dks = new DESKeySpec(key);
            // 实例化一个密钥工厂
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DES_DECRYPTION);
            // 生成密钥
            SecretKey secretKey = keyFactory.generateSecret(dks);
            // 生成Cipher对象,DES算法
            Cipher cipher = Cipher.getInstance(DES_DECRYPTION);
            // 初始化Cipher对象
            cipher.init(mode, secretKey, sr);
            // On decryption, wrong key bytes or corrupted input usually fail here with
            // BadPaddingException, which is rethrown as RuntimeException.
            return cipher.doFinal(data);
        } catch (InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException |
                IllegalBlockSizeException | BadPaddingException e) {
            throw new RuntimeException(e);
        }
    }
}
