package com.zalvovan.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the publisher's web server that serves the pages of the SDK's views (coupon,
 * customer support, terms of service, notices, the game review page). Pages are added at run time
 * with their title and links, served as small HTML pages on 127.0.0.1, and every request's path is
 * kept in requested.
 */
public class WebPageServer {
    private final HttpServer server;
    private final Map<String, String> pages = new ConcurrentHashMap<String, String>();
    public final List<String> requested = new CopyOnWriteArrayList<String>();

    public WebPageServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                requested.add(path);
                String page = pages.get(path);
                byte[] body = (page == null ? "<html><title>Not found</title></html>" : page).getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Adds a page with a title and links; returns its URL. */
    public String addPage(String path, String title, String... links) {
        StringBuilder html = new StringBuilder("<html><head><title>").append(title).append("</title></head><body>");
        for (String link : links) {
            html.append("<a href=\"").append(link).append("\">").append(link).append("</a><br>");
        }
        pages.put(path, html.append("</body></html>").toString());
        return url(path);
    }

    /**
     * Adds a review page that ends at its /result page and offers a gamereview deep link to
     * deepLink; returns its URL.
     */
    public String addReviewPage(String path, String deepLink) throws UnsupportedEncodingException {
        addPage(path + "/result", "Thank you");
        return addPage(path, "Review", url(path + "/result"), "gamereview://click/deeplink?url=" + URLEncoder.encode(deepLink, "UTF-8"));
    }

    public void stop() {
        server.stop(0);
    }
}
