package com.lge.gallery.data.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lge.gallery.data.core.parser.common.XmpMetadataBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGalleryApp.class)
public class MediaItemTest {

    /** What the details panel and the download screens read of an item already on the phone. */
    @Test
    public void detailsAndDownloadStateOfAPhoneItem() {
        MediaItem item = (MediaItem) ((TestGalleryApp) RuntimeEnvironment.getApplication())
                .getDataManager().getMediaObject(Path.fromString("/test/item/5"));
        assertTrue(item.isDownloaded());
        assertFalse(item.isNotStitched());
        assertTrue(item.updateDownloaded());
        assertEquals("/sdcard/DCIM/5.jpg", item.getDownloadedFilePath());
        assertEquals(1000, item.getDownloadedSize());

        MediaDetails details = item.getDetails();
        details.addDetail(200, item.getFilePath());
        details.addDetail(13, MediaDetails.getResolution(4000, 2000));
        details.addDetail(1, "IMG_5");
        details.addDetail(7, new double[] {37.5, 127.0});
        assertEquals(0, item.getDetails().size());
        ArrayList<Integer> keys = new ArrayList<Integer>();
        for (Map.Entry<Integer, Object> entry : details) {
            keys.add(entry.getKey());
        }
        assertEquals("[1, 7, 13, 200]", keys.toString());
        assertEquals("4000 x 2000", details.getDetail(13));
        assertArrayEquals(new double[] {37.5, 127.0}, (double[]) details.getDetail(7), 0);
        assertTrue(MediaDetails.getDateAndTime(RuntimeEnvironment.getApplication(), 0).length() > 0);
    }

    @Test
    public void fakeMetadataMakesAnItemA360Panorama() {
        MediaItem item = new TestGalleryApp.TestItem(Path.fromString("/test/item/9")) {
            @Override
            public int getWidth() {
                return 4000;
            }

            @Override
            public int getHeight() {
                return 2000;
            }
        };
        assertFalse(item.isLoadedVRMetadata());
        XmpMetadataBundle bundle = FakeVrMetaDataHelper.createDefaultMetadata(item);
        FakeVrMetaDataHelper.setFakeData(item, bundle);
        assertTrue(item.isLoadedVRMetadata());
        assertTrue(item.getMetadataLoader().getMetadata().getSphericalMetadata().is360);
        assertEquals(4000, bundle.getSphericalMetadata().fullPanoWidthPixels);
        assertEquals(2000, bundle.getSphericalMetadata().croppedAreaImageHeightPixels);
        item.getMetadataLoader().clear();
        assertNull(item.getMetadataLoader().getMetadata());
    }
}
