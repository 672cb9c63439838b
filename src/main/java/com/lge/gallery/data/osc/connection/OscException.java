package com.lge.gallery.data.osc.connection;

/**
 * A command that the camera answered with an error, carrying the OSC error code.
 */
public class OscException extends Exception {
    private final String mCode;

    public OscException(String code, String message) {
        super(code + ": " + message);
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }
}
