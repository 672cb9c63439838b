/*
 * Holds the metadata of one listed item (name, location string, byte size, timestamps,
 * coordinates, pixel size, record time and orientation) as a plain mutable bean whose file format
 * is worked out from the name rather than stored. The constructor fills every field except
 * dateTime, which stays null until setDateTime is called. Every other member is a direct getter or
 * setter with no checks.
 */
package com.lge.gallery.data.osc.connection.entry;

import java.util.Date;

public class Entry {
    private String name;
    private String uri;
    private long size;
    private Date dateTime;
    private Date dateTimeZone;
    /**
     * lat, lng and recordTime are boxed, so each may be null when no value was given, and callers
     * that unbox them must check first.
     */
    private Float lat;
    private Float lng;
    private int width;
    private int height;
    private Integer recordTime;
    private int orientation;

    /**
     * FILE_FORMAT_OTHER is also the value getSuffix returns when the name has no dot.
     */
    public static final String FILE_FORMAT_IMAGE = "JPG";
    public static final String FILE_FORMAT_MOVIE = "MP4";
    public static final String FILE_FORMAT_OTHER = "other";

    public Entry(String name, String uri, long size, Date dateTimeZone, Float lat, Float lng,
            int width, int height, Integer recordTime, int orientation) {
        this.name = name;
        this.uri = uri;
        this.size = size;
        this.dateTimeZone = dateTimeZone;
        this.lat = lat;
        this.lng = lng;
        this.width = width;
        this.height = height;
        this.recordTime = recordTime;
        this.orientation = orientation;
    }

    /**
     * Takes the text after the last dot and keeps its case. "DSC_01.JPG" gives "JPG", "a.b.mp4"
     * gives "mp4", and "clip." gives an empty string. "README" makes lastIndexOf return -1 and
     * gives "other". A null name throws NullPointerException.
     */
    private String getSuffix() {
        int indexOfLastDot = name.lastIndexOf(".");
        String result = FILE_FORMAT_OTHER;
        if (indexOfLastDot != -1) {
            result = name.substring(indexOfLastDot + 1);
        }
        return result;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public Date getDateTimeZone() {
        return dateTimeZone;
    }

    /**
     * Derived from the current name on every call, so setName changes the result.
     */
    public String getFileFormat() {
        return getSuffix();
    }

    public int getHeight() {
        return height;
    }

    public Float getLat() {
        return lat;
    }

    public Float getLng() {
        return lng;
    }

    public String getName() {
        return name;
    }

    public Integer getRecordTime() {
        return recordTime;
    }

    public long getSize() {
        return size;
    }

    public String getUri() {
        return uri;
    }

    public int getWidth() {
        return width;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public void setDateTimeZone(Date dateTimeZone) {
        this.dateTimeZone = dateTimeZone;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setLat(Float lat) {
        this.lat = lat;
    }

    public void setLng(Float lng) {
        this.lng = lng;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRecordTime(Integer recordTime) {
        this.recordTime = recordTime;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
