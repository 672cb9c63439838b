/*
 * Talks HTTP to the camera. Every request goes through open, which resolves the host, and then
 * checkResponse, which turns a status of 400 or more into OscException when the body holds an OSC
 * error and into IOException otherwise. post and get wrap each IOException as OscIOException.
 * Commands are POSTed as a JSON object with a name and parameters to the execute path, and readAll
 * reads each answer whole and always disconnects. The static context is set by the constructor and
 * lets getHostAddress fall back to the Wi-Fi gateway.
 */
package com.lge.gallery.data.osc.connection;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.lge.gallery.data.osc.connection.entry.CommandsResponseBody;
import com.lge.gallery.data.osc.connection.entry.Parameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The HTTP side of the Open Spherical Camera API: JSON requests to /osc/..., file downloads, and
 * the Gson instance that reads the OSC date strings.
 */
public class OscConnector {
    private static final String TAG = "OscConnector";

    /**
     * The setting that gives the camera's "host[:port]": the system property, else the
     * environment variable. Without it the camera is the gateway of the Wi-Fi it serves.
     */
    public static final String HOST_PROPERTY = "osc.host";
    private static final String HOST_ENV = "OSC_HOST";
    /**
     * In milliseconds: 5 s to connect and 15 s between reads.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 15000;
    private static final String PATH_EXECUTE = "/osc/commands/execute";

    /**
     * Static and overwritten by each new instance; until one exists, getHostAddress has only the
     * property and the environment variable.
     */
    private static Context sContext;

    /**
     * One Gson serves requests and answers, with OscDateAdapter handling every Date field.
     */
    private final Gson mGson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new OscDateAdapter()).create();

    OscConnector(Context context) {
        sContext = context.getApplicationContext();
    }

    public static String getHostAddress() {
        // The environment value is the default passed to getProperty, so a set property wins over
        // it.
        String host = System.getProperty(HOST_PROPERTY, System.getenv(HOST_ENV));
        if (host == null && sContext != null) {
            WifiManager wifi = (WifiManager) sContext.getSystemService(Context.WIFI_SERVICE);
            host = Formatter.formatIpAddress(wifi.getDhcpInfo().gateway);
        }
        return host;
    }

    /**
     * Runs one command and returns its answer as the given type. An "error" answer throws
     * OscException; no answer throws OscIOException.
     */
    <T extends CommandsResponseBody> T execute(String command, Parameters parameters,
            Class<T> type) throws OscException, OscIOException {
        // An empty answer parses to null and, like an answer whose state is error, is thrown as
        // OscException.
        T body = mGson.fromJson(new String(execute(command, parameters), StandardCharsets.UTF_8),
                type);
        if (body == null || CommandsResponseBody.STATE_ERROR.equals(body.getState())) {
            throw toOscException(body);
        }
        return body;
    }

    /**
     * Runs one command and returns the raw bytes of its answer, e.g. the JPEG of camera.getImage.
     */
    byte[] execute(String command, Parameters parameters) throws OscException, OscIOException {
        JsonObject request = new JsonObject();
        request.addProperty("name", command);
        // Produces, for example, {"name":"camera.listFiles","parameters":{...}}, with the
        // parameters serialized by the same Gson.
        request.add("parameters", mGson.toJsonTree(parameters));
        // Only the HTTP status is checked on this path; a JSON answer with an error state comes
        // back as its raw bytes.
        return readAll(post(PATH_EXECUTE, request.toString()));
    }

    <T> T post(String path, Class<T> type) throws OscException, OscIOException {
        // Sends an empty body and parses the answer without any state check; the result may be
        // null for an empty answer.
        return mGson.fromJson(new String(readAll(post(path, "")), StandardCharsets.UTF_8), type);
    }

    private HttpURLConnection post(String path, String json) throws OscException, OscIOException {
        try {
            HttpURLConnection conn = open(path);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(json.getBytes(StandardCharsets.UTF_8));
            // The body must be written and closed before checkResponse, because reading the status
            // is what sends the request.
            out.close();
            return checkResponse(conn);
        } catch (IOException e) {
            throw new OscIOException("Failed to post " + path, e);
        }
    }

    /**
     * Starts the download of a camera file (a fileUrl such as "/files/a.jpg"). The caller reads
     * and disconnects the returned connection.
     */
    HttpURLConnection get(String fileUrl) throws OscException, OscIOException {
        try {
            // No method is set, so the download uses the HttpURLConnection default of GET.
            return checkResponse(open(fileUrl));
        } catch (IOException e) {
            throw new OscIOException("Failed to get " + fileUrl, e);
        }
    }

    private HttpURLConnection open(String path) throws IOException {
        String host = getHostAddress();
        if (host == null) {
            throw new IOException("No camera host");
        }
        URL url;
        try {
            url = new URI("http", host, path, null, null).toURL();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        return conn;
    }

    /**
     * An HTTP error whose body is an OSC error answer becomes OscException.
     */
    private HttpURLConnection checkResponse(HttpURLConnection conn)
            throws IOException, OscException {
        int code = conn.getResponseCode();
        if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
            CommandsResponseBody body = null;
            InputStream err = conn.getErrorStream();
            if (err != null) {
                try {
                    // The error stream is parsed as a generic answer only to take its error code
                    // and message.
                    body = mGson.fromJson(new InputStreamReader(err, StandardCharsets.UTF_8),
                            CommandsResponseBody.class);
                } catch (JsonParseException e) {
                    Log.w(TAG, "Not an OSC error answer: " + code);
                } finally {
                    err.close();
                }
            }
            // The connection is dropped before either throw, so callers never receive a failed
            // connection.
            conn.disconnect();
            if (body == null || body.getError() == null) {
                // post or get wraps this IOException as OscIOException.
                throw new IOException("HTTP " + code);
            }
            throw toOscException(body);
        }
        return conn;
    }

    private static OscException toOscException(CommandsResponseBody body) {
        if (body == null || body.getError() == null) {
            // Used when the answer is missing, or marks an error without giving details.
            return new OscException("unknown", "No result");
        }
        return new OscException(body.getError().getCode(), body.getError().getMessage());
    }

    private static byte[] readAll(HttpURLConnection conn) throws OscIOException {
        try {
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 16 KiB chunks until the end of the stream; the result holds exactly the
            // bytes received.
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new OscIOException("Failed to read " + conn.getURL(), e);
        } finally {
            // Runs on success and on failure, so a connection is never reused after its answer is
            // read.
            conn.disconnect();
        }
    }

    /**
     * OSC dates: "2016:05:23 14:01:22+09:00" (dateTimeZone), or without the zone as in Exif
     * DateTime, read in the phone's zone.
     */
    private static class OscDateAdapter implements JsonDeserializer<Date> {
        private static final String PATTERN_ZONE = "yyyy:MM:dd HH:mm:ssXXX";
        private static final String PATTERN_LOCAL = "yyyy:MM:dd HH:mm:ss";

        @Override
        public Date deserialize(JsonElement json, Type typeOfT,
                JsonDeserializationContext context) throws JsonParseException {
            String text = json.getAsString();
            // The local pattern is 19 characters long, as is a value without a zone such as
            // "2016:05:23 14:01:22". Anything longer, such as the 25-character form ending
            // "+09:00", uses the zone pattern.
            String pattern = text.length() > PATTERN_LOCAL.length() ? PATTERN_ZONE : PATTERN_LOCAL;
            try {
                // A new formatter is built per call because SimpleDateFormat is not thread-safe.
                // Locale.US keeps the parse independent of the phone's locale.
                return new SimpleDateFormat(pattern, Locale.US).parse(text);
            } catch (ParseException e) {
                throw new JsonParseException("Bad OSC date: " + text, e);
            }
        }
    }
}
