/* Stand-in for the sharing framework's logger, which no registry serves. */
package cn.sharesdk.framework.utils;

public class SSDKLog {
	private static final SSDKLog log = new SSDKLog();

	public static SSDKLog b() {
		return log;
	}

	public void a(Throwable t) {
		t.printStackTrace();
	}
}
