/*
 * Pulls the extension out of a file path without touching the file system.
 */
package com.lge.gallery.contentmanager;

/**
 * String helpers for file names.
 */
public class StringUtil {
    private StringUtil() {
    }

    /**
     * The extension after the last dot of the last path segment, e.g. "mp4" for "/a/b.c/x.mp4";
     * null when there is none.
     */
    public static String pickEXTName(String path) {
        if (path == null) {
            return null;
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        // A dot at or before the last slash lies in a directory name, and a trailing dot leaves
        // nothing after it; both give null. For "a/b" the dot is -1 and the slash is 1, so null.
        if (dot <= slash || dot == path.length() - 1) {
            return null;
        }
        return path.substring(dot + 1);
    }
}
