/*
 * Callback receiving a loaded extension and whether it holds any image or audio.
 */
package com.lge.gallery.data.core.parser.common;

public interface XmpExtensionLoadingListener {
    void onLoaded(boolean hasExtension, XmpExtension properties);
}
