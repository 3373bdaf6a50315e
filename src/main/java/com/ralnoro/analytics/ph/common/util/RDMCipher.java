package com.ralnoro.analytics.ph.common.util;

import com.ralnoro.util.SasPasswordEncodingException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.log4j.Logger;

/**
 * Encodes the passwords that resource metadata stores. An encoded value starts with a marker, so
 * that decrypt can tell it from a password given in plain text.
 */
public final class RDMCipher {

    private static final Logger _logger = Logger.getLogger(RDMCipher.class);

    private static final String MARKER = "{rdm1}"; //$NON-NLS-1$

    private RDMCipher() {
    }

    /**
     * @param plain the password in plain text
     * @return the marked, encoded form, or null for null
     */
    public static String encrypt(String plain) throws SasPasswordEncodingException {
        if (plain == null) {
            return null;
        }
        return MARKER + Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @param value an encoded password, or a password in plain text
     * @return the plain text of a marked value; null, "" and unmarked text as they are
     * @throws SasPasswordEncodingException where a marked value does not decode
     */
    public static String decrypt(String value) throws SasPasswordEncodingException {
        if (value == null || !value.startsWith(MARKER)) {
            return value;
        }
        try {
            return new String(Base64.getDecoder().decode(value.substring(MARKER.length())), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            _logger.debug("Encoded password does not decode", e); //$NON-NLS-1$
            throw new SasPasswordEncodingException("The encoded password is damaged."); //$NON-NLS-1$
        }
    }
}
