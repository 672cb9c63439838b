/*
 * Reads XMP metadata from a JPEG opened through a content Uri by walking its segments from the
 * start-of-image marker up to the start-of-stream segment. extract hands the first segment that
 * XmpUtils.isXMP accepts to the shared JpegXmpReader, then finishes the bundle and passes it to
 * XmpExtensionValueSetter. extractExtension rescans the segments for extended-XMP chunks matching
 * a guid and joins their payloads in mExtendedXmpBuffer. It then decodes the joined XMP's Base64
 * image and audio elements into an XmpExtension.
 */
package com.lge.gallery.data.core.parser.jpeg;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.lge.gallery.common.Utils;
import com.lge.gallery.data.core.parser.common.XmpExtension;
import com.lge.gallery.data.core.parser.common.XmpExtensionValueSetter;
import com.lge.gallery.data.core.parser.common.XmpMetadataBundle;
import com.lge.gallery.data.core.parser.common.XmpParser;
import com.lge.gallery.data.core.parser.util.ByteArrayHolder;
import com.lge.gallery.data.core.parser.util.XmpUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JpegParser implements XmpParser {

    private static final JpegXmpReader READER = new JpegXmpReader();
    private static final String TAG = "JpegParser";
    private static final char MARKER_SOI = 0xFFD8; // Start of Image.
    private static final char MARKER_SOS = 0xFFDA; // Start of Stream.
    /**
     * Position inside an extended-XMP payload where the four-byte big-endian declared full length
     * is read: the namespace string's byte length including its NUL, plus 32.
     */
    private static final int FULLLENGTH_OFFSET = "http://ns.adobe.com/xmp/extension/\0".getBytes().length + 32;
    /**
     * Chunk data starts 8 bytes after FULLLENGTH_OFFSET, and the first 4 of those bytes hold the
     * declared full length.
     */
    private static final int OFFSET = 8 + FULLLENGTH_OFFSET;

    /**
     * Per-call state of extractExtension: assembleExtendedXmp grows and fills it, and the finally
     * block clears it.
     */
    private ByteBuffer mExtendedXmpBuffer;

    /**
     * Never returns null. Any IOException, including a stream that ends before an XMP segment or
     * SOS, gives the shared EMPTY_IMAGE_METADATA.
     */
    @Override
    public XmpMetadataBundle extract(Context context, Uri uri) {
        XmpMetadataBundle raw = null;

        try {
            raw = readJpegMarkers(context, uri);
        } catch (IOException e) {
            Log.w(TAG, "Exception while reading XMP data");
            raw = JpegXmpReader.EMPTY_IMAGE_METADATA;
        }

        return raw;
    }

    @Override
    public XmpExtension extractExtension(Context context, Uri uri, String guid) {
        DataInputStream in = null;
        XmpExtension ret = new XmpExtension();

        try {
            in = new DataInputStream(new BufferedInputStream(context.getContentResolver().openInputStream(uri)));

            if (in.readChar() != MARKER_SOI) {
                throw new IOException("No jpeg image.");
            }

            char marker;
            char length;
            byte[] buffer = null;

            while (true) {
                marker = in.readChar();
                length = in.readChar();

                // Segments without payload are skipped.
                if (length <= 2) {
                    continue;
                }

                // The length counts its own two bytes, so a declared 100 gives a 98-byte payload.
                // At end of stream readChar throws EOFException, which is caught below and leaves
                // ret empty.
                buffer = new byte[length - 2];
                in.readFully(buffer, 0, length - 2);

                // Every matching chunk before and including SOS is appended in file order. An
                // IOException from assembleExtendedXmp ends the scan with ret still empty.
                if (XmpUtils.isExtendedXMP(buffer, guid)) {
                    assembleExtendedXmp(buffer);
                }

                // We do not need any information after SOS (Start of Stream)
                // other than XMP metadata.
                if (marker == MARKER_SOS) {
                    break;
                }
            }

            if (null == mExtendedXmpBuffer) {
                return ret;
            }

            readExtensionFromBuffer(ret, mExtendedXmpBuffer.array());

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utils.closeSilently(in);
            // Each read starts afresh, whether this one succeeded or failed.
            mExtendedXmpBuffer = null;
        }

        return ret;
    }

    /**
     * Adds one entry per extimage element, then per extaudio element, keyed by qualified node
     * name, with the element text Base64-decoded. A missing envelope or a null parse leaves ret
     * unchanged.
     */
    private void readExtensionFromBuffer(XmpExtension ret, byte[] buffer) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder(new String(buffer, "UTF-8"));
        int xmpStartIndex = sb.indexOf("<x:xmpmeta");
        int xmpEndIdx = sb.indexOf("</x:xmpmeta>");

        if (xmpStartIndex < 0 || xmpEndIdx < 0) {
            Log.d(TAG, "No xmp tag.");
            return;
        }

        // 12 is the length of </x:xmpmeta>, so the substring keeps the closing tag.
        xmpEndIdx += 12;

        String xmpStr = sb.substring(xmpStartIndex, xmpEndIdx);
        Document inputDoc = XmpUtils.parseToXML(xmpStr);

        if (null == inputDoc) {
            Log.d(TAG, "No docs.");
            return;
        }

        NodeList nodeList = inputDoc.getElementsByTagNameNS("http://ns.lge.com/gallery/1.0/extimage/", "*");

        if (null != nodeList && nodeList.getLength() > 0) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node temp = nodeList.item(i);

                ret.addImage(temp.getNodeName(), new ByteArrayHolder(Base64.decode(
                        temp.getTextContent().getBytes(), Base64.DEFAULT)));

                Log.d(TAG, "generateExtension :  " + temp.getNodeName());
            }
        }

        nodeList = inputDoc.getElementsByTagNameNS("http://ns.lge.com/gallery/1.0/extaudio/", "*");

        if (null != nodeList && nodeList.getLength() > 0) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node temp = nodeList.item(i);

                ret.addAudio(temp.getNodeName(), new ByteArrayHolder(Base64.decode(
                        temp.getTextContent().getBytes(), Base64.DEFAULT)));
                Log.d(TAG, "generateExtension :  " + temp.getNodeName());
            }
        }
    }

    /**
     * Appends one chunk's data to the joined buffer. A negative declared length, or a chunk that
     * would push the joined total past it, aborts with IOException.
     */
    private void assembleExtendedXmp(byte[] buffer) throws IOException {
        if (buffer.length < OFFSET) {
            throw new IOException("Invalid extended XMP segment.");
        }

        byte[] arr = new byte[4];
        System.arraycopy(buffer, FULLLENGTH_OFFSET, arr, 0, 4);
        int fullLength = ByteBuffer.wrap(arr).getInt();

        if (fullLength < 0) {
            throw new IOException("Invalid extended XMP length.");
        }

        int chunkLength = buffer.length - OFFSET;
        int assembled = null == mExtendedXmpBuffer ? 0 : mExtendedXmpBuffer.position();

        if (chunkLength > fullLength - assembled) {
            throw new IOException("Extended XMP exceeds declared length.");
        }

        // The buffer grows with the chunks read, so the declared length alone allocates nothing.
        if (null == mExtendedXmpBuffer || chunkLength > mExtendedXmpBuffer.remaining()) {
            // Example with a declared length of 100000 and chunks of 65000 and 35000. The first
            // call allocates min(100000, 0 + 65000) = 65000. The second finds 0 remaining,
            // allocates min(100000, 2 * 65000 + 35000) = 100000, copies the 65000 bytes and
            // appends. The long product cannot overflow, and the result never exceeds the int
            // fullLength.
            ByteBuffer grown = ByteBuffer.allocate((int) Math.min(fullLength, 2L * assembled + chunkLength));
            if (null != mExtendedXmpBuffer) {
                grown.put(mExtendedXmpBuffer.array(), 0, assembled);
            }
            mExtendedXmpBuffer = grown;
        }

        mExtendedXmpBuffer.put(buffer, OFFSET, chunkLength);
    }

    /**
     * Stops at the first XMP segment or at SOS, whichever comes first. The finally block finishes
     * the bundle and hands it to XmpExtensionValueSetter even when reading throws, and the
     * exception still reaches extract.
     */
    private XmpMetadataBundle readJpegMarkers(Context context, Uri uri) throws IOException {
        XmpMetadataBundle ret = new XmpMetadataBundle(true);
        DataInputStream in = null;

        try {
            in = new DataInputStream(new BufferedInputStream(context.getContentResolver().openInputStream(uri)));

            if (in.readChar() != MARKER_SOI) {
                throw new IOException("No jpeg image.");
            }

            char marker;
            char length;
            byte[] buffer = null;

            while (true) {
                marker = in.readChar();
                length = in.readChar();

                // Segments without payload are skipped.
                if (length <= 2) {
                    continue;
                }

                buffer = new byte[length];
                in.readFully(buffer, 0, length - 2);
                JpegMarker jm = new JpegMarker(marker, length, buffer);

                if (XmpUtils.isXMP(jm.getData())) {
                    // readXmpFromBuffer returns ret filled, or the shared empty bundle when no
                    // envelope is found or parsing fails; either way the scan ends.
                    ret = READER.readXmpFromBuffer(ret, jm.getData());
                    break;
                }

                // We do not need any information after SOS (Start of Stream)
                // other than XMP metadata.

                if (marker == MARKER_SOS) {
                    break;
                }
            }
        } finally {
            Utils.closeSilently(in);
            ret.finish();
            XmpExtensionValueSetter.set(ret, this, uri);
        }

        return ret;
    }

}
