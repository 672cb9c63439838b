/*
 * Wraps an OptionNames that the constructor creates, so getOptionNames returns non-null unless
 * setOptionNames is given null.
 */
package com.lge.gallery.data.osc.connection.entry;

public class GetOptionsParameters extends Parameters {

    private OptionNames optionNames;
    public GetOptionsParameters() {
        optionNames = new OptionNames();
    }

    public OptionNames getOptionNames() {
        return optionNames;
    }

    public void setOptionNames(OptionNames optionNames) {
        this.optionNames = optionNames;
    }
}
