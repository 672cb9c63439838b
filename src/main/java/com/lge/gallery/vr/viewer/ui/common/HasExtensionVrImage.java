/*
 * Cover image that also carries an XMP extension with further images and audio. load() first
 * starts the cover's own texture load, then asks the subclass's metadata to fetch the extension.
 * On that callback each embedded image becomes a ByteArrayBasedVrImage scaled to the cover's
 * geometry and is loaded with the same listener. Audio is gathered into mMediaBundle, and the
 * first entry is prepared on a SynchronousMediaManager, which also serves as the media bridge.
 * Subclasses supply the metadata and can react to the image and audio counts through the two
 * hooks.
 */
package com.lge.gallery.vr.viewer.ui.common;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.parser.common.AbstractXmpMetadata;
import com.lge.gallery.data.core.parser.common.SphericalImageMetadata;
import com.lge.gallery.data.core.parser.common.SphericalMetadata;
import com.lge.gallery.data.core.parser.common.XmpExtension;
import com.lge.gallery.data.core.parser.common.XmpExtensionLoadingListener;
import com.lge.gallery.data.core.parser.common.XmpMetadataBundle;
import com.lge.gallery.data.core.parser.util.ByteArrayHolder;
import com.lge.gallery.vr.viewer.data.ByteMediaSource;
import com.lge.gallery.vr.viewer.data.MediaBundle;
import com.lge.gallery.vr.viewer.data.PlayableMediaBridge;
import com.lge.gallery.vr.viewer.data.SynchronousMediaManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public abstract class HasExtensionVrImage extends ContentBasedVrImage {
    private static final String TAG = HasExtensionVrImage.class.getSimpleName();
    /**
     * Filled on the extension callback and cleared there first, so a repeated callback rebuilds
     * the list instead of appending to it.
     */
    protected ArrayList<VrImage> mSubImages = new ArrayList<VrImage>();
    protected MediaBundle mMediaBundle = new MediaBundle();
    private GalleryApp mApplication;
    private XmpExtension mXmpExtension;
    private SynchronousMediaManager mMediaPlayer;

    public HasExtensionVrImage(GalleryApp galleryApp, MediaItem mediaItem,
            XmpMetadataBundle xmpMetadataBundle, int max) {
        super(galleryApp.getThreadPool(),
                mediaItem, xmpMetadataBundle.getSphericalMetadata(), max);
        mApplication = galleryApp;
        mMediaPlayer = new SynchronousMediaManager(galleryApp.getAndroidContext());
    }

    @Override
    public final void load(MediaLoadingListener listener, float radius) {
        super.load(listener, radius);
        // A fetch starts on every load() until a callback has stored an extension, so each load
        // made before the first callback starts a fetch of its own.
        if (mXmpExtension == null) {
            getMetadata().loadExtensionProperties(mApplication, new XmpExtensionLoadingListener() {
                @Override
                public void onLoaded(boolean hasXmpExtension, XmpExtension xmpExtension) {
                    mXmpExtension = xmpExtension;
                    mSubImages.clear();
                    mMediaBundle.clear();
                    Log.d(TAG, "extension loaded : " + xmpExtension);
                    for (ByteArrayHolder holder : xmpExtension.getImagesValues()) {
                        SphericalMetadata meta = new SphericalImageMetadata();
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(holder.data, 0, holder.data.length, opt);

                        SphericalMetadata coverMeta = getPhotoSphereMetaData();
                        // Scales the cover's crop geometry by the embedded image's width relative
                        // to the cover panorama, reading only the image bounds. With a cover width
                        // of 4000 and an embedded width of 2000 the ratio is 0.5, so a 4000x2000
                        // panorama with left crop 1000 becomes 2000x1000 with left 500.
                        float ratio = (float) opt.outWidth / (float) coverMeta.fullPanoWidthPixels;
                        meta.fullPanoWidthPixels = (int) (coverMeta.fullPanoWidthPixels * ratio);
                        meta.fullPanoHeightPixels = (int) (coverMeta.fullPanoHeightPixels * ratio);
                        meta.croppedAreaImageWidthPixels = (int) (coverMeta.croppedAreaImageWidthPixels * ratio);
                        meta.croppedAreaImageHeightPixels = (int) (coverMeta.croppedAreaImageHeightPixels * ratio);
                        meta.croppedAreaLeft = (int) (coverMeta.croppedAreaLeft * ratio);
                        meta.croppedAreaTop = (int) (coverMeta.croppedAreaTop * ratio);
                        VrImage vrImage = new ByteArrayBasedVrImage(mApplication.getThreadPool(),
                                holder, meta, mMaxPixels);
                        mSubImages.add(vrImage);
                        // Uses the same listener as the cover, so that listener also gets
                        // onStarted() and onTextureLoaded() for each sub image.
                        vrImage.load(listener, radius);
                        
                    }
                    onImagesLoaded(mSubImages.size());

                    Collection<ByteArrayHolder> list = xmpExtension.getAudioValues();
                    boolean succeeded = true;
                    for (ByteArrayHolder holder : list) {
                        mMediaBundle.addMedia(MediaBundle.HAS_AUDIO, new ByteMediaSource(holder.data));
                    }
                    // Only the first media entry goes to the player; an IOException there reports
                    // failure through onMediaLoaded().
                    if (mMediaBundle.length() > 0) {
                        try {
                            mMediaPlayer.setUpMediaSource(mMediaBundle.getKind(0), mMediaBundle.getMediaSource(0));
                        } catch (IOException e) {
                            succeeded = false;
                        }
                    }
                    // Passes the number of audio holders found, whether or not the player setup
                    // succeeded.
                    onAudiosLoaded(list.size());
                    
                    // listener may be null, as in the base load().
                    if (listener != null) {
                        listener.onMediaLoaded(mMediaBundle, succeeded);
                    }
                }
            });
        }
    }

    protected void onImagesLoaded(int size) {
    }

    protected void onAudiosLoaded(int size) {
    }

    @Override
    public void pause() {
        super.pause();
        // Besides releasing the textures, asks the player to pause playback.
        mMediaPlayer.requestPause();
    }
    
    @Override
    public void destroy() {
        super.destroy();
        mMediaPlayer.clear();
    }

    @Override
    public final PlayableMediaBridge getMediaBridge() {
        return mMediaPlayer;
    }

    protected abstract AbstractXmpMetadata getMetadata();
}
