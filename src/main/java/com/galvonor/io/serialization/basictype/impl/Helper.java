/*
 * Gathers the static argument checks and exception wrapping called by the writer; the class is
 * final and its constructor is private, so only its static methods are used.
 */
package com.galvonor.io.serialization.basictype.impl;

import com.galvonor.io.serialization.basictype.BasicTypeIOException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;

/**
 * Shared argument checks and exception wrapping for the basic-type reader and writer.
 */
final class Helper {

    /**
     * Used whenever a caller passes a null encoding.
     */
    private static final String DEFAULT_CHARSET = "UTF-8";

    private Helper() {
    }

    static void validateNull(Object object, String usage) {
        if (object == null) {
            throw new IllegalArgumentException(usage + " should not be null.");
        }
    }

    static String validateEncoding(String encoding) {
        try {
            if (encoding == null) {
                return DEFAULT_CHARSET;
            }

            // A blank name is rejected, but a non-blank name is returned untrimmed.
            if (encoding.trim().length() == 0) {
                throw new IllegalArgumentException("Character encoding should not be empty.");
            }

            // Charset.isSupported throws IllegalCharsetNameException for malformed names, which
            // the catch below converts.
            if (!Charset.isSupported(encoding)) {
                throw new IllegalArgumentException("Given character encoding is not supported: " + encoding);
            }
            return encoding;
        } catch (IllegalCharsetNameException e) {
            throw new IllegalArgumentException("Given character encoding is illegal: " + encoding);
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw themselves. An
     * exception that is already a BasicTypeIOException passes through without being wrapped again.
     */
    static BasicTypeIOException wrapIOException(String errMsg, IOException e) {
        return e instanceof BasicTypeIOException ? (BasicTypeIOException) e : new BasicTypeIOException(errMsg, e);
    }
}
