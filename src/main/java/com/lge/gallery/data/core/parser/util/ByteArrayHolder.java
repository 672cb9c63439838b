/*
 * Holds one byte array reference in a final field; the array contents stay mutable.
 */
package com.lge.gallery.data.core.parser.util;

public class ByteArrayHolder {
    public final byte[] data;

    public ByteArrayHolder(byte[] data) {
        this.data = data;
    }
}
