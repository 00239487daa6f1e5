/*
 * Wraps VK's OAuth and REST endpoints for sign-in, profile and friend lookups, and wall posting.
 * One shared instance holds the client ID, redirect URI, scopes and access token, so setClientId
 * and setAccessToken must run before the URLs and requests that embed them. Sharing a local image
 * runs getWallUploadUrl, then uploadPhoto, then saveWallPhoto. The resulting attachment ID is
 * joined with any caller attachments and sent by postToWall. A remote image is first downloaded on
 * a new thread, which re-enters share with the local file. Replies are parsed from JSON with
 * Hashon; some calls throw on an "error" key or an empty reply, while others return null.
 */
package cn.sharesdk.vkontakte;

import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.WebAuthorizeActivity;
import cn.sharesdk.framework.e;
import cn.sharesdk.framework.network.SSDKNetworkHelper;

import com.mob.MobSDK;
import com.mob.tools.network.KVPair;
import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.Hashon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * VKontakte OAuth2.0客户端 
 */
public class VKontakteClient extends e {

	/**
	 * The one object handed out by getInstance. It is created on the first call, and later calls
	 * get this same object whatever Platform they pass.
	 */
	private static VKontakteClient instance;
	private String clientId;
	private String redirectUri;
	private String[] scopes;
	/**
	 * Sent with each API request below and null until setAccessToken runs; the authorization URL
	 * does not use it.
	 */
	private String accessToken;

	/** 获取调用接口实例 */
	public static VKontakteClient getInstance(Platform platform) {
		if (instance == null) {
			instance = new VKontakteClient(platform);
		}
		return instance;
	}

	private VKontakteClient(Platform platform) {
		super(platform);
	}

	/** 设置网站客户端ID */
	public void setClientId(String clientId) {
		this.clientId = clientId;
		// The redirect URI is fixed here rather than passed in, so getRedirectUri and
		// getAuthorizeUrl see null until setClientId has run.
		redirectUri = "https://oauth.vk.com/blank.html";
	}

	/** 设置授权范围 */
	public void setScopes(String[] scopes) {
		this.scopes = scopes;
	}

	public cn.sharesdk.framework.authorize.b getAuthorizeWebviewClient(WebAuthorizeActivity webAct) {
		// The authorization web page is driven by VKontakteAuthorizeHelper, which receives the
		// hosting activity.
		return new VKontakteAuthorizeHelper(webAct);
	}

	/** 获取认证Url */
	public String getAuthorizeUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append("https://oauth.vk.com/authorize?");
		sb.append("client_id=").append(clientId);
		// Scopes are joined with commas, e.g. {"photos","wall","friends"} gives
		// scope=photos,wall,friends. A null or empty array falls back to photos,wall.
		if (scopes != null && scopes.length > 0) {
			String strScopes = TextUtils.join(",", scopes);
			sb.append("&scope=").append(strScopes);
		} else {
			sb.append("&scope=photos,wall");
		}
		sb.append("&redirect_uri=").append(redirectUri);
		sb.append("&display=mobile");
		sb.append("&v=5.131");
		// Asks for the token directly in the redirect, as in the OAuth 2.0 implicit grant, so no
		// code exchange follows.
		sb.append("&response_type=token");
		ShareSDK.logApiEvent("/authorize", b());
		return sb.toString();
	}

	/** 获取重定向的Url */
	public String getRedirectUri() {
		return redirectUri;
	}

	/** 验证授权 */
	public void authorize(AuthorizeListener authorizeListener) {
		b(authorizeListener);
	}

	/** 设置accessToken信息 */
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/** 查询用户信息 
	 * @throws Throwable */
	public HashMap<String, Object> getUserInfo(String uid) throws Throwable {
		String url = "https://api.vk.com/method/users.get";
		ArrayList<KVPair<String>> finalParams = new ArrayList<KVPair<String>>();
		finalParams.add(new KVPair<String>("user_ids", uid));
		finalParams.add(new KVPair<String>("v", "5.131"));
		finalParams.add(new KVPair<String>("fields", "uid,verified,first_name,last_name,sex,bdate,city,country,photo_50,photo_100,photo_200_orig,photo_200,photo_400_orig,photo_max,photo_max_orig,online,lists,screen_name,has_mobile,contacts,education,universities,schools,can_post,can_see_all_posts,can_write_private_message,status,last_seen,relation,counters,nickname"));
		finalParams.add(new KVPair<String>("name_case", "nom"));
		finalParams.add(new KVPair<String>("access_token", accessToken));
		String response = SSDKNetworkHelper.getInstance().httpGet(url, finalParams, null, null, "/users.get", b());
		// An empty body is an error here, unlike getWallUploadUrl, which returns null for it.
		if (response == null || response.length() <= 0) {
			throw new Throwable("response is empty");
		}
		Hashon hashon = new Hashon();
		HashMap<String, Object> map = hashon.fromJson(response);
		if (map != null && map.size() > 0) {
			// Only the first element of the "response" array is returned, matching the single uid
			// sent in user_ids. A missing or empty array throws, with the raw body as the message.
			ArrayList<Object> users = (ArrayList<Object>) map.get("response");
			if (users != null && users.size() > 0) {
				return (HashMap<String, Object>) users.get(0);
			} else {
				throw new Throwable(response);
			}
		} else {
			throw new Throwable("response is empty");
		}
	}
	
	/** 获取存储图片的Url 
	 * @throws Throwable */
	public String getWallUploadUrl(String gid) throws Throwable {
		String url = "https://api.vk.com/method/photos.getWallUploadServer";
		ArrayList<KVPair<String>> finalParams = new ArrayList<KVPair<String>>();
		finalParams.add(new KVPair<String>("group_id", gid));
		finalParams.add(new KVPair<String>("access_token", accessToken));
		finalParams.add(new KVPair<String>("v", "5.131"));
		String response = SSDKNetworkHelper.getInstance().httpGet(url, finalParams, null, null, "/photos.getWallUploadServer", b());
		// An empty reply gives null, which share treats as "no upload server" and then posts
		// without the photo.
		if(TextUtils.isEmpty(response)) {
			return null;
		}
		
		Hashon hashon = new Hashon();
		HashMap<String, Object> map = hashon.fromJson(response);
		if (map != null && map.size() > 0) {
			if(map.containsKey("error")) {
				throw new Throwable(response);
			}
			
			// The URL sits under response.upload_url; a missing level returns null rather than
			// throwing, whereas an "error" key throws.
			HashMap<String, Object> res = (HashMap<String, Object>) map.get("response");
			if(res != null && res.size() > 0) {
				Object obj = res.get("upload_url");
				if(obj == null) {
					return null;
				}
				return String.valueOf(obj);
			}
		}
		
		return null;
	}
	
	/** 上传照片
	 * @throws Throwable */
	private HashMap<String, Object> uploadPhoto(String url, String picture, float lat, float lng) throws Throwable {
		// An empty picture path returns null, and share then skips saveWallPhoto.
		if(picture == null || picture.length() <= 0) {
			return null;
		}
		
		// The token is joined with "&", so the upload URL is expected to already carry a query
		// string.
		url += "&access_token=" + accessToken;
		KVPair<String> pairPhoto = new KVPair<String>("file1", picture);
		// The file is sent as a multipart part named file1. The parsed reply is returned whole,
		// and share reads its photo, server and hash keys for saveWallPhoto.
		String response = SSDKNetworkHelper.getInstance().httpPost(url, null, pairPhoto, null, null);
		if (response != null && response.length() > 0) {
			Hashon hashon = new Hashon();
			HashMap<String, Object> map = hashon.fromJson(response);
			if (map != null && map.size() > 0) { 
				if(map.containsKey("error")) {
					throw new Throwable(response);
				}
				return map;
			}
			
		}
		
		return null;
	}
	
	/** 保存图片并得到图片的ID值标识，
	 * @param server 上传图片到服务器时服务器返回的server参数值
	 * @param photo 上传图片到服务器时服务器返回的photo参数值
	 * @param hash 上传图片到服务器时服务器返回的hash参数值
	 * @return 返回用于wall.post接口的附件ID，失败时返回null 
	 * @throws Throwable */
	public String saveWallPhoto(String uid, String gid, String photo, int server, String hash) throws Throwable {
		String url = "https://api.vk.com/method/photos.saveWallPhoto";
		ArrayList<KVPair<String>> finalParams = new ArrayList<KVPair<String>>();
		finalParams.add(new KVPair<String>("user_id", uid));
		finalParams.add(new KVPair<String>("group_id", gid));
		finalParams.add(new KVPair<String>("photo", photo));
		finalParams.add(new KVPair<String>("server", String.valueOf(server)));
		finalParams.add(new KVPair<String>("hash", hash));
		finalParams.add(new KVPair<String>("v", "5.131"));
		finalParams.add(new KVPair<String>("access_token", accessToken));
		
		String response = SSDKNetworkHelper.getInstance().httpGet(url, finalParams, "/photos.saveWallPhoto", b());
		if(response != null && response.length() > 0) {
			Hashon hashon = new Hashon();
			HashMap<String, Object> map = hashon.fromJson(response);
			if (map != null && map.size() > 0) {
				if(map.containsKey("error")) {
					throw new Throwable(response);
				}
				// The saved photo comes back as the first item of the response array; an "error"
				// key at either level throws with the whole reply.
				ArrayList<Object> res = (ArrayList<Object>) map.get("response");
				if(res != null && res.size() > 0) {
					HashMap<String, Object> main = (HashMap<String, Object>) res.get(0);
					if (main != null && main.size() > 0) {
						if(main.containsKey("error")) {
							throw new Throwable(response);
						}
						int owner = (Integer) main.get("owner_id");
						int id = 0;
						// The photo ID is read from pid, falling back to id. If neither holds an
						// Integer, id stays 0.
						Object pid = main.get("pid");
						if(pid == null) {
							pid = main.get("id");
						}
						if(pid != null) {
							try {
								id = (Integer) pid;
							} catch(Throwable t) {}
						}
						// Builds the attachment form photo<owner>_<id>, e.g. owner 12345 and id
						// 678 give "photo12345_678".
						return "photo" + owner + "_" + id;
		            }
				}
			}			
		}

        return null;
	}
	
	/** 根据本地图片或网络图片选择分享方式
	 * @throws Throwable */
	public void share(final String uid, final boolean isFriend, final String content, String imagePath, final String imageUrl, final String gid, final String attachments, final float lat, final float lng, final PlatformActionListener listener) throws Throwable {
		// At least one of text, local path or image URL is required.
		if (TextUtils.isEmpty(content) && TextUtils.isEmpty(imagePath) && TextUtils.isEmpty(imageUrl)) {
			throw new Throwable("both text and image are null");
		}
		
		// A path whose file does not exist falls through to the imageUrl branch, or to a post
		// without an image.
		if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
			String photoAttachments = null;
			String groupId = gid;
			// An empty group ID becomes null, so it is left out of both the upload server request
			// and the photo save, and the photo goes to the user's own wall.
			if(TextUtils.isEmpty(groupId)) {
				// An empty group ID is left out of both the upload server request and the photo
				// save, so the photo goes to the user's own wall.
				groupId = null;
			}
			
			//上传图片到wall
			String uploadUrl = getWallUploadUrl(groupId);
			// When no upload URL or no upload answer comes back, the post still goes out without
			// the photo.
			if(uploadUrl != null) {
				// The file may be replaced by a copy with an image extension before upload; see
				// ensureImageExtension.
				imagePath = ensureImageExtension(imagePath);
				HashMap<String, Object> map = uploadPhoto(uploadUrl, imagePath, lat, lng);
				if(map != null) {
					photoAttachments = saveWallPhoto(uid, groupId, String.valueOf(map.get("photo")), (Integer) map.get("server"), String.valueOf(map.get("hash")));
				}
			}
			
			// The photo attachment comes first, e.g. "photo12345_678" plus the caller's "video1_2"
			// gives "photo12345_678,video1_2". With no photo, only the caller's attachments
			// remain.
			String finalAttachments = photoAttachments;
			if(!TextUtils.isEmpty(attachments)) {
				if(finalAttachments == null) {
					finalAttachments = attachments;
				} else {
					finalAttachments = finalAttachments + "," + attachments;
				}
			}
			
			//send posts
			postToWall(uid, isFriend, content, finalAttachments, lat, lng, listener);
		} else if (!TextUtils.isEmpty(imageUrl)) {
			// The download runs off the calling thread, so share returns at once. Errors in the
			// download or in the re-entered share reach the listener through onError instead of
			// being thrown to the caller.
			new Thread() {
				@Override
				public void run() {
					try {
						String filePath = BitmapHelper.downloadBitmap(MobSDK.getContext(), imageUrl);
						// imageUrl is passed as null, so this call cannot come back into this
						// branch. An empty download path leads to a post without an image.
						share(uid, isFriend, content, filePath, null, gid, attachments, lat, lng, listener);
					} catch (Throwable t) {
						if (listener != null) {
							listener.onError(a, Platform.ACTION_SHARE, t);
						}
					}
				}
			}.start();
		} else {
			// With no usable image, only the text and the caller's attachments are posted.
			postToWall(uid, isFriend, content, attachments, lat, lng, listener);
		}
	}
	
	/** 向用户的Wall上Post消息 
	 * @throws Throwable */
	private void postToWall(String uid, boolean isFriend, String message, String attachments, float lat, float lng, final PlatformActionListener listener) throws Throwable {
		String url = "https://api.vk.com/method/wall.post";
		ArrayList<KVPair<String>> finalParams = new ArrayList<KVPair<String>>();
		finalParams.add(new KVPair<String>("owner_id", uid));
		// friends_only follows isFriend as 1 or 0, while from_group is sent as 1 on every post.
		finalParams.add(new KVPair<String>("friends_only", isFriend ? "1" : "0"));
		finalParams.add(new KVPair<String>("from_group", "1"));
		finalParams.add(new KVPair<String>("message", message));
		finalParams.add(new KVPair<String>("v", "5.131"));
		if(!TextUtils.isEmpty(attachments)) {
			finalParams.add(new KVPair<String>("attachments", attachments));
		}
		// Each coordinate is sent only when it lies within -180 to 180. A value such as 1000, or
		// NaN, drops that parameter.
		if(lat >= -180.0f && lat <= 180.0f) {
			finalParams.add(new KVPair<String>("lat", String.valueOf(lat)));
		}
		if(lng >= -180.0f && lng <= 180.0f) {
			finalParams.add(new KVPair<String>("lng", String.valueOf(lng)));
		}
		finalParams.add(new KVPair<String>("access_token", accessToken));
		String response = SSDKNetworkHelper.getInstance().httpGet(url, finalParams, "/wall.post", b());
		// Only a reply with an "error" key throws. An empty reply or empty map still reports
		// completion, with a null result.
		if (response != null && response.length() > 0) {
			Hashon hashon = new Hashon();
			HashMap<String, Object> map = hashon.fromJson(response);
			
			if (map != null && map.size() > 0) {
				if(map.containsKey("error")) {
					throw new Throwable(response);
				}
				
				if (listener != null) {
					listener.onComplete(a, Platform.ACTION_SHARE, map);
				}
			} else {
				if (listener != null) {
					listener.onComplete(a, Platform.ACTION_SHARE, null);
				}
			}
		} else {
			if (listener != null) {
				listener.onComplete(a, Platform.ACTION_SHARE, null);
			}
		}
	}

	/** 查询好友信息 
	 * @throws Throwable */
	public HashMap<String, Object> getFriends(String uid, int count, int offset) throws Throwable {
		String url = "https://api.vk.com/method/friends.get";
		ArrayList<KVPair<String>> finalParams = new ArrayList<KVPair<String>>();
		finalParams.add(new KVPair<String>("user_id", uid));
		finalParams.add(new KVPair<String>("fields", "uid,first_name,last_name,sex,bdate,city,country,photo_50,photo_100,photo_200_orig,photo_200,photo_400_orig,photo_max,photo_max_orig,online,lists,screen_name,has_mobile,contacts,education,universities,schools,can_post,can_see_all_posts,can_write_private_message,status,last_seen,relation,counters,nickname"));
		finalParams.add(new KVPair<String>("name_case", "nom"));
		finalParams.add(new KVPair<String>("count", String.valueOf(count)));
		finalParams.add(new KVPair<String>("offset", String.valueOf(offset)));
		finalParams.add(new KVPair<String>("access_token", accessToken));
		String response = SSDKNetworkHelper.getInstance().httpGet(url, finalParams, null, null, "/friends.get", b());
		if (response == null || response.length() <= 0) {
			throw new Throwable("response is empty");
		}
		Hashon hashon = new Hashon();
		HashMap<String, Object> friends = hashon.fromJson(response);
		// The whole parsed reply is returned, not just its response part; count and offset select
		// the page of friends.
		if (friends != null && friends.size() > 0) {
			return friends;
		} else {
			throw new Throwable("response is empty");
		}
	}
	
	/** 没有图片扩展名时，复制出一个带扩展名的文件 */
	private String ensureImageExtension(String imagePath) throws IOException {
		String ret = imagePath;
		String lowerPath = imagePath.toLowerCase();
		// The extension check ignores case, so "a.JPG" keeps its own path.
		if(!(lowerPath.endsWith(".png") ||
				lowerPath.endsWith(".jpg") ||
				lowerPath.endsWith(".jpeg") ||
				lowerPath.endsWith(".bmp"))) {
			
			String mime = BitmapHelper.getMime(imagePath);
			// The copy is named by appending BitmapHelper.getMime's result, e.g. "/sdcard/img"
			// with "jpg" becomes "/sdcard/img.jpg".
			String targetPath = imagePath + "." + mime;
			File target = new File(targetPath);
			// A copy that already exists is reused without being rewritten.
			if(!target.exists()) {
				byte[] buf = new byte[1024];
				int len = 0;
				InputStream is = new FileInputStream(imagePath);
				OutputStream out = new FileOutputStream(target);
				// The first pass writes zero bytes because len starts at 0. After that, each chunk
				// read is written until read returns -1.
				while (len != -1) {
					out.write(buf, 0, len);
					len = is.read(buf);
				}
				is.close();
				out.close();
			}
			ret = targetPath;
		}
		
		return ret;
	}
}
