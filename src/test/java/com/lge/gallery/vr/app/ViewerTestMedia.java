/*
 * Builds JPEG bytes for the viewer tests and puts them where the media provider can find them.
 * gpano and extension produce XMP packet strings, and base64 turns binary payloads into text for
 * those packets. jpeg encodes a blank image with ImageIO and splices one APP1 segment per packet
 * in right after the two-byte SOI marker. publish then writes each byte array under DCIM, sets up
 * MediaStoreProvider under the "media" authority and looks up each file's row by path, returning
 * content URIs in argument order.
 */
package com.lge.gallery.vr.app;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.lge.gallery.stubs.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * The JPEG files the viewer tests open, written with the XMP a 360 camera puts in them, and
 * published on the phone's media (the MediaStore stand-in).
 */
final class ViewerTestMedia {
    /**
     * Written as the 32 ASCII bytes at the head of the extended-XMP chunk, which makes the chunk
     * header 32 + 4 + 4 = 40 bytes.
     */
    static final String GUID = "0123456789ABCDEF0123456789ABCDEF";

    private ViewerTestMedia() {
    }

    /** An XMP packet of GPano fields for a full w×h panorama, with more elements and namespaces. */
    static String gpano(int w, int h, String namespaces, String more) {
        // w and h fill both the full panorama and the cropped area, so the image covers the whole
        // sphere with no offset. namespaces goes inside the rdf:Description start tag and more
        // goes just before its end tag, so both must be well-formed XML fragments or empty
        // strings.
        return "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf="
                + "\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><rdf:Description "
                + "xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\" " + namespaces + ">"
                + "<GPano:ProjectionType>equirectangular</GPano:ProjectionType>"
                + "<GPano:FullPanoWidthPixels>" + w + "</GPano:FullPanoWidthPixels>"
                + "<GPano:FullPanoHeightPixels>" + h + "</GPano:FullPanoHeightPixels>"
                + "<GPano:CroppedAreaImageWidthPixels>" + w + "</GPano:CroppedAreaImageWidthPixels>"
                + "<GPano:CroppedAreaImageHeightPixels>" + h + "</GPano:CroppedAreaImageHeightPixels>"
                + more + "</rdf:Description></rdf:RDF></x:xmpmeta>";
    }

    /** An extended XMP packet holding the images and audio, base64 encoded, under the names. */
    static String extension(String images, String audio) {
        // images and audio are concatenated as given, so callers pass ready-made Image: and Audio:
        // elements, such as ones whose payloads come from base64().
        return "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf="
                + "\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><rdf:Description "
                + "xmlns:Image=\"http://ns.lge.com/gallery/1.0/extimage/\" "
                + "xmlns:Audio=\"http://ns.lge.com/gallery/1.0/extaudio/\">" + images + audio
                + "</rdf:Description></rdf:RDF></x:xmpmeta>";
    }

    /**
     * Standard alphabet with padding, so every 3 input bytes become 4 characters, e.g. 10 bytes
     * give 16 characters.
     */
    static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** A w×h JPEG with the XMP and the extended XMP (either may be null) after its SOI. */
    static byte[] jpeg(int w, int h, String xmp, String extended) throws IOException {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // A new BufferedImage is all zeros, so the image is plain black; only its size and a valid
        // encoding matter here.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", image);
        byte[] plain = image.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies only the SOI marker, the first two bytes, so the APP1 segments land before every
        // other marker the encoder wrote.
        out.write(plain, 0, 2);
        if (xmp != null) {
            segment(out, "http://ns.adobe.com/xap/1.0/\0", xmp.getBytes(StandardCharsets.UTF_8));
        }
        if (extended != null) {
            byte[] data = extended.getBytes(StandardCharsets.UTF_8);
            // The chunk is the GUID, then the full extended length and offset 0 as big-endian
            // ints, then the data, so the whole packet fits in one chunk; e.g. 500 bytes of XML
            // give a 540-byte chunk.
            byte[] chunk = ByteBuffer.allocate(40 + data.length).put(GUID.getBytes())
                    .putInt(data.length).putInt(0).put(data).array();
            segment(out, "http://ns.adobe.com/xmp/extension/\0", chunk);
        }
        // The rest of the encoder output follows unchanged, starting at its first marker after
        // SOI.
        out.write(plain, 2, plain.length - 2);
        return out.toByteArray();
    }

    /**
     * Writes one APP1 segment: the marker FF E1, then a two-byte big-endian length, then the
     * signature and the data. The length counts its own two bytes, the signature and the data, but
     * not the marker.
     */
    private static void segment(ByteArrayOutputStream out, String signature, byte[] data) {
        byte[] sig = signature.getBytes(StandardCharsets.US_ASCII);
        // For the 29-byte XMP signature and 100 data bytes, 2 + 29 + 100 = 131, written as 0x00
        // 0x83. The total must stay below 65536, because write(int) keeps only the low eight bits
        // of each value.
        int length = 2 + sig.length + data.length;
        out.write(0xFF);
        out.write(0xE1);
        out.write(length >> 8);
        out.write(length & 0xFF);
        out.write(sig, 0, sig.length);
        out.write(data, 0, data.length);
    }

    /**
     * Writes the files under DCIM, starts the MediaStore stand-in over them and returns their
     * MediaStore URIs.
     */
    static Uri[] publish(byte[]... files) throws IOException {
        // The query below matches the provider's _data column against absolute paths under this
        // directory.
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        File[] written = new File[files.length];
        for (int i = 0; i < files.length; i++) {
            // Names follow argument order, so a second publish overwrites pic0.jpg onward.
            written[i] = new File(dir, "pic" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(written[i])) {
                out.write(files[i]);
            }
        }
        // Set up only after every file is on disk and before any query.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Uri[] uris = new Uri[files.length];
        for (int i = 0; i < files.length; i++) {
            // One query per file, matching _data to the path written above; the single projected
            // column is the row's _id.
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {"_id"}, "_data=?",
                    new String[] {written[i].getAbsolutePath()}, null)) {
                c.moveToFirst();
                // Appends the _id text to EXTERNAL_CONTENT_URI, e.g. id 5 gives the images/media/5
                // item URI.
                uris[i] = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        c.getString(0));
            }
        }
        return uris;
    }
}
