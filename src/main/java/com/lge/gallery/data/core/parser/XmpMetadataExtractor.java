/*
 * Thread-pool job that picks a parser for the stored MIME type, runs its extract on the content
 * URI and returns the resulting bundle, logging how long the extraction took.
 */
package com.lge.gallery.data.core.parser;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.lge.gallery.data.core.parser.common.XmpMetadataBundle;
import com.lge.gallery.util.ThreadPool;

public class XmpMetadataExtractor implements ThreadPool.Job<XmpMetadataBundle> {
    private static final String TAG = XmpMetadataExtractor.class.getSimpleName();

    protected final Context mContext;
    protected final Uri mContentUri;
    protected final String mMimeType;

    public XmpMetadataExtractor(Context context, Uri uri, String mimeType) {
        mContext = context;
        mContentUri = uri;
        mMimeType = mimeType;
    }

    @Override
    public XmpMetadataBundle run(ThreadPool.JobContext jc) {
        // Elapsed time uses uptimeMillis, a monotonic clock, so wall-clock changes during parsing
        // don't skew the logged duration; whatever the parser returns, including the stub's
        // result, is passed through unchanged.
        long start = SystemClock.uptimeMillis();
        XmpMetadataBundle metadata = ParserFactory.createParser(mMimeType).extract(mContext,
                mContentUri);
        Log.d(TAG,
                "Try to extract XMP : " + mContentUri + ", " + mMimeType + ", "
                        + (SystemClock.uptimeMillis() - start) + " ms");

        return metadata;
    }
}
