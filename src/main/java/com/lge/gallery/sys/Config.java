/*
 * Holds mutable feature switches as static fields that other classes read directly, and a setter
 * for the XMP parser switch. A value read before a setter runs is not changed for that reader.
 */
package com.lge.gallery.sys;

/**
 * Feature switches of the gallery. They are plain fields so that an application can set them in
 * its onCreate before the classes reading them are loaded.
 */
public class Config {
    private static final String TAG = "Config";

    /**
     * Feature flags.
     */
    public static class Feature {
        /** Screen nails are decoded at HD size instead of the default thumbnail size. */
        public static boolean HD_SCREENNAIL_SIZE = false;
        /** Burst shots are grouped into one item. */
        public static boolean USE_BURSTSHOT = true;
        /** VR metadata is read by parsing the files, not from the vendor media store columns. */
        public static boolean USE_MY_XMP_PARSER = false;
    }

    /**
     * True makes VR metadata come from parsing the files; false uses the media store columns.
     */
    public static void setFeatureCustomXmpParser(boolean use) {
        Feature.USE_MY_XMP_PARSER = use;
    }
}
