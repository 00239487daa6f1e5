/*
 * Watches the authorization WebView for the redirect URI. On a match from either navigation hook,
 * it hides and stops the view, finishes the activity and reports the redirect. The URL's
 * parameters become a Bundle, which goes to the listener as success only when access_token and
 * expires_in are both present, and as an error otherwise.
 */
package cn.sharesdk.vkontakte;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.WebAuthorizeActivity;

import com.mob.tools.utils.ResHelper;

public class VKontakteAuthorizeHelper extends cn.sharesdk.framework.authorize.b {

	private boolean completed;

	public VKontakteAuthorizeHelper(WebAuthorizeActivity activity) {
		super(activity);
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith(redirectUri)) {
			view.setVisibility(View.INVISIBLE);
			view.stopLoading();
			activity.finish();
			onComplete(url);
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (url.startsWith(redirectUri)) {
			view.setVisibility(View.INVISIBLE);
			view.stopLoading();
			activity.finish();
			onComplete(url);
			return;
		}
		super.onPageStarted(view, url, favicon);
	}

	protected void onComplete(String url) {
		// Both hooks can see the same redirect, so this flag lets only the first call report and
		// makes later ones return at once.
		if(completed) {
			return;
		}
		completed = true;
		Bundle values = ResHelper.urlToBundle(url);
		if(values.containsKey("access_token") && values.containsKey("expires_in")) {
			if(listener != null) {
				listener.onComplete(values);
			}
		} else {
			if(listener != null) {
				listener.onError(new Throwable("access_token or expires_in is null"));
			}
		}
	}

}
