/*
 * Describes one file on the camera side for a listing: name, download URL, byte size, timestamp,
 * coordinates, pixel size, record time, orientation and the flags isProcessed and is360. Like
 * Entry, it is a mutable bean whose format comes from the suffix of the name. It also provides
 * lowercase extension lists that a caller can test a suffix against to class a file as image or
 * video. The constructor sets every field, and afterwards only the setters change them.
 */
package com.lge.gallery.data.osc.connection.entry;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class FileEntry {
    private String name;
    private String fileUrl;
    private long size;
    private Date dateTimeZone;
    private Float lat;
    private Float lng;
    private int width;
    private int height;
    /**
     * Fields with an underscore prefix reach callers only through accessors without it
     * (getRecordTime, getOrientation, getIs360). If the class is serialized by field name, the
     * underscores are part of the keys.
     */
    private Integer _recordTime;
    private int _orientation;
    private boolean isProcessed;
    private boolean _is360;

    public static final String FILE_FORMAT_IMAGE = "JPG";
    public static final String FILE_FORMAT_VIDEO = "MP4";
    public static final String FILE_FORMAT_OTHER = "other";
    /**
     * Both lists hold lowercase strings, while getFileFormat keeps the case of the name. "IMG.JPG"
     * yields "JPG", which matches an entry here only after lowercasing.
     */
    public static final List<String> FILE_EXTENSIONS_IMAGE = Arrays.asList("jpg", "jpeg");
    public static final List<String> FILE_EXTENSIONS_VIDEO = Arrays.asList("mp4", "f4v", "k3g", "skm", "3gp", "3gpp", "3g2");

    public FileEntry(String name, String fileUrl, long size, Date dateTimeZone, Float lat, Float lng,
            int width, int height, Integer recordTime, int orientation, boolean isProcessed, boolean is360) {
        this.name = name;
        this.fileUrl = fileUrl;
        this.size = size;
        this.dateTimeZone = dateTimeZone;
        this.lat = lat;
        this.lng = lng;
        this.width = width;
        this.height = height;
        this._recordTime = recordTime;
        this._orientation = orientation;
        this.isProcessed = isProcessed;
        this._is360 = is360;
    }

    /**
     * Returns the text after the last dot. "VID_2.mp4" gives "mp4", "clip." gives an empty string,
     * a name without a dot gives "other", and a null name throws NullPointerException.
     */
    private String getSuffix() {
        int indexOfLastDot = name.lastIndexOf(".");
        String result = FILE_FORMAT_OTHER;
        if (indexOfLastDot != -1) {
            result = name.substring(indexOfLastDot + 1);
        }
        return result;
    }

    public Date getDateTimeZone() {
        return dateTimeZone;
    }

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
        return _recordTime;
    }

    public long getSize() {
        return size;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getOrientation() {
        return _orientation;
    }

    /**
     * These use the get prefix rather than is, so bean introspection sees properties named
     * isProcessed and is360.
     */
    public boolean getIsProcessed() {
        return isProcessed;
    }

    public boolean getIs360() {
        return _is360;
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
        this._recordTime = recordTime;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setFileUrl(String fileUri) {
        this.fileUrl = fileUri;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setOrientation(int orientation) {
        this._orientation = orientation;
    }

    public void setIsProcessed(boolean isProcessed) {
        this.isProcessed = isProcessed;
    }

    public void setIs360(boolean is360) {
        this._is360 = is360;
    }
}
