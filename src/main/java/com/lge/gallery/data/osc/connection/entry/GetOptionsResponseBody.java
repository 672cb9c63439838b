/*
 * Typed reply to an options request. The Options object is nested two levels down as
 * getResults().getOptions(), and either level may be null, so check both.
 */
package com.lge.gallery.data.osc.connection.entry;

public class GetOptionsResponseBody extends CommandsResponseBody {

    private Results results;

    public Results getResults() {
        return results;
    }

    public void setResults(Results results) {
        this.results = results;
    }


    public class Results {
        private Options options;

        public Options getOptions() {
            return options;
        }

        public void setOptions(Options options) {
            this.options = options;
        }
    }
}
