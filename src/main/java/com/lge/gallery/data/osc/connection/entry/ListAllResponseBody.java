/*
 * Typed reply to a list-all request, holding one page of Entry items together with a total count
 * and a continuation token.
 */
package com.lge.gallery.data.osc.connection.entry;

import java.util.List;

public class ListAllResponseBody extends CommandsResponseBody{

    private Results results;

    public Results getResults() {
        return results;
    }

    public void setResults(Results results) {
        this.results = results;
    }

    /**
     * A non-static inner class, so each Results belongs to an enclosing ListAllResponseBody.
     * totalEntries is stored apart from the entries list and is not derived from its size.
     * continuationToken has the same type as the token field of ListAllParameters.
     */
    public class Results{
        private List<Entry> entries;
        private int totalEntries;
        private String continuationToken;

        public String getContinuationToken() {
            return continuationToken;
        }
        public List<Entry> getEntries() {
            return entries;
        }
        public int getTotalEntries() {
            return totalEntries;
        }

        public void setContinuationToken(String continuationToken) {
            this.continuationToken = continuationToken;
        }
        public void setEntries(List<Entry> entries) {
            this.entries = entries;
        }
        public void setTotalEntries(int totalEntries) {
            this.totalEntries = totalEntries;
        }
    }

}
