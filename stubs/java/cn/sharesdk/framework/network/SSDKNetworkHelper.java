/*
 * Stand-in for the sharing framework's HTTP helper, which no registry serves. When the system
 * property vk.server is set, what is meant for https://oauth.vk.com and https://api.vk.com goes
 * there.
 */
package cn.sharesdk.framework.network;

import com.mob.tools.network.KVPair;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

public class SSDKNetworkHelper {
	private static final SSDKNetworkHelper instance = new SSDKNetworkHelper();

	public static SSDKNetworkHelper getInstance() {
		return instance;
	}

	public static String route(String url) {
		String server = System.getProperty("vk.server");
		return server == null ? url : url.replaceFirst("^https://(oauth|api)\\.vk\\.com", server);
	}

	public String httpGet(String url, ArrayList<KVPair<String>> values, String path, int platformId)
			throws Throwable {
		return httpGet(url, values, null, null, path, platformId);
	}

	/** Values with no value are left out of the query. */
	public String httpGet(String url, ArrayList<KVPair<String>> values, ArrayList<KVPair<String>> headers,
			Integer timeout, String path, int platformId) throws Throwable {
		StringBuilder query = new StringBuilder(url);
		for (KVPair<String> value : values) {
			if (value.value != null) {
				query.append(query.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(value.name, StandardCharsets.UTF_8))
						.append('=').append(URLEncoder.encode(value.value, StandardCharsets.UTF_8));
			}
		}
		return read(open(query.toString(), headers, timeout));
	}

	/** A multipart/form-data POST of the values and the file under the pair's name. */
	public String httpPost(String url, ArrayList<KVPair<String>> values, KVPair<String> filePair,
			ArrayList<KVPair<String>> headers, Integer timeout) throws Throwable {
		String boundary = "----" + System.nanoTime();
		HttpURLConnection conn = open(url, headers, timeout);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = conn.getOutputStream()) {
			StringBuilder head = new StringBuilder();
			if (values != null) {
				for (KVPair<String> value : values) {
					head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
							.append(value.name).append("\"\r\n\r\n").append(value.value).append("\r\n");
				}
			}
			if (filePair != null) {
				File file = new File(filePair.value);
				head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
						.append(filePair.name).append("\"; filename=\"").append(file.getName())
						.append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
				out.write(head.toString().getBytes(StandardCharsets.UTF_8));
				head.setLength(0);
				Files.copy(file.toPath(), out);
				head.append("\r\n");
			}
			head.append("--").append(boundary).append("--\r\n");
			out.write(head.toString().getBytes(StandardCharsets.UTF_8));
		}
		return read(conn);
	}

	private static HttpURLConnection open(String url, ArrayList<KVPair<String>> headers, Integer timeout)
			throws Throwable {
		HttpURLConnection conn = (HttpURLConnection) new URL(route(url)).openConnection();
		if (headers != null) {
			for (KVPair<String> header : headers) {
				conn.setRequestProperty(header.name, header.value);
			}
		}
		if (timeout != null) {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
		}
		return conn;
	}

	/** The body, on an error status too. */
	private static String read(HttpURLConnection conn) throws Throwable {
		InputStream body = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		try (InputStream in = body) {
			return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			conn.disconnect();
		}
	}
}
