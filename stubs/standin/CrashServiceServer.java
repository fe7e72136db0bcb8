// Stand-in for the crash service's servers, which are not rebuilt: the constants server
// (GET /v2/commonCs/getKey, a result list kept per game code, answered with the checksum rule
// resCode 0 = new list, 2 = unchanged, 1 = unknown game), the report upload (POST /report), the
// console log upload (POST /console/...) and the network log upload (POST /network), all gzip
// bodies it unpacks and keeps, plus a UDP listener for the realtime console. Bound to 127.0.0.1
// on free ports.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CrashServiceServer
{
    private final HttpServer http;
    private final DatagramSocket udp;
    private final Map<String, Map<String, String>> constants = new HashMap<String, Map<String, String>>();
    /** Each uploaded crash report, unpacked. */
    public final List<JSONObject> reports = new ArrayList<JSONObject>();
    /** Console uploads: request path to text. */
    public final Map<String, String> consoleLogs = new LinkedHashMap<String, String>();
    /** Network logs, each an uploaded entry. */
    public final List<JSONObject> networkLogs = new ArrayList<JSONObject>();
    /** Realtime console datagrams, unpacked. */
    public final List<String> consoleLines = new ArrayList<String>();
    /** Constants requests answered, as "resCode gameCode". */
    public final List<String> constantsAnswers = new ArrayList<String>();

    public CrashServiceServer() throws IOException
    {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/v2/commonCs/getKey", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                answer(exchange, constantsFor(query(exchange.getRequestURI().getRawQuery())));
            }
        });
        http.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                store(exchange.getRequestURI().getPath(), gunzip(exchange.getRequestBody()));
                answer(exchange, "{\"resCode\":0}");
            }
        });
        http.start();
        udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread listener = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                byte[] buffer = new byte[65536];
                while (!udp.isClosed())
                {
                    try
                    {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        udp.receive(packet);
                        String line = gunzip(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
                        synchronized (CrashServiceServer.this)
                        {
                            consoleLines.add(line);
                        }
                    }
                    catch (IOException e)
                    {
                        // closed
                    }
                }
            }
        });
        listener.setDaemon(true);
        listener.start();
    }

    public String url(String path)
    {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /** host:port of the realtime console listener. */
    public String consoleTarget()
    {
        return "127.0.0.1:" + udp.getLocalPort();
    }

    /** Sets one constant of a game; the game becomes known to the server. */
    public synchronized void setConstant(String gameCode, String key, String value)
    {
        Map<String, String> game = constants.get(gameCode);
        if (game == null)
            constants.put(gameCode, game = new LinkedHashMap<String, String>());
        game.put(key, value);
    }

    public void stop()
    {
        http.stop(0);
        udp.close();
    }

    private synchronized String constantsFor(Map<String, String> params)
    {
        String gameCode = params.get("gameCode");
        Map<String, String> game = constants.get(gameCode);
        int resCode = 1;
        JSONObject body = new JSONObject();
        String result = "";
        try
        {
            if (game != null)
            {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String> entry : game.entrySet())
                    list.put(new JSONObject().put("key", entry.getKey()).put("value", entry.getValue()));
                result = list.toString();
                resCode = md5(result).equals(params.get("checksum")) ? 2 : 0;
            }
            body.put("resCode", resCode);
            body.put("geoLocation", "KR");
            body.put("geoIPs", new JSONArray().put(new JSONObject().put("isoCity", "Seoul")));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
        constantsAnswers.add(resCode + " " + gameCode);
        String text = body.toString();
        // The client reads "result" as the raw text up to the closing brace, so it goes last.
        return resCode == 0 ? text.substring(0, text.length() - 1) + ",\"result\":" + result + "}" : text;
    }

    private synchronized void store(String path, String text) throws IOException
    {
        try
        {
            if (path.startsWith("/report"))
                reports.add(new JSONObject(text));
            else if (path.startsWith("/network"))
            {
                JSONArray logs = new JSONArray(text);
                for (int i = 0; i < logs.length(); i++)
                    networkLogs.add(logs.getJSONObject(i));
            }
            else
                consoleLogs.put(path, text);
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
    }

    private static void answer(HttpExchange exchange, String body) throws IOException
    {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static Map<String, String> query(String raw) throws IOException
    {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : (raw == null ? "" : raw).split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static String gunzip(InputStream in) throws IOException
    {
        GZIPInputStream zip = new GZIPInputStream(in);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = zip.read(buffer)) > 0; )
            text.write(buffer, 0, n);
        return text.toString("UTF-8");
    }

    private static String md5(String text)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%32s", new BigInteger(1, digest).toString(16)).replace(' ', '0');
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
