/*
 * Stores downloaded camera image bytes in an access-ordered LinkedHashMap and trims it from the
 * eldest end whenever the running byte total passes 64 MiB. Both public methods are synchronized,
 * so the map and the byte total always change together.
 */
package com.lge.gallery.data.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the encoded images downloaded from a camera in memory, so that decoding them again at
 * another size does not download them again. The least recently used entries go first when the
 * total size passes the limit. Keys join the item path and the camera id, so files of another
 * camera are never mixed up.
 */
public class ImageCacheService {
    private static final String TAG = "ImageCacheService";
    private static final int MAX_CACHE_BYTES = 64 * 1024 * 1024;

    /**
     * Passing true for access order makes get move an entry to the tail, so iteration starts at
     * the least recently used entry, which eviction removes first.
     */
    private final LinkedHashMap<String, byte[]> mOscCache =
            new LinkedHashMap<String, byte[]>(16, 0.75f, true);
    private long mOscCacheBytes;

    public synchronized ImageDataPool.ImageData getOscImageData(String path, String cameraId) {
        byte[] data = mOscCache.get(makeKey(path, cameraId));
        // Wraps the stored array itself, at offset 0 and for its full length, without copying it,
        // so changes a caller makes to the bytes reach the cache.
        return data == null ? null : new ImageDataPool.ImageData(data, 0, data.length);
    }

    public synchronized void putOscImageData(String path, String cameraId, byte[] data) {
        byte[] old = mOscCache.put(makeKey(path, cameraId), data);
        // Adds the new length and takes back the length of any replaced entry; replacing 3 MB with
        // 5 MB under the same key adds 2 MB.
        mOscCacheBytes += data.length - (old == null ? 0 : old.length);
        Iterator<Map.Entry<String, byte[]>> it = mOscCache.entrySet().iterator();
        // Removes entries from the head until the total is back under the limit; the entry just
        // put sits last, so it goes too only if it alone passes 64 MiB.
        while (mOscCacheBytes > MAX_CACHE_BYTES && it.hasNext()) {
            mOscCacheBytes -= it.next().getValue().length;
            it.remove();
        }
    }

    private static String makeKey(String path, String cameraId) {
        return path + "+" + cameraId;
    }
}
