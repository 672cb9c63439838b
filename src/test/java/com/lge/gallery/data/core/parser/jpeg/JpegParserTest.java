/*
 * Feeds in-memory JPEG files, built segment by segment, to the parser ParserFactory gives for
 * image/jpeg and to JpegParser directly, and checks the spherical, multi-picture and sound-picture
 * metadata read back. register serves each file through Robolectric's shadow content resolver as a
 * stream that returns at most 64 bytes per read and reports nothing available. The parser
 * therefore has to loop over short reads. Extended XMP is split across two APP1 chunks that share
 * one GUID. It is loaded both through the asynchronous listener path and through extractExtension,
 * including once with a damaged length field. The last test checks that a MediaItem loads its
 * metadata once on a worker thread and then answers from the bundle it kept.
 */
package com.lge.gallery.data.core.parser.jpeg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.MetadataLoader;
import com.lge.gallery.data.core.Path;
import com.lge.gallery.data.core.TestGalleryApp;
import com.lge.gallery.data.core.parser.ParserFactory;
import com.lge.gallery.data.core.parser.common.AbstractXmpMetadata;
import com.lge.gallery.data.core.parser.common.MultiPictureMetadata;
import com.lge.gallery.data.core.parser.common.SphericalMetadata;
import com.lge.gallery.data.core.parser.common.XmpExtension;
import com.lge.gallery.data.core.parser.common.XmpExtensionLoadingListener;
import com.lge.gallery.data.core.parser.common.XmpMetadataBundle;
import com.lge.gallery.data.core.parser.util.ByteArrayHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGalleryApp.class)
public class JpegParserTest {
    /**
     * 32 characters, the width of the GUID field in an extended XMP chunk header; jpeg copies
     * exactly 32 bytes of it.
     */
    private static final String GUID = "0123456789ABCDEF0123456789ABCDEF";
    /**
     * Opens an XMP packet up to an unclosed rdf:Description tag. Each test appends its namespace
     * declarations, closes the tag, adds its fields and ends with END.
     */
    private static final String RDF = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf="
            + "\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><rdf:Description rdf:about=\"\" ";
    private static final String END = "</rdf:Description></rdf:RDF></x:xmpmeta>";
    /**
     * Declares the Image and xmpNote prefixes and closes the Description tag, for packets that use
     * the extended-image fields.
     */
    private static final String NS = " xmlns:Image=\"http://ns.lge.com/gallery/1.0/extimage/\""
            + " xmlns:xmpNote=\"http://ns.adobe.com/xmp/note/\">";

    /**
     * This initializer runs for each test instance, after Robolectric has set up the application.
     */
    private final TestGalleryApp mApp = (TestGalleryApp) RuntimeEnvironment.getApplication();

    /** The camera's stream hands out at most 64 bytes a read, like a pipe. */
    private Uri register(String name, final byte[] jpeg) {
        // The supplier lambda builds a fresh stream each time the URI is opened, so the same file
        // can be read more than once.
        Uri uri = Uri.parse("content://test/" + name);
        shadowOf(mApp.getContentResolver()).registerInputStreamSupplier(uri, () ->
                new ByteArrayInputStream(jpeg) {
                    @Override
                    public synchronized int read(byte[] b, int off, int len) {
                        // Caps each read at 64 bytes, so any segment longer than that arrives over
                        // several reads.
                        return super.read(b, off, Math.min(len, 64));
                    }

                    @Override
                    public synchronized int available() {
                        // Reporting zero means a parser that sizes its reads from available() gets
                        // nothing.
                        return 0;
                    }
                });
        return uri;
    }

    @Test
    public void readsGPanoFieldsOf360Photo() {
        XmpMetadataBundle bundle = extract(register("pano", jpeg(RDF
                + "xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\">"
                + "<GPano:ProjectionType>equirectangular</GPano:ProjectionType>"
                + "<GPano:FullPanoWidthPixels>4096</GPano:FullPanoWidthPixels>"
                + "<GPano:FullPanoHeightPixels>2048</GPano:FullPanoHeightPixels>"
                + "<GPano:CroppedAreaImageWidthPixels>4096</GPano:CroppedAreaImageWidthPixels>"
                + "<GPano:CroppedAreaImageHeightPixels>1024</GPano:CroppedAreaImageHeightPixels>"
                + "<GPano:CroppedAreaTopPixels>512</GPano:CroppedAreaTopPixels>"
                + "<GPano:InitialViewHeadingDegrees>90</GPano:InitialViewHeadingDegrees>" + END)));
        SphericalMetadata sphere = bundle.getSphericalMetadata();
        assertTrue(sphere.is360);
        assertEquals("equirectangular", sphere.projectionType);
        assertEquals(4096, sphere.fullPanoWidthPixels);
        assertEquals(2048, sphere.fullPanoHeightPixels);
        assertEquals(1024, sphere.croppedAreaImageHeightPixels);
        assertEquals(512, sphere.croppedAreaTop);
        // A delta of 0 means the heading must read back as exactly 90.
        assertEquals(90, sphere.initialViewHeadingDegrees, 0);
    }

    @Test
    public void jpegWithoutXmpGivesEmptyBundle() {
        // The file holds only SOI, APP0 and the start of scan. Every metadata kind in the bundle
        // is still present and reports false rather than being null.
        XmpMetadataBundle bundle = extract(register("plain", jpeg(null)));
        assertFalse(bundle.getSphericalMetadata().is360);
        assertFalse(bundle.getMultiPictureMetadata().isMultiPicture);
        assertFalse(bundle.getSoundPictureMetadata().isSoundPicture);
    }

    @Test
    public void loadsExtendedXmpOfMultiPicture() throws Exception {
        // The main packet lists one mime type and names the extension by GUID. The second argument
        // becomes the extended packet, which jpeg splits into two chunks; its Image values are
        // base64 text.
        Uri uri = register("multi", jpeg(RDF + NS
                + "<MultiPicture:Version xmlns:MultiPicture=\"http://ns.lge.com/gallery/1.0/"
                + "multipicture/\">1.0</MultiPicture:Version><Image:Mime>image/jpeg</Image:Mime>"
                + "<xmpNote:HasExtendedXMP>" + GUID + "</xmpNote:HasExtendedXMP>" + END,
                RDF + NS + "<Image:First>AQID</Image:First><Image:Second>BAUG</Image:Second>" + END));
        MultiPictureMetadata multi = extract(uri).getMultiPictureMetadata();
        assertTrue(multi.isMultiPicture);
        assertEquals("[image/jpeg]", multi.mimeTypes.toString());
        // Extension properties arrive through a listener rather than as a return value, so
        // loadExtension waits for them.
        XmpExtension ext = loadExtension(multi);
        assertEquals(2, ext.getImageCount());
        // The values come back as a collection; the second holder's bytes must be 4, 5, 6, decoded
        // from the Image:Second text.
        assertArrayEquals(new byte[] {4, 5, 6}, ext.getImagesValues().toArray(
                new ByteArrayHolder[0])[1].data);
    }

    /**
     * A damaged full length of 2 GB holds no more than the file's chunks; the same parser then
     * reads an image without extension as having none.
     */
    @Test
    public void extensionOfDamagedLengthThenOfAnotherImage() {
        // Only an extended packet is given, with no main XMP, so the file carries just the two
        // chunks.
        byte[] damaged = jpeg(null, RDF + NS + "<Image:First>AQID</Image:First>" + END);
        // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets in damaged.
        String text = new String(damaged, StandardCharsets.ISO_8859_1);
        for (int i = text.indexOf(GUID); i >= 0; i = text.indexOf(GUID, i + 1)) {
            // The full-length field follows the 32-byte GUID, so i + 32 overwrites it with
            // Integer.MAX_VALUE in each chunk that carries the GUID.
            System.arraycopy(int32(Integer.MAX_VALUE), 0, damaged, i + 32, 4);
        }
        JpegParser parser = new JpegParser();
        // Even with a declared length near 2 GB, the parser returns the one image held by the
        // chunks actually present.
        assertEquals(1, parser.extractExtension(mApp, register("damaged", damaged), GUID)
                .getImageCount());
        // The same parser instance, given a file with no chunks, reports zero images, so nothing
        // from the previous call carries over.
        assertEquals(0, parser.extractExtension(mApp, register("none", jpeg(null)), GUID)
                .getImageCount());
    }

    @Test
    public void itemLoadsItsMetadataOnceOnThePool() throws Exception {
        final Uri uri = register("item", jpeg(RDF + "xmlns:GPano=\"http://ns.google.com/photos/1.0/"
                + "panorama/\"><GPano:FullPanoWidthPixels>4096</GPano:FullPanoWidthPixels>"
                + "<GPano:CroppedAreaImageWidthPixels>4096</GPano:CroppedAreaImageWidthPixels>" + END));
        // The anonymous subclass points the item at the registered file and gives it a JPEG mime
        // type.
        MediaItem item = new TestGalleryApp.TestItem(Path.fromString("/test/item/20")) {
            @Override
            public Uri getContentUri() {
                return uri;
            }

            @Override
            public String getMimeType() {
                return "image/jpeg";
            }
        };
        // Capacity 2 leaves room for both listener calls.
        final BlockingQueue<XmpMetadataBundle> loaded = new ArrayBlockingQueue<XmpMetadataBundle>(2);
        MetadataLoader.MetadataListener listener = new MetadataLoader.MetadataListener() {
            @Override
            public void onMetadataLoaded(MediaItem item, XmpMetadataBundle metadata) {
                loaded.add(metadata);
            }
        };
        // The first call starts a load and returns non-null. The result reaches the listener from
        // another thread, so the poll waits up to 5 seconds.
        assertNotNull(item.loadMetadata(mApp, listener));
        XmpMetadataBundle bundle = loaded.poll(5, TimeUnit.SECONDS);
        assertTrue(bundle.getSphericalMetadata().is360);
        assertTrue(item.isLoadedVRMetadata());
        // The second call returns null and starts nothing, yet the listener has already been
        // handed the same bundle, so the untimed poll finds it.
        assertNull(item.loadMetadata(mApp, listener));
        assertSame(bundle, loaded.poll());
    }

    private XmpMetadataBundle extract(Uri uri) {
        // The parser is chosen by mime type, so this goes through ParserFactory's choice for
        // image/jpeg.
        return ParserFactory.createParser("image/jpeg").extract(mApp, uri);
    }

    private XmpExtension loadExtension(AbstractXmpMetadata metadata)
            throws InterruptedException {
        // Capacity 1, since one listener call is expected.
        final BlockingQueue<XmpExtension> loaded = new ArrayBlockingQueue<XmpExtension>(1);
        metadata.loadExtensionProperties(mApp, new XmpExtensionLoadingListener() {
            @Override
            public void onLoaded(boolean hasExtension, XmpExtension properties) {
                assertTrue(hasExtension);
                loaded.add(properties);
            }
        });
        // Returns null if no call arrives within 5 seconds.
        return loaded.poll(5, TimeUnit.SECONDS);
    }

    /**
     * SOI, an APP0, the XMP APP1 (when xmp is given), the extended XMP in two APP1 parts, then
     * the start of scan.
     */
    private static byte[] jpeg(String xmp, String... extended) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Start-of-image marker 0xFF 0xD8.
        out.write(0xFF);
        out.write(0xD8);
        segment(out, 0xE0, "JFIF\0".getBytes(StandardCharsets.US_ASCII));
        if (xmp != null) {
            // The XMP APP1 payload is the namespace with a terminating NUL, followed by the
            // packet.
            segment(out, 0xE1, ("http://ns.adobe.com/xap/1.0/\0" + xmp)
                    .getBytes(StandardCharsets.UTF_8));
        }
        for (String ext : extended) {
            byte[] data = ext.getBytes(StandardCharsets.UTF_8);
            // Splits the packet into two chunks: a 9-byte packet gives 4 bytes at offset 0 and 5
            // bytes at offset 4.
            int half = data.length / 2;
            for (int offset : new int[] {0, half}) {
                int len = offset == 0 ? half : data.length - half;
                ByteArrayOutputStream part = new ByteArrayOutputStream();
                // The first 35 bytes are the extension namespace and its NUL, and the 32 GUID
                // characters follow.
                part.write(("http://ns.adobe.com/xmp/extension/\0" + GUID)
                        .getBytes(StandardCharsets.US_ASCII), 0, 35 + 32);
                // Both chunks carry the packet's full length and then their own offset into it,
                // each as a big-endian 32-bit value.
                part.write(int32(data.length), 0, 4);
                part.write(int32(offset), 0, 4);
                part.write(data, offset, len);
                segment(out, 0xE1, part.toByteArray());
            }
        }
        // A start-of-scan segment with ten zero bytes ends the metadata segments.
        segment(out, 0xDA, new byte[10]);
        return out.toByteArray();
    }

    private static void segment(ByteArrayOutputStream out, int marker, byte[] payload) {
        out.write(0xFF);
        out.write(marker);
        // The JPEG length field counts its own two bytes, so a 30-byte payload is written as 0x00,
        // 0x20.
        out.write((payload.length + 2) >> 8);
        out.write((payload.length + 2) & 0xFF);
        out.write(payload, 0, payload.length);
    }

    private static byte[] int32(int v) {
        // Big-endian order: 0x01020304 becomes 1, 2, 3, 4.
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }
}
