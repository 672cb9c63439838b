/*
 * Holds the supported storage names. setSupportedStorage returns this so calls can be chained, and
 * it keeps the caller's array rather than a copy.
 */
package com.lge.gallery.data.osc.connection.entry;

public class Options {
    private String[] _supportedStorage;

    public String[] getSupportedStorage() {
        return _supportedStorage;
    }

    public Options setSupportedStorage(String[] supportedStorage) {
        this._supportedStorage = supportedStorage;
        return this;
    }
}
