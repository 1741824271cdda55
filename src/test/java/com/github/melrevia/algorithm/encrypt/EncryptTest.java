/*
 * Checks the Aes and Des helpers by round trip. Each Aes key size encrypts and decrypts the same
 * text. Keys from equal seeds are equal, unseeded keys differ, and a key from another seed makes
 * decryption throw. Decrypt also reads text made directly with AES/GCM using the key's first 16
 * bytes as IV. Des round trips with a key string, gives null for null input and throws on a
 * seven-character key.
 */
package com.github.melrevia.algorithm.encrypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class EncryptTest {

    /**
     * The Chinese characters take several bytes each in UTF-8, so the round trip covers multi-byte
     * text and not only ASCII.
     */
    private static final String TEXT = "secret 文本";

    @Test
    void aesRoundTripsWithEachKeySize() {
        for (byte[] key : List.of(Aes.getKey128("s"), Aes.getKey192("s"), Aes.getKey256("s"))) {
            assertEquals(TEXT, Aes.decrypt(Aes.encrypt(TEXT, key), key));
        }
        // 192 bits divided by 8 gives the 24 bytes checked here.
        assertEquals(24, Aes.getKey192("s").length);
    }

    @Test
    void aesSeededKeysAreReproducibleUnseededAreNotAndAWrongKeyFails() {
        assertArrayEquals(Aes.getKey128("seed"), Aes.getKey128("seed"));
        assertFalse(Arrays.equals(Aes.getKey128(), Aes.getKey128()));
        String encrypted = Aes.encrypt(TEXT, Aes.getKey128("seed"));
        assertThrows(RuntimeException.class, () -> Aes.decrypt(encrypted, Aes.getKey128("other")));
    }

    @Test
    void aesReadsTheOlderKeyDerivedIvForm() throws Exception {
        byte[] key = Aes.getKey256("legacy");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses a 128-bit tag and the key's first 16 bytes as IV, and the Base64 text holds only
        // the cipher output, so decrypt must accept this form as well as its own.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, key, 0, 16));
        String older = Base64.getEncoder().encodeToString(cipher.doFinal(TEXT.getBytes(StandardCharsets.UTF_8)));
        assertEquals(TEXT, Aes.decrypt(older, key));
    }

    @Test
    void desRoundTripsAndChecksItsKey() {
        String key = "12345678abc";
        assertEquals(TEXT, Des.decrypt(Des.encrypt(TEXT, key), key));
        assertNull(Des.decrypt(null, key));
        // A seven-character key is refused, while the eleven-character key above is accepted.
        assertThrows(RuntimeException.class, () -> Des.encrypt(TEXT, "1234567"));
    }
}
