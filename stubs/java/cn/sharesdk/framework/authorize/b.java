/* Stand-in for the sharing framework's sign-in page client, which no registry serves. */
package cn.sharesdk.framework.authorize;

import android.webkit.WebViewClient;

public class b extends WebViewClient {
	protected String redirectUri;
	protected WebAuthorizeActivity activity;
	protected AuthorizeListener listener;

	public b(WebAuthorizeActivity activity) {
		this.activity = activity;
		redirectUri = activity.helper.getRedirectUri();
		listener = activity.helper.getAuthorizeListener();
	}
}
