/*
 * Stand-in for outside code: a small working replacement, written from its callers, for the
 * exception of the password encoding library.
 */
package com.ralnoro.util;

/**
 * Raised where a stored password cannot be encoded or decoded.
 */
public class SasPasswordEncodingException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     */
    public SasPasswordEncodingException(String message) {
        super(message);
    }
}
