/*
 * Collects an item's details for display in a TreeMap keyed by detail number, so iteration yields
 * them in ascending key order whatever order they were added in; it also formats dates and
 * resolutions for display.
 */
package com.lge.gallery.data.core;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * The details of an item shown to the user, by key in key order: 1 title, 3 date and time,
 * 6 MIME type, 7 location (double[2]), 11/12 burst count, 13 resolution, 15 size, 200 path.
 */
public class MediaDetails implements Iterable<Entry<Integer, Object>> {
    private static final String TAG = "MediaDetails";

    private final TreeMap<Integer, Object> mDetails = new TreeMap<Integer, Object>();

    public void addDetail(int index, Object value) {
        // A second value under the same key replaces the first one.
        mDetails.put(index, value);
    }

    public Object getDetail(int index) {
        return mDetails.get(index);
    }

    @Override
    public Iterator<Entry<Integer, Object>> iterator() {
        return mDetails.entrySet().iterator();
    }

    /**
     * The date and the time of day in the user's formats.
     */
    public static String getDateAndTime(Context context, long dateInMs) {
        Date date = new Date(dateInMs);
        // Formats the date and the time separately, in the user's locale and 12- or 24-hour
        // setting, and joins them with a space.
        return DateFormat.getDateFormat(context).format(date) + " "
                + DateFormat.getTimeFormat(context).format(date);
    }

    public static String getResolution(int width, int height) {
        // For example, 1920 and 1080 give "1920 x 1080".
        return width + " x " + height;
    }
}
