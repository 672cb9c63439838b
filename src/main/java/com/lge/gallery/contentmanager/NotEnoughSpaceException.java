/*
 * An unchecked exception whose message tells that storage ran out during a media file operation.
 */
package com.lge.gallery.contentmanager;

/**
 * An operation on a media file failed because the storage is full.
 */
public class NotEnoughSpaceException extends RuntimeException {
    public NotEnoughSpaceException(String message) {
        super(message);
    }
}
