/*
 * Creates one CustomConfiguration on first use and hands that same instance to every caller; the
 * method is synchronized so two threads cannot each create one.
 */
package com.lge.gallery.custom;

/**
 * Gives the configuration of the camera model this build is made for.
 */
public class ConfigFactory {
    private static CustomConfiguration sConfiguration;

    private ConfigFactory() {
    }

    public static synchronized CustomConfiguration getCustomConfiguration() {
        if (sConfiguration == null) {
            sConfiguration = new CustomConfiguration();
        }
        return sConfiguration;
    }
}
