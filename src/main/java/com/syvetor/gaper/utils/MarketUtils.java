/*
 * Static helpers around the app's "setting" SharedPreferences and its global context. Account
 * methods write the profile and token there and remove them on logout, and encrypt reads the
 * stored key and IV from the same file. Other groups decode, rotate and Base64-encode pictures,
 * format ages, places and relative times, check network and device state, load the bundled country
 * list, and send a video chat request over the shared websocket client.
 */
package com.syvetor.gaper.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvetor.gaper.GaperApplication;
import com.syvetor.gaper.R;
import com.syvetor.gaper.model.Country;
import com.syvetor.gaper.model.PhotoInfo;
import com.syvetor.gaper.model.TokenInfo;
import com.syvetor.gaper.model.UserInfo;
import com.syvetor.gaper.websocket.WsManagerNew;
import com.syvetor.gaper.websocket.WsSendInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * All members are static; several take the application context from GaperApplication instead of a
 * parameter.
 */
public class MarketUtils {
	/**
	 * The account keys of the "setting" preferences that SaveUserInfo_Login writes and
	 * ClearUserInfo removes.
	 */
	private static final String[] USER_KEYS = {"token", "secret", "user_id", "nickname", "email", "photo_url",
			"photos", "gender", "birth", "bio", "orientation", "verified", "country_id", "country_name",
			"country_iso", "state_id", "state_name", "city_id", "city_name", "push_notification",
			"email_notification", "is_hidden", "is_vip", "is_free_vip", "is_boost", "can_boost", "coins",
			"video_chat_mins_available", "video_chat_mins_used"};

	////////////////////// account //////////////////////
	public static void SaveUserInfo_Login(SharedPreferences sp, UserInfo userInfo) {
		// The profile goes first; token and secret follow in a second commit only when the reply
		// carries access, so a profile-only reply keeps the stored credentials.
		SaveUserInfo(sp, userInfo);
		if (userInfo.access != null) {
			sp.edit().putString("token", userInfo.access.token).putString("secret", userInfo.access.secret).commit();
		}
	}

	public static void SaveUserInfo(SharedPreferences sp, UserInfo userInfo) {
		// Every field goes into one editor, written by a single synchronous commit at the end.
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("user_id", userInfo.user_id);
		editor.putString("nickname", userInfo.nickname);
		editor.putString("email", userInfo.email);
		editor.putString("photo_url", userInfo.photo_url);
		// Photos are stored as a JSON array string that GetPhotoListByJson reads back; a null list
		// is stored as an empty array.
		editor.putString("photos", new Gson().toJson(userInfo.photos != null ? userInfo.photos : new ArrayList<PhotoInfo>()));
		editor.putInt("gender", userInfo.gender);
		editor.putString("birth", userInfo.birth);
		editor.putString("bio", userInfo.bio);
		editor.putInt("orientation", userInfo.orientation);
		editor.putInt("verified", userInfo.verified);
		// A missing country, state or city stores empty strings, overwriting any earlier location
		// rather than leaving it behind.
		editor.putString("country_id", userInfo.country != null ? userInfo.country.id : "");
		editor.putString("country_name", userInfo.country != null ? userInfo.country.name : "");
		editor.putString("country_iso", userInfo.country != null ? userInfo.country.iso : "");
		editor.putString("state_id", userInfo.state != null ? userInfo.state.id : "");
		editor.putString("state_name", userInfo.state != null ? userInfo.state.name : "");
		editor.putString("city_id", userInfo.city != null ? userInfo.city.id : "");
		editor.putString("city_name", userInfo.city != null ? userInfo.city.name : "");
		// Without push_switch the two notification flags keep whatever was stored before.
		if (userInfo.push_switch != null) {
			editor.putInt("push_notification", userInfo.push_switch.push_notification);
			editor.putInt("email_notification", userInfo.push_switch.email_notification);
		}
		editor.putInt("is_hidden", userInfo.is_hidden);
		editor.putInt("is_vip", userInfo.is_vip);
		editor.putInt("is_free_vip", userInfo.is_free_vip);
		editor.putInt("is_boost", userInfo.is_boost);
		editor.putInt("can_boost", userInfo.can_boost);
		editor.putInt("coins", userInfo.coins);
		editor.putInt("video_chat_mins_available", userInfo.video_chat_mins_available);
		editor.putInt("video_chat_mins_used", userInfo.video_chat_mins_used);
		editor.commit();
	}

	public static void ClearUserInfo(SharedPreferences sp) {
		SharedPreferences.Editor editor = sp.edit();
		// Only the listed keys go; encrypt_key, encrypt_iv and any other setting stay.
		for (String key : USER_KEYS) {
			editor.remove(key);
		}
		editor.commit();
	}

	public static void saveTokenInfo(TokenInfo tokenInfo) {
		// Same file and keys as SaveUserInfo_Login, so the credentials change without touching the
		// profile.
		GaperApplication.getGlobalContext().getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
				.putString("token", tokenInfo.token).putString("secret", tokenInfo.secret).commit();
	}

	/**
	 * AES/CBC of the password with the server's key and IV (pwd_encode_info), as Base64; "" when
	 * they are not stored yet.
	 */
	public static String encrypt(String data) {
		SharedPreferences sp = GaperApplication.getGlobalContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The stored key's UTF-8 bytes must be 16, 24 or 32 long and the IV's 16; any other
			// length makes init throw, which the catch turns into an empty result.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sp.getString("encrypt_key", "").getBytes("UTF-8"), "AES"),
					new IvParameterSpec(sp.getString("encrypt_iv", "").getBytes("UTF-8")));
			// NO_WRAP keeps the output on one line.
			return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}

	////////////////////// device and network //////////////////////
	public static boolean isNetConnect() {
		ConnectivityManager cm = (ConnectivityManager) GaperApplication.getGlobalContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null active network counts as offline.
		return info != null && info.isConnected();
	}

	public static boolean isVpnUsed() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Only interfaces that are up and whose names begin with tun or ppp count; any
				// exception while listing gives false.
				if (ni.isUp() && (ni.getName().startsWith("tun") || ni.getName().startsWith("ppp"))) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	public static String GetClientVersion(Context context) {
		try {
			// Missing package info gives an empty version instead of an exception.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The device's id for the X-APP-DEVICE header; never null.
	 */
	public static String getTelImei(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id != null ? id : "";
	}

	/**
	 * True when the Play Store, which serves the in-app purchases, is on the device.
	 */
	public static boolean CheckSupportGooglePlay(Context context) {
		try {
			// Only the package's presence is checked; a missing package throws and yields false.
			context.getPackageManager().getPackageInfo("com.android.vending", 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void launchAppDetail(Context context, String appPkg) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPkg));
		// NEW_TASK lets a non-activity context start the activity; with no app able to open the
		// market link, the exception is swallowed and nothing happens.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}

	////////////////////// images //////////////////////
	public static String GetBase64ByImagePath(String path, int degree) {
		Bitmap bitmap = openImage(path);
		// An unreadable file gives an empty string instead of an exception.
		if (bitmap == null) {
			return "";
		}
		// The modulo skips rotation for 0, 360 and -360; e.g. 450 still rotates, by 450, which
		// draws as 90.
		if (degree % 360 != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		// The bitmap returned by ratio with 1024 by 1024 limits is what gets encoded.
		return bitmapToBase64(new PictureCompressUtil().ratio(bitmap, 1024, 1024));
	}

	public static String bitmapToBase64(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 90 drops any alpha channel.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	public static Bitmap base64ToBitmap(String base64Data) {
		try {
			// DEFAULT decoding accepts line breaks, so both wrapped and NO_WRAP text work;
			// malformed Base64 throws and returns null, and undecodable image bytes give null from
			// BitmapFactory.
			byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (Exception e) {
			return null;
		}
	}

	public static Bitmap openImage(String path) {
		// Full-size decode with no sampling; null when the path is not a decodable image.
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * The picture's type from its first bytes: jpg, png, gif, bmp or webp; "" when unknown.
	 */
	public static String GetPictureType(String path) {
		byte[] head = new byte[12];
		try (InputStream in = new FileInputStream(path)) {
			// Twelve bytes cover every signature checked below, the webp test reading offsets 8
			// and 9; a shorter file or short read gives an empty result.
			if (in.read(head) < head.length) {
				return "";
			}
		} catch (Exception e) {
			return "";
		}
		// Bytes are signed, so values above 0x7F are masked before comparing; letters compare
		// directly.
		if ((head[0] & 0xff) == 0xFF && (head[1] & 0xff) == 0xD8) return "jpg";
		if ((head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') return "png";
		if (head[0] == 'G' && head[1] == 'I' && head[2] == 'F') return "gif";
		if (head[0] == 'B' && head[1] == 'M') return "bmp";
		if (head[0] == 'R' && head[1] == 'I' && head[8] == 'W' && head[9] == 'E') return "webp";
		return "";
	}

	public static int getBitmapDegree(String path) {
		try {
			// Only the three plain rotations map to degrees; mirrored orientations, a missing tag
			// or an unreadable file give 0.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90: return 90;
				case ExifInterface.ORIENTATION_ROTATE_180: return 180;
				case ExifInterface.ORIENTATION_ROTATE_270: return 270;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	public static List<PhotoInfo> GetPhotoListByJson(String json) {
		List<PhotoInfo> list = null;
		try {
			// Malformed JSON is caught, and a null input makes Gson return null, so both end as an
			// empty list.
			list = new Gson().fromJson(json, new TypeToken<List<PhotoInfo>>() {}.getType());
		} catch (Exception e) {
		}
		return list != null ? list : new ArrayList<PhotoInfo>();
	}

	/**
	 * The picture's size, scaled down to maxWidth when it is wider, keeping its aspect ratio
	 * (maxWidth square when the size is unknown).
	 */
	public static Pair<Integer, Integer> CalculateImageWidthHeight(int maxWidth, int width, int height) {
		if (width <= 0 || height <= 0) {
			return new Pair<>(maxWidth, maxWidth);
		}
		if (width <= maxWidth) {
			return new Pair<>(width, height);
		}
		// The long product keeps maxWidth * height from overflowing int; e.g. maxWidth 300 for
		// 1200x900 gives 300x225.
		return new Pair<>(maxWidth, (int) ((long) maxWidth * height / width));
	}

	////////////////////// display and text //////////////////////
	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before the cast rounds positive values to nearest; e.g. 10dp at density 2.625
		// is 26.25 + 0.5, cast to 26.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// Reads the platform's own dimension by name; 0 when no such resource id exists.
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/**
	 * The name of orientation 1 to 4 (the entries of orientation_content); "" for none.
	 */
	public static String GetFilterOrientationByInt(Context context, int orientation) {
		String[] arr = context.getResources().getStringArray(R.array.orientation_content);
		// The 1-based orientation indexes the 0-based array; with four entries, 2 yields arr[1],
		// while 0 or 5 yield an empty string.
		return orientation >= 1 && orientation <= arr.length ? arr[orientation - 1] : "";
	}

	public static int GetUserAgeByBirth(String birth) {
		try {
			Calendar born = Calendar.getInstance();
			// Locale.US keeps the digits parsing the same on any device language; an unparsable
			// date returns 0 through the catch.
			born.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birth));
			Calendar now = Calendar.getInstance();
			// e.g. born in December and checked in June twenty years later: 20, less one because
			// June's day of year comes before December's, gives 19.
			int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
			if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) {
				age--;
			}
			return age;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The parts that are not empty, joined by ", ".
	 */
	private static String join(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			// Null and empty parts are dropped, and the separator goes only between kept parts;
			// e.g. ("Ohio", "", "US") gives "Ohio, US".
			if (part != null && !part.equals("")) {
				sb.append(sb.length() > 0 ? ", " : "").append(part);
			}
		}
		return sb.toString();
	}

	public static String GetUserInfoByCondition(Context context, String country_iso, String state_name) {
		// State comes before the country code.
		return join(state_name, country_iso);
	}

	public static String GetUserInfoByCondition_1(String country_iso, String state_name, String city_name) {
		// Narrowest first: city, state, then country code.
		return join(city_name, state_name, country_iso);
	}

	public static String GetUserInfoByCondition_Me(Context context, int orientation, String country_name,
			String state_name, String city_name) {
		// The orientation name leads, then the place from city out to country.
		return join(GetFilterOrientationByInt(context, orientation), city_name, state_name, country_name);
	}

	/**
	 * How long ago a time in epoch seconds was: "just now", minutes, hours, days, else the date.
	 */
	public static String CompareDate(long time) {
		// time is in seconds, so now is divided by 1000; a time in the future gives a negative
		// diff and shows as "just now".
		long diff = System.currentTimeMillis() / 1000 - time;
		if (diff < 60) return "just now";
		// Integer division truncates: 119 seconds is "1 min ago" and 7200 seconds is "2 h ago".
		if (diff < 3600) return diff / 60 + " min ago";
		if (diff < 86400) return diff / 3600 + " h ago";
		if (diff < 7 * 86400) return diff / 86400 + " d ago";
		// Seven days or more shows the date, with time scaled back to milliseconds.
		return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date(time * 1000));
	}

	/**
	 * CompareDate of a "yyyy/MM/dd HH:mm:ss" time; the text as it is when it does not parse.
	 */
	public static String CompareDate(String addtime) {
		try {
			// Parsed in the device's default time zone, then turned into seconds for the long
			// overload.
			return CompareDate(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).parse(addtime).getTime() / 1000);
		} catch (Exception e) {
			return addtime;
		}
	}

	/**
	 * end less begin, in days ("dd"), hours ("hh"), minutes ("mi") or seconds.
	 */
	public static long dateDiff(String unit, Calendar begin, Calendar end) {
		// Integer division truncates toward zero, so -1.5 days gives -1 for "dd"; any other unit
		// string means seconds.
		long ms = end.getTimeInMillis() - begin.getTimeInMillis();
		if (unit.equals("dd")) return ms / 86400000L;
		if (unit.equals("hh")) return ms / 3600000L;
		if (unit.equals("mi")) return ms / 60000L;
		return ms / 1000L;
	}

	public static String formatVideoChatTime(long ms) {
		// ms is epoch milliseconds; Locale.US keeps the month abbreviations in English.
		return new SimpleDateFormat("MMM d, yyyy", Locale.US).format(new Date(ms));
	}

	/**
	 * 1 for a text message, 2 for a picture (the pic_before prefix).
	 */
	public static int CheckMessageType(String message) {
		String picBefore = GaperApplication.getGlobalContext().getString(R.string.pic_before);
		// A null message counts as text.
		return message != null && message.startsWith(picBefore) ? 2 : 1;
	}

	public static boolean isSlideToBottom(RecyclerView recyclerView) {
		// True when the visible extent plus the scroll offset reaches the total range, so nothing
		// remains below; a null view is never at the bottom.
		return recyclerView != null && recyclerView.computeVerticalScrollExtent()
				+ recyclerView.computeVerticalScrollOffset() >= recyclerView.computeVerticalScrollRange();
	}

	////////////////////// data //////////////////////
	/**
	 * The countries shipped with the app (assets/places.json); id "0" is Anywhere.
	 */
	public static Vector<Country> GetCountryDatas(Context context, int type) {
		Vector<Country> countries = new Vector<>();
		// try-with-resources closes the asset stream; any read or parse failure, or a file without
		// countries, leaves the vector empty instead of throwing.
		try (InputStreamReader reader = new InputStreamReader(context.getAssets().open("places.json"), "UTF-8")) {
			Places places = new Gson().fromJson(reader, Places.class);
			countries.addAll(places.countries);
		} catch (Exception e) {
		}
		return countries;
	}

	/**
	 * Shape Gson reads from places.json: a top-level object holding a countries array.
	 */
	private static class Places {
		List<Country> countries;
	}

	////////////////////// video //////////////////////
	public static void BeginVideoChat(int userId) {
		WsSendInfo model = new WsSendInfo();
		model.type = "begin_video";
		model.to_id = String.valueOf(userId);
		// Current millis reduced below Integer.MAX_VALUE serve as the request id.
		model.reqId = System.currentTimeMillis() % Integer.MAX_VALUE;
		try {
			// Any failure while building or sending is dropped, so the call never throws.
			WsManagerNew.getInstance().mSocketClient.send(model.createSendInfo());
		} catch (Exception e) {
		}
	}
}
