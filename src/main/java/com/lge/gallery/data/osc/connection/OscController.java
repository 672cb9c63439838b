/*
 * Turns gallery requests into camera commands over one shared OscConnector. Listing, delete and
 * options go through execute with a typed answer, and state and info through a bare POST.
 * Thumbnails come back as raw bytes, and files as a chunked download that another thread can stop
 * by uri through mCancelledUris. Every call blocks on the network on the calling thread.
 */
package com.lge.gallery.data.osc.connection;

import android.content.Context;
import android.util.Log;

import com.lge.gallery.contentmanager.StringUtil;
import com.lge.gallery.data.osc.connection.entry.CommandsResponseBody;
import com.lge.gallery.data.osc.connection.entry.FileEntry;
import com.lge.gallery.data.osc.connection.entry.FileUriParameters;
import com.lge.gallery.data.osc.connection.entry.GetImageParameters;
import com.lge.gallery.data.osc.connection.entry.GetOptionsParameters;
import com.lge.gallery.data.osc.connection.entry.GetOptionsResponseBody;
import com.lge.gallery.data.osc.connection.entry.GetVideoParameters;
import com.lge.gallery.data.osc.connection.entry.ListFilesParameters;
import com.lge.gallery.data.osc.connection.entry.ListFilesResponseBody;
import com.lge.gallery.data.osc.connection.entry.OptionNames;
import com.lge.gallery.data.osc.connection.entry.StateResponseBody;
import com.lge.gallery.data.osc.connection.listener.DataReceivingListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The commands the gallery sends to the camera: listing, state, options, thumbnails, file
 * transfer and delete. One instance per process.
 */
public class OscController {
    private static final String TAG = "OscController";

    private static final String CMD_LIST_FILES = "camera.listFiles";
    private static final String CMD_GET_IMAGE = "camera.getImage";
    private static final String CMD_GET_VIDEO = "camera._getVideo";
    private static final String CMD_DELETE = "camera.delete";
    private static final String CMD_GET_OPTIONS = "camera.getOptions";
    private static final String PATH_STATE = "/osc/state";
    private static final String PATH_INFO = "/osc/info";
    private static final int BUFFER_SIZE = 65536;

    private static OscController sInstance;

    private final OscConnector mConnector;
    /**
     * Shared between the downloading thread and the callers of cancelTransfer, which is why the
     * set is synchronized.
     */
    private final Set<String> mCancelledUris = Collections.synchronizedSet(new HashSet<String>());

    private OscController(Context context) {
        mConnector = new OscConnector(context);
    }

    /**
     * The context is used only on the first call; later contexts are ignored.
     */
    public static synchronized OscController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new OscController(context);
        }
        return sInstance;
    }

    public ListFilesResponseBody listFiles(ListFilesParameters parameters)
            throws OscException, OscIOException {
        return mConnector.execute(CMD_LIST_FILES, parameters, ListFilesResponseBody.class);
    }

    public StateResponseBody getState() throws OscException, OscIOException {
        return mConnector.post(PATH_STATE, StateResponseBody.class);
    }

    /**
     * The camera's model name from /osc/info.
     */
    public String getDeviceName() throws OscException, OscIOException {
        // Gson fills model from the "model" key, and it is null when the answer lacks that key.
        return mConnector.post(PATH_INFO, Info.class).model;
    }

    /**
     * The storages the camera reports; empty when it has none.
     */
    public String[] getSupportedStorage() throws OscException, OscIOException {
        GetOptionsParameters parameters = new GetOptionsParameters();
        parameters.getOptionNames().add(OptionNames.SUPPORTED_STORAGE);
        // execute throws rather than return null, so body is never null here, though its results
        // or options may still be absent.
        GetOptionsResponseBody body = mConnector.execute(CMD_GET_OPTIONS, parameters,
                GetOptionsResponseBody.class);
        String[] storage = null;
        if (body.getResults() != null && body.getResults().getOptions() != null) {
            storage = body.getResults().getOptions().getSupportedStorage();
        }
        return storage != null ? storage : new String[0];
    }

    /**
     * A JPEG of at most maxSize pixels a side: camera.getImage for an image, the video command
     * for a video.
     */
    public byte[] getFileThumbnail(String uri, int maxSize) throws OscException, OscIOException {
        // A uri such as "/files/b.MP4" uses the video command when its lower-cased extension is in
        // the video set. Any other uri, including one without an extension, uses camera.getImage.
        if (isVideo(uri)) {
            GetVideoParameters parameters = new GetVideoParameters(uri);
            parameters.setType(GetVideoParameters.TYPE_THUMB);
            parameters.setMaxSize(maxSize);
            return mConnector.execute(CMD_GET_VIDEO, parameters);
        }
        GetImageParameters parameters = new GetImageParameters(uri);
        parameters.setType(GetImageParameters.TYPE_THUMB);
        parameters.setMaxSize(maxSize);
        return mConnector.execute(CMD_GET_IMAGE, parameters);
    }

    /**
     * The whole file in memory.
     */
    public byte[] getFile(String uri) throws OscException, OscIOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final Exception[] failure = new Exception[1];
        // The listener runs on this thread inside getFile, so out and failure are complete by the
        // time it returns.
        getFile(uri, new DataReceivingListener() {
            @Override
            public void onDataReceive(byte[] data) {
                out.write(data, 0, data.length);
            }

            @Override
            public void onException(Exception e) {
                failure[0] = e;
            }
        });
        // The listener overload reports only OscException or OscIOException, so the cast holds. A
        // cancelTransfer on the same uri ends the download early, and the bytes received so far
        // are returned without an error.
        if (failure[0] instanceof OscException) {
            throw (OscException) failure[0];
        } else if (failure[0] != null) {
            throw (OscIOException) failure[0];
        }
        return out.toByteArray();
    }

    /**
     * Downloads a file on the calling thread. The listener hears onStart, the chunks, and then
     * exactly one of onComplete, onCancelled (after cancelTransfer) or onException.
     */
    public void getFile(String uri, DataReceivingListener listener)
            throws OscException, OscIOException {
        // Clears a cancel left over from an earlier call, so it cannot stop this new download.
        mCancelledUris.remove(uri);
        HttpURLConnection conn = null;
        try {
            conn = mConnector.get(uri);
            // getContentLengthLong gives -1 when the camera sends no length.
            listener.onStart(conn.getContentLengthLong());
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            // Cancellation is checked before each read, so a cancel takes effect after at most one
            // more chunk.
            while (!mCancelledUris.contains(uri) && (n = in.read(buffer)) != -1) {
                // The buffer is reused, so each chunk is passed as a copy that the listener may
                // keep.
                listener.onDataReceive(Arrays.copyOf(buffer, n));
            }
            in.close();
            // remove both reports whether a cancel came in and clears it; a cancel that arrives
            // after the last read still reports onCancelled.
            if (mCancelledUris.remove(uri)) {
                listener.onCancelled();
            } else {
                listener.onComplete();
            }
        } catch (OscException e) {
            listener.onException(e);
        } catch (IOException e) {
            Log.w(TAG, "transfer failed: " + uri, e);
            // An OscIOException from the connector is passed on unchanged, and any other
            // IOException is wrapped. Failures reach the listener rather than being thrown.
            listener.onException(e instanceof OscIOException ? e
                    : new OscIOException("Transfer failed: " + uri, e));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Stops the running getFile of this uri before its next chunk. Calling it again does no harm.
     */
    public void cancelTransfer(String uri) {
        mCancelledUris.add(uri);
    }

    public void delete(String[] uris) throws OscException, OscIOException {
        // Sends one command per uri, in order. The first failure throws, and deletes already done
        // stay done; an empty array sends nothing.
        for (String uri : uris) {
            mConnector.execute(CMD_DELETE, new FileUriParameters(uri),
                    CommandsResponseBody.class);
        }
    }

    private static boolean isVideo(String uri) {
        String extension = StringUtil.pickEXTName(uri);
        return extension != null && FileEntry.FILE_EXTENSIONS_VIDEO.contains(
                extension.toLowerCase());
    }

    /**
     * The part of the /osc/info answer that is read.
     */
    private static class Info {
        /**
         * Gson fills this field by reflection.
         */
        private String model;
    }
}
