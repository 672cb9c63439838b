/*
 * Progress dialog that replaces the number text with the received and total sizes in short,
 * locale-formatted units.
 */
package com.lge.gallery.rc.ui.ui2d;

import android.content.Context;
import android.text.format.Formatter;

/**
 * A download progress dialog that also shows the bytes received, e.g. "85 MB / 100 MB".
 */
public class DetailedProgressDialog extends SimpleProgressDialog {

    public DetailedProgressDialog(Context context, boolean isKeepScreenOn) {
        super(context, isKeepScreenOn);
    }

    public void setDetailedProgressNumber(long received, long total) {
        // The text is rebuilt from both byte counts on each call, so call this on every progress
        // update for the text to keep up.
        setProgressNumberFormat(Formatter.formatShortFileSize(getContext(), received) + " / "
                + Formatter.formatShortFileSize(getContext(), total));
    }
}
