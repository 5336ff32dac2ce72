/*
 * Holds byte sizes in powers of 1024; GIGABYTE is 1024 × 1,048,576 = 1,073,741,824, which still
 * fits in an int.
 */
package com.velsavan.processor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class ByteSizes {

    private ByteSizes() {
    }

    public static final int BYTE = 1;
    public static final int KILOBYTE = 1024;
    public static final int MEGABYTE = KILOBYTE * KILOBYTE;
    public static final int GIGABYTE = KILOBYTE * MEGABYTE;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Marker {}
}
