/*
 * Stand-in for the sharing framework's Platform, which no registry serves: the members the
 * VKontakte plug-in calls, and the few entries an app uses to drive a platform.
 */
package cn.sharesdk.framework;

import cn.sharesdk.framework.a.b.f;

import java.util.HashMap;

public abstract class Platform {
	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_GETTING_FRIEND_LIST = 2;
	public static final int ACTION_FOLLOWING_USER = 6;
	public static final int ACTION_TIMELINE = 7;
	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;

	protected PlatformDb db = new PlatformDb();
	protected PlatformActionListener listener;
	private String[] permissions;
	private int pendingAction = ACTION_AUTHORIZING;
	private Object pendingExtra;

	public Platform() {
		initDevInfo(getName());
		setNetworkDevinfo();
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public PlatformDb getDb() {
		return db;
	}

	public void authorize(String[] permissions) {
		this.permissions = permissions;
		run(ACTION_AUTHORIZING, null);
	}

	public void share(ShareParams params) {
		run(ACTION_SHARE, params);
	}

	public void showUser(String account) {
		run(ACTION_USER_INFOR, account);
	}

	public void followFriend(String account) {
		run(ACTION_FOLLOWING_USER, account);
	}

	public void getTimeline(int count, int page, String account) {
		run(ACTION_TIMELINE, new Object[] {count, page, account});
	}

	public void listFriend(int count, int page, String account) {
		run(ACTION_GETTING_FRIEND_LIST, new Object[] {count, page, account});
	}

	public void customerProtocol(String url, String method, int actionId,
			HashMap<String, Object> params, HashMap<String, String> headers) {
		run(actionId, new Object[] {url, method, params, headers});
	}

	private void run(int action, Object extra) {
		if (checkAuthorize(action, extra)) {
			afterRegister(action, extra);
		}
	}

	protected String getDevinfo(String key) {
		return ShareSDK.getDevinfo(getName(), key);
	}

	/** There is no server config here, so the app's own value is given. */
	protected String getNetworkDevinfo(String netKey, String localKey) {
		return getDevinfo(localKey);
	}

	protected boolean isAuthValid() {
		return db.isValid();
	}

	protected void innerAuthorize(int action, Object extra) {
		pendingAction = action;
		pendingExtra = extra;
		doAuthorize(permissions);
	}

	/** Runs an action; after sign-in it runs the one that was waiting for it. */
	@SuppressWarnings("unchecked")
	protected void afterRegister(int action, Object extra) {
		if (action == ACTION_AUTHORIZING) {
			action = pendingAction;
			extra = pendingExtra;
			pendingAction = ACTION_AUTHORIZING;
			pendingExtra = null;
		}
		Object[] args = extra instanceof Object[] ? (Object[]) extra : null;
		switch (action) {
			case ACTION_AUTHORIZING:
				if (listener != null) {
					listener.onComplete(this, ACTION_AUTHORIZING, null);
				}
				break;
			case ACTION_SHARE: doShare((ShareParams) extra); break;
			case ACTION_USER_INFOR: userInfor((String) extra); break;
			case ACTION_FOLLOWING_USER: follow((String) extra); break;
			case ACTION_TIMELINE: timeline((Integer) args[0], (Integer) args[1], (String) args[2]); break;
			case ACTION_GETTING_FRIEND_LIST: getFriendList((Integer) args[0], (Integer) args[1], (String) args[2]); break;
			default:
				doCustomerProtocol((String) args[0], (String) args[1], action,
						(HashMap<String, Object>) args[2], (HashMap<String, String>) args[3]);
		}
	}

	/** There is no link shortener here: the text comes back unchanged. */
	protected void getShortLintk(String text, boolean shorten, ShareSDKCallback<String> callback) {
		callback.onCallback(text);
	}

	protected abstract void initDevInfo(String platName);
	public abstract String getName();
	public abstract int getVersion();
	protected abstract int getPlatformId();
	protected abstract void setNetworkDevinfo();
	protected abstract void doAuthorize(String[] permissions);
	protected abstract boolean checkAuthorize(int action, Object extra);
	protected abstract void doShare(ShareParams params);
	protected abstract void follow(String account);
	protected abstract void timeline(int count, int page, String account);
	protected abstract void userInfor(String uid);
	protected abstract void getFriendList(int count, int page, String account);
	protected abstract void doCustomerProtocol(String url, String method, int actionId,
			HashMap<String, Object> params, HashMap<String, String> headers);
	protected abstract f.a filterShareContent(ShareParams params, HashMap<String, Object> rs);
	public abstract boolean hasShareCallback();
	protected abstract HashMap<String, Object> getFollowings(int count, int offset, String id);
	protected abstract HashMap<String, Object> getFollowers(int count, int cursor, String id);
	protected abstract HashMap<String, Object> getBilaterals(int count, int offset, String id);
	protected abstract HashMap<String, Object> filterFriendshipInfo(int action, HashMap<String, Object> res);

	public static class ShareParams {
		private String text;
		private String imagePath;
		private String imageUrl;
		private String url;
		private String groupId;
		private boolean friend;
		// Outside -180..180 until set, so no location is sent.
		private float latitude = Float.NaN;
		private float longitude = Float.NaN;

		public String getText() { return text; }
		public void setText(String text) { this.text = text; }
		public String getImagePath() { return imagePath; }
		public void setImagePath(String imagePath) { this.imagePath = imagePath; }
		public String getImageUrl() { return imageUrl; }
		public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
		public String getUrl() { return url; }
		public void setUrl(String url) { this.url = url; }
		public String getGroupId() { return groupId; }
		public void setGroupId(String groupId) { this.groupId = groupId; }
		public boolean isFriend() { return friend; }
		public void setFriend(boolean friend) { this.friend = friend; }
		public float getLatitude() { return latitude; }
		public void setLatitude(float latitude) { this.latitude = latitude; }
		public float getLongitude() { return longitude; }
		public void setLongitude(float longitude) { this.longitude = longitude; }
	}
}
