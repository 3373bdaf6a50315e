package com.ralnoro.analytics.ph;

/**
 * Raised where the server meets a state or metadata form that it does not support.
 */
public class RDMAssertionException extends RTDMException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what was not as expected
     */
    public RDMAssertionException(String message) {
        super(message);
    }
}
