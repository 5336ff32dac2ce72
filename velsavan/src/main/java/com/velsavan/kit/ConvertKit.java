package com.velsavan.kit;

public class ConvertKit {

    private ConvertKit() {
    }

    /**
     * The value of one hex digit, e.g. 'B' gives 11.
     */
    public static int hex2Dec(char hex) {
        return Character.digit(hex, 16);
    }
}
