package net.zalvovan.m.billing.raven.network;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Network {
	/**
	 * POSTs the JSON body to url and returns the HTTP status; the reply body is not read.
	 */
	public int sendNmsLog(String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}
}
