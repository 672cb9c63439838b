/*
 * Resolves the local storage album name from the custom configuration once, at class load, and
 * builds its path under DCIM/AccessoryCamera.
 */
package com.lge.gallery.util;

import com.lge.gallery.custom.ConfigFactory;

public class StorageAlbumUtils {
    public static final String STORAGE_ALBUM_NAME =
                            ConfigFactory.getCustomConfiguration().getLocalStorageAlbumName();

    public static final String STORAGE_ALBUM_PATH =
                             "DCIM/AccessoryCamera/" + STORAGE_ALBUM_NAME;
}
