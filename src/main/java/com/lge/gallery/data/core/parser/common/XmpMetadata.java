/*
 * Metadata that may carry an extension, loadable asynchronously with a listener callback.
 */
package com.lge.gallery.data.core.parser.common;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.util.Future;

public interface XmpMetadata {

    boolean hasExtension();

    Future<XmpExtension> loadExtensionProperties(GalleryApp context,
            XmpExtensionLoadingListener listener);

}
