// Stand-in for two remote servers of the Xiaomi pieces: the game-center data endpoint that takes
// the pay-status reports (GET /1px.gif?<params>) and the push log upload endpoint (POST of an
// archive). A JDK HttpServer on 127.0.0.1, free port. It keeps every request it receives (path,
// decoded query parameters, body) and answers 200 with how many requests it now holds for that path.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectServer implements HttpHandler {
	public static class Request {
		public final String path;
		public final Map<String, String> params = new HashMap<String, String>();
		public byte[] body;

		Request(String path) {
			this.path = path;
		}
	}

	private final HttpServer server;
	private final List<Request> received = new ArrayList<Request>();

	public CollectServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** The requests kept for the path, in arrival order. */
	public synchronized List<Request> received(String path) {
		List<Request> list = new ArrayList<Request>();
		for (Request r : received) {
			if (r.path.equals(path)) {
				list.add(r);
			}
		}
		return list;
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Request request = new Request(exchange.getRequestURI().getPath());
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					request.params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			body.write(buffer, 0, n);
		}
		request.body = body.toByteArray();
		int count;
		synchronized (this) {
			received.add(request);
			count = received(request.path).size();
		}
		byte[] answer = String.valueOf(count).getBytes("UTF-8");
		exchange.sendResponseHeaders(200, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}
}
