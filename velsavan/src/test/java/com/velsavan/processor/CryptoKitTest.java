/*
 * Checks the password, digest and cipher helpers. Password hashes are checked by prefix and by
 * verifying, digests and the HMAC against fixed hex values, and each cipher by decrypting what it
 * encrypted with the same key.
 */
package com.velsavan.processor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CryptoKitTest {
    /**
     * Sixteen bytes make two whole 8-byte DES blocks and one 16-byte AES block, so the unpadded
     * ciphers accept this text.
     */
    private static final byte[] TEXT = "attack at dawn!!".getBytes(StandardCharsets.UTF_8);

    @Test
    void passwordsHashWithBcrypt() {
        String hash = PasswordHasher.hash("Secret123");
        // The prefix marks bcrypt version 2a with cost 12, that is 2^12 rounds.
        assertTrue(hash.startsWith("$2a$12$"));
        assertTrue(PasswordHasher.checkPassword("Secret123", hash));
        assertFalse(PasswordHasher.checkPassword("Secret124", hash));
        // An MD5 hex string is not in bcrypt form, so the check throws instead of returning false.
        assertThrows(IllegalArgumentException.class, () -> PasswordHasher.checkPassword("Secret123", CryptoKit.md5Str("Secret123")));
    }

    @Test
    void digestsAndHmacsAreKnownValues() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptoKit.md5Str("abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", CryptoKit.sha1Str("abc"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", CryptoKit.sha256Str("abc"));
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
                CryptoKit.hmacSha256Text("The quick brown fox jumps over the lazy dog", "key"));
        assertArrayEquals(TEXT, CryptoKit.hexToBytes(CryptoKit.bytesToHex(TEXT)));
    }

    @Test
    void ciphersRoundTrip() {
        // The keys are 8, 24 and 16 bytes, the sizes DES, triple DES and AES-128 take.
        byte[] des = "8bytekey".getBytes(StandardCharsets.UTF_8);
        byte[] des3 = "a 24-byte triple DES key".getBytes(StandardCharsets.UTF_8);
        byte[] aes = "sixteen byte key".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(TEXT, CryptoKit.desDecrypt(CryptoKit.desEncrypt(TEXT, des), des));
        assertArrayEquals(TEXT, CryptoKit.tripleDesDecrypt(CryptoKit.tripleDesEncrypt(TEXT, des3), des3));
        // The Base64 ciphertext comes back as a String and is turned into bytes again for
        // decryption, which returns the plaintext as a String.
        assertEquals("attack at dawn!!", CryptoKit.aesDecryptBase64(CryptoKit.aesEncryptBase64(TEXT, aes).getBytes(StandardCharsets.UTF_8), aes));
        // DES without padding takes whole 8-byte blocks only
        assertNull(CryptoKit.desEncrypt("seven b".getBytes(StandardCharsets.UTF_8), des));
        // Seven bytes are not a whole block, so both variants return null instead of throwing.
        assertNull(CryptoKit.desEncryptBase64("seven b".getBytes(StandardCharsets.UTF_8), des));
    }
}
