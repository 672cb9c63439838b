/*
 * An unchecked exception, so callers need not declare it; it is not java.io's checked exception of
 * the same name.
 */
package com.lge.gallery.contentmanager;

/**
 * A media file could not be deleted or found.
 */
public class FileNotFoundException extends RuntimeException {
    public FileNotFoundException(String message) {
        super(message);
    }
}
