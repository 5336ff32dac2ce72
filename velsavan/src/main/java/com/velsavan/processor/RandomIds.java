/*
 * Generates random identifiers from SecureRandom and converts UUIDs between text forms: a
 * 22-character short id over a 64-symbol alphabet, a 26-character base-32 form, a 32-character hex
 * form and the dashed UUID layout. Short ids decode through shortIdToHex, which rebuilds the hex
 * digits that formatUuid then groups with dashes for UUID.fromString. Base-32 ids decode through
 * parseRadixLong. The remaining methods build random strings of digits or letters of a given
 * length.
 */
package com.velsavan.processor;

import com.velsavan.kit.StringKit;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

public abstract class RandomIds {
    private final static Random random = new SecureRandom();

    /**
     * Both bounds are inclusive: randomInt(1, 6) returns 1 to 6. Throws when max is below min.
     */
    public static int randomInt(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    public static String randomShortId() {
        return toShortId(UUID.randomUUID());
    }

    public static String toShortId(UUID uuid) {
        // 22 characters hold all 128 bits: 10 for msb bits 63 to 4, one mixing 4 msb and 2 lsb
        // bits, 10 for lsb bits 61 to 2, and one for the last 2 bits.
        char[] result = new char[22];
        int index = 0;
        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();
        long mask = 0x3FL;
        // Encode the upper 60 bits of msb as 10 characters of 6 bits each
        for (int shift = 58; shift >= 4; shift -= 6) {
            int hash = (int) ((msb & (mask << shift)) >>> shift);
            result[index++] = base64Chars[hash];
        }
        // The 11th character combines the low 4 bits of msb with the top 2 bits of lsb
        int hash = (int) (((msb & 0xFL) << 2) | ((lsb & 0xC000000000000000L) >>> 62));
        result[index++] = base64Chars[hash];
        // Shifts 56, 50, down to 2 give ten characters for lsb bits 61 down to 2.
        for (int shift = 56; shift >= 2; shift -= 6) {
            int lsbHash = (int) ((lsb & (mask << shift)) >>> shift);
            result[index++] = base64Chars[lsbHash];
        }
        // The last character carries only two bits, so it is always one of the first four alphabet
        // symbols: '-', '0', '1' or '2'.
        result[index++] = base64Chars[(int) (lsb & 0x3L)];
        return new String(result);
    }

    public static UUID fromShortId(String shortId) {
        return UUID.fromString(formatUuid(shortIdToHex(shortId)));
    }
    //region base32

    private static final char[] base32Chars = "0123456789abcdefghijklmnopqrstuv".toCharArray();

    public static String toBase32(UUID uuid) {
        StringBuilder sb = new StringBuilder();
        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();
        // Encode msb as 13 characters of 5 bits each
        for (int i = 0; i < 13; i++) {
            // The shift (12 - i) * 5 runs from 60 down to 0, so characters are emitted from the
            // high end of the long.
            int hash = (int) (msb >> (13 - i - 1) * 5) & 0X1f;
            sb.append(base32Chars[hash]);
        }
        // Encode lsb the same way
        for (int i = 0; i < 13; i++) {
            int hash = (int) (lsb >> (13 - i - 1) * 5) & 0X1f;
            sb.append(base32Chars[hash]);
        }
        return sb.toString();
    }

    public static String randomBase32Id() {
        return toBase32(UUID.randomUUID());
    }

    public static UUID fromBase32(String string) {
        // The first 13 characters rebuild msb and the rest rebuild lsb, mirroring the two
        // 13-character halves written by toBase32.
        long msb = parseRadixLong(string.substring(0, 13), 32);
        long lsb = parseRadixLong(string.substring(13), 32);

        return new UUID(msb, lsb);
    }

    public static long parseRadixLong(String string, int formatRadix) {
        int len = string.length();
        // All digits but the last are parsed as a signed long, then multiplied by the radix and
        // the last digit added. With 13 base-32 digits the 12-digit prefix is at most 60 bits and
        // fits, and the final multiply by 32 lets the top bits wrap into the sign where
        // Long.parseLong alone would reject the value. A one-character string throws, since the
        // parsed prefix is empty.
        return Long.parseLong(string.substring(0, len - 1), formatRadix) * formatRadix + Character.digit(string.charAt(len - 1), formatRadix);
    }

    public static String formatUuid(String hex) {
        var builder = new StringBuilder();
        // Expects 32 hex digits and splits them 8-4-4-4-12, the grouping that UUID.fromString
        // parses.
        builder.append(hex.substring(0, 8));
        builder.append('-');
        builder.append(hex.substring(8, 12));
        builder.append('-');
        builder.append(hex.substring(12, 16));
        builder.append('-');
        builder.append(hex.substring(16, 20));
        builder.append('-');
        builder.append(hex.substring(20));
        return builder.toString();
    }
    //endregion

    //region base64

    private static final char[] base64Chars = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz".toCharArray();

    public static String shortIdToHex(String shortId) {
        byte[] bytes = new byte[32];
        char[] chars = shortId.toCharArray();
        int index = 0;
        for (int i = 0; i < 10; i++) {
            char c1 = chars[2 * i];
            char c2 = chars[2 * i + 1];
            // binarySearch works only because base64Chars is in ascending character order: '-',
            // digits, uppercase, '_', then lowercase. Each pair of characters gives 12 bits, split
            // into three 4-bit hex digits, so the first 20 characters give 30 digits.
            int val = Arrays.binarySearch(base64Chars, c1) << 6 | Arrays.binarySearch(base64Chars, c2);
            bytes[index++] = (byte) ((val & 0X0f00) >>> 8);
            bytes[index++] = (byte) ((val & 0X00f0) >>> 4);
            bytes[index++] = (byte) (val & 0X000f);
        }
        char c1 = chars[20];
        char c2 = chars[21];
        // The 21st character holds 6 bits and the 22nd only 2, as toShortId wrote them, so
        // shifting by 2 joins them into the final 8 bits, which become two hex digits.
        int val = Arrays.binarySearch(base64Chars, c1) << 2 | Arrays.binarySearch(base64Chars, c2);
        bytes[index++] = (byte) (((val & 0XFF) >>> 4) & 0xf);
        bytes[index++] = (byte) (val & 0XF);

        char[] result = new char[32];
        for (int i = 0; i < bytes.length; i++) {
            // Each byte holds a value from 0 to 15 and serves directly as an index into hexChars.
            result[i] = hexChars[bytes[i]];
        }
        return new String(result);
    }
    //endregion

    //region hex
    public static String randomHexId() {
        return toHexId(UUID.randomUUID());
    }

    private static final char[] hexChars = "0123456789abcdef".toCharArray();

    public static String toHexId(UUID uuid) {
        // Long.toHexString prints the bits unsigned and without leading zeros, so 0x1F becomes
        // "1f". Each half is therefore widened to 16 characters with '0' to keep the result at 32
        // digits.
        String msbStr = Long.toHexString(uuid.getMostSignificantBits());
        String lsbStr = Long.toHexString(uuid.getLeastSignificantBits());
        msbStr = StringKit.alignRight(msbStr, 16, '0');
        lsbStr = StringKit.alignRight(lsbStr, 16, '0');
        return msbStr + lsbStr;
    }
    //endregion

    public static String randomAlnum(int len) {
        return randomString(len, false);
    }

    public static String randomString(int len, boolean mixed) {
        StringBuilder numStr = new StringBuilder();
        Random random = new SecureRandom();
        Random digital = new SecureRandom();
        for (int i = 0, flag; i < len; i++) {
            // Without mixed, only digits (flag 0) and lowercase letters (flag 1) are drawn; mixed
            // adds uppercase (flag 2). The class is picked first with equal odds, so without mixed
            // about half of the characters are digits.
            var range = mixed ? 3 : 2;
            flag = random.nextInt(range);
            switch (flag) {
                case 0:
                    //是数字
                    numStr.append(digital.nextInt(10));
                    break;
                case 1:
                    //是小写字母
                    numStr.append((char) (digital.nextInt(26) + 97));
                    break;
                case 2:
                    //是大写字母
                    numStr.append((char) (digital.nextInt(26) + 65));
                    break;
            }
        }
        return numStr.toString();
    }

    public static String randomDigits(int len) {
        StringBuilder numStr = new StringBuilder();
        Random digital = new SecureRandom();
        // The result may start with zero, and a len of 0 or below returns an empty string.
        for (int i = 0; i < len; i++) {
            numStr.append(digital.nextInt(10));
        }
        return numStr.toString();
    }
}
