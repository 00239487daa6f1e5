/* Stand-in for the sharing framework's callback type, which no registry serves. */
package cn.sharesdk.framework;

public interface ShareSDKCallback<T> {
	void onCallback(Object result);
}
