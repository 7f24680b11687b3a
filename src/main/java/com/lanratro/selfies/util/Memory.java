package com.lanratro.selfies.util;

/**
 * A small utility class to keep track of low memory constraints.
 */
public class Memory {
    /**
     * Threshold in kilobytes of the maximum heap below which the device counts as low on memory.
     */
    private static final int LOW_MEMORY_SIZE = 40000;
    /**
     * This is computed once, when the class loads. For example, a 32 MB heap is 32768 KB, which is
     * under 40000, so it counts as low.
     */
    private static final boolean sIsLow = (int) (Runtime.getRuntime().maxMemory() / 1024) < LOW_MEMORY_SIZE;

    public static boolean isLowMemory() {
        return sIsLow;
    }
}
