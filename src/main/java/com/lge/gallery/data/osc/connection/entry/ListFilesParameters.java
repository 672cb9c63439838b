/*
 * Paging and filter options for a list-files request: entryCount from the constructor, a start
 * offset, a continuation token, a thumbnail size cap and a file type filter. These default to 0,
 * null, 0 and "all" respectively.
 */
package com.lge.gallery.data.osc.connection.entry;

public class ListFilesParameters extends Parameters {
    public static final String FILE_TYPE_ALL = "all";
    public static final String FILE_TYPE_IMAGE = "image";
    public static final String FILE_TYPE_VIDEO = "video";

    private int entryCount;
    private int _startOffset;
    private String continuationToken;
    /**
     * Defaults to 0 and is stored as given by setMaxThumbSize, with no range check.
     */
    private int maxThumbSize = 0;
    /**
     * FILE_TYPE_ALL, FILE_TYPE_IMAGE and FILE_TYPE_VIDEO are the defined values, but setFileType
     * stores any string.
     */
    private String fileType = FILE_TYPE_ALL;


    public String getContinuationToken() {
        return continuationToken;
    }
    public int getEntryCount() {
        return entryCount;
    }
    public int getStartOffset() {
        return _startOffset;
    }
    public String getFileType() {
        return fileType;
    }
    public void setContinuationToken(String continuationToken) {
        this.continuationToken = continuationToken;
    }
    public void setEntryCount(int entryCount) {
        this.entryCount = entryCount;
    }
    public void setStartOffset(int startOffset) {
        this._startOffset = startOffset;
    }
    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

	public ListFilesParameters(int entryCount) {
		this.entryCount = entryCount;
	}

    public int getMaxThumbSize() {
        return maxThumbSize;
    }

    public void setMaxThumbSize(int maxThumbSize) {
        this.maxThumbSize = maxThumbSize;
    }

}
