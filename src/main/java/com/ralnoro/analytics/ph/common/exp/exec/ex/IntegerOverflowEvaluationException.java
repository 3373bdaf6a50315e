package com.ralnoro.analytics.ph.common.exp.exec.ex;

/**
 * Raised where an INT result falls outside the long range.
 */
public class IntegerOverflowEvaluationException extends EvaluationException {

    private static final long serialVersionUID = 1L;

    private final int _kind;

    /**
     * @param operation the operation that overflowed
     * @param kind 1 for overflow, 2 for underflow
     */
    public IntegerOverflowEvaluationException(String operation, int kind) {
        super((kind == 2 ? "Integer underflow: " : "Integer overflow: ") + operation);
        _kind = kind;
    }

    /**
     * @return 1 for overflow, 2 for underflow
     */
    public int getKind() {
        return _kind;
    }
}
