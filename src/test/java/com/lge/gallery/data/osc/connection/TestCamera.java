/*
 * Each TestCamera starts an OscCameraServer named "TestCam" over a new temporary folder and points
 * OscConnector's host property at it, then resets the app state that tests share in one process.
 * addJpeg and addMp4 build media files in memory, write them into the served folder and set their
 * modification time, which the album tests read back as the item date. Callers must call stop,
 * normally in tearDown.
 */
package com.lge.gallery.data.osc.connection;

import com.lge.gallery.data.core.Path;
import com.lge.gallery.data.osc.OscMediaItem;
import com.lge.osc.standin.OscCameraServer;

import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Test helper: the stand-in camera over a temporary folder, with the app's host setting pointed
 * at it, and writers of small JPEG and MP4 files carrying the 360 metadata the camera reads.
 */
public final class TestCamera {
    public final File folder;
    public final OscCameraServer server;

    public TestCamera() throws IOException {
        folder = Files.createTempDirectory("osc").toFile();
        folder.deleteOnExit();
        server = new OscCameraServer(folder, 0, "TestCam");
        // Pointing HOST_PROPERTY at this server is what routes the app's camera calls to it.
        System.setProperty(OscConnector.HOST_PROPERTY, server.getHostAddress());
        // Tests share one process: the app reads external storage once, when OscMediaItem loads,
        // and keeps its camera album on its path. Start each test as a new process would, with
        // the same storage, no album yet and nothing downloaded.
        File album = new File(OscMediaItem.SPERICAL_CAMERA_ALBUM_PATH);
        // Three levels above the album path is the storage root, so downloads land under the same
        // folder in every test.
        ShadowEnvironment.setExternalStorageDirectory(
                album.getParentFile().getParentFile().getParentFile().toPath());
        // listFiles returns null while the album folder does not exist yet.
        File[] downloaded = album.listFiles();
        for (File file : downloaded != null ? downloaded : new File[0]) {
            file.delete();
        }
        // Dropping both cached path objects makes the next lookup build a fresh camera album.
        Path.fromString("/osc/all/c1").forceRemoveObject();
        Path.fromString("/filter/delete/{/osc/all/c1}").forceRemoveObject();
    }

    public File addJpeg(String name, int width, int height, boolean is360, long time)
            throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0xff0000);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        byte[] data = jpeg.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The two-byte start-of-image marker goes first, so the APP1 segment sits directly after
        // it.
        out.write(data, 0, 2);
        if (is360) {
            byte[] xmp = ("http://ns.adobe.com/xap/1.0/\0<GPano:ProjectionType>equirectangular"
                    + "</GPano:ProjectionType>").getBytes(StandardCharsets.ISO_8859_1);
            // APP1 marker 0xFFE1, then a two-byte big-endian length that counts itself, hence + 2.
            // The high byte is fixed at zero, so the XMP must stay at 253 bytes or fewer; here it
            // is 89 bytes, for a length of 91.
            out.write(new byte[] {(byte) 0xff, (byte) 0xe1, 0, (byte) (xmp.length + 2)});
            out.write(xmp);
        }
        out.write(data, 2, data.length - 2);
        return write(name, out.toByteArray(), time);
    }

    /**
     * An MP4 of the given frame size with a 360 uuid box and payloadSize bytes of media data.
     */
    public File addMp4(String name, int width, int height, boolean stitched, int payloadSize,
            long time) throws IOException {
        // mvhd payload: version/flags 0, creation and modification times packed into one long,
        // timescale 1000, duration 7000, then 80 zero bytes for the rest of the header.
        ByteArrayOutputStream mvhd = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(mvhd);
        d.writeInt(0);
        d.writeLong(0);
        d.writeInt(1000);
        d.writeInt(7000);
        d.write(new byte[80]);
        ByteArrayOutputStream tkhd = new ByteArrayOutputStream();
        d = new DataOutputStream(tkhd);
        // 4 + 20 bytes cover version/flags and the five 32-bit fields up to duration. The 52 bytes
        // cover reserved, layer, group, volume and the 36-byte matrix, so width and height follow
        // as 16.16 fixed point.
        d.write(new byte[4 + 20 + 52]);
        d.writeInt(width << 16);
        d.writeInt(height << 16);
        // Spherical is always true; only Stitched varies, and the album reads it back through
        // isNotStitched.
        byte[] xmp = ("<GSpherical:Spherical>true</GSpherical:Spherical><GSpherical:Stitched>"
                + stitched + "</GSpherical:Stitched>").getBytes(StandardCharsets.ISO_8859_1);
        byte[] moov = box("moov", concat(box("mvhd", mvhd.toByteArray()),
                box("trak", box("tkhd", tkhd.toByteArray())), box("uuid", xmp)));
        // The file is ftyp, then moov, then an mdat of payloadSize zero bytes, which sets the file
        // size that the download tests wait for.
        return write(name, concat(box("ftyp", "isom".getBytes(StandardCharsets.ISO_8859_1)), moov,
                box("mdat", new byte[payloadSize])), time);
    }

    public void stop() {
        server.stop();
    }

    private File write(String name, byte[] data, long time) throws IOException {
        File file = new File(folder, name);
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        file.setLastModified(time);
        return file;
    }

    /**
     * The size counts the 8-byte header. writeBytes keeps only the low byte of each char, so type
     * must be four ASCII characters.
     */
    private static byte[] box(String type, byte[] payload) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(payload.length + 8);
        d.writeBytes(type);
        d.write(payload);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
