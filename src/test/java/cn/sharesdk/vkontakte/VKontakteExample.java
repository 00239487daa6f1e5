/*
 * Runs every VKontakte job once against a local VKServer under Robolectric and prints the results.
 * The server is seeded with three users and user 1's two friends, ShareSDK is given the app id,
 * and one listener shared by two platforms prints each callback. Every asynchronous action is
 * followed by await, which takes the single semaphore permit that its callback releases, so the
 * steps print in order. Synchronous calls such as getBilaterals return their map directly and need
 * no wait. The result of J5's share is reused for the share record, and the posts the server
 * stored are printed last.
 */
package cn.sharesdk.vkontakte;

import android.os.Bundle;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.a.b.f;

import com.mob.MobSDK;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import vkserver.VKServer;

/**
 * The start: plays the app and the framework under Robolectric, with the stand-in VKontakte server,
 * and runs every job through VKontakte, printing what comes back. It asserts nothing.
 * Run: mvn -B test -Dtest=VKontakteExample
 */
@RunWith(RobolectricTestRunner.class)
public class VKontakteExample {
	/**
	 * Written to the local image file in J4 and served by the server under the name cat in J5, so
	 * both uploads carry the same bytes.
	 */
	private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 26, '\n', 7};
	/**
	 * Starts with no permits; every listener callback releases one and await takes one, so each
	 * action that ends in a callback must be followed by exactly one await.
	 */
	private final Semaphore callbacks = new Semaphore(0);
	/**
	 * Set only by onComplete, so after an error it still holds the previous result; J6 reads the
	 * one left by J5's share.
	 */
	private HashMap<String, Object> lastResult;

	@Test
	public void run() throws Exception {
		// This app id matches the ApplicationId passed to ShareSDK below; the tests show that a
		// different id makes sign-in fail.
		VKServer server = new VKServer("5123");
		// Sign-ins are answered for user 1, which becomes the platform's user id and the owner of
		// its posts.
		server.signedInUser = "1";
		server.addUser(new JSONObject().put("uid", 1).put("first_name", "Ivan").put("last_name", "Petrov")
				.put("sex", 2).put("bdate", "15.3.1990").put("status", "Hello").put("verified", 0)
				.put("photo_max_orig", "http://vk.com/ivan.jpg").put("counters", new JSONObject().put("followers", 12))
				.put("universities", new JSONArray().put(new JSONObject().put("name", "MSU").put("chair_name", "Math"))));
		server.addUser(new JSONObject().put("uid", 2).put("first_name", "Olga").put("last_name", "Ivanova").put("sex", 1));
		server.addUser(new JSONObject().put("uid", 3).put("first_name", "Petr").put("last_name", "Sidorov").put("sex", 2));
		// The tests expect friends back in the order they were added here.
		server.addFriends("1", "2");
		server.addFriends("1", "3");
		server.images.put("cat", PNG);
		// Read by SSDKNetworkHelper.route on every request, so calls to oauth.vk.com and
		// api.vk.com reach the local server; it must be set before the first request.
		System.setProperty("vk.server", server.url());

		// Needed before sign-in, because the sign-in page builds its WebView from
		// MobSDK.getContext().
		MobSDK.init(RuntimeEnvironment.getApplication());
		HashMap<String, Object> devinfo = new HashMap<String, Object>();
		devinfo.put("ApplicationId", "5123");
		// Registered before any platform is built, so the platforms find the app id when they
		// start.
		ShareSDK.setPlatformDevInfo(VKontakte.NAME, devinfo);
		VKontakte vk = new VKontakte();
		// Shared by both platforms; each callback prints, keeps a completed result and releases
		// one permit.
		PlatformActionListener printer = new PlatformActionListener() {
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				System.out.println("  onComplete " + action + " " + res);
				lastResult = res;
				callbacks.release();
			}

			public void onError(Platform platform, int action, Throwable t) {
				System.out.println("  onError " + action + " " + t);
				callbacks.release();
			}

			public void onCancel(Platform platform, int action) {
				System.out.println("  onCancel " + action);
				callbacks.release();
			}
		};
		vk.setPlatformActionListener(printer);

		System.out.println("J11 " + vk.getName() + " v" + vk.getVersion() + ", platform " + vk.getPlatformId());
		step("J1 authorize");
		// Null permissions leave the default scope; the sign-in runs to the end through the local
		// server with no user input.
		vk.authorize(null);
		await();
		// Printed only after the wait, because the token and user id are stored during the
		// sign-in.
		System.out.println("  token " + vk.getDb().getToken() + ", user " + vk.getDb().getUserId()
				+ ", sign-in page " + VKontakteClient.getInstance(vk).getAuthorizeUrl());

		step("J2 share before sign-in, on a new platform");
		// A new platform has its own empty store, so its first share must sign in first; only the
		// share's callback arrives, so one await is enough.
		VKontakte fresh = new VKontakte();
		fresh.setPlatformActionListener(printer);
		ShareParams first = new ShareParams();
		first.setText("First post");
		fresh.share(first);
		await();

		step("J3 share a text post");
		ShareParams text = new ShareParams();
		text.setText("Hello from the example");
		text.setUrl("http://example.com/page");
		vk.share(text);
		await();
		// Empty parameters end in an error callback, which still needs its own await.
		vk.share(new ShareParams());
		await();

		step("J4 share a local image");
		// Named without an extension; the tests show that the upload still works and leaves a copy
		// with .png added.
		File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo");
		Files.write(image.toPath(), PNG);
		ShareParams local = new ShareParams();
		local.setText("A local image");
		local.setImagePath(image.getPath());
		vk.share(local);
		await();

		step("J5 share an image URL");
		ShareParams remote = new ShareParams();
		remote.setText("An image URL");
		// Points at the server's own image, which the plug-in downloads before uploading it.
		remote.setImageUrl(server.url() + "/images/cat");
		vk.share(remote);
		await();

		step("J6 share record");
		// Called directly, with no callback; remote has an image URL and no path, so the URL lands
		// in the record's d list.
		f.a record = vk.filterShareContent(remote, lastResult);
		System.out.println("  post " + record.a + ", text " + record.b + ", urls " + record.d + ", paths " + record.e);

		step("J7 own profile");
		// Null asks for the signed-in user, whose profile is written to the store that is printed
		// next.
		vk.showUser(null);
		await();
		for (String key : new String[] {"nickname", "icon", "gender", "snsUserUrl", "resume", "snsUserLevel",
				"birthday", "followerCount", "educationJSONArrayStr"}) {
			System.out.println("  db " + key + " = " + vk.getDb().get(key));
		}

		step("J8 another user's profile");
		// Another user's profile is only reported through the callback and is not stored.
		vk.showUser("2");
		await();

		step("J9 friends");
		// Returns synchronously and raises no callback, so no await follows.
		System.out.println("  " + vk.getBilaterals(10, 0, null));

		step("J10 unsupported actions");
		// Each of these ends in a cancel callback, awaited one at a time.
		vk.followFriend("2");
		await();
		vk.getTimeline(10, 1, null);
		await();
		vk.listFriend(10, 1, null);
		await();
		vk.customerProtocol("https://api.vk.com/method/status.get", "GET", 100, null, null);
		await();
		// Both return null at once and raise no callback.
		System.out.println("  followings " + vk.getFollowings(10, 0, null) + ", followers " + vk.getFollowers(10, 0, null));

		step("Wall posts on the server");
		// The server keeps each post as a Bundle of its parameters, such as owner_id, message and
		// attachments, in the order the posts were made.
		for (Bundle post : server.posts) {
			System.out.println("  " + post.getString("owner_id") + ": " + post.getString("message")
					+ " [" + post.getString("attachments") + "]");
		}
		server.stop();
	}

	private static void step(String name) {
		System.out.println("== " + name);
	}

	/**
	 * tryAcquire gives up after 10 seconds and its result is ignored, so a missing callback only
	 * delays the run; a callback that then arrives late leaves a spare permit, and the next await
	 * returns at once.
	 */
	private void await() throws InterruptedException {
		callbacks.tryAcquire(10, TimeUnit.SECONDS);
	}
}
