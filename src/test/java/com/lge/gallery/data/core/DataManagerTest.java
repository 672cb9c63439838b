/*
 * Checks, under Robolectric with TestGalleryApp as the application, how DataManager resolves paths
 * and content URIs through the registered sources and caches what it builds. It also checks how
 * FilterDeleteSet hides pending deletions over a base set and stops hiding them once the base
 * reloads, and how ChangeNotifier turns provider notifications into a dirty flag and listener
 * calls. setUp takes the DataManager from the application, so objects cached by one call in a test
 * are returned by later calls in that test.
 */
package com.lge.gallery.data.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGalleryApp.class)
public class DataManagerTest {
    private TestGalleryApp mApp;
    private DataManager mDataManager;

    @Before
    public void setUp() {
        mApp = (TestGalleryApp) RuntimeEnvironment.getApplication();
        mDataManager = mApp.getDataManager();
    }

    @Test
    public void resolvesPathsThroughSourcesAndCachesObjects() {
        // getMediaSet creates the set on first use. The same instance coming back from
        // getMediaObject and peekMediaObject shows it is cached under its path, while peek on a
        // path never requested gives null instead of creating it.
        MediaSet set = mDataManager.getMediaSet("/test/set/3");
        assertSame(set, mDataManager.getMediaObject(Path.fromString("/test/set/3")));
        assertSame(set, mDataManager.peekMediaObject(Path.fromString("/test/set/3")));
        assertNull(mDataManager.peekMediaObject(Path.fromString("/test/set/4")));

        Path item = mDataManager.findPathByUri(Uri.parse("content://test/item/7"));
        assertSame(Path.fromString("/test/item/7"), item);
        // TestSource maps only the test authority, and the lookup for this media URI yields null.
        assertNull(mDataManager.findPathByUri(Uri.parse("content://media/external/file/7")));
        assertEquals(1000, ((MediaItem) mDataManager.getMediaObject(item)).getSize());
    }

    @Test(expected = RuntimeException.class)
    public void pathOfNoSourceThrows() {
        // No source is registered under the nosuch prefix, so resolving this path throws instead
        // of returning null.
        mDataManager.getMediaObject(Path.fromString("/nosuch/item/1"));
    }

    @Test
    public void filterDeleteSetHidesDeletionsUntilBaseReloads() {
        FilterDeleteSet filter =
                (FilterDeleteSet) mDataManager.getMediaSet("/filter/delete/{/test/set/5}");
        TestGalleryApp.TestSet base = (TestGalleryApp.TestSet) filter.getBaseSet();
        assertSame(mDataManager.getMediaSet("/test/set/5"), base);
        assertEquals("/filter/delete/{/test/set/5}", filter.getPath().toString());
        // A one-element array lets the anonymous listener count its calls.
        final int[] dirty = new int[1];
        ContentListener listener = new ContentListener() {
            @Override
            public void onContentDirty() {
                dirty[0]++;
            }
        };
        filter.addContentListener(listener);
        long version = filter.reload();

        // Deleted from the last index to the first, as the list screens do.
        filter.addDeletion(Path.fromString("/test/item/3"), 3);
        filter.addDeletion(Path.fromString("/test/item/1"), 1);
        // Each addDeletion notifies the listeners once, so two deletions give two calls.
        assertEquals(2, dirty[0]);
        assertTrue(filter.reload() != version);
        // The base holds ids 0 to 4. Hiding the entries at indexes 3 and 1 leaves 3 items, and
        // getMediaItem(1, 5) starts at the second visible item.
        assertEquals(3, filter.getMediaItemCount());
        assertEquals("[/test/item/0, /test/item/2, /test/item/4]", paths(filter.getMediaItem(0, 5)));
        assertEquals("[/test/item/2, /test/item/4]", paths(filter.getMediaItem(1, 5)));

        // The base learns of the deletion and reloads: nothing is hidden twice.
        base.drop(1);
        // drop takes an Integer, so these calls remove ids 1 and 3 by value, leaving 0, 2 and 4.
        base.drop(3);
        base.notifyContentChanged();
        assertEquals(3, dirty[0]);
        filter.reload();
        // Still 3 items after the base reload: the base already lacks ids 1 and 3, and no further
        // entry is hidden.
        assertEquals(3, filter.getMediaItemCount());
        assertEquals("[/test/item/0, /test/item/2, /test/item/4]", paths(filter.getMediaItem(0, 5)));

        // A deletion told after the base has reloaded without the entry hides nothing else.
        filter.addDeletion(Path.fromString("/test/item/1"), 1);
        // Index 1 of the reloaded base now holds /test/item/2, yet it stays visible.
        assertEquals("[/test/item/0, /test/item/2, /test/item/4]", paths(filter.getMediaItem(0, 5)));
    }

    @Test
    public void changeNotifierTellsItsSetOfChanges() {
        MediaSet set = mDataManager.getMediaSet("/test/set/1");
        final int[] dirty = new int[1];
        ContentListener listener = new ContentListener() {
            @Override
            public void onContentDirty() {
                dirty[0]++;
            }
        };
        set.addContentListener(listener);
        Uri uri = Uri.parse("content://test/set");
        ChangeNotifier notifier = new ChangeNotifier(set, uri, mApp);
        // The first isDirty returns true and clears the flag, so the second read is false.
        assertTrue(notifier.isDirty());
        assertTrue(!notifier.isDirty());

        // The notification is for a child of the watched URI, yet it still reaches the set's
        // listener and raises the flag again.
        mApp.getContentResolver().notifyChange(uri.buildUpon().appendPath("1").build(), null);
        assertEquals(1, dirty[0]);
        assertTrue(notifier.isDirty());
    }

    /**
     * Joins the items' paths in list order so a whole page can be compared as one string.
     */
    private static String paths(ArrayList<MediaItem> items) {
        ArrayList<String> paths = new ArrayList<String>();
        for (MediaItem item : items) {
            paths.add(item.getPath().toString());
        }
        return paths.toString();
    }
}
