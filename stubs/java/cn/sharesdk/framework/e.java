/* Stand-in for the sharing framework's base of platform clients, which no registry serves. */
package cn.sharesdk.framework;

import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.WebAuthorizeActivity;
import cn.sharesdk.framework.authorize.b;

public abstract class e {
	protected Platform a;
	private AuthorizeListener listener;

	public e(Platform platform) {
		a = platform;
	}

	protected int b() {
		return a.getPlatformId();
	}

	/** Keeps the listener and opens the sign-in page. */
	protected void b(AuthorizeListener listener) {
		this.listener = listener;
		new WebAuthorizeActivity(this).show();
	}

	public AuthorizeListener getAuthorizeListener() {
		return listener;
	}

	public abstract String getAuthorizeUrl();

	public abstract String getRedirectUri();

	public abstract b getAuthorizeWebviewClient(WebAuthorizeActivity activity);
}
