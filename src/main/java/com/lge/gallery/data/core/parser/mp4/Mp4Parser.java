/*
 * Scans an MP4 stream from a content Uri box by box, looking for a uuid box whose 16-byte
 * identifier equals VR_UUID, and hands that box's payload to the shared Mp4XmpReader to fill an
 * XmpMetadataBundle. extract reads each 8-byte header, plus an 8-byte extended size when the size
 * field is 1. It classifies the type with getBoxType, computes the payload length with
 * getAdjustedBoxSize, and lets getNewXmpBundleIfNeeded parse, skip or descend. The scan stops at
 * end of stream or at the first parsed spherical box; either way the bundle is finished and passed
 * to XmpExtensionValueSetter before it is returned.
 */
package com.lge.gallery.data.core.parser.mp4;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.lge.gallery.common.Utils;
import com.lge.gallery.data.core.parser.common.XmpExtension;
import com.lge.gallery.data.core.parser.common.XmpExtensionValueSetter;
import com.lge.gallery.data.core.parser.common.XmpMetadataBundle;
import com.lge.gallery.data.core.parser.common.XmpParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class Mp4Parser implements XmpParser {

    private static final String TAG = "Mp4Parser";
    private static final boolean DEBUG = false;

    /* Box type */
    private enum Box {
        /**
         * Returned by getBoxType for any type code not listed below and for a null or short array;
         * such boxes have their payload skipped.
         */
        UNKNOWN("Unknown"),
        UUID("UUID"),
        MOOV("MOOV"),
        TRAK("TRAK"),
        FTYPE("FTYP");

        /**
         * Upper-case label returned by toString; type matching uses the BOX_* byte arrays, not
         * this name.
         */
        private final String mName;

        private Box(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    /* MP4 Box Constants */
    private static final byte[] BOX_FTYPE = "ftyp".getBytes();
    /**
     * Together with BOX_FTYPE, these ASCII type codes are compared against the four type bytes of
     * each header in getBoxType.
     */
    private static final byte[] BOX_UUID = "uuid".getBytes();
    private static final byte[] BOX_MOOV = "moov".getBytes();
    private static final byte[] BOX_TRAK = "trak".getBytes();

    /**
     * A uuid box must carry this identifier in the 16 bytes after its type for its payload to be
     * read as XMP; compared in isSphericalXmp.
     */
    private static final byte[] VR_UUID = {
            (byte)0xFF, (byte)0xCC, (byte)0x82, (byte)0x63, (byte)0xF8, (byte)0x55, (byte)0x4A, (byte)0x93,
            (byte)0x88, (byte)0x14, (byte)0x58, (byte)0x7A, (byte)0x02, (byte)0x52, (byte)0x1F, (byte)0xDD
    };

    /* MP4 Box length variables */
    private static final int BOX_SIZE = 4;
    /**
     * BOX_SIZE is the length of both the size field and the type field; BOX_END (0) is the
     * threshold for read counts and also the size-field value logged as stretching to end of file.
     */
    private static final int BOX_END = 0;
    private static final int BYTE_LEN_EXTENDED_SIZE = 8;

    /**
     * A 32-bit size of 1 means the real size follows as a 64-bit field, BYTE_LEN_EXTENDED_SIZE
     * bytes long.
     */
    private static final int BOX_HAS_ETENDED_SIZE = 1;
    private static final int PANO_UUID_LEN = 16;

    /**
     * One reader shared by every Mp4Parser; Mp4XmpReader keeps only static fields.
     */
    private static final Mp4XmpReader READER;
    static {
        READER = new Mp4XmpReader();
    }

    @Override
    public XmpMetadataBundle extract(Context context, Uri uri) {
        // Starts empty, so a failure or a file with no spherical uuid box still yields a finished
        // bundle.
        XmpMetadataBundle bundle = new XmpMetadataBundle(false);
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new BufferedInputStream(context.getContentResolver()
                    .openInputStream(uri)));
            long boxSize;
            long xmpSize;

            byte[] boxSizeByte = new byte[BOX_SIZE];
            byte[] boxType = new byte[BOX_SIZE];
            while (true) {
                boolean isExtendedSizeBox = false;

                // A read result of -1 at end of stream ends the scan.
                if (dis.read(boxSizeByte) <= BOX_END) { // box size
                    break;
                }
                // Big-endian: bytes 00 00 00 64 give 100.
                boxSize = byteArrayToUnsignedLong(boxSizeByte);
                dis.read(boxType);

                // The extended size counts the whole box, so getAdjustedBoxSize subtracts its 8
                // bytes along with the 8-byte header.
                if (boxSize == BOX_HAS_ETENDED_SIZE) {
                    isExtendedSizeBox = true;
                    byte[] boxExtendedSizeByte = new byte[BYTE_LEN_EXTENDED_SIZE];
                    Log.w(TAG, "We cannot handle this type.");
                    dis.read(boxExtendedSizeByte);
                    boxSize = byteArrayToUnsignedLong(boxExtendedSizeByte);
                } else if (boxSize == BOX_END) {
                    Log.w(TAG, "Current box stretched to the end of the file.");
                }

                Box type = getBoxType(boxType);
                xmpSize = getAdjustedBoxSize(type, isExtendedSizeBox, boxSize);

                // Non-null only for a parsed spherical uuid box; otherwise the stream now sits at
                // the next box header, or at the first child header for moov and trak.
                XmpMetadataBundle newBundle = getNewXmpBundleIfNeeded(type, dis, bundle, xmpSize);
                if (newBundle != null) {
                    bundle = newBundle;
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure, including a Uri that cannot be opened, keeps the bundle as last
            // assigned and still runs the finally block.
            Log.w(TAG, "Exception during Mp4 parsing.", e);
        } finally {
            // Runs on every path, exceptions included, so the returned bundle is always finished
            // and handed to XmpExtensionValueSetter.
            Utils.closeSilently(dis);
            bundle.finish();
            XmpExtensionValueSetter.set(bundle, this, uri);
        }

        return bundle;
    }

    /**
     * Payload length after the header. Example: a uuid box of size 100 gives 100 - 4 - 4 - 16 =
     * 76, and an extended size subtracts 8 more. A size of 0 gives a negative result, which
     * skipFully and readUpTo treat as nothing to consume.
     */
    private long getAdjustedBoxSize(Box type, boolean isExtendedSizeBox, long boxSize) {
        long adjusted;
        // For uuid the 16 identifier bytes are also subtracted, because getNewXmpBundleIfNeeded
        // reads them separately before the payload.
        if (type == Box.UUID) {
            adjusted = boxSize - BOX_SIZE - BOX_SIZE - PANO_UUID_LEN
                    - (isExtendedSizeBox ? BOX_SIZE + BOX_SIZE : BOX_END);
        } else {
            adjusted = boxSize - BOX_SIZE - BOX_SIZE
                    - (isExtendedSizeBox ? BOX_SIZE + BOX_SIZE : BOX_END);
        }
        return adjusted;
    }

    @Override
    public XmpExtension extractExtension(Context context, Uri uri, String guid) {
        // No extension data is produced for MP4; every guid gives null.
        return null;
    }

    /**
     * Consumes the payload of one box whose header is already read: moov and trak are left unread,
     * so the next loop pass reads their first child header; a spherical uuid box is read and
     * parsed; every other box is skipped by size bytes. Encoding and I/O errors are logged and
     * give null, so extract keeps scanning.
     */
    private XmpMetadataBundle getNewXmpBundleIfNeeded(Box type, DataInputStream dis,
            XmpMetadataBundle outBundle, long size) {
        XmpMetadataBundle rst = null;
        try {
            if (type == Box.MOOV  || type == Box.TRAK) {
                // nothing handle on this time
            } else if (type == Box.UUID) {

                byte[] checkBoxType = new byte[PANO_UUID_LEN];
                if (dis.read(checkBoxType) > BOX_END && isSphericalXmp(checkBoxType)
                        && size > BOX_END) {
                    // Capped at Integer.MAX_VALUE to fit an int length; readUpTo may return fewer
                    // bytes if the stream ends first.
                    byte[] content = readUpTo(dis, (int) Math.min(size, Integer.MAX_VALUE));
                    if (content.length > BOX_END) {
                        return READER.readXmpFromBuffer(outBundle, content);
                    }
                }
                Log.d(TAG, "Not spherical uuid");
                // size already excludes the 16 identifier bytes read above.
                skipFully(dis, size);
            } else {
                skipFully(dis, size);
            }
        } catch (UnsupportedEncodingException e) {
            Log.w(TAG, "reading XMP is failed.");
        } catch (IOException e) {
            Log.w(TAG, "reading XMP is failed.");
        }

        return rst;
    }

    /**
     * Reads in chunks of at most 1024 bytes until size bytes arrive or the stream ends; size 2500
     * reads 1024, 1024, then 452. size must not be negative, since it also sets the output
     * buffer's initial capacity.
     */
    private static byte[] readUpTo(DataInputStream input, int size) throws IOException {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, buffer.length));
        int remaining = size;
        while (remaining > 0) {
            int count = input.read(buffer, 0, Math.min(remaining, buffer.length));
            if (count < 0) {
                break;
            }
            out.write(buffer, 0, count);
            remaining -= count;
        }
        return out.toByteArray();
    }

    /**
     * Consumes skipSize bytes, reading instead when skip makes no progress, and stops at end of
     * stream or when that read fails. A size of 0 or less does nothing.
     */
    private void skipFully(DataInputStream input, long skipSize) {
        for (long working, remaining = skipSize; remaining > 0; remaining -= working) {
            working = skipSafely(input, remaining);
            if (working == 0) {
                // skip made no progress, fall back to reading
                byte[] buffer = new byte[1024];
                // At most 1024 bytes per fallback read, so a large remainder takes several loop
                // passes.
                int skipCount = (int)Math.min(remaining, buffer.length);
                try {
                    working = input.read(buffer, 0, skipCount);
                    if (working == -1) {
                        break;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "read fail", e);
                    break;
                }
            }
        }
    }

    /**
     * Skips no more than available() reports, so it returns 0 when nothing is readable without
     * blocking or when skip throws; skipFully treats 0 as the cue to read instead.
     */
    private long skipSafely(DataInputStream input, long byteCount) {
        long rst = 0;
        try {
            int available = input.available();
            if (available != 0) {
                rst = input.skip(Math.min(available, byteCount));
            }
        } catch (IOException e) {
            Log.e(TAG, "skip fail", e);
        }

        return rst;
    }

    /**
     * Matches the first four bytes against the known type codes; a null or shorter array, or any
     * other code, gives UNKNOWN.
     */
    private static Box getBoxType(byte[] box) {
        Box type = Box.UNKNOWN;

        if(box != null && box.length >= BOX_SIZE) {
            byte[] boxTypeArray = new byte[BOX_SIZE];
            System.arraycopy(box, 0, boxTypeArray, 0, BOX_SIZE);

            if (Arrays.equals(BOX_MOOV, boxTypeArray)) {
                type = Box.MOOV;
            } else if (Arrays.equals(BOX_TRAK, boxTypeArray)) {
                type = Box.TRAK;
            } else if (Arrays.equals(BOX_UUID, boxTypeArray)) {
                type = Box.UUID;
            } else if (Arrays.equals(BOX_FTYPE, boxTypeArray)) {
                type = Box.FTYPE;
            } else {
                type = Box.UNKNOWN;
            }
        }
        return type;
    }

    /**
     * True only when the first 16 bytes equal VR_UUID; null or shorter arrays give false.
     */
    private static boolean isSphericalXmp(byte[] box) {
        boolean b = false;
        if(box != null && box.length >= PANO_UUID_LEN) {
            byte[] boxTypeArray = new byte[PANO_UUID_LEN];
            System.arraycopy(box, 0, boxTypeArray, 0, PANO_UUID_LEN);
            b = Arrays.equals(VR_UUID, boxTypeArray);
        }
        return b;
    }

    /**
     * Big-endian decode of up to 8 bytes: the last byte is shifted by 0 and each earlier one by 8
     * more, so {0x00, 0x00, 0x01, 0x00} gives 256. Masking with 255 keeps each byte unsigned; null
     * gives 0.
     */
    private static long byteArrayToUnsignedLong(byte[] array) {
        long ret = 0L;
        int i;
        if (array == null) {
            return 0L;
        }
        for(i = 0; i < array.length; ++i) {
            ret |= (long) (array[array.length - i - 1] & 255) << i * 8;
        }
        return ret;
    }
}
