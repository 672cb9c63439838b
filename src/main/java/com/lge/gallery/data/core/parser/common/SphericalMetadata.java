/*
 * Shared panorama geometry and initial-view fields for spherical media; subclasses supply cursor
 * loading, validity rules and a fresh default instance. As a bundle member it inherits extension
 * handling, but it is built with no URI or parser.
 */
package com.lge.gallery.data.core.parser.common;

import android.database.Cursor;

public abstract class SphericalMetadata extends AbstractXmpMetadata {
    protected static final boolean DEBUG = false;

    public String projectionType;

    public int fullPanoWidthPixels;
    public int fullPanoHeightPixels;
    public int croppedAreaImageWidthPixels;
    public int croppedAreaImageHeightPixels;
    public int croppedAreaLeft;
    public int croppedAreaTop;

    public boolean is360;

    public double initialViewHeadingDegrees;
    public double initialViewPitchDegrees;
    public double initialHorizontalFOVDegrees;
    public double initialCameraDolly;

    /**
     * Starts from an empty projection type, zero geometry and is360 false, so an unloaded instance
     * never reads as 360.
     */
    public SphericalMetadata() {
        super(null, null);
        this.projectionType = "";
        this.fullPanoWidthPixels = 0;
        this.fullPanoHeightPixels = 0;
        this.croppedAreaImageWidthPixels = 0;
        this.croppedAreaImageHeightPixels = 0;
        this.croppedAreaLeft = 0;
        this.croppedAreaTop = 0;
        this.is360 = false;
    }

    public abstract void loadFromCursor(Cursor cursor);

    public abstract SphericalMetadata getDefaultMetadata();

    public String dump() {
        return "";
    }
}
