/*
 * Paging and shape options for a list-all request. It holds entryCount from the constructor, a
 * start offset, a continuation token, and flags for thumbnails and detail. The sort order defaults
 * to newest first and can be changed through setSort.
 */
package com.lge.gallery.data.osc.connection.entry;

public class ListAllParameters extends Parameters {
    public static final String SORT_NEWEST = "newest";
    public static final String SORT_OLDEST = "oldest";

    private int entryCount;
    /**
     * The offset starts at 0 and continuationToken starts at null. Both can be set on one object,
     * and nothing here makes them agree.
     */
    private int _startOffset;
    private String continuationToken;
    private boolean includeThumb = false;
    private boolean detail = true;
    private String sort = SORT_NEWEST;

    public String getContinuationToken() {
        return continuationToken;
    }
    public boolean getDetail() {
        return detail;
    }
    public int getEntryCount() {
        return entryCount;
    }
    public int getStartOffset() {
        return _startOffset;
    }
    public String getSort() {
        return sort;
    }
    public void setContinuationToken(String continuationToken) {
        this.continuationToken = continuationToken;
    }
    public void setDetail(boolean detail) {
        this.detail = detail;
    }
    public void setEntryCount(int entryCount) {
        this.entryCount = entryCount;
    }
    public void setStartOffset(int startOffset) {
        this._startOffset = startOffset;
    }
    public void setSort(String sort) {
        this.sort = sort;
    }

	/**
	 * Takes only entryCount. With the field defaults, a new object asks for detail, no thumbnails,
	 * newest first, offset 0 and no token.
	 */
	public ListAllParameters(int entryCount) {
		this.entryCount = entryCount;
		this.detail = true;
	}

    public boolean getIncludeThumb() {
    	return includeThumb;
    }

    public void setIncludeThumb(boolean includeThumb) {
    	this.includeThumb = includeThumb;
    }

}
