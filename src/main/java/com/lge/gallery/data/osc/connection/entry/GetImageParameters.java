/*
 * Request options for fetching one image by URI. The type defaults to full and maxSize defaults to
 * 0; either can be changed before the object is used.
 */
package com.lge.gallery.data.osc.connection.entry;

public class GetImageParameters extends Parameters{
    public static final String TYPE_THUMB = "thumb";
    public static final String TYPE_FULL = "full";

    private String fileUri;
    /**
     * TYPE_THUMB and TYPE_FULL are the values defined above, but setType stores any string
     * unchecked.
     */
    private String _type = TYPE_FULL;
    private int maxSize = 0;

    public GetImageParameters(String fileUri) {
        this.fileUri = fileUri;
    }

    public String getFileUri() {
        return fileUri;
    }
    public String getType() {
        return _type;
    }
    public int getMaxSize() {
        return maxSize;
    }

    public void setFileUri(String fileUri) {
        this.fileUri = fileUri;
    }
    public void setType(String type) {
        this._type = type;
    }
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }
}
