/*
 * Tests the VKontakte platform against a local VKServer under Robolectric, checking both the
 * callbacks and what the server recorded. setUp seeds three users and user 1's two friends, routes
 * VK hosts to the server, and registers the app id before any platform exists. The recorder pushes
 * each callback onto a queue as kind, action and payload, and next takes them strictly in order.
 * Because of that, every callback a test provokes must be consumed, and an extra callback makes
 * the following check fail. Server state such as tokens, posts, saved photos and users is read and
 * changed directly.
 */
package cn.sharesdk.vkontakte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.a.b.f;

import com.mob.MobSDK;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import vkserver.VKServer;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class VKontakteTest {
	/**
	 * Used as image content in both the file upload and the URL download; it is compared byte for
	 * byte with what the server saved.
	 */
	private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 26, '\n', 0, 1, 2};

	private VKServer server;
	/**
	 * Unbounded; poll in next waits for callbacks that may arrive on another thread.
	 */
	private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
	private final PlatformActionListener recorder = new PlatformActionListener() {
		public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
			events.add(new Object[] {"complete", action, res});
		}

		public void onError(Platform platform, int action, Throwable t) {
			events.add(new Object[] {"error", action, t});
		}

		public void onCancel(Platform platform, int action) {
			events.add(new Object[] {"cancel", action, null});
		}
	};

	@Before
	public void setUp() throws Exception {
		server = new VKServer("5123");
		// Tokens issued at sign-in belong to user 1, so posts are expected with owner_id 1.
		server.signedInUser = "1";
		// User 1 gets one university and one school, so the stored education list has two entries.
		server.addUser(user(1, "Ivan", "Petrov", 2, "15.3.1990")
				.put("universities", new JSONArray().put(new JSONObject().put("name", "MSU").put("chair_name", "Physics")))
				.put("schools", new JSONArray().put(new JSONObject().put("name", "School 5"))));
		// A bdate without a year; friendsPage expects no birthday for this user.
		server.addUser(user(2, "Olga", "Ivanova", 1, "2.7"));
		// Sex 0 is expected to map to gender 2 in the friends list.
		server.addUser(user(3, "Anna", "Smirnova", 0, "1.1.2000"));
		// friendsPage expects friends 2 and 3 in this order.
		server.addFriends("1", "2");
		server.addFriends("1", "3");
		// SSDKNetworkHelper.route reads this on every request, which sends the VK hosts to the
		// local server.
		System.setProperty("vk.server", server.url());
		// The sign-in page builds its WebView from MobSDK.getContext(), so this must run before
		// any sign-in.
		MobSDK.init(RuntimeEnvironment.getApplication());
		// ShareSDK keeps dev info in a static map that outlives a test; resetting it here undoes
		// the wrong id set by authorizeStoresTheIssuedSession.
		setAppId("5123");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Every user is verified, has 7 followers, and has a photo URL and status built from the uid.
	 */
	private static JSONObject user(int uid, String first, String last, int sex, String bdate) throws Exception {
		return new JSONObject().put("uid", uid).put("first_name", first).put("last_name", last).put("sex", sex)
				.put("bdate", bdate).put("photo_max_orig", "http://vk.com/photo" + uid + ".jpg")
				.put("status", "status " + uid).put("verified", 1)
				.put("counters", new JSONObject().put("followers", 7));
	}

	private static void setAppId(String appId) {
		ShareSDK.setPlatformDevInfo(VKontakte.NAME, new HashMap<String, Object>(Map.of("ApplicationId", appId)));
	}

	/**
	 * Each platform has its own PlatformDb, so a new one starts with no token.
	 */
	private VKontakte platform() {
		VKontakte vk = new VKontakte();
		vk.setPlatformActionListener(recorder);
		return vk;
	}

	/**
	 * Consumes the authorize callback, so the queue holds only what the test's own action
	 * produces.
	 */
	private VKontakte signedIn() throws Exception {
		VKontakte vk = platform();
		vk.authorize(null);
		next("complete", Platform.ACTION_AUTHORIZING);
		return vk;
	}

	@SuppressWarnings("unchecked")
	private <T> T next(String kind, int action) throws Exception {
		Object[] event = events.poll(10, TimeUnit.SECONDS);
		assertNotNull("no callback", event);
		assertEquals(kind + " " + action, event[0] + " " + event[1]);
		return (T) event[2];
	}

	private static ShareParams text(String text) {
		ShareParams params = new ShareParams();
		params.setText(text);
		return params;
	}

	/**
	 * The authorize callback carries null. The issued token maps to user 1 on the server, and the
	 * session stores an empty secret and an expiry of 86400 seconds. With an app id the server
	 * does not know, the same sign-in ends in an error.
	 */
	@Test
	public void authorizeStoresTheIssuedSession() throws Exception {
		VKontakte vk = platform();
		vk.authorize(null);
		assertNull(next("complete", Platform.ACTION_AUTHORIZING));
		PlatformDb db = vk.getDb();
		assertEquals("1", server.tokens.get(db.getToken()));
		assertEquals("", db.get("secret"));
		assertEquals("86400", db.get("expiresIn"));
		assertEquals("1", db.getUserId());

		setAppId("999");
		platform().authorize(null);
		assertEquals("access_token or expires_in is null",
				this.<Throwable>next("error", Platform.ACTION_AUTHORIZING).getMessage());
	}

	/**
	 * Only one share completion is expected; if sign-in raised its own callback, next would see
	 * the authorizing action first and fail. The post carries the token that the sign-in stored.
	 */
	@Test
	public void actionBeforeSignInSignsInFirst() throws Exception {
		VKontakte vk = platform();
		vk.share(text("hello"));
		next("complete", Platform.ACTION_SHARE);
		assertEquals("hello", server.posts.get(0).getString("message"));
		assertEquals(vk.getDb().getToken(), server.posts.get(0).getString("access_token"));
	}

	/**
	 * The requested scopes are joined with commas into the authorize URL.
	 */
	@Test
	public void authorizeUrlCarriesScopes() throws Exception {
		VKontakte vk = platform();
		vk.authorize(new String[] {"friends", "wall"});
		next("complete", Platform.ACTION_AUTHORIZING);
		assertTrue(VKontakteClient.getInstance(vk).getAuthorizeUrl().startsWith("https://oauth.vk.com/authorize?"
				+ "client_id=5123&scope=friends,wall&redirect_uri=https://oauth.vk.com/blank.html&"));
		// signedIn builds another platform with null permissions; afterwards, the client obtained
		// for the first platform is expected to report the default scope photos,wall.
		signedIn();
		assertTrue(VKontakteClient.getInstance(vk).getAuthorizeUrl().contains("&scope=photos,wall&"));
	}

	/**
	 * setFriend(true) is expected to send friends_only 1, and the link to become the attachment.
	 * The completion returns the same ShareParams object plus the server response with post_id 1.
	 */
	@Test
	public void shareTextPost() throws Exception {
		VKontakte vk = signedIn();
		ShareParams params = text("hello");
		params.setUrl("http://example.com/a");
		params.setFriend(true);
		vk.share(params);
		HashMap<String, Object> res = next("complete", Platform.ACTION_SHARE);
		assertSame(params, res.get("ShareParams"));
		assertEquals(1, ((HashMap<?, ?>) res.get("response")).get("post_id"));
		Bundle post = server.posts.get(0);
		assertEquals("hello", post.getString("message"));
		assertEquals("1", post.getString("friends_only"));
		assertEquals("http://example.com/a", post.getString("attachments"));
		assertEquals("1", post.getString("owner_id"));
	}

	/**
	 * With all tokens removed on the server, the platform still holds a token that has not
	 * expired, so it posts without signing in again. The server answers with error_code 5, and
	 * nothing is stored.
	 */
	@Test
	public void shareRefusals() throws Exception {
		VKontakte vk = signedIn();
		vk.share(new ShareParams());
		assertEquals("both text and image are null", this.<Throwable>next("error", Platform.ACTION_SHARE).getMessage());
		server.tokens.clear();
		vk.share(text("hello"));
		assertTrue(this.<Throwable>next("error", Platform.ACTION_SHARE).getMessage().contains("\"error_code\":5"));
		assertTrue(server.posts.isEmpty());
	}

	/**
	 * A file with no extension is uploaded, and a copy with .png added is left beside it. The
	 * attachments list the photo before the link, joined by a comma. A .png file that holds text
	 * is refused with error_code 100, and the post count stays at 1.
	 */
	@Test
	public void shareLocalImageWithoutExtension() throws Exception {
		VKontakte vk = signedIn();
		File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo");
		Files.write(image.toPath(), PNG);
		ShareParams params = text("look");
		params.setImagePath(image.getPath());
		params.setUrl("http://example.com/a");
		vk.share(params);
		next("complete", Platform.ACTION_SHARE);
		assertEquals("photo1_0,http://example.com/a", server.posts.get(0).getString("attachments"));
		assertArrayEquals(PNG, server.saved.get("photo1_0"));
		assertTrue(new File(image.getPath() + ".png").exists());

		File notes = new File(image.getParent(), "notes.png");
		Files.write(notes.toPath(), "no picture".getBytes());
		params.setImagePath(notes.getPath());
		vk.share(params);
		assertTrue(this.<Throwable>next("error", Platform.ACTION_SHARE).getMessage().contains("\"error_code\":100"));
		assertEquals(1, server.posts.size());
	}

	/**
	 * With group 42, both the attachment and the saved photo are keyed photo-42_0, compared with
	 * photo1_0 for the user's own wall.
	 */
	@Test
	public void shareImageUrl() throws Exception {
		VKontakte vk = signedIn();
		server.images.put("cat", PNG);
		ShareParams params = text("cat");
		params.setImageUrl(server.url() + "/images/cat");
		params.setGroupId("42");
		vk.share(params);
		next("complete", Platform.ACTION_SHARE);
		assertEquals("photo-42_0", server.posts.get(0).getString("attachments"));
		assertArrayEquals(PNG, server.saved.get("photo-42_0"));
	}

	/**
	 * The record holds the post id, the text and the raw result. An image URL goes into d, but
	 * once a local path is also set, only the path is listed, in e, and d is empty.
	 */
	@Test
	public void shareRecord() throws Exception {
		VKontakte vk = signedIn();
		ShareParams params = text("hello");
		vk.share(params);
		HashMap<String, Object> res = next("complete", Platform.ACTION_SHARE);
		f.a record = vk.filterShareContent(params, res);
		assertEquals("1", record.a);
		assertEquals("hello", record.b);
		assertSame(res, record.g);
		params.setImageUrl("http://example.com/cat.png");
		assertEquals(List.of("http://example.com/cat.png"), vk.filterShareContent(params, res).d);
		params.setImagePath("/sdcard/cat.png");
		record = vk.filterShareContent(params, res);
		assertEquals(List.of("/sdcard/cat.png"), record.e);
		assertTrue(record.d.isEmpty());
	}

	/**
	 * Sex 2 is expected to become gender 0, verified 1 becomes level 1, and a full bdate becomes
	 * epoch milliseconds at local midnight. The university is stored with classes from chair_name
	 * and school_type 4, and the school with school_type 0.
	 */
	@Test
	public void ownProfileIsStored() throws Exception {
		VKontakte vk = signedIn();
		vk.showUser(null);
		assertEquals("Ivan", this.<HashMap<String, Object>>next("complete", Platform.ACTION_USER_INFOR).get("first_name"));
		PlatformDb db = vk.getDb();
		assertEquals("Ivan Petrov", db.getUserName());
		assertEquals("http://vk.com/photo1.jpg", db.get("icon"));
		assertEquals("0", db.get("gender"));
		assertEquals("http://vk.com/id1", db.get("snsUserUrl"));
		assertEquals("status 1", db.get("resume"));
		assertEquals("1", db.get("snsUserLevel"));
		assertEquals("7", db.get("followerCount"));
		assertEquals(String.valueOf(new SimpleDateFormat("yyyy-MM-dd").parse("1990-03-15").getTime()), db.get("birthday"));
		JSONArray edus = new JSONArray(db.get("educationJSONArrayStr"));
		assertEquals(2, edus.length());
		assertEquals("MSU Physics 4", edus.getJSONObject(0).getString("school") + " "
				+ edus.getJSONObject(0).getString("classes") + " " + edus.getJSONObject(0).getInt("school_type"));
		assertEquals("School 5 0", edus.getJSONObject(1).getString("school") + " " + edus.getJSONObject(1).getInt("school_type"));

		// The server's user record is changed in place. A new platform with a fresh store is used,
		// so a birthday stored earlier cannot hide the null expected for a bdate without a year.
		server.users.get("1").put("bdate", "15.3").put("sex", 1);
		vk = signedIn();
		vk.showUser(null);
		next("complete", Platform.ACTION_USER_INFOR);
		assertNull(vk.getDb().get("birthday"));
		assertEquals("1", vk.getDb().get("gender"));
	}

	/**
	 * Another user's profile reaches only the callback. A platform with a token and no user id
	 * counts as signed in, because no expiry is stored, and showUser(null) then fails for lack of
	 * an account.
	 */
	@Test
	public void otherProfileIsNotStored() throws Exception {
		VKontakte vk = signedIn();
		vk.showUser("2");
		assertEquals("Olga", this.<HashMap<String, Object>>next("complete", Platform.ACTION_USER_INFOR).get("first_name"));
		assertNull(vk.getDb().getUserName());

		VKontakte noAccount = platform();
		noAccount.getDb().putToken("token");
		noAccount.showUser(null);
		assertEquals("VK account is null", this.<Throwable>next("error", Platform.ACTION_USER_INFOR).getMessage());
	}

	/**
	 * Two friends are read from offset 0, so the test expects nextCursor 2_true, and an offset of
	 * 2 gives null. Gender follows the sex mapping, and a bdate without a year gives no birthday.
	 * A platform that is not signed in gets null at once.
	 */
	@Test
	public void friendsPage() throws Exception {
		VKontakte vk = signedIn();
		HashMap<String, Object> page = vk.getBilaterals(10, 0, null);
		assertEquals("FRIENDS 36 1 2_true", page.get("type") + " " + page.get("snsplat") + " " + page.get("snsuid")
				+ " " + page.get("nextCursor"));
		ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) page.get("list");
		assertEquals("2 Olga Ivanova 1 null", list.get(0).get("snsuid") + " " + list.get(0).get("nickname") + " "
				+ list.get(0).get("gender") + " " + list.get(0).get("birthday"));
		assertEquals("3 2", list.get(1).get("snsuid") + " " + list.get(1).get("gender"));
		assertNotNull(list.get(1).get("birthday"));

		assertNull(vk.getBilaterals(10, 2, null));
		assertNull(platform().getBilaterals(10, 0, null));
	}

	/**
	 * Each of these actions ends in a cancel callback carrying its own action id, including custom
	 * action 100. The followings and followers lookups return null synchronously.
	 */
	@Test
	public void unsupportedActionsCancel() throws Exception {
		VKontakte vk = signedIn();
		vk.followFriend("2");
		next("cancel", Platform.ACTION_FOLLOWING_USER);
		vk.getTimeline(10, 1, null);
		next("cancel", Platform.ACTION_TIMELINE);
		vk.listFriend(10, 1, null);
		next("cancel", Platform.ACTION_GETTING_FRIEND_LIST);
		vk.customerProtocol("https://api.vk.com/method/status.get", "GET", 100, null, null);
		next("cancel", 100);
		assertNull(vk.getFollowings(10, 0, null));
		assertNull(vk.getFollowers(10, 0, null));
	}
}
