/*
 * Turns a JPEG XMP segment's payload into filled metadata. It decodes the bytes as UTF-8, cuts out
 * the x:xmpmeta envelope, parses it with XmpUtils.parseToXML and passes the document and the
 * bundle to META_FACTORY.generate. The GPano, MultiPicture, SoundPicture and BasicPicture
 * extractors are registered once, in that order, when the class loads.
 */
package com.lge.gallery.data.core.parser.jpeg;

import android.util.Log;

import com.lge.gallery.data.core.parser.common.MetadataFactory;
import com.lge.gallery.data.core.parser.common.XmpMetadataBundle;
import com.lge.gallery.data.core.parser.common.XmpReader;
import com.lge.gallery.data.core.parser.custom.BasicPictureMetadataExtractor;
import com.lge.gallery.data.core.parser.custom.MultiPictureMetadataExtractor;
import com.lge.gallery.data.core.parser.custom.SoundPictureMetadataExtractor;
import com.lge.gallery.data.core.parser.util.XmpUtils;
import com.lge.gallery.data.core.parser.vr.GPanoMetadataExtractor;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Document;

public class JpegXmpReader implements XmpReader {
    private static final String TAG = "JpegXmpReader";
    private static final String TAG_XMP_END = "</x:xmpmeta>";

    private static final String TAG_XMP_START = "<x:xmpmeta";
    private static final MetadataFactory META_FACTORY = new MetadataFactory();

    static {
    	META_FACTORY.register(new GPanoMetadataExtractor());
    	META_FACTORY.register(new MultiPictureMetadataExtractor());
        META_FACTORY.register(new SoundPictureMetadataExtractor());
        META_FACTORY.register(new BasicPictureMetadataExtractor());
    }

    /**
     * Shared bundle, finished once at class load and returned here and by JpegParser whenever no
     * usable XMP exists. Callers then get this instance rather than the bundle they passed in.
     */
    public static final XmpMetadataBundle EMPTY_IMAGE_METADATA = new XmpMetadataBundle(true);

    static {
        EMPTY_IMAGE_METADATA.finish();
    }

    @Override
    public XmpMetadataBundle readXmpFromBuffer(final XmpMetadataBundle imageMetadata, byte[] buffer) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder(new String(buffer, "UTF-8"));
		int xmpStartIndex = sb.indexOf(TAG_XMP_START);
		int xmpEndIdx = sb.indexOf(TAG_XMP_END);

		if (xmpStartIndex < 0 || xmpEndIdx < 0) {
			Log.d(TAG, "No xmp tag.");
			return EMPTY_IMAGE_METADATA;
		}

		// Adding the 12 characters of TAG_XMP_END keeps the closing tag in the substring.
		xmpEndIdx += 12;

		String xmpStr = sb.substring(xmpStartIndex, xmpEndIdx);
		Document inputDoc = XmpUtils.parseToXML(xmpStr);

		if (null == inputDoc) {
			Log.d(TAG, "No docs.");
			return EMPTY_IMAGE_METADATA;
		}

		META_FACTORY.generate(imageMetadata, inputDoc);

		return imageMetadata;
	}
}
