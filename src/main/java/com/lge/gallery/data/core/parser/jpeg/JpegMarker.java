/*
 * Holds one JPEG segment's marker code, its declared segment length and its payload bytes, as
 * built by JpegParser; the array is kept as given.
 */
package com.lge.gallery.data.core.parser.jpeg;

public class JpegMarker {
    private final char marker;
    private final char length;
    private final byte[] data;

    public JpegMarker(char marker, char length, byte[] data) {
        this.marker = marker;
        this.length = length;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public char getLength() {
        return length;
    }

    public char getMarker() {
        return marker;
    }
}
