package com.velsavan.kit;

import java.util.regex.Pattern;

public class PatternKit {
    private static final Pattern NUMBER = Pattern.compile("\\d+");
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");
    /**
     * The characters of the ids the framework makes: hex object ids and short ids.
     */
    private static final Pattern SNOW_ID = Pattern.compile("[0-9A-Za-z_-]{1,32}");
    private static final Pattern STRONG_PASSWORD = Pattern.compile("(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,}");

    private PatternKit() {
    }

    public static boolean isNumber(String s) {
        return s != null && NUMBER.matcher(s).matches();
    }

    public static boolean isPhone(String s) {
        return s != null && PHONE.matcher(s).matches();
    }

    public static boolean isSnowId(String s) {
        return s != null && SNOW_ID.matcher(s).matches();
    }

    /**
     * Digits, upper and lower case letters, and at least 8 characters.
     */
    public static boolean isStrongPassword(String s) {
        return s != null && STRONG_PASSWORD.matcher(s).matches();
    }
}
