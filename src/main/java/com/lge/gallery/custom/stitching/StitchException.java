/*
 * A checked exception that keeps the engine's integer error code, so handlers can tell a full
 * storage apart from other failures.
 */
package com.lge.gallery.custom.stitching;

/**
 * A stitch that failed with the engine's error code; 1 is a full storage.
 */
public class StitchException extends Exception {
    private final int mErrorCode;

    public StitchException(int errorCode) {
        super("Stitching error " + errorCode);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
