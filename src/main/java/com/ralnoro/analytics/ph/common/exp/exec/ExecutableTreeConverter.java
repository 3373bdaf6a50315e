package com.ralnoro.analytics.ph.common.exp.exec;

import com.ralnoro.analytics.ph.common.exp.exec.ex.IntegerOverflowEvaluationException;

/**
 * Converts between the INT and FLOAT values of expressions.
 */
public final class ExecutableTreeConverter {

    private static final double LONG_RANGE_END = 0x1p63;

    private ExecutableTreeConverter() {
    }

    /**
     * @return the value as a double
     */
    public static double longToDouble(long value) {
        return value;
    }

    /**
     * @return the value with its fraction dropped
     * @throws IntegerOverflowEvaluationException where the value lies outside the long range
     *         (kind 1 above it or not a number, kind 2 below it)
     */
    public static long doubleToLong(double value) throws IntegerOverflowEvaluationException {
        if (Double.isNaN(value) || value >= LONG_RANGE_END) {
            throw new IntegerOverflowEvaluationException(String.valueOf(value), 1);
        }
        if (value < -LONG_RANGE_END) {
            throw new IntegerOverflowEvaluationException(String.valueOf(value), 2);
        }
        return (long) value;
    }
}
