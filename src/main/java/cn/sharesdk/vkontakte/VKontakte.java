/*
 * Connects the share framework's Platform contract to VKontakte through VKontakteClient, which
 * authorization, sharing, profile lookup and friend paging all obtain with getInstance(this)
 * before reporting to the inherited listener. The app id from device info is given to the client
 * in doAuthorize and checkAuthorize, which also hands it the stored token. doShare, userInfor and
 * getBilaterals do not set either, so they rely on the state left in the client. Token, user id
 * and the signed-in user's profile fields go into the inherited db store. Following, timelines,
 * the friend-list action and custom protocols just report cancel.
 */
package cn.sharesdk.vkontakte;

import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDKCallback;
import cn.sharesdk.framework.a.b.f;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.utils.SSDKLog;

import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class VKontakte extends Platform {
	public static final String NAME = VKontakte.class.getSimpleName();

	/**
	 * Overwritten by whichever of initDevInfo or setNetworkDevinfo runs, and read only when
	 * configuring the client.
	 */
	private String appId;

	/** 初始化设备信息 */
	protected void initDevInfo(String platName) {
		appId = getDevinfo("ApplicationId");
	}

	/** 获取平台名称 */
	public String getName() {
		return NAME;
	}

	/** 获取版本号 */
	public int getVersion(){
		return 1;
	}

	protected int getPlatformId() {
		// Also written as snsplat into every filterFriendshipInfo result.
		return 36;
	}

	/** 设置网络上的设备信息 */
	protected void setNetworkDevinfo() {
		appId = getNetworkDevinfo("application_id", "ApplicationId");
	}

	/** 执行授权 */
	protected void doAuthorize(String[] permissions) {
		// The permissions become the client's requested scopes, and the listener below receives
		// the values parsed from the redirect URL.
		final VKontakteClient client = VKontakteClient.getInstance(this);
		client.setClientId(appId);
		client.setScopes(permissions);
		client.authorize(new AuthorizeListener() {
			public void onComplete(Bundle values) {
				String token = values.getString("access_token");
				String expires = values.getString("expires_in");
				String uid = values.getString("user_id");

				// Only the token, lifetime and user id are read from the redirect values, so the
				// secret is stored empty.
				db.putToken(token);
				db.putTokenSecret("");
				try {
					// A missing or non-numeric expires_in is logged and skipped, so the token and
					// user id are still stored.
					long time = ResHelper.parseLong(expires);
					db.putExpiresIn(time);
				} catch(Throwable t) {
					SSDKLog.b().a(t);
				}
				db.putUserId(uid);

				// The client receives the new token before afterRegister is called.
				client.setAccessToken(token);
				afterRegister(Platform.ACTION_AUTHORIZING, null);
			}

			public void onError(Throwable e) {
				if(listener != null) {
					listener.onError(VKontakte.this, Platform.ACTION_AUTHORIZING, e);
				}
			}

			public void onCancel() {
				if(listener != null) {
					listener.onCancel(VKontakte.this, Platform.ACTION_AUTHORIZING);
				}
			}
		});
	}

	/** 检查授权，如果授权信息无效，那么尝试授权，如果授权有效，那么返回true */
	protected boolean checkAuthorize(int action, Object customInterface) {
		// When stored auth is valid, the client is refreshed with the app id and stored token.
		// Otherwise authorization is started and false is returned at once.
		boolean valid = isAuthValid();
		if(valid) {
			VKontakteClient client = VKontakteClient.getInstance(this);
			client.setClientId(appId);
			client.setAccessToken(db.getToken());
		} else {
			innerAuthorize(action, customInterface);
		}
		return valid;
	}

	/** 分享消息和图片 */
	protected void doShare(final ShareParams params) {
		try {
			final VKontakteClient client = VKontakteClient.getInstance(this);
			final String uid = db.getUserId();

			// Sharing starts only from the short-link callback. The converted text replaces the
			// text in params, so the params attached to the result carry it.
			getShortLintk(params.getText(), false, new ShareSDKCallback<String>() {
				public void onShortLink(String text) {
					try {
						params.setText(text);
						boolean friend = params.isFriend();
						String imagePath = params.getImagePath();
						String imageUrl = params.getImageUrl();
						String groupId = params.getGroupId();
						String url = params.getUrl();
						float latitude = params.getLatitude();
						float longitude = params.getLongitude();
						client.share(uid, friend, text, imagePath, imageUrl, groupId, url, latitude, longitude, 
								new PlatformActionListener() {
							public void onError(Platform place, int action, Throwable t) {
								if(VKontakte.this.listener != null) {
									VKontakte.this.listener.onError(place, action, t);
								}
							}
							
							public void onComplete(Platform place, int action, HashMap<String, Object> rs) {
								// A null or empty response is turned into an error, so this
								// wrapper never passes an empty completion on. A non-empty one
								// gains the params under the ShareParams key.
								if(rs != null && rs.size() > 0) {
									rs.put("ShareParams", params);
									if(VKontakte.this.listener != null) {
										VKontakte.this.listener.onComplete(place, action, rs);
									}
								} else {
									onError(place, action, new Throwable("response is empty"));
								}
							}
							
							public void onCancel(Platform place, int action) {
								if(VKontakte.this.listener != null) {
									VKontakte.this.listener.onCancel(place, action);
								}
							}
						});
					} catch(Throwable t) {
						if(VKontakte.this.listener != null) {
							VKontakte.this.listener.onError(VKontakte.this, ACTION_SHARE, t);
						}
					}
				}
				
				// Casts the untyped value to String and forwards it to onShortLink.
				public void onCallback(Object t) {
					onShortLink((String) t);
				}
			});
		} catch(Throwable t) {
			if(listener != null) {
				listener.onError(this, ACTION_SHARE, t);
			}
		}
	}
	/**
	 * 关注某人（此平台不支持，直接取消）
	 * @param  account  要关注的用户账号
	 */
	protected void follow(String account) {
		// Not supported here: reports cancel without any request.
		if(listener != null) {
			listener.onCancel(this, ACTION_FOLLOWING_USER);
		}
	}
	
	/**
	 * 获取当前用户的发送的分享（此平台不支持，直接取消）
	 * @param  count  请求数
	 * @param  page  请求页
	 * @param  account  指定账号
	 */
	protected void timeline(int count, int page, String account) {
		// Not supported here: reports cancel without any request.
		if(listener != null) {
			listener.onCancel(this, ACTION_TIMELINE);
		}
	}

	/** 获取指定用户的资料，如果uid为空，则获取自己的账号的资料 */
	protected void userInfor(String uid) {
		// An empty uid means the signed-in user: the stored user id is used and isSelf is set, and
		// only in that case are profile fields written to db. Example: userInfor(null) with stored
		// id 123 looks up 123 and persists its profile.
		String target = uid;
		boolean isSelf = false;
		if(target == null || target.length() <= 0) {
			target = db.getUserId();
			isSelf = true;
		}

		// Still empty means no stored login either, so the error is raised before any request.
		if(target == null || target.length() <= 0) {
			if(listener != null) {
				listener.onError(this, ACTION_USER_INFOR, new RuntimeException("VK account is null"));
			}
			return;
		}

		try {
			VKontakteClient client = VKontakteClient.getInstance(this);
			HashMap<String, Object> user = client.getUserInfo(target);
			// On success the raw user map goes to the listener unchanged. A null or empty map is
			// reported as an error with no message.
			if(user != null && user.size() > 0) {
				if(isSelf) {
					// 名字
					String firstName = String.valueOf(user.get("first_name"));
					String lastName = String.valueOf(user.get("last_name"));
					db.put("nickname", firstName + " " + lastName);
					
					// 头像
					db.put("icon", String.valueOf(user.get("photo_max_orig")));
					
					// 性别，1-女性，2-男性，0-未知
					int sex = (Integer) user.get("sex");
					// Platform code to stored gender string: 2 gives "0", 1 gives "1", anything
					// else gives "2". A missing sex value fails the unboxing cast, and the outer
					// catch reports it as an error.
					String gender = sex == 2 ? "0" : sex == 1 ? "1" : "2";
					db.put("gender", gender);
					
					// 个人主页
					db.put("snsUserUrl", "http://vk.com/id" + String.valueOf(user.get("uid")));
					
					// 介绍
					db.put("resume", String.valueOf(user.get("status")));
					
					// 认证信息
					db.put("snsUserLevel", String.valueOf(user.get("verified")));
					
					// 生日
					try {
						// bdate is read as day.month.year: "21.4.1990" splits into 21, 4 and 1990
						// and becomes "1990-4-21". A date without a year, or a missing bdate,
						// gives fewer than three parts, so only the birthday is skipped.
						String bd = String.valueOf(user.get("bdate"));
						String[] split = bd.split("[.]");
						bd = split[2] + "-" + split[1] + "-" + split[0];
						db.put("birthday", String.valueOf(ResHelper.dateStrToLong(bd)));
					} catch(Throwable t) {
						SSDKLog.b().a(t);
					}

					// 粉丝数（好友数）
					HashMap<String, Object> counts = (HashMap<String, Object>) user.get("counters");
					// When counters are absent, followerCount keeps its earlier value.
					if (counts != null) {
						db.put("followerCount", String.valueOf(counts.get("followers")));
					}
					
					// 个人信息
					try {
						// Universities and then schools are merged into one list. edus stays null
						// when both are missing or empty, so no education field is written.
						ArrayList<HashMap<String, Object>> edus = null;
						ArrayList<HashMap<String, Object>> universities 
								= (ArrayList<HashMap<String, Object>>) user.get("universities");
						if(universities != null && universities.size() > 0) {
							edus = new ArrayList<HashMap<String, Object>>();
							for(HashMap<String, Object> u : universities) {
								HashMap<String, Object> edu = new HashMap<String, Object>();
								edu.put("school_type", 4); // 大学
								edu.put("school", u.get("name")); // 学校名称
								edu.put("classes", u.get("chair_name")); // 班级名称
								edu.put("background", 0); // 背景，默认无
								edus.add(edu);
							}
						}
						
						ArrayList<HashMap<String, Object>> schools 
								= (ArrayList<HashMap<String, Object>>) user.get("schools");
						if(schools != null && schools.size() > 0) {
							if (edus == null) {
								edus = new ArrayList<HashMap<String, Object>>();
							}
							for(HashMap<String, Object> s : schools) {
								HashMap<String, Object> edu = new HashMap<String, Object>();
								edu.put("school_type", 0); // 普通中学
								edu.put("school", s.get("name")); // 学校名称
								edu.put("background", 0); // 背景，默认无
								edus.add(edu);
							}
						}
						
						if(edus != null) {
							HashMap<String, Object> root = new HashMap<String, Object>();
							root.put("list", edus);
							Hashon hashon = new Hashon();
							String eduStr = hashon.fromHashMap(root);
							// 去掉外层的 {"list": 和 }，只保留数组
							eduStr = eduStr.substring(8, eduStr.length() - 1);
							db.put("educationJSONArrayStr", eduStr);
						}
					} catch (Throwable t) {
						SSDKLog.b().a(t);
					}
				}
				
				if(listener != null) {
					listener.onComplete(this, ACTION_USER_INFOR, user);
				}
			} else {
				if(listener != null) {
					listener.onError(this, ACTION_USER_INFOR, new Throwable());
				}
			}
		} catch(Throwable t) {
			if(listener != null) {
				listener.onError(this, ACTION_USER_INFOR, t);
			}
		}
	}

	/** 获取好友列表 */
	protected void getFriendList(int count, int page, String account) {
		// Not supported here: reports cancel without any request.
		if(listener != null) {
			listener.onCancel(this, ACTION_GETTING_FRIEND_LIST);
		}
	}

	protected void doCustomerProtocol(String url, String method, int actionId,
			HashMap<String, Object> params, HashMap<String, String> headers) {
		// Not supported here: the given actionId is cancelled without any request.
		if(listener != null) {
			listener.onCancel(this, actionId);
		}
	}

	/** 过滤分享内容，不同的平台可以实现此方法对内容进行取舍和优化 */
	protected f.a filterShareContent(ShareParams params, HashMap<String, Object> rs) {
		// The image path wins: when both path and URL are set, only the path is added. The post id
		// comes from the response map inside rs, and rs itself is stored even when null.
		f.a content = new f.a();
		content.b = params.getText();
		String imageUrl = params.getImageUrl();
		String imagePath = params.getImagePath();
		if (!TextUtils.isEmpty(imagePath)) {
			content.e.add(imagePath);
		} else if (!TextUtils.isEmpty(imageUrl)) {
			content.d.add(imageUrl);
		}
		
		if(rs != null) {
			HashMap<String, Object> response = (HashMap<String, Object>) rs.get("response");
			if(response != null) {
				content.a = String.valueOf(response.get("post_id"));
			}
		}		
		content.g = rs;
		return content;
	}

	public boolean hasShareCallback() {
		return true;
	}
	
	/**
	 * Following and follower pages are not provided here, and both return null.
	 */
	protected HashMap<String, Object> getFollowings(int count, int offset, String id) {
		return null;
	}

	protected HashMap<String, Object> getFollowers(int count, int cursor, String id) {
		return null;
	}

	protected HashMap<String, Object> getBilaterals(int count, int offset, String id) {
		// The target falls back from the argument to the stored user id, then to the stored user
		// name. If all are empty, null is returned without a request.
		if (TextUtils.isEmpty(id)) {
			id = db.getUserId();
		}
		if (TextUtils.isEmpty(id)) {
			id = db.getUserName();
		}
		if (TextUtils.isEmpty(id)) {
			return null;
		}

		try {
			VKontakteClient client = VKontakteClient.getInstance(this);
			HashMap<String, Object> res = client.getFriends(id, count, offset);
			if (res == null || res.size() <= 0) {
				return null;
			}
			
			// Page size and offset ride along in the response so filterFriendshipInfo can derive
			// the next cursor. Any exception is logged and becomes null.
			res.put("current_count", count);
			res.put("current_offset", offset);
			return filterFriendshipInfo(10, res);
		} catch (Throwable t) {
			SSDKLog.b().a(t);
			return null;
		}
	}
	
	/**
	 * Reshapes a friends response into a FRIENDS map with snsplat, snsuid, nextCursor and list. It
	 * needs current_count and current_offset in res and returns null when the response list is
	 * missing or empty.
	 */
	protected HashMap<String, Object> filterFriendshipInfo(int action, HashMap<String, Object> res) {
		// snsPlat,snsUid
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("type", "FRIENDS");
		result.put("snsplat", getPlatformId());
		result.put("snsuid", db.getUserId());
		
		// nextCursor,list
		int currentCount = Integer.parseInt(String.valueOf(res.get("current_count")));
		int currentOffset = Integer.parseInt(String.valueOf(res.get("current_offset")));
		Object resp = res.get("response");
		if (resp == null) {
			return null;
		}
		
		ArrayList<HashMap<String, Object>> users = new ArrayList<HashMap<String, Object>>();
		// A response that is not a list of maps throws here; getBilaterals logs that and returns
		// null.
		ArrayList<HashMap<String, Object>> friends = (ArrayList<HashMap<String, Object>>)resp;
		if (friends.size() <= 0) {
			return null;
		}
		
		for (HashMap<String, Object> u : friends) {
			// Skipped null entries do not count toward the next offset.
			if (u == null) {
				continue;
			}
			
			HashMap<String, Object> user = new HashMap<String, Object>();
			// uid
			user.put("snsuid", String.valueOf(u.get("uid")));
			// 名字
			String firstName = String.valueOf(u.get("first_name"));
			String lastName = String.valueOf(u.get("last_name"));
			user.put("nickname", firstName + " " + lastName);
			// 头像
			user.put("icon", String.valueOf(u.get("photo_max_orig")));
			// 性别，1-女性，2-男性，0-未知
			int sex = (Integer) u.get("sex");
			// Same gender mapping as userInfor, but outside any inner try, so one friend without
			// sex fails the whole page.
			String gender = sex == 2 ? "0" : sex == 1 ? "1" : "2";
			user.put("gender", gender);
			// 个人主页
			user.put("snsUserUrl", "http://vk.com/id" + String.valueOf(u.get("uid")));
			// 介绍
			user.put("resume", String.valueOf(u.get("status")));
			// 生日
			try {
				// A missing bdate is skipped up front. A date without a year still fails the split
				// and only drops that friend's birthday.
				if (u.containsKey("bdate")) {
					String bd = String.valueOf(u.get("bdate"));
					String[] split = bd.split("[.]");
					bd = split[2] + "-" + split[1] + "-" + split[0];
					user.put("birthday", String.valueOf(ResHelper.dateStrToLong(bd)));
				}
			} catch(Throwable t) {
				SSDKLog.b().a(t);
			}
			// 个人信息
			try {
				// Same education merge as in userInfor; a failure here only drops this friend's
				// education field.
				ArrayList<HashMap<String, Object>> edus = null;
				ArrayList<HashMap<String, Object>> universities 
						= (ArrayList<HashMap<String, Object>>) u.get("universities");
				if(universities != null && universities.size() > 0) {
					edus = new ArrayList<HashMap<String, Object>>();
					for(HashMap<String, Object> ud : universities) {
						HashMap<String, Object> edu = new HashMap<String, Object>();
						edu.put("school_type", 4); // 大学
						edu.put("school", ud.get("name")); // 学校名称
						edu.put("classes", ud.get("chair_name")); // 班级名称
						edu.put("background", 0); // 背景，默认无
						edus.add(edu);
					}
				}
				ArrayList<HashMap<String, Object>> schools 
						= (ArrayList<HashMap<String, Object>>) u.get("schools");
				if(schools != null && schools.size() > 0) {
					if (edus == null) {
						edus = new ArrayList<HashMap<String, Object>>();
					}
					for(HashMap<String, Object> sl : schools) {
						HashMap<String, Object> edu = new HashMap<String, Object>();
						edu.put("school_type", 0); // 普通中学
						edu.put("school", sl.get("name")); // 学校名称
						edu.put("background", 0); // 背景，默认无
						edus.add(edu);
					}
				}
				
				if(edus != null) {
					HashMap<String, Object> root = new HashMap<String, Object>();
					root.put("list", edus);
					Hashon hashon = new Hashon();
					String eduStr = hashon.fromHashMap(root);
					// 去掉外层的 {"list": 和 }，只保留数组
					eduStr = eduStr.substring(8, eduStr.length() - 1);
					user.put("educationJSONArrayStr", eduStr);
				}
			} catch (Throwable t) {
				SSDKLog.b().a(t);
			}
			
			// 放入结果列表
			users.add(user);
		}
		
		if (users == null || users.size() <= 0) {
			return null;
		}
		
		// The cursor is the next offset plus a flag from comparing the requested count with the
		// users built. Example: offset 0 and count 20 with 20 users gives "20_true"; with 15
		// users, "15_true"; with more users than count, the flag is "_false".
		int nextOffset = currentOffset + users.size();
		String nextCursor;
		if (currentCount >= users.size()) {
			nextCursor = nextOffset + "_true";
		} else {
			nextCursor = nextOffset + "_false";
		}

		result.put("nextCursor", nextCursor);
		result.put("list", users);
		return result;
	}
}
