package com.ralnoro.analytics.ph.common.exp.exec;

/**
 * Comparison of doubles that forgives rounding.
 */
public final class DoubleMath {

    private static final double RELATIVE_TOLERANCE = 1e-12;

    private DoubleMath() {
    }

    /**
     * @return true where a and b are equal within a small share of the larger, so that
     *         0.1 + 0.2 equals 0.3
     */
    public static boolean equals(double a, double b) {
        return a == b || Math.abs(a - b) <= RELATIVE_TOLERANCE * Math.max(Math.abs(a), Math.abs(b));
    }
}
