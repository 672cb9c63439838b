/*
 * A list of option names that is sent as the JSON array of a camera.getOptions request.
 */
package com.lge.gallery.data.osc.connection.entry;

import java.util.ArrayList;

/**
 * The option names asked for by camera.getOptions. It is serialized as a JSON array, for example
 * ["_supportedStorage"].
 */
public class OptionNames extends ArrayList<String> {
    /**
     * Add this name to the list to ask for the storages the camera supports.
     */
    public static final String SUPPORTED_STORAGE = "_supportedStorage";
}
