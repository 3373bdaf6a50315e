package com.ralnoro.analytics.ph.common.exp.exec.ex;

import com.ralnoro.analytics.ph.RTDMException;

/**
 * Raised where an expression cannot be evaluated.
 */
public class EvaluationException extends RTDMException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     */
    public EvaluationException(String message) {
        super(message);
    }
}
