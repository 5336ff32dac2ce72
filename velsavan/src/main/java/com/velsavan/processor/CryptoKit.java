/*
 * Computes message digests (MD5 and the SHA family), HMACs and DES, 3DES and AES ciphers, and
 * converts between bytes and hex. Most public methods are thin wrappers that turn text, hex or
 * Base64 into bytes and pass them to digestBytes, hmac or cipher. These three return null instead
 * of throwing when input is null or empty or when the JCA call fails, and they log the failure.
 * Null passes through the wrappers, and bytesToHex maps null or empty input to null. Text is
 * turned into bytes with String.getBytes(), so results depend on the platform default charset.
 */
package com.velsavan.processor;

import com.velsavan.kit.ConvertKit;
import com.velsavan.kit.IOKit;
import com.velsavan.kit.StringKit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * md5 sha1 sha256 sha512 hmacMd5 hmacSha1 hmacSha256 hmacSha512 摘要计算
 * DES Triple-DES(3DES) AES 加解密工具类
 */
public class CryptoKit {
    /**
     * The table is uppercase, but bytesToHex lowercases its output, so hex results come out
     * lowercase.
     */
    private final static char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    // ======================================= Hash Digest Algorithm =========================================

    public static String md5Str(String text) {
        // Text is encoded with the default charset before hashing.
        return md5Hex(text.getBytes());
    }

    public static String md5ConcatText(String text1, String text2) {
        // Joins the strings before encoding, so a null argument is hashed as the text "null".
        return bytesToHex(md5Bytes((text1 + text2).getBytes()));
    }

    public static String md5Hex(byte[] bytes) {
        return bytesToHex(md5Bytes(bytes));
    }

    /**
     * Hashes bytes1 followed by bytes2 as one array. Two empty arrays give an empty array, which
     * digestBytes maps to null.
     */
    public static String md5ConcatBytes(byte[] bytes1, byte[] bytes2) {
        if (bytes1 == null || bytes2 == null) {
            return null;
        }
        byte[] byteArray = new byte[bytes1.length + bytes2.length];
        System.arraycopy(bytes1, 0, byteArray, 0, bytes1.length);
        System.arraycopy(bytes2, 0, byteArray, bytes1.length, bytes2.length);
        return bytesToHex(md5Bytes(byteArray));
    }

    static byte[] md5Bytes(byte[] bytes) {
        return digestBytes(bytes, "MD5");
    }

    public static String md5FileHexByPath(String filePath) {
        // A null or empty path becomes a null file, which gives a null result.
        return md5FileHex(StringKit.isEmpty(filePath) ? null : new File(filePath));
    }

    public static byte[] md5FileBytesByPath(String filePath) {
        return md5FileBytes(StringKit.isEmpty(filePath) ? null : new File(filePath));
    }

    public static String md5FileHex(File file) {
        return bytesToHex(md5FileBytes(file));
    }

    /**
     * Reads the file in 256 KiB (262,144-byte) chunks through a DigestInputStream, which feeds
     * every byte read into the digest, so the loop body is empty. An empty file yields the MD5 of
     * no data, unlike digestBytes, which returns null for empty input.
     */
    public static byte[] md5FileBytes(File file) {
        if (file == null) {
            return null;
        }
        FileInputStream fis = null;
        DigestInputStream digestInputStream = null;
        try {
            fis = new FileInputStream(file);
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            digestInputStream = new DigestInputStream(fis, messageDigest);
            byte[] buffer = new byte[256 * ByteSizes.KILOBYTE];
            while (digestInputStream.read(buffer) > 0) {
            }
            return digestInputStream.getMessageDigest()
                    .digest();
        } catch (NoSuchAlgorithmException | IOException e) {
            // A missing file or a read error is logged, and the method falls through to return
            // null.
            LOG.error("", e);
        } finally {
            IOKit.closeQuietly(fis);
            IOKit.closeQuietly(digestInputStream);
        }
        return null;
    }

    public static String sha1Str(String text) {
        return sha1Hex(text.getBytes());
    }

    public static String sha1Hex(byte[] bytes) {
        return bytesToHex(sha1Bytes(bytes));
    }

    public static byte[] sha1Bytes(byte[] bytes) {
        return digestBytes(bytes, "SHA1");
    }

    public static String sha256Str(String text) {
        return sha256Hex(text.getBytes());
    }

    public static String sha256Hex(byte[] bytes) {
        return bytesToHex(sha256Bytes(bytes));
    }

    public static byte[] sha256Bytes(byte[] bytes) {
        return digestBytes(bytes, "SHA-256");
    }

    public static String sha512Str(String text) {
        return sha512Hex(text.getBytes());
    }

    public static String sha512Hex(byte[] bytes) {
        return bytesToHex(sha512Bytes(bytes));
    }

    public static byte[] sha512Bytes(byte[] bytes) {
        return digestBytes(bytes, "SHA-512");
    }

    /**
     * Null or empty input gives null rather than the digest of empty data. An unknown algorithm
     * name is logged and also gives null.
     */
    private static byte[] digestBytes(byte[] bytes, String algorithm) {
        if (bytes == null || bytes.length <= 0) {
            return null;
        }

        try {
            MessageDigest messDigest = MessageDigest.getInstance(algorithm);
            messDigest.update(bytes);
            return messDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            LOG.error("", e);
        }
        return null;
    }

    public static String hmacMd5Text(String text, String key) {
        return hmacMd5Hex(text.getBytes(), key.getBytes());
    }

    public static String hmacMd5Hex(byte[] text, byte[] key) {
        return bytesToHex(hmacMd5Bytes(text, key));
    }

    public static byte[] hmacMd5Bytes(byte[] bytes, byte[] key) {
        return hmac(bytes, key, "HmacMD5");
    }

    public static String hmacSha1Text(String text, String key) {
        return hmacSha1Hex(text.getBytes(), key.getBytes());
    }

    public static String hmacSha1Hex(byte[] text, byte[] key) {
        return bytesToHex(hmacSha1Bytes(text, key));
    }

    public static byte[] hmacSha1Bytes(byte[] text, byte[] key) {
        return hmac(text, key, "HmacSHA1");
    }

    public static String hmacSha256Text(String text, String key) {
        return hmacSha256Hex(text.getBytes(), key.getBytes());
    }

    public static String hmacSha256Hex(byte[] text, byte[] key) {
        return bytesToHex(hmacSha256Bytes(text, key));
    }

    public static byte[] hmacSha256Bytes(byte[] text, byte[] key) {
        return hmac(text, key, "HmacSHA256");
    }

    public static String hmacSha512Text(String text, String key) {
        return hmacSha512Hex(text.getBytes(), key.getBytes());
    }

    public static String hmacSha512Hex(byte[] text, byte[] key) {
        return bytesToHex(hmacSha512Bytes(text, key));
    }

    public static byte[] hmacSha512Bytes(byte[] text, byte[] key) {
        return hmac(text, key, "HmacSHA512");
    }

    /**
     * A null or empty message or key gives null. The same algorithm name serves both the key spec
     * and the Mac instance, and a rejected key is logged and gives null.
     */
    private static byte[] hmac(byte[] bytes, byte[] key, String algorithm) {
        if (bytes == null || bytes.length == 0 || key == null || key.length == 0) {
            return null;
        }
        try {
            SecretKeySpec signingKey = new SecretKeySpec(key, algorithm);
            Mac mac = Mac.getInstance(algorithm);
            mac.init(signingKey);
            return mac.doFinal(bytes);
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            LOG.error("", e);
        }
        return null;
    }

    // ======================================= DES Encrypt Algorithm =========================================
    private final static String DES_ALGORITHM = "DES";
    /**
     * With NoPadding, input must be a multiple of the 8-byte DES block; otherwise doFinal throws
     * and cipher returns null.
     */
    public static String DES_NO_PADDING = DES_ALGORITHM + "/ECB/NoPadding";

    public static byte[] desEncryptBase64(byte[] beforeText, byte[] key) {
        byte[] encodeBytes = desEncrypt(beforeText, key);// 加密
        // A null cipher result is passed through unencoded.
        return encodeBytes == null ? null : Base64.getEncoder().encode(encodeBytes);
    }

    public static String desEncryptHex(byte[] beforeText, byte[] key) {
        return bytesToHex(desEncrypt(beforeText, key));
    }

    public static byte[] desEncrypt(byte[] beforeText, byte[] key) {
        return cipher(beforeText, key, DES_ALGORITHM, DES_NO_PADDING, true);
    }

    /**
     * Malformed Base64 or null input throws inside the try, is logged, and gives null.
     */
    public static byte[] desDecryptBase64(byte[] afterText, byte[] key) {
        try {
            byte[] decodeBytes = Base64.getDecoder().decode(afterText);
            return desDecrypt(decodeBytes, key);
        } catch (Exception e) {
            LOG.error("", e);
        }
        return null;
    }

    /**
     * Hex goes through hexToBytes, which pads an odd-length string with a leading zero.
     */
    public static byte[] desDecryptHex(String afterTextHex, byte[] key) {
        return desDecrypt(hexToBytes(afterTextHex), key);
    }

    public static byte[] desDecrypt(byte[] encodeBytes, byte[] key) {
        return cipher(encodeBytes, key, DES_ALGORITHM, DES_NO_PADDING, false);
    }

    // ======================================= Triple-DES(3DES) Encrypt Algorithm =========================================
    private final static String DESEDE_ALGORITHM = "DESede";
    /**
     * PKCS5Padding pads to the 8-byte block, so a 10-byte input encrypts to 16 bytes.
     */
    private final static String DESEDE_TRANSFORMATION = DESEDE_ALGORITHM + "/ECB/PKCS5Padding";

    /**
     * If encryption returns null, encode throws NullPointerException; it is caught and logged, so
     * the result is still null.
     */
    public static byte[] tripleDesEncryptBase64(byte[] beforeText, byte[] key) {
        try {
            byte[] data = tripleDesEncrypt(beforeText, key);// 加密
            return Base64.getEncoder().encode(data);
        } catch (Exception e) {
            LOG.error("", e);
        }
        return null;
    }

    public static String tripleDesEncryptHex(byte[] beforeText, byte[] key) {
        return bytesToHex(tripleDesEncrypt(beforeText, key));
    }

    public static byte[] tripleDesEncrypt(byte[] beforeText, byte[] key) {
        return cipher(beforeText, key, DESEDE_ALGORITHM, DESEDE_TRANSFORMATION, true);
    }

    public static byte[] tripleDesDecryptBase64(byte[] afterText, byte[] key) {
        try {
            byte[] encodeBytes = Base64.getDecoder().decode(afterText);
            return tripleDesDecrypt(encodeBytes, key);
        } catch (Exception e) {
            LOG.error("", e);
        }
        return null;
    }

    public static byte[] tripleDesDecryptHex(String afterTextHex, byte[] key) {
        return tripleDesDecrypt(hexToBytes(afterTextHex), key);
    }

    public static byte[] tripleDesDecrypt(byte[] encodeBytes, byte[] key) {
        return cipher(encodeBytes, key, DESEDE_ALGORITHM, DESEDE_TRANSFORMATION, false);
    }

    // ======================================= AES Encrypt Algorithm =========================================
    private final static String AES_ALGORITHM = "AES";
    /**
     * The AES block is 16 bytes, so a 20-byte input encrypts to 32 bytes. AES keys must be 16, 24
     * or 32 bytes long, or cipher returns null.
     */
    private final static String AES_TRANSFORMATION = AES_ALGORITHM + "/ECB/PKCS5Padding";

    public static String aesEncryptBase64(byte[] beforeText, byte[] key) {
        try {
            byte[] data = aesEncrypt(beforeText, key);// 加密
            return Base64.getEncoder().encodeToString(data);
        } catch (Exception e) {
            LOG.error("", e);
        }
        return null;
    }

    public static String aesEncryptHex(byte[] beforeText, byte[] key) {
        return bytesToHex(aesEncrypt(beforeText, key));
    }

    public static byte[] aesEncrypt(byte[] beforeText, byte[] key) {
        return cipher(beforeText, key, AES_ALGORITHM, AES_TRANSFORMATION, true);
    }

    public static String aesDecryptBase64(byte[] afterText, byte[] key) {
        try {
            byte[] encodeBytes = Base64.getDecoder().decode(afterText);
            // Decrypted bytes are read with the default charset. A null decrypt result throws
            // inside the try and gives null.
            return new String(aesDecrypt(encodeBytes, key));
        } catch (Exception e) {
            LOG.error("", e);
        }
        return null;
    }

    public static byte[] aesDecryptHex(String afterTextHex, byte[] key) {
        return aesDecrypt(hexToBytes(afterTextHex), key);
    }

    public static byte[] aesDecrypt(byte[] encodeBytes, byte[] key) {
        return cipher(encodeBytes, key, AES_ALGORITHM, AES_TRANSFORMATION, false);
    }

    // ======================================= Common Algorithm =========================================
    public static byte[] cipher(byte[] beforeText, byte[] key, String algorithm, String transformation, boolean encrypt) {
        // Shared by every cipher wrapper; the encrypt flag picks the mode. A null or empty input
        // or key gives null before any JCA call.
        if (beforeText == null || beforeText.length == 0 || key == null || key.length == 0) {
            return null;
        }
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key, algorithm);
            Cipher encodeCipher = Cipher.getInstance(transformation);
            // ECB mode uses no IV, so the same key and input always give the same output.
            encodeCipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secretKey, new SecureRandom());
            return encodeCipher.doFinal(beforeText);
        } catch (Throwable e) {
            LOG.error("", e);
        }
        return null;
    }

    // ======================================= Util Algorithm =========================================
    public static String bytesToHex(byte[] bytes) {
        // Null and empty arrays both give null, not an empty string.
        if (bytes == null) {
            return null;
        }
        int bytesLength = bytes.length;
        if (bytesLength <= 0) {
            return null;
        }
        // Two chars per byte. For byte 0xAB, stored as -85, the masks turn the sign-extended int
        // into nibbles 0xA and 0xB, giving "AB", which is lowercased to "ab".
        char[] hexChars = new char[bytesLength << 1];
        int charIndex = 0;
        for (int i = 0; i < bytesLength; i++) {
            hexChars[charIndex++] = HEX_DIGITS[(bytes[i] >>> 4) & 0x0f];// convert high 4 bit to hex char
            hexChars[charIndex++] = HEX_DIGITS[bytes[i] & 0x0f];// convert low 4 bit to hex char
        }
        return new String(hexChars).toLowerCase();
    }

    public static byte[] hexToBytes(String hex) {
        if (StringKit.isEmpty(hex)) {
            return null;
        }
        int hexLength = hex.length();// the length of binaryArray = hex.length() / 2
        // An odd length gets a leading "0": "abc" becomes "0abc", which decodes to bytes 0x0a and
        // 0xbc.
        if (hexLength % 2 != 0) {// 奇数转偶数
            hex = "0" + hex;
            hexLength = hex.length();
        }
        char[] hexChars = hex.toUpperCase().toCharArray();
        byte[] binaryArray = new byte[hexLength >> 1];
        for (int i = 0; i < hexLength; i += 2) {
            // Each pair of chars forms one byte, with the first char as the high nibble.
            binaryArray[i >> 1] = (byte) ((ConvertKit.hex2Dec(hexChars[i]) << 4) | (ConvertKit.hex2Dec(hexChars[i + 1])));
        }

        return binaryArray;
    }

    private static final Logger LOG = LoggerFactory.getLogger(CryptoKit.class);


}
