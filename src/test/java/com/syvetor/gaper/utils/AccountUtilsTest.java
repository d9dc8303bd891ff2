/*
 * Tests the account helpers in MD5 and MarketUtils: the login password hash, AES encryption of a
 * password with a key and IV kept in preferences, and saving and clearing a logged-in user's
 * profile. Every test shares the "setting" preferences opened in setUp, and MarketUtils is
 * expected to read and write that same file, so values a test puts there are seen by the code
 * under test.
 */
package com.syvetor.gaper.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.syvetor.gaper.model.City;
import com.syvetor.gaper.model.Country;
import com.syvetor.gaper.model.PhotoInfo;
import com.syvetor.gaper.model.UserInfo;

import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountUtilsTest {
	private SharedPreferences sp;

	@Before
	public void setUp() {
		// This file must be the one MarketUtils uses: the encrypt test stores its key and IV here
		// and expects encrypt to pick them up.
		sp = RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE);
	}

	@Test
	public void loginHashIsMd5OfMd5OfShaAndNonce() {
		// These are the standard digests of "abc" for SHA-1 and MD5, which fixes that both helpers
		// return lowercase hex with no separators.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", MD5.encryptToSHA("abc"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.getMD5("abc"));
		// The login hash is the MD5 of (the MD5 of the password's SHA-1) followed by the nonce as
		// decimal text, so nonce 100 and nonce 101 must give different results.
		String once = MD5.getMD5(MD5.getMD5(MD5.encryptToSHA("pw")) + "100");
		assertNotEquals(once, MD5.getMD5(MD5.getMD5(MD5.encryptToSHA("pw")) + "101"));
	}

	@Test
	public void encryptUsesTheServersKeyAndIvSoItCanBeUndone() throws Exception {
		// With no key or IV stored yet, encrypt returns an empty string instead of throwing.
		assertEquals("", MarketUtils.encrypt("secret pw"));
		// Both strings are 16 ASCII characters, so 16 bytes as UTF-8: an AES-128 key and a
		// one-block IV. commit() writes synchronously, so encrypt sees them at once.
		sp.edit().putString("encrypt_key", "0123456789abcdef").putString("encrypt_iv", "fedcba9876543210").commit();
		String sent = MarketUtils.encrypt("secret pw");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes("UTF-8"), "AES"),
				new IvParameterSpec("fedcba9876543210".getBytes("UTF-8")));
		// Decrypting with the same key, IV, CBC mode and PKCS5 padding after a default Base64
		// decode must give the plain text back, which fixes the output as Base64 of the raw
		// ciphertext.
		assertEquals("secret pw", new String(cipher.doFinal(Base64.decode(sent, Base64.DEFAULT)), "UTF-8"));
	}

	@Test
	public void userInfoIsSavedAndClearedButTheLoginNameStays() {
		UserInfo user = new UserInfo();
		user.user_id = 9;
		user.nickname = "Ann";
		user.access = new UserInfo.AccessEntity();
		user.access.token = "tok";
		user.access.secret = "sec";
		user.country = new Country();
		user.country.id = "1";
		user.country.iso = "US";
		user.city = new City();
		user.city.name = "Austin";
		user.push_switch = new UserInfo.PushInfo();
		user.push_switch.email_notification = 1;
		PhotoInfo photo = new PhotoInfo();
		photo.id = 4;
		photo.url = "http://x/4.jpg";
		user.photos = Arrays.asList(photo);
		user.is_vip = 1;
		user.coins = 30;
		// The login name is stored before saving so the clear step can show that it survives.
		sp.edit().putString("loginname", "ann@x.org").commit();

		MarketUtils.SaveUserInfo_Login(sp, user);
		assertEquals("tok", sp.getString("token", ""));
		assertEquals("sec", sp.getString("secret", ""));
		assertEquals(9, sp.getInt("user_id", 0));
		assertEquals("US", sp.getString("country_iso", ""));
		// The user has no state, yet the key is written as an empty string; the "none" default
		// would show if it were left out.
		assertEquals("", sp.getString("state_name", "none"));
		assertEquals("Austin", sp.getString("city_name", ""));
		assertEquals(1, sp.getInt("email_notification", 0));
		assertEquals(30, sp.getInt("coins", 0));
		// Photos are kept as one JSON string and read back through GetPhotoListByJson.
		List<PhotoInfo> photos = MarketUtils.GetPhotoListByJson(sp.getString("photos", ""));
		assertEquals("http://x/4.jpg", photos.get(0).url);

		// Clearing removes user_id and is_vip outright (contains is false) and leaves loginname as
		// it was.
		MarketUtils.ClearUserInfo(sp);
		assertEquals("", sp.getString("token", ""));
		assertFalse(sp.contains("user_id"));
		assertFalse(sp.contains("is_vip"));
		assertEquals("ann@x.org", sp.getString("loginname", ""));
	}
}
