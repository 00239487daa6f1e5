/*
 * Stand-in for VKontakte's OAuth and API hosts, which can't be reached here: a small in-process
 * HTTP server on 127.0.0.1. It answers from the users and friends its caller sets up, and keeps
 * the tokens, photos and wall posts it makes. Set the system property vk.server to url() to send
 * the stand-in network helper and sign-in page to it.
 */
package vkserver;

import android.os.Bundle;

import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.ResHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class VKServer {
	/** The only client_id that /authorize accepts. */
	public final String appId;
	/** The user that /authorize signs in. */
	public String signedInUser;
	public final HashMap<String, JSONObject> users = new HashMap<String, JSONObject>();
	public final HashMap<String, List<String>> friends = new HashMap<String, List<String>>();
	/** Images served at /images/name. */
	public final HashMap<String, byte[]> images = new HashMap<String, byte[]>();
	/** Issued tokens and their users. */
	public final HashMap<String, String> tokens = new HashMap<String, String>();
	/** Uploaded photos; the index is the photo's id. */
	public final ArrayList<byte[]> uploads = new ArrayList<byte[]>();
	/** Saved photos under their attachment id, photo<owner>_<id>. */
	public final LinkedHashMap<String, byte[]> saved = new LinkedHashMap<String, byte[]>();
	/** The parameters of each wall post; the post id is its index plus one. */
	public final ArrayList<Bundle> posts = new ArrayList<Bundle>();
	private final HttpServer http;

	public VKServer(String appId) throws IOException {
		this.appId = appId;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public void addUser(JSONObject user) {
		users.put(user.optString("uid"), user);
	}

	public void addFriends(String uid, String friend) {
		friends.computeIfAbsent(uid, k -> new ArrayList<String>()).add(friend);
		friends.computeIfAbsent(friend, k -> new ArrayList<String>()).add(uid);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Bundle params = ResHelper.urlToBundle(exchange.getRequestURI().toString());
			if (path.equals("/authorize")) {
				String fragment = "#error=invalid_client";
				if (appId.equals(params.getString("client_id"))) {
					// Any client_id that matches is signed in as signedInUser at once, with no
					// sign-in or consent page, whereas VK's OAuth host shows its own page before
					// it redirects.
					String token = UUID.randomUUID().toString();
					tokens.put(token, signedInUser);
					// The token stays valid for the whole life of this server, even though the
					// fragment says expires_in=86400; VK refuses a token once it has expired.
					fragment = "#access_token=" + token + "&expires_in=86400&user_id=" + signedInUser;
				}
				exchange.getResponseHeaders().set("Location", params.getString("redirect_uri") + fragment);
				send(exchange, 302, new byte[0]);
			} else if (path.startsWith("/images/") && images.containsKey(path.substring(8))) {
				send(exchange, 200, images.get(path.substring(8)));
			} else if (!tokens.containsKey(params.getString("access_token"))) {
				send(exchange, error(5, "User authorization failed: invalid access_token"));
			} else if (path.equals("/upload")) {
				send(exchange, upload(exchange));
			} else if (path.startsWith("/method/")) {
				send(exchange, method(path.substring(8), params));
			} else {
				send(exchange, 404, new byte[0]);
			}
		} catch (Exception e) {
			send(exchange, error(100, "One of the parameters specified was missing or invalid: " + e));
		}
	}

	private JSONObject method(String name, Bundle params) throws Exception {
		Object response;
		switch (name) {
			case "users.get": {
				JSONArray found = new JSONArray();
				for (String uid : params.getString("user_ids").split(",")) {
					if (users.containsKey(uid)) {
						found.put(users.get(uid));
					}
				}
				response = found;
				break;
			}
			case "friends.get": {
				List<String> all = friends.getOrDefault(params.getString("user_id"), new ArrayList<String>());
				int offset = Math.min(Integer.parseInt(params.getString("offset", "0")), all.size());
				int count = Integer.parseInt(params.getString("count", "5000"));
				JSONArray page = new JSONArray();
				for (String uid : all.subList(offset, Math.min(offset + count, all.size()))) {
					page.put(users.get(uid));
				}
				response = page;
				break;
			}
			case "photos.getWallUploadServer":
				// Only upload_url is returned here, while VK's answer also carries album_id and
				// user_id.
				response = new JSONObject().put("upload_url", url() + "/upload?owner=" + owner(params));
				break;
			case "photos.saveWallPhoto": {
				int id = Integer.parseInt(params.getString("photo"));
				if (id >= uploads.size() || !params.getString("server").equals(String.valueOf(serverId()))
						|| !params.getString("hash").equals(hash(uploads.get(id)))) {
					return error(121, "Invalid hash");
				}
				long owner = owner(params);
				saved.put("photo" + owner + "_" + id, uploads.get(id));
				response = new JSONArray().put(new JSONObject().put("id", id).put("owner_id", owner));
				break;
			}
			case "wall.post":
				posts.add(params);
				response = new JSONObject().put("post_id", posts.size());
				break;
			default:
				return error(3, "Unknown method passed");
		}
		return new JSONObject().put("response", response);
	}

	/** Takes the multipart part file1, which must be named as an image. */
	private JSONObject upload(HttpExchange exchange) throws Exception {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String boundary = exchange.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=", "");
		int part = body.indexOf("name=\"file1\"");
		int start = body.indexOf("\r\n\r\n", part) + 4;
		if (part < 0 || !body.substring(part, start).matches("(?s)[^\r]*filename=\"[^\"]*\\.(png|jpe?g|gif|bmp)\".*")) {
			return error(100, "file1 is no image");
		}
		byte[] photo = body.substring(start, body.indexOf("\r\n--" + boundary, start)).getBytes(StandardCharsets.ISO_8859_1);
		uploads.add(photo);
		// Content that is no image is kept as no photo, which photos.saveWallPhoto refuses.
		String id = BitmapHelper.getMime(photo) == null ? "[]" : String.valueOf(uploads.size() - 1);
		return new JSONObject().put("server", serverId()).put("photo", id).put("hash", hash(photo));
	}

	/** The wall a photo goes to: the group's (a negative id) when group_id is given, else the user's. */
	private long owner(Bundle params) {
		String group = params.getString("group_id");
		return group == null ? Long.parseLong(tokens.get(params.getString("access_token"))) : -Long.parseLong(group);
	}

	private int serverId() {
		return http.getAddress().getPort();
	}

	private static String hash(byte[] photo) {
		return Integer.toHexString(Arrays.hashCode(photo));
	}

	private static JSONObject error(int code, String message) {
		return new JSONObject(Map.of("error", Map.of("error_code", code, "error_msg", message)));
	}

	private static void send(HttpExchange exchange, JSONObject body) throws IOException {
		send(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
