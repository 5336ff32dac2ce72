/*
 * Treats a long as a set of flags in which branch n, from 1 to 63, is bit n-1. Any other branch
 * maps to mask 0, so add and remove return root unchanged and contain returns false.
 */
package com.velsavan.kit;

import java.util.HashMap;
import java.util.Map;

/**
 * 共有64位,转为BinaryString后,从右往左是0-63,依次加1
 * 获取右边某一位是0还是1
 */
public class TagKit {

    public static long add(long root, int branch) {
        long mask = getValue(branch);
        // The mask is added only when the bit is clear, so the sum never carries. For example,
        // with root 1 and branch 3 (mask 4), the result is 5, and adding the same branch again
        // keeps 5.
        return containsBits(root, mask) ? root : root + mask;
    }

    public static boolean contain(long root, int branch) {
        long mask = getValue(branch);
        return containsBits(root, mask);
    }

    public static long remove(long root, int branch) {
        long mask = getValue(branch);
        return containsBits(root, mask) ? root - mask : root;
    }

    public static long getValue(int index) {
        return bitMasks.containsKey(index) ? bitMasks.get(index) : 0;
    }

    private static boolean containsBits(long root, long mask) {
        long r = root & mask;
        // The r != 0 check makes mask 0 count as absent.
        return r != 0 && r == mask;
    }

    // 位置1-63对应第0-62位的掩码
    private static final Map<Integer, Long> bitMasks = new HashMap<Integer, Long>() {{
        for (int i = 1; i < 64; i++) {
            put(i, 1L << (i - 1));
        }
    }};
}
