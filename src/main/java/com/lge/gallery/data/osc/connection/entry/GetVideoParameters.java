/*
 * The video counterpart of GetImageParameters: a file URI plus a type, full by default, and
 * maxSize, 0 by default.
 */
package com.lge.gallery.data.osc.connection.entry;

public class GetVideoParameters extends Parameters{
    public static final String TYPE_THUMB = "thumb";
    public static final String TYPE_FULL = "full";

    private String fileUri;
    /**
     * TYPE_THUMB and TYPE_FULL are the defined values, but setType accepts any string without a
     * check.
     */
    private String type = TYPE_FULL;
    private int maxSize = 0;

    public GetVideoParameters(String fileUri) {
        this.fileUri = fileUri;
    }

    public String getFileUri() {
        return fileUri;
    }
    public String getType() {
        return type;
    }
    public int getMaxSize() {
        return maxSize;
    }

    public void setFileUri(String fileUri) {
        this.fileUri = fileUri;
    }
    public void setType(String type) {
        this.type = type;
    }
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

}
