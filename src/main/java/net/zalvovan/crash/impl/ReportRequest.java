/*
 * Runs the crash service's HTTP requests on one shared daemon thread, so requests from every
 * instance run in submission order without blocking the caller. execute adds the parameters to the
 * URL as a query and gives the body, or null after an IO failure, to a ConstantsResponseHandler.
 * send POSTs an already-gzipped body and turns the JSON answer into a Result for its callback.
 * Both callbacks run on that worker thread.
 */
package net.zalvovan.crash.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

/**
 * HTTP client of the crash service: a GET with query parameters for the constants, a POST of a
 * gzip body for uploads. Requests run one after another on one background thread.
 */
final class ReportRequest
{
    /** The request could not be made or the server did not answer 200. */
    static final int NETWORK_ERROR = 196611;

    /**
     * Static, so all instances share one queue; as a daemon thread it does not keep the process
     * alive.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory()
    {
        @Override
        public Thread newThread(Runnable runnable)
        {
            Thread thread = new Thread(runnable, "|CrashReport-Request|");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final String url;
    private final String method;

    ReportRequest(String url, String method)
    {
        this.url = url;
        this.method = method;
    }

    /**
     * The handler gets the body, or null when the request failed.
     */
    void execute(final Map<String, String> params, final ConstantsResponseHandler handler)
    {
        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                String body = null;
                try
                {
                    StringBuilder query = new StringBuilder(url);
                    char separator = url.indexOf('?') < 0 ? '?' : '&';
                    for (Map.Entry<String, String> entry : params.entrySet())
                    {
                        query.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                                .append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                        separator = '&';
                    }
                    body = request(query.toString(), null, null);
                }
                catch (IOException e)
                {
                    CrashLog.logWarn("Constants request failed: " + e);
                }
                // Also called after an IOException, with a null body.
                handler.onResponse(body);
            }
        });
    }

    /**
     * Result code 0 when the server answers resCode 0, else its resCode or NETWORK_ERROR.
     */
    void send(final byte[] body, final SendResultCallback cb, final RequestType type)
    {
        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                Result result;
                try
                {
                    JSONObject answer = new JSONObject(request(url, body, type.contentType));
                    // A missing resCode counts as NETWORK_ERROR, so only an explicit 0 counts as
                    // success.
                    result = new Result(answer.optInt("resCode", NETWORK_ERROR), answer.optString("resMsg", null));
                }
                catch (Exception e)
                {
                    // A non-200 status, a body that is not JSON or any other failure becomes
                    // NETWORK_ERROR, with the exception text as the message.
                    result = new Result(NETWORK_ERROR, e.toString());
                }
                // Passes null for data and field.
                cb.onSendResult(result, null, null);
            }
        });
    }

    private String request(String address, byte[] body, String contentType) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try
        {
            // Limits connecting and each read to 15 s, since a stalled request holds up every
            // request queued behind it on the single worker.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method);
            if (body != null)
            {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // Only the header is set here; the caller must already have gzipped the body.
                connection.setRequestProperty("Content-Encoding", "gzip");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            // Any status other than 200, other 2xx codes included, becomes an IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Stops when read returns -1 at end of stream, or 0.
            for (int n; (n = in.read(buffer)) > 0; )
                text.write(buffer, 0, n);
            in.close();
            return text.toString("UTF-8");
        }
        finally
        {
            // Runs on success and on failure alike.
            connection.disconnect();
        }
    }
}
