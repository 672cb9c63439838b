/*
 * Reads spherical XMP metadata for one local image from a content provider table keyed by image
 * id. run looks up the row whose image_id matches the last segment of the content URI and fills a
 * SphericalImageMetadata from it. It returns a bundle created with true on every path. The finally
 * block runs on each return, closing the cursor, storing the metadata variable in the bundle and
 * calling finish.
 */
package com.lge.gallery.data.local;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.lge.gallery.data.core.parser.XmpMetadataExtractor;
import com.lge.gallery.data.core.parser.common.SphericalImageMetadata;
import com.lge.gallery.data.core.parser.common.SphericalMetadata;
import com.lge.gallery.data.core.parser.common.XmpMetadataBundle;
import com.lge.gallery.util.ThreadPool;

final class LocalImageXmpExtractor extends XmpMetadataExtractor {
    private static final String TAG = "LocalVrExtractor";

    public LocalImageXmpExtractor(Context context, Uri contentUri, String mimeType) {
        super(context, contentUri, mimeType);
    }

    @Override
    public XmpMetadataBundle run(ThreadPool.JobContext jc) {
        XmpMetadataBundle bundle = new XmpMetadataBundle(true);

        SphericalMetadata metadata = new SphericalImageMetadata();

        Cursor cursor = null;
        try {
            // The image id is the last path segment of the content URI, so a URI ending in /57
            // gives "57".
            cursor = mContext.getContentResolver().query(ImageXmpTable.URI,
                    ImageXmpTable.FULL_PROJECTION, "image_id = ?",
                    new String[] {
                        mContentUri.getLastPathSegment()
                    }, null, null);
            // Only the first matching row is loaded.
            if (cursor != null && cursor.moveToNext()) {
                metadata.loadFromCursor(cursor);
            } else {
                Log.d(TAG, "No item in table. : " + mContentUri);
                bundle.setSphericalMetadata(metadata.getDefaultMetadata());
                return bundle;
            }
        } catch (Exception e) {
            Log.w(TAG, "No metadata in image ");
            // On any failure the defaults are assigned here, and the finally block stores them.
            metadata = metadata.getDefaultMetadata();
            return bundle;
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Throwable t) {
                Log.w(TAG, "close fail", t);
            }
            // Runs after any return above, so the value stored here is the last one the bundle
            // receives.
            bundle.setSphericalMetadata(metadata);
            bundle.finish();
        }
        return bundle;
    }
}
