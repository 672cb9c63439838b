/*
 * Metadata holding raw content text; it reports no extension and has nothing to validate.
 */
package com.lge.gallery.data.core.parser.common;

public class DefaultMetadata extends AbstractXmpMetadata {

    public String content;

    public DefaultMetadata() {
        super(null, null);
    }

    @Override
    public boolean hasExtension() {
        return false;
    }

    @Override
    public void checkValid() {
    }
}
