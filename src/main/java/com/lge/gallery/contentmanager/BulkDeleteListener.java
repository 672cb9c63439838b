package com.lge.gallery.contentmanager;

import android.net.Uri;

/**
 * Deletes one media store row on behalf of an item that is deleted as part of a batch.
 */
public interface BulkDeleteListener {
    /**
     * Returns false when the row was not deleted.
     */
    boolean onDelete(Uri uri, String where);
}
