/*
 * Generates AES keys of 128, 192 or 256 bits and encrypts and decrypts UTF-8 strings with AES-GCM,
 * passing ciphertext around as Base64. A key is either random or comes from a SHA1PRNG seeded with
 * the UTF-8 bytes of a seed string, which makes it reproducible from that string. Encryption draws
 * a fresh 12-byte IV and prepends it to the ciphertext and tag. Decryption first reads that
 * layout. If the input is too short for it, or its tag check fails, decryption tries again with
 * the whole buffer as ciphertext and an IV taken from the first 16 key bytes. Checked failures are
 * rethrown wrapped in RuntimeException.
 */
package com.github.melrevia.algorithm.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Objects;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public final class Aes {

    private static final String AES_DECRYPTION = "AES"; // 解密用的key的算法，必须为“AES”

    private static final String CIPHER_PADDING = "AES/GCM/NoPadding"; // AES密钥加密算法和填充方式

    private static final String SHA1PRNG = "SHA1PRNG"; // 工具类加密器的算法，必须为“SHA1PRNG”

    private static final int KEY_SIZE_128 = 128;
    private static final int KEY_SIZE_192 = 192;
    private static final int KEY_SIZE_256 = 256;

    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_LENGTH = 128;

    /**
     * One SecureRandom, shared by every encrypt call, supplies the per-message IVs.
     */
    private static final SecureRandom IV_RANDOM = new SecureRandom();

    private Aes() {
        // Avoid instantiate
    }

    /**
     * A null seed makes the generator random, so each call returns a different key.
     */
    private static byte[] getKey(int keySize) {
        return getKey(keySize, null);
    }

    public static byte[] getKey128() {
        return getKey(KEY_SIZE_128);
    }

    /**
     * The length of the result follows the key size in bits: 16 bytes here, 24 for the 192
     * variants and 32 for the 256 variants.
     */
    public static byte[] getKey128(String keyStr) {
        return getKey(KEY_SIZE_128, keyStr);
    }

    public static byte[] getKey192() {
        return getKey(KEY_SIZE_192);
    }

    public static byte[] getKey192(String keyStr) {
        return getKey(KEY_SIZE_192, keyStr);
    }

    public static byte[] getKey256() {
        return getKey(KEY_SIZE_256);
    }

    public static byte[] getKey256(String keyStr) {
        return getKey(KEY_SIZE_256, keyStr);
    }

    /**
     * 生成KEY
     *
     * @param keySize  KEY长度，单位bit
     * @param keyString 种子密钥，为null时生成随机KEY
     * @return KEY
     */
    private static byte[] getKey(int keySize, String keyString) {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(AES_DECRYPTION);
            SecureRandom secureRandom = SecureRandom.getInstance(SHA1PRNG);
            // Seeding happens before the generator produces any output, so the seed string alone
            // decides the key bytes. With no seed, the generator seeds itself.
            if (Objects.nonNull(keyString)) {
                secureRandom.setSeed(keyString.getBytes(StandardCharsets.UTF_8));
            }
            // KeyGenerator draws its key bytes from this PRNG, which is how the seed reaches the
            // key.
            keyGenerator.init(keySize, secureRandom);
            SecretKey secretKey = keyGenerator.generateKey();
            return secretKey.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static SecretKeySpec toSecretKey(byte[] keyBytes) {
        return new SecretKeySpec(keyBytes, AES_DECRYPTION);
    }

    public static String encrypt(String data, byte[] keyBytes) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_PADDING);
            SecretKeySpec skeySpec = toSecretKey(keyBytes);
            // A new random IV for each call means the same plaintext and key give a different
            // ciphertext every time.
            byte[] iv = new byte[GCM_IV_LENGTH];
            IV_RANDOM.nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new GCMParameterSpec(GCM_TAG_LENGTH, iv));
            // With a 128-bit tag, doFinal returns the ciphertext followed by a 16-byte
            // authentication tag.
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // The layout is IV, then ciphertext, then tag. For example, "abc" gives 12 + 3 + 16 =
            // 31 bytes, which is 44 Base64 characters.
            byte[] dataBytes = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, dataBytes, 0, iv.length);
            System.arraycopy(encrypted, 0, dataBytes, iv.length, encrypted.length);
            return Base64.encodeBase64String(dataBytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses bytes 0 to 15 of the raw key as the IV, so the key must be at least 16 bytes long.
     * Every size getKey produces meets this.
     */
    private static GCMParameterSpec getGCMParameterSpec(SecretKeySpec skeySpec) {
        return new GCMParameterSpec(GCM_TAG_LENGTH, skeySpec.getEncoded(), 0, 16);
    }

    public static String decrypt(String data, byte[] keyBytes) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_PADDING);
            SecretKeySpec skeySpec = toSecretKey(keyBytes);
            byte[] dataBytes = Base64.decodeBase64(data);
            // 12 + 128 / 8 = 28 bytes is the minimum for an IV plus an empty ciphertext and its
            // tag. Shorter input goes straight to the key-derived IV path.
            if (dataBytes.length >= GCM_IV_LENGTH + GCM_TAG_LENGTH / 8) {
                try {
                    cipher.init(Cipher.DECRYPT_MODE, skeySpec,
                            new GCMParameterSpec(GCM_TAG_LENGTH, dataBytes, 0, GCM_IV_LENGTH));
                    // Skips the 12 IV bytes and authenticates and decrypts the rest.
                    byte[] plain = cipher.doFinal(dataBytes, GCM_IV_LENGTH, dataBytes.length - GCM_IV_LENGTH);
                    return new String(plain, StandardCharsets.UTF_8);
                } catch (AEADBadTagException e) {
                    // ciphertext written with the key-derived IV, handled below
                }
            }
            // Fallback path: the whole buffer is treated as ciphertext plus tag. A tag failure
            // here is not caught locally, so it surfaces as a RuntimeException.
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, getGCMParameterSpec(skeySpec));
            return new String(cipher.doFinal(dataBytes), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
