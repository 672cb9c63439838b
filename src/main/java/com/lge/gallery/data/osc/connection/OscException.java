/*
 * Checked exception for a command the camera rejected, with the error code and message joined into
 * one string.
 */
package com.lge.gallery.data.osc.connection;

/**
 * A command that the camera answered with an error; the message starts with the OSC error code,
 * e.g. "invalidParameterValue: ...".
 */
public class OscException extends Exception {
    public OscException(String code, String message) {
        // Only the joined text is kept, so a caller that needs the code must read it from the
        // start of the message.
        super(code + ": " + message);
    }
}
