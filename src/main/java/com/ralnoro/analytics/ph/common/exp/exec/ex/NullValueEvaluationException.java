package com.ralnoro.analytics.ph.common.exp.exec.ex;

/**
 * Raised where an expression needs a value that is null, or divides by zero.
 */
public class NullValueEvaluationException extends EvaluationException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the node without a value, or what failed
     */
    public NullValueEvaluationException(String message) {
        super(message);
    }
}
