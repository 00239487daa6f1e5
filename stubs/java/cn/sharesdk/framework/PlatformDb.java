/* Stand-in for the sharing framework's platform store, which no registry serves: kept in memory. */
package cn.sharesdk.framework;

import java.util.HashMap;

public class PlatformDb {
	private final HashMap<String, String> values = new HashMap<String, String>();

	public void put(String key, String value) {
		values.put(key, value);
	}

	public String get(String key) {
		return values.get(key);
	}

	public void putToken(String token) {
		put("token", token);
	}

	public String getToken() {
		return get("token");
	}

	public void putTokenSecret(String secret) {
		put("secret", secret);
	}

	public void putExpiresIn(long seconds) {
		put("expiresIn", String.valueOf(seconds));
		put("expiresTime", String.valueOf(System.currentTimeMillis() + seconds * 1000));
	}

	public void putUserId(String id) {
		put("userID", id);
	}

	public String getUserId() {
		return get("userID");
	}

	public String getUserName() {
		return get("nickname");
	}

	/** A stored token that has not expired; one stored with no expiry does not expire. */
	public boolean isValid() {
		String token = getToken();
		String expiresTime = get("expiresTime");
		return token != null && token.length() > 0
				&& (expiresTime == null || System.currentTimeMillis() < Long.parseLong(expiresTime));
	}
}
