/*
 * IOException subclass for a camera that cannot be reached or a transfer that broke, keeping the
 * underlying failure as its cause.
 */
package com.lge.gallery.data.osc.connection;

import java.io.IOException;

/**
 * The camera could not be reached or the transfer broke. It is not an OscException, so callers
 * catch the two apart.
 */
public class OscIOException extends IOException {
    public OscIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
