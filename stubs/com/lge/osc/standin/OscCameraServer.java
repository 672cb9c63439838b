/*
 * Answers Open Spherical Camera requests over HTTP by reading the folder afresh on every call,
 * keeping no state except the storage count behind storageChanged. It implements fewer commands,
 * options and fields than the OSC API defines.
 */
package com.lge.osc.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Stand-in for the 360 camera, a device that is not available here: a small HTTP server on
 * 127.0.0.1 speaking the Open Spherical Camera API over the image and video files of one folder.
 * Every answer is computed from the folder: sizes, dates, widths and heights (JPEG header, MP4
 * track header), locations (EXIF GPS), the 360 and stitched flags (the files' GPano / GSpherical XMP), thumbnails scaled
 * from the images, and a state fingerprint that changes with the folder. The camera's storage is
 * the folder itself: when it is gone the camera reports no storage.
 * <p>
 * Run: {@code OscCameraServer <folder> [port] [model name]}; port 0 or none picks a free one. It
 * prints the "host:port" that the app's osc.host setting takes.
 */
public class OscCameraServer {
    private static final String FILES = "/files/";
    private static final int DEFAULT_THUMB = 512;
    private static final int SCAN_BYTES = 1 << 20;
    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg");
    private static final List<String> VIDEOS = Arrays.asList("mp4", "f4v", "k3g", "skm", "3gp",
            "3gpp", "3g2");

    private final File mFolder;
    private final String mModel;
    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private int mLastStorageCount = -1;

    public OscCameraServer(File folder, int port, String model) throws IOException {
        mFolder = folder;
        mModel = model != null ? model : folder.getName();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (RuntimeException e) {
                    sendError(exchange, 500, "", "unexpected", String.valueOf(e));
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: OscCameraServer <folder> [port] [model name]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        OscCameraServer server = new OscCameraServer(new File(args[0]), port,
                args.length > 2 ? args[2] : null);
        System.out.println("OSC camera stand-in serving " + args[0] + " at " + server.getHostAddress());
    }

    /**
     * "127.0.0.1:port", the value of the app's osc.host setting.
     */
    public String getHostAddress() {
        return mServer.getAddress().getAddress().getHostAddress() + ":"
                + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(FILES) && "GET".equals(exchange.getRequestMethod())) {
            sendFile(exchange, fileOf(path));
        } else if (path.equals("/osc/info")) {
            JsonObject info = new JsonObject();
            info.addProperty("manufacturer", "OSC stand-in");
            info.addProperty("model", mModel);
            JsonObject endpoints = new JsonObject();
            endpoints.addProperty("httpPort", mServer.getAddress().getPort());
            info.add("endpoints", endpoints);
            sendJson(exchange, info);
        } else if (path.equals("/osc/state")) {
            sendJson(exchange, state());
        } else if (path.equals("/osc/commands/execute")) {
            JsonObject request = JsonParser.parseReader(new InputStreamReader(
                    exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            execute(exchange, request.get("name").getAsString(), request.has("parameters")
                    ? request.getAsJsonObject("parameters") : new JsonObject());
        } else {
            sendError(exchange, 404, "", "unknownCommand", path);
        }
    }

    private synchronized JsonObject state() throws IOException {
        int storageCount = storage().size();
        // The state object has no batteryLevel, which the API requires. Only storageChanged (false
        // on the first call) and the underscore-prefixed _latestFileUri are set.
        JsonObject state = new JsonObject();
        state.addProperty("storageChanged", mLastStorageCount != -1
                && mLastStorageCount != storageCount);
        mLastStorageCount = storageCount;
        List<File> files = listMedia(null);
        if (!files.isEmpty()) {
            state.addProperty("_latestFileUri", FILES + files.get(0).getName());
        }
        StringBuilder sb = new StringBuilder().append(storageCount);
        for (File f : files) {
            sb.append('|').append(f.getName()).append(',').append(f.length()).append(',')
                    .append(f.lastModified());
        }
        JsonObject body = new JsonObject();
        body.addProperty("fingerprint", "FIG_" + Integer.toHexString(sb.toString().hashCode()));
        body.add("state", state);
        return body;
    }

    private JsonArray storage() {
        JsonArray storage = new JsonArray();
        if (mFolder.isDirectory()) {
            storage.add("internal");
        }
        return storage;
    }

    private void execute(HttpExchange exchange, String name, JsonObject p) throws IOException {
        JsonObject results = new JsonObject();
        if (name.equals("camera.listFiles")) {
            String type = p.has("fileType") ? p.get("fileType").getAsString() : "all";
            List<File> files = listMedia(type);
            // Paging here uses _startOffset or continuationToken. The standard startPosition and
            // maxThumbSize parameters are not read, so entries never carry a thumbnail.
            int start = p.has("_startOffset") ? p.get("_startOffset").getAsInt() : 0;
            if (p.has("continuationToken")) {
                start = Integer.parseInt(p.get("continuationToken").getAsString());
            }
            int end = Math.min(files.size(), start + p.get("entryCount").getAsInt());
            JsonArray entries = new JsonArray();
            for (int i = start; i < end; i++) {
                entries.add(entry(files.get(i)));
            }
            results.add("entries", entries);
            results.addProperty("totalEntries", files.size());
            if (end < files.size()) {
                results.addProperty("continuationToken", String.valueOf(end));
            }
        } else if (name.equals("camera.getImage") || name.equals("camera._getVideo")) {
            File file = fileOf(p.get("fileUri").getAsString());
            String type = p.has("_type") ? p.get("_type").getAsString()
                    : p.has("type") ? p.get("type").getAsString() : "full";
            int maxSize = p.has("maxSize") ? p.get("maxSize").getAsInt() : 0;
            if (!file.isFile() || !isMedia(file, name.equals("camera.getImage") ? IMAGES : VIDEOS)) {
                sendError(exchange, 400, name, "invalidParameterValue", "no such file");
            } else if (type.equals("full") && maxSize == 0) {
                sendFile(exchange, file);
            } else if (IMAGES.contains(ext(file))) {
                send(exchange, 200, "image/jpeg", jpeg(scale(ImageIO.read(file),
                        maxSize > 0 ? maxSize : DEFAULT_THUMB)));
            } else {
                send(exchange, 200, "image/jpeg", jpeg(videoFrame(file,
                        maxSize > 0 ? maxSize : DEFAULT_THUMB)));
            }
            return;
        } else if (name.equals("camera.delete")) {
            File file = fileOf(p.get("fileUri").getAsString());
            if (!file.isFile() || !file.delete()) {
                sendError(exchange, 400, name, "invalidParameterValue", "cannot delete");
                return;
            }
        } else if (name.equals("camera.getOptions")) {
            JsonObject options = new JsonObject();
            // Only _supportedStorage is answered. Any other requested option name is silently left
            // out, while a camera following the API returns a value for each supported option it
            // is asked for.
            for (com.google.gson.JsonElement option : p.getAsJsonArray("optionNames")) {
                if (option.getAsString().equals("_supportedStorage")) {
                    options.add("_supportedStorage", storage());
                }
            }
            results.add("options", options);
        } else {
            sendError(exchange, 400, name, "unknownCommand", name);
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        // Every command completes before the reply, so the state is always done. The API's
        // inProgress state, and command ids for camera.getCommandStatus, never occur.
        body.addProperty("state", "done");
        body.add("results", results);
        sendJson(exchange, body);
    }

    private JsonObject entry(File file) throws IOException {
        boolean image = IMAGES.contains(ext(file));
        String meta = scan(file);
        int[] size = image ? imageSize(file) : new int[3];
        if (!image) {
            readMp4(file, size);
        }
        JsonObject e = new JsonObject();
        e.addProperty("name", file.getName());
        e.addProperty("fileUrl", FILES + file.getName());
        e.addProperty("size", file.length());
        e.addProperty("dateTimeZone", new SimpleDateFormat("yyyy:MM:dd HH:mm:ssXXX", Locale.US)
                .format(new Date(file.lastModified())));
        float[] location = image ? location(meta) : new float[2];
        e.addProperty("lat", location[0]);
        e.addProperty("lng", location[1]);
        e.addProperty("width", size[0]);
        e.addProperty("height", size[1]);
        if (!image) {
            e.addProperty("_recordTime", size[2]);
        }
        e.addProperty("isProcessed", image || !meta.contains("<GSpherical:Stitched>false"));
        e.addProperty("_is360", meta.contains("equirectangular")
                || meta.contains("<GSpherical:Spherical>true"));
        return e;
    }

    /**
     * The media files, newest first; type is "image", "video" or "all" (null).
     */
    private List<File> listMedia(String type) {
        File[] all = mFolder.listFiles();
        List<File> files = new ArrayList<File>();
        for (File f : all != null ? all : new File[0]) {
            if (f.isFile() && ((!"video".equals(type) && isMedia(f, IMAGES))
                    || (!"image".equals(type) && isMedia(f, VIDEOS)))) {
                files.add(f);
            }
        }
        files.sort(new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int c = Long.compare(b.lastModified(), a.lastModified());
                return c != 0 ? c : a.getName().compareTo(b.getName());
            }
        });
        return files;
    }

    private static boolean isMedia(File file, List<String> extensions) {
        return extensions.contains(ext(file));
    }

    private static String ext(File file) {
        String name = file.getName();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
    }

    private File fileOf(String fileUrl) {
        return new File(mFolder, new File(fileUrl).getName());
    }

    /**
     * The text of the first and last MiB, where the XMP of a JPEG or an MP4 sits.
     */
    private static String scan(File file) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            byte[] head = new byte[(int) Math.min(SCAN_BYTES, raf.length())];
            raf.readFully(head);
            byte[] tail = new byte[(int) Math.min(SCAN_BYTES, raf.length())];
            raf.seek(raf.length() - tail.length);
            raf.readFully(tail);
            return new String(head, StandardCharsets.ISO_8859_1)
                    + new String(tail, StandardCharsets.ISO_8859_1);
        } finally {
            raf.close();
        }
    }

    /**
     * Latitude and longitude from the EXIF GPS tags of a JPEG's head (its bytes as ISO-8859-1
     * text), or 0, 0 when it has none.
     */
    private static float[] location(String head) {
        float[] out = new float[2];
        byte[] data = head.getBytes(StandardCharsets.ISO_8859_1);
        int pos = 2;
        while (pos + 10 < data.length && (data[pos] & 0xff) == 0xff && (data[pos + 1] & 0xff) != 0xda) {
            if ((data[pos + 1] & 0xff) == 0xe1 && head.startsWith("Exif\0\0", pos + 4)) {
                int tiff = pos + 10;
                ByteBuffer b = ByteBuffer.wrap(data).order(data[tiff] == 'I'
                        ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                int gps = exifTag(b, tiff + b.getInt(tiff + 4), 0x8825);
                for (int i = 0; gps >= 0 && i < 2; i++) {
                    int ref = exifTag(b, tiff + b.getInt(gps), 1 + 2 * i);
                    int value = exifTag(b, tiff + b.getInt(gps), 2 + 2 * i);
                    if (ref < 0 || value < 0) {
                        break;
                    }
                    int rationals = tiff + b.getInt(value);
                    double degrees = 0;
                    for (int k = 0; k < 3; k++) {
                        degrees += (b.getInt(rationals + 8 * k) & 0xffffffffL)
                                / (double) (b.getInt(rationals + 8 * k + 4) & 0xffffffffL)
                                / Math.pow(60, k);
                    }
                    out[i] = (float) (data[ref] == 'S' || data[ref] == 'W' ? -degrees : degrees);
                }
                break;
            }
            pos += 2 + ((data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff));
        }
        return out;
    }

    /** The position of the value field of the tag in the IFD at ifd, or -1. */
    private static int exifTag(ByteBuffer b, int ifd, int tag) {
        for (int i = 0, n = b.getShort(ifd) & 0xffff; i < n; i++) {
            if ((b.getShort(ifd + 2 + 12 * i) & 0xffff) == tag) {
                return ifd + 2 + 12 * i + 8;
            }
        }
        return -1;
    }

    private static int[] imageSize(File file) throws IOException {
        ImageInputStream in = ImageIO.createImageInputStream(file);
        try {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return new int[3];
            }
            ImageReader reader = readers.next();
            reader.setInput(in);
            return new int[] {reader.getWidth(0), reader.getHeight(0), 0};
        } finally {
            in.close();
        }
    }

    /**
     * Fills width, height (of the first visual track) and the duration in seconds from the MP4
     * boxes moov/mvhd and moov/trak/tkhd.
     */
    private static void readMp4(File file, int[] out) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            readBoxes(raf, 0, raf.length(), out);
        } finally {
            raf.close();
        }
    }

    private static void readBoxes(RandomAccessFile raf, long start, long end, int[] out)
            throws IOException {
        long pos = start;
        while (pos + 8 <= end) {
            raf.seek(pos);
            long size = raf.readInt() & 0xffffffffL;
            byte[] type = new byte[4];
            raf.readFully(type);
            String name = new String(type, StandardCharsets.ISO_8859_1);
            int header = 8;
            if (size == 1) {
                size = raf.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header) {
                return;
            }
            if (name.equals("moov") || name.equals("trak")) {
                readBoxes(raf, pos + header, pos + size, out);
            } else if (name.equals("mvhd")) {
                int version = raf.readUnsignedByte();
                raf.skipBytes(3 + (version == 1 ? 16 : 8));
                long timescale = raf.readInt() & 0xffffffffL;
                long duration = version == 1 ? raf.readLong() : raf.readInt() & 0xffffffffL;
                out[2] = timescale > 0 ? (int) (duration / timescale) : 0;
            } else if (name.equals("tkhd") && out[0] == 0) {
                int version = raf.readUnsignedByte();
                raf.skipBytes(3 + (version == 1 ? 32 : 20) + 52);
                out[0] = raf.readInt() >>> 16;
                out[1] = raf.readInt() >>> 16;
            }
            pos += size;
        }
    }

    private static BufferedImage scale(BufferedImage src, int maxSize) {
        double ratio = Math.min(1.0, (double) maxSize / Math.max(src.getWidth(), src.getHeight()));
        int w = Math.max(1, (int) Math.round(src.getWidth() * ratio));
        int h = Math.max(1, (int) Math.round(src.getHeight() * ratio));
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return dst;
    }

    /**
     * No video decoder here: the frame is the video's shape, tinted from its bytes.
     */
    private static BufferedImage videoFrame(File file, int maxSize) throws IOException {
        int[] size = new int[3];
        readMp4(file, size);
        int w = size[0] > 0 ? size[0] : 2;
        int h = size[1] > 0 ? size[1] : 1;
        double ratio = (double) maxSize / Math.max(w, h);
        BufferedImage frame = new BufferedImage(Math.max(1, (int) (w * ratio)),
                Math.max(1, (int) (h * ratio)), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        g.setColor(new Color(Arrays.hashCode(scan(file).getBytes(StandardCharsets.ISO_8859_1))
                & 0x7f7f7f));
        g.fillRect(0, 0, frame.getWidth(), frame.getHeight());
        g.dispose();
        return frame;
    }

    private static byte[] jpeg(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            sendError(exchange, 404, "", "invalidParameterValue", "no such file");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type",
                IMAGES.contains(ext(file)) ? "image/jpeg" : "video/mp4");
        exchange.sendResponseHeaders(200, file.length());
        InputStream in = new FileInputStream(file);
        OutputStream out = exchange.getResponseBody();
        try {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private static void sendJson(HttpExchange exchange, JsonObject body) throws IOException {
        send(exchange, 200, "application/json;charset=utf-8",
                body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendError(HttpExchange exchange, int status, String name, String code,
            String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("state", "error");
        body.add("error", error);
        send(exchange, status, "application/json;charset=utf-8",
                body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
