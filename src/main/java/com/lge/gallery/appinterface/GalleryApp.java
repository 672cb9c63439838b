/*
 * Lets code reach the Android context, the content resolver, the data manager, the thread pool and
 * the image cache through one object; DataManager and ChangeNotifier take theirs from here.
 */
package com.lge.gallery.appinterface;

import android.content.ContentResolver;
import android.content.Context;

import com.lge.gallery.data.cache.ImageCacheService;
import com.lge.gallery.data.core.DataManager;
import com.lge.gallery.util.ThreadPool;

/**
 * What the gallery's application object offers the rest of the code.
 */
public interface GalleryApp {
    Context getAndroidContext();

    ContentResolver getContentResolver();

    DataManager getDataManager();

    ThreadPool getThreadPool();

    ImageCacheService getImageCacheService();
}
