/*
 * Builds MP4 files from boxes in memory and checks that the parser ParserFactory gives for
 * video/mp4 finds a spherical uuid box inside moov and trak and reports it as 360 video. The
 * extract helper can insert gigabytes of mdat payload that are never allocated: it computes each
 * byte from its position and supports skip. This lets the tests cover box sizes beyond 32-bit
 * ranges. Another test uses a stream that fails partway through a box, to check that the walk
 * stops.
 */
package com.lge.gallery.data.core.parser.mp4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.lge.gallery.data.core.TestGalleryApp;
import com.lge.gallery.data.core.parser.ParserFactory;
import com.lge.gallery.data.core.parser.common.SphericalMetadata;
import com.lge.gallery.data.core.parser.common.SphericalVideoMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGalleryApp.class)
public class Mp4ParserTest {
    /**
     * The uuid box's 16-byte user type; the tests place it directly before the XMP text.
     */
    private static final byte[] VR_UUID = {
            (byte) 0xFF, (byte) 0xCC, (byte) 0x82, (byte) 0x63, (byte) 0xF8, 0x55, 0x4A,
            (byte) 0x93, (byte) 0x88, 0x14, 0x58, 0x7A, 0x02, 0x52, 0x1F, (byte) 0xDD
    };
    /**
     * Spherical video XMP whose Spherical, Stitched and ProjectionType values the tests read back.
     */
    private static final String XMP = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf="
            + "\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><rdf:SphericalVideo xmlns:GSpherical="
            + "\"http://ns.google.com/videos/1.0/spherical/\"><GSpherical:Spherical>true"
            + "</GSpherical:Spherical><GSpherical:Stitched>true</GSpherical:Stitched>"
            + "<GSpherical:ProjectionType>equirectangular</GSpherical:ProjectionType>"
            + "</rdf:SphericalVideo></rdf:RDF></x:xmpmeta>";

    @Test
    public void readsSphericalUuidInsideMoovTrak() {
        // tkhd comes before the uuid box, so the parser must step past a sibling box inside trak.
        byte[] trak = box("trak", concat(box("tkhd", new byte[84]),
                box("uuid", concat(VR_UUID, XMP.getBytes(StandardCharsets.UTF_8)))));
        // The 8-byte ftyp payload and the 100-byte mvhd payload are zeros that exist only to be
        // skipped.
        SphericalMetadata sphere = extract("vr", concat(box("ftyp", new byte[8]),
                box("moov", concat(box("mvhd", new byte[100]), trak))), 0);
        assertTrue(sphere.is360);
        assertTrue(((SphericalVideoMetadata) sphere).isStitched);
        assertEquals("equirectangular", sphere.projectionType);
    }

    @Test
    public void mp4WithoutUuidGivesNone() {
        byte[] moov = box("moov", box("trak", box("tkhd", new byte[84])));
        assertFalse(extract("plain", concat(box("ftyp", new byte[8]), moov), 0).is360);
    }

    /** A recording longer than 2 GiB and 4 GiB: its mdat comes before moov and is skipped. */
    @Test
    public void skipsMdatPastTwoAndFourGiB() {
        byte[] moov = box("moov", box("trak", box("uuid",
                concat(VR_UUID, XMP.getBytes(StandardCharsets.UTF_8)))));
        // The 32-bit size is 0xC0000008: 8 header bytes plus the 0xC0000000 payload bytes that
        // extract inserts. That value exceeds Integer.MAX_VALUE, so the size must be read as
        // unsigned.
        byte[] mdat = {(byte) 0xC0, 0, 0, 8, 'm', 'd', 'a', 't'};
        assertTrue(extract("big", concat(box("ftyp", new byte[8]), mdat, moov), 0xC0000000L).is360);
        // A size field of 1 means a 64-bit size follows. Here it is 0x100000010, which is 16
        // header bytes plus 2^32 payload bytes, more than 32 bits can hold.
        byte[] mdat64 = {0, 0, 0, 1, 'm', 'd', 'a', 't', 0, 0, 0, 1, 0, 0, 0, 16};
        assertTrue(extract("huge", concat(mdat64, moov), (1L << 32)).is360);
    }

    /** A stream that fails inside a box ends the walk with no 360 metadata. */
    @Test
    public void readErrorWhileSkippingEndsTheWalk() {
        final byte[] header = box("mdat", new byte[0]);
        // Setting the low size byte to 100 declares 92 payload bytes that the stream never
        // delivers.
        header[3] = 100;
        Uri uri = Uri.parse("content://test/broken");
        TestGalleryApp app = (TestGalleryApp) RuntimeEnvironment.getApplication();
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new InputStream() {
            private int mPos;
            private int mFailures;

            @Override
            public int read() throws IOException {
                if (mPos < header.length) {
                    return header[mPos++];
                }
                // Every read past the header throws. The counter fails the test once the parser
                // reads ten times after failures, so it must stop rather than retry.
                assertTrue("read again after it failed", ++mFailures < 10);
                throw new IOException("broken");
            }
        });
        assertFalse(ParserFactory.createParser("video/mp4").extract(app, uri)
                .getSphericalMetadata().is360);
    }

    /**
     * The file's bytes, with gap bytes of 0x7F inserted as the payload of the mdat box; the gap
     * is skipped without being held in memory.
     */
    private SphericalMetadata extract(String name, final byte[] bytes, final long gap) {
        Uri uri = Uri.parse("content://test/" + name);
        // The gap starts right after the mdat type, or 8 bytes later when the byte before the type
        // is 1, because a 64-bit size follows. For big, the ftyp box takes 16 bytes, so mdat sits
        // at 20 and the gap starts at 24; for huge it starts at 16. With a gap of 0, gapAt stays 0
        // and every read maps straight into bytes.
        final int gapAt = gap == 0 ? 0 : indexOf(bytes, "mdat") + 4 + (bytes[indexOf(bytes,
                "mdat") - 1] == 1 ? 8 : 0);
        TestGalleryApp app = (TestGalleryApp) RuntimeEnvironment.getApplication();
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new InputStream() {
            private long mPos;

            @Override
            public int read() {
                if (mPos >= bytes.length + gap) {
                    return -1;
                }
                long p = mPos++;
                // Positions before the gap read bytes directly, positions inside it read 0x7F, and
                // later positions are shifted back by gap into bytes.
                return p < gapAt ? bytes[(int) p] & 0xFF
                        : p < gapAt + gap ? 0x7F : bytes[(int) (p - gap)] & 0xFF;
            }

            @Override
            public long skip(long n) {
                // Clamped to the bytes left and never negative, so a skip past the end stops at
                // the end.
                long skipped = Math.max(0, Math.min(n, bytes.length + gap - mPos));
                mPos += skipped;
                return skipped;
            }

            @Override
            public int available() {
                // Capped at Integer.MAX_VALUE because the remaining length can exceed an int.
                return (int) Math.min(Integer.MAX_VALUE, bytes.length + gap - mPos);
            }
        });
        return ParserFactory.createParser("video/mp4").extract(app, uri).getSphericalMetadata();
    }

    /**
     * Returns the first offset where the four-character type occurs, or -1; it matches anywhere,
     * not only at box boundaries.
     */
    private static int indexOf(byte[] bytes, String type) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i + 4 <= bytes.length; i++) {
            if (bytes[i] == t[0] && bytes[i + 1] == t[1] && bytes[i + 2] == t[2]
                    && bytes[i + 3] == t[3]) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] box(String type, byte[] payload) {
        // The size counts the 8-byte header and is written big-endian ahead of the type.
        int size = payload.length + 8;
        return concat(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8),
                (byte) size}, type.getBytes(StandardCharsets.US_ASCII), payload);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
