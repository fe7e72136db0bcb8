/*
 * Runs one HTTP request on a new thread and reports the outcome on the main thread. Callers add
 * headers first and then call one execute method. The map form appends URL-encoded parameters to
 * the URL and sends no body, the JSON form sends the object's text as the body, and executeBitmap
 * decodes the reply as an image. All three go through start, which calls request on the worker
 * thread and posts the listener call to the main looper.
 */
package com.zalvovan.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.zalvovan.Result;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One HTTP request on a background thread; the listener is called on the main thread. A 2xx answer
 * is a success Result (code 0) with the body; any other answer or an I/O failure is Result 0x10002.
 */
public class HttpAsyncTask {

    public interface HttpAsyncTaskListener {
        void onReceive(Result result, String content);
    }

    public interface HttpAsyncTaskBitmapListener {
        void onReceive(Result result, Bitmap bitmap);
    }

    private static final int FAILED = 0x10002;

    private final String url;
    private final String method;
    /**
     * Insertion order is kept, so headers reach the connection in the order they were added;
     * adding a name again replaces its value.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public HttpAsyncTask(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /** Sends params as a URL-encoded query. */
    public void execute(final Map<String, String> params, final HttpAsyncTaskListener listener) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Example: {a=1, b=null, c="x y"} gives a=1&c=x+y, because a null value is skipped
                // rather than sent empty.
                if (e.getValue() == null) continue;
                query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        String full = query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
        run(full, null, listener);
    }

    /** Sends body as JSON. */
    public void execute(JSONObject body, HttpAsyncTaskListener listener) {
        // A Content-Type added by the caller is kept. The default stays in the headers for any
        // later execute on this object.
        if (!headers.containsKey("Content-Type")) {
            headers.put("Content-Type", "application/json");
        }
        // A null body sends no payload, because request only opens the output stream for a
        // non-null body.
        run(url, body == null ? null : body.toString(), listener);
    }

    public void executeBitmap(HttpAsyncTaskBitmapListener listener) {
        start(url, null, true, listener);
    }

    private void run(String target, String body, HttpAsyncTaskListener listener) {
        start(target, body, false, listener);
    }

    private void start(final String target, final String body, final boolean image, final Object listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Result result = new Result(0, "Success");
                Object value = null;
                try {
                    byte[] data = request(target, body);
                    // BitmapFactory returns null for bytes it cannot decode, and the check below
                    // turns that null into a failure Result.
                    value = image ? BitmapFactory.decodeByteArray(data, 0, data.length) : new String(data, "UTF-8");
                    if (value == null) {
                        result = new Result(FAILED, "not an image: " + target);
                    }
                } catch (Exception e) {
                    // Any exception, including the non-2xx IOException thrown by request, becomes
                    // a failure Result with a null value.
                    result = new Result(FAILED, e.toString());
                }
                final Result r = result;
                final Object v = value;
                // The listener is cast in the posted Runnable, so it must be the type that matches
                // the image flag start was given.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (image) {
                            ((HttpAsyncTaskBitmapListener) listener).onReceive(r, (Bitmap) v);
                        } else {
                            ((HttpAsyncTaskListener) listener).onReceive(r, (String) v);
                        }
                    }
                });
            }
        }).start();
    }

    private byte[] request(String target, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            for (Map.Entry<String, String> e : headers.entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
            if (body != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // Integer division accepts every status from 200 to 299. For example, 204 passes,
            // while 304 and 404 throw.
            if (code / 100 != 2) {
                throw new java.io.IOException("HTTP " + code + " " + target);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buf.write(chunk, 0, n);
            }
            in.close();
            return buf.toByteArray();
        } finally {
            // The connection is disconnected on success and on every exception, including the
            // non-2xx case.
            conn.disconnect();
        }
    }
}
