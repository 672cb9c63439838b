/*
 * Application base shared by the programs. onCreate sets up GalleryUtils, the thread pool and the
 * image cache, then builds a DataManager and registers every MediaSource the subclass returns. The
 * GalleryApp getters hand these single instances to pages and lists, which reach them by casting
 * getApplication() to GalleryApp.
 */
package com.lge.gallery.app;

import android.app.Application;
import android.content.Context;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.cache.ImageCacheService;
import com.lge.gallery.data.core.DataManager;
import com.lge.gallery.data.core.MediaSource;
import com.lge.gallery.util.GalleryUtils;
import com.lge.gallery.util.ThreadPool;

import java.util.ArrayList;

/**
 * The application of both programs: it holds the data manager over the media sources the
 * subclass names, the thread pool and the image cache.
 */
public abstract class GalleryApplication extends Application implements GalleryApp {
    private static final String TAG = "GalleryApplication";

    private DataManager mDataManager;
    private ThreadPool mThreadPool;
    private ImageCacheService mImageCacheService;

    @Override
    public void onCreate() {
        super.onCreate();
        // GalleryUtils is initialized before the services and sources are created, so it is ready
        // by the time they run.
        GalleryUtils.initialize(this);
        mThreadPool = new ThreadPool();
        mImageCacheService = new ImageCacheService();
        mDataManager = new DataManager(this);
        // Sources are added in the order the subclass lists them. Paths such as /local/all or
        // /osc/all can only be resolved once their source is registered.
        for (MediaSource source : generateSupportedMediaSource()) {
            mDataManager.addSource(source);
        }
    }

    /**
     * The sources of the media this program shows.
     */
    protected abstract ArrayList<MediaSource> generateSupportedMediaSource();

    @Override
    public Context getAndroidContext() {
        return this;
    }

    @Override
    public DataManager getDataManager() {
        return mDataManager;
    }

    @Override
    public ThreadPool getThreadPool() {
        return mThreadPool;
    }

    @Override
    public ImageCacheService getImageCacheService() {
        return mImageCacheService;
    }
}
