/*
 * Typed reply to a list-files request: one page of FileEntry items plus a total count and a
 * continuation token, all reached through getResults().
 */
package com.lge.gallery.data.osc.connection.entry;

import java.util.List;

public class ListFilesResponseBody extends CommandsResponseBody{

    private Results results;

    public Results getResults() {
        return results;
    }

    public void setResults(Results results) {
        this.results = results;
    }

    /**
     * A non-static inner class, so each Results is tied to an enclosing response body.
     * totalEntries and the size of entries are held separately, and the token has the same type as
     * the continuationToken of ListFilesParameters.
     */
    public class Results{
        private List<FileEntry> entries;
        private int totalEntries;
        private String continuationToken;

        public String getContinuationToken() {
            return continuationToken;
        }
        public List<FileEntry> getEntries() {
            return entries;
        }
        public int getTotalEntries() {
            return totalEntries;
        }

        public void setContinuationToken(String continuationToken) {
            this.continuationToken = continuationToken;
        }
        public void setEntries(List<FileEntry> entries) {
            this.entries = entries;
        }
        public void setTotalEntries(int totalEntries) {
            this.totalEntries = totalEntries;
        }
    }

}
