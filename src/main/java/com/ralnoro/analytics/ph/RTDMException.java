package com.ralnoro.analytics.ph;

/**
 * The unchecked failure of the decision server: raised wherever a metadata, resource, expression
 * or execution step cannot go on.
 */
public class RTDMException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     */
    public RTDMException(String message) {
        super(message);
    }

    /**
     * @param message what failed
     * @param cause the failure underneath
     */
    public RTDMException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause the failure underneath
     */
    public RTDMException(Throwable cause) {
        super(cause);
    }
}
