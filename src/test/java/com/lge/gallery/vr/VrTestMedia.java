/*
 * Builds small test media and writes it to DCIM on external storage. writeJpeg encodes a blank
 * 64×32 JPEG with ImageIO and, for 360 pictures, splices a GPano XMP APP1 segment in right after
 * its start marker. write360Mp4 assembles a minimal box tree, ftyp then a moov holding a track
 * whose uuid box carries spherical-video XMP, using box and concat. mediaId looks up a written
 * file in MediaStore by its path.
 */
package com.lge.gallery.vr;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/** Files on the phone's storage for the VR app's tests, and their MediaStore ids. */
public final class VrTestMedia {
    /**
     * GPano panorama metadata whose full and cropped sizes match the 64×32 image that writeJpeg
     * encodes.
     */
    private static final String GPANO = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf="
            + "\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><rdf:Description rdf:about=\"\""
            + " xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\">"
            + "<GPano:ProjectionType>equirectangular</GPano:ProjectionType>"
            + "<GPano:FullPanoWidthPixels>64</GPano:FullPanoWidthPixels>"
            + "<GPano:FullPanoHeightPixels>32</GPano:FullPanoHeightPixels>"
            + "<GPano:CroppedAreaImageWidthPixels>64</GPano:CroppedAreaImageWidthPixels>"
            + "<GPano:CroppedAreaImageHeightPixels>32</GPano:CroppedAreaImageHeightPixels>"
            + "</rdf:Description></rdf:RDF></x:xmpmeta>";

    private static final String SPHERICAL = "<rdf:SphericalVideo xmlns:rdf="
            + "\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:GSpherical="
            + "\"http://ns.google.com/videos/1.0/spherical/\"><GSpherical:Spherical>true"
            + "</GSpherical:Spherical><GSpherical:Stitched>true</GSpherical:Stitched>"
            + "</rdf:SphericalVideo>";
    /**
     * Sixteen bytes written ahead of the XMP in the uuid box payload, where ISO base media places
     * a uuid box's identifier.
     */
    private static final byte[] SPHERICAL_UUID = {
            (byte) 0xFF, (byte) 0xCC, (byte) 0x82, (byte) 0x63, (byte) 0xF8, 0x55, 0x4A,
            (byte) 0x93, (byte) 0x88, 0x14, 0x58, 0x7A, 0x02, 0x52, 0x1F, (byte) 0xDD
    };

    private VrTestMedia() {
    }

    /** Writes DCIM/name: a small JPEG, with GPano XMP when is360. */
    public static File writeJpeg(String name, boolean is360) throws IOException {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", image);
        byte[] bytes = image.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two bytes are the JPEG start-of-image marker, so the APP1 segment goes
        // directly after them and before the encoder's own segments.
        out.write(bytes, 0, 2);
        if (is360) {
            // XMP in an APP1 segment begins with the namespace string and a NUL byte, followed by
            // the packet.
            byte[] xmp = ("http://ns.adobe.com/xap/1.0/\0" + GPANO).getBytes(StandardCharsets.UTF_8);
            out.write(0xFF);
            out.write(0xE1);
            // The segment length is big-endian and counts its own two bytes but not the marker: a
            // 1000-byte payload writes 1002 as 0x03, 0xEA. Because the field is 16 bits, the
            // payload must stay at or under 65533 bytes.
            out.write((xmp.length + 2) >> 8);
            out.write((xmp.length + 2) & 0xFF);
            out.write(xmp, 0, xmp.length);
        }
        out.write(bytes, 2, bytes.length - 2);
        return write(name, out.toByteArray());
    }

    /** Writes DCIM/name: an MP4 whose track holds spherical (360) XMP. */
    public static File write360Mp4(String name) throws IOException {
        ByteArrayOutputStream uuid = new ByteArrayOutputStream();
        uuid.write(SPHERICAL_UUID);
        uuid.write(SPHERICAL.getBytes(StandardCharsets.UTF_8));
        // The tkhd body here and the mvhd body below are zero-filled, at 84 and 100 bytes.
        byte[] trak = box("trak", box("tkhd", new byte[84]), box("uuid", uuid.toByteArray()));
        return write(name, concat(box("ftyp", new byte[8]),
                box("moov", box("mvhd", new byte[100]), trak)));
    }

    /**
     * The size is four big-endian bytes and includes the 8-byte header plus the joined payload:
     * box("tkhd", new byte[84]) is 92 bytes and starts 0, 0, 0, 92.
     */
    private static byte[] box(String type, byte[]... payload) {
        byte[] body = concat(payload);
        int size = body.length + 8;
        return concat(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8),
                (byte) size}, type.getBytes(StandardCharsets.US_ASCII), body);
    }

    /**
     * Joins the parts in argument order; with no parts the result is an empty array.
     */
    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * Creates DCIM if it is missing and replaces any file with the same name.
     */
    public static File write(String name, byte[] data) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(data);
        stream.close();
        return file;
    }

    /** The MediaStore id of a file. */
    public static int mediaId(ContentResolver resolver, File file) {
        // Matches the _data column against the exact path and returns the _id of the first
        // matching row, so the file must already be indexed in MediaStore.
        Cursor cursor = resolver.query(MediaStore.Files.getContentUri("external"),
                new String[] {"_id"}, "_data=?", new String[] {file.getPath()}, null);
        cursor.moveToFirst();
        int id = cursor.getInt(0);
        cursor.close();
        return id;
    }
}
