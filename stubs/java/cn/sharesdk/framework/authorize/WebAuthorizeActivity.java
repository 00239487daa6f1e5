/*
 * Stand-in for the sharing framework's sign-in page, which no registry serves. It asks the sign-in
 * host for the authorize URL without following its redirect, and hands the redirect to the page's
 * client as a WebView does when a page starts to load.
 */
package cn.sharesdk.framework.authorize;

import android.webkit.WebView;

import cn.sharesdk.framework.e;
import cn.sharesdk.framework.network.SSDKNetworkHelper;

import com.mob.MobSDK;

import java.net.HttpURLConnection;
import java.net.URL;

public class WebAuthorizeActivity {
	final e helper;
	private WebView view;

	public WebAuthorizeActivity(e helper) {
		this.helper = helper;
	}

	public void show() {
		try {
			view = new WebView(MobSDK.getContext());
			b client = helper.getAuthorizeWebviewClient(this);
			view.setWebViewClient(client);
			URL url = new URL(SSDKNetworkHelper.route(helper.getAuthorizeUrl()));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setInstanceFollowRedirects(false);
			String location = conn.getHeaderField("Location");
			conn.disconnect();
			if (!client.shouldOverrideUrlLoading(view, location)) {
				client.onPageStarted(view, location, null);
			}
		} catch (Throwable t) {
			helper.getAuthorizeListener().onError(t);
		}
	}

	public void finish() {
		view.destroy();
	}
}
