/*
 * Stand-in for the sharing framework's entry class, which no registry serves: it keeps the
 * settings the app gives each platform and records no analytics.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public class ShareSDK {
	private static final HashMap<String, HashMap<String, Object>> devinfos
			= new HashMap<String, HashMap<String, Object>>();

	public static void setPlatformDevInfo(String platform, HashMap<String, Object> info) {
		devinfos.put(platform, info);
	}

	static String getDevinfo(String platform, String key) {
		HashMap<String, Object> info = devinfos.get(platform);
		Object value = info == null ? null : info.get(key);
		return value == null ? null : String.valueOf(value);
	}

	public static void logApiEvent(String path, int platformId) {
	}
}
