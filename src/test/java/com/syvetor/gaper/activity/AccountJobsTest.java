/*
 * Robolectric tests that drive the app's account screens as a member would: splash, login,
 * registration, photo upload, verification, password reset, contact form and settings, against the
 * replacement server the harness starts for each test. Each test creates its members through the
 * API, acts on screens with the click, type, dialog and picker helpers, then checks what the
 * screen shows, what the stored settings hold and what the server answers. Screens are reached
 * only by waiting for the app's own start request and launching it with follow, so a test fails if
 * the app opens a different screen. Picker screens and dialogs are answered by hand, because the
 * test runtime records started screens instead of running them.
 */
package com.syvetor.gaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvetor.gaper.Harness;
import com.syvetor.gaper.R;
import com.syvetor.gaper.common.XGridView;
import com.syvetor.gaper.model.PhotoInfo;
import com.syvetor.gaper.model.UserInfo;
import com.syvetor.gaper.utils.MD5;
import com.syvetor.gaper.utils.MarketUtils;
import com.syvetor.gaper.websocket.WsManagerNew;
import com.yuyh.library.imgsel.ui.ISCameraActivity;
import com.yuyh.library.imgsel.ui.ISListActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.client.WebSocketClient;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends Harness {

	/** The app's start: the splash screen, its pause, and the screen it opens. */
	private <T extends Activity> T start(Class<T> next) {
		// The splash decides where to go from the stored login, so members must be saved before
		// this call.
		final ActivitySplash splash = launch(ActivitySplash.class);
		// Each try moves the main looper's clock two seconds, so the splash's pause runs out
		// within a few tries.
		await(() -> {
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			return splash.isFinishing();
		});
		// Fails after the harness's 10 s wait if the splash opened a screen of another class.
		return follow(next);
	}

	/**
	 * The last dialog shown in this test, which may be one from an earlier step; null while none
	 * has been shown.
	 */
	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Taps the view with that text in the latest dialog. */
	private static void tap(String label) {
		// Buttons are TextViews too, so a button's label matches here.
		View found = find(dialog().getWindow().getDecorView(), label);
		assertTrue("no " + label, found != null);
		found.performClick();
	}

	/**
	 * Depth-first search: the view itself is tested before its children, children in order, and
	 * the first match wins; null when no view has exactly that text.
	 */
	private static View find(View view, String label) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), label);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Picks a row of the place dialog once its list has it. */
	private static void pickPlace(Dialog area, final String name) {
		final ListView list = (ListView) area.findViewById(R.id.listview_data);
		// One-element array so the lambda can store the row it finds.
		final View[] row = new View[1];
		await(() -> {
			ListAdapter adapter = list.getAdapter();
			// The adapter is null until the dialog fills the list; each try builds a fresh view
			// per position and the last matching name wins.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				View v = adapter.getView(i, null, list);
				if (((TextView) v.findViewById(R.id.tv_name)).getText().toString().equals(name)) row[0] = v;
			}
			return row[0] != null;
		});
		// The row built by getView is not attached to the list; clicking its layout_item is what
		// picks the place.
		row[0].findViewById(R.id.layout_item).performClick();
	}

	/**
	 * Null when no toast has been shown, which the registration test relies on.
	 */
	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** A member without photos, stored as logged in. */
	private UserInfo newcomer(String email) throws Exception {
		// Unlike Harness.member this uploads no photo, so the app treats the member as still
		// needing photos.
		UserInfo user = ok(api.createUser(1, "Bo", email, MarketUtils.encrypt("pw"), "1", "3", "0", "", "", "1990-01-01", 1));
		MarketUtils.SaveUserInfo_Login(sp, user);
		return user;
	}

	/** Hands the picker screen the activity opened back to it, as the system does. */
	private void pickerResult(Activity screen, Class<? extends Activity> picker, int... picks) {
		// Takes the next startActivityForResult the screen made and checks it went to the expected
		// picker.
		ShadowActivity.IntentForResult asked = Shadows.shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(picker.getName(), asked.intent.getComponent().getClassName());
		Activity open = launch(asked.intent);
		if (picks.length > 0) {
			// Assumes the picker's layout: the content's first child holds the grid at index 1 and
			// the confirm control at index 0.
			ViewGroup root = (ViewGroup) ((ViewGroup) open.findViewById(android.R.id.content)).getChildAt(0);
			GridView grid = (GridView) root.getChildAt(1);
			// Each pick is an adapter position clicked once; with no picks, as for the camera, the
			// picker's own result is passed on.
			for (int pick : picks) grid.performItemClick(grid.getAdapter().getView(pick, null, grid), pick, pick);
			root.getChildAt(0).performClick();
		}
		ShadowActivity shadow = Shadows.shadowOf(open);
		// Delivers the picker's result code and data to the screen's onActivityResult, as the
		// system would when the picker finishes.
		Shadows.shadowOf(screen).receiveResult(asked.intent, shadow.getResultCode(), shadow.getResultIntent());
	}

	/**
	 * Downloads a stored picture from the server's URL; decodeStream gives null for data that is
	 * not an image.
	 */
	private static Bitmap stored(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return BitmapFactory.decodeStream(in);
		}
	}

	@Test
	public void backDuringTheSplashOpensNoOtherScreen() {
		ActivitySplash splash = launch(ActivitySplash.class);
		splash.onBackPressed();
		assertTrue(splash.isFinishing());
		// The clock moves three seconds so any delayed start from the splash would have run.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertNull(Shadows.shadowOf(app).getNextStartedActivity());
	}

	/**
	 * The two files give the list picker two pictures, and grantPictures comes before start so the
	 * pickers open without a prompt.
	 */
	@Test
	public void photosArePickedTurnedDroppedAndReorderedThenUploadedForTheHomeScreen() throws Exception {
		newcomer("bo@example.org");
		pictureFile("a.jpg", Color.RED);
		pictureFile("b.jpg", Color.GREEN);
		grantPictures();
		ActivityMoreInfo more = start(ActivityMoreInfo.class);
		click(more, R.id.tv_done);
		// Done with an empty grid must not show the upload dialog.
		assertNull("nothing to upload yet", dialog());

		XGridView grid = (XGridView) more.findViewById(R.id.gridview);
		// Tapping an empty cell opens a source dialog; tv_list chooses the picture list and
		// tv_camera the camera.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		dialog().findViewById(R.id.tv_list).performClick();
		pickerResult(more, ISListActivity.class, 0, 1);
		// Cells 0 and 1 now hold the two picked files, so cell 2 is the next empty one.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		dialog().findViewById(R.id.tv_camera).performClick();
		pickerResult(more, ISCameraActivity.class);
		ShadowLooper.idleMainLooper();
		// A shown delete control marks a filled cell.
		assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.item_image_del).getVisibility());

		// The operate control turns the first picture; the file is 60 by 80, so after the turn it
		// is wider than tall.
		grid.getChildAt(0).findViewById(R.id.item_image_operate).performClick();
		grid.getChildAt(1).findViewById(R.id.item_image_del).performClick();
		ShadowLooper.idleMainLooper();
		// After deleting cell 1 the camera photo moves up to cell 1, leaving cell 2 empty.
		assertEquals(View.GONE, grid.getChildAt(2).findViewById(R.id.item_image_del).getVisibility());
		// drag the camera photo onto the first cell
		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1));
		// Long press on cell 1 starts the drag; a move and release five pixels inside cell 0 drop
		// it there.
		View first = grid.getChildAt(0);
		long now = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, first.getLeft() + 5, first.getTop() + 5, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, first.getLeft() + 5, first.getTop() + 5, 0));

		click(more, R.id.tv_done);
		follow(ActivityMain.class);
		// The upload stores the server's photo list as JSON and the first entry's URL as the main
		// photo.
		List<PhotoInfo> photos = MarketUtils.GetPhotoListByJson(sp.getString("photos", ""));
		assertEquals(2, photos.size());
		assertEquals(photos.get(0).url, sp.getString("photo_url", ""));
		Bitmap camera = stored(photos.get(0).url);
		Bitmap red = stored(photos.get(1).url);
		// The order checked here proves the drag moved the camera photo ahead of the red one.
		assertTrue("the camera's upright picture comes first", camera.getHeight() > camera.getWidth());
		assertTrue("the red one was turned", red.getWidth() > red.getHeight());
	}

	private ActivityLogin loginScreen() {
		// With nothing stored the splash opens the choice screen, whose login control leads on.
		click(start(ActivityLogOrReg.class), R.id.tv_login);
		return follow(ActivityLogin.class);
	}

	private static void signIn(ActivityLogin login, String email, String password) {
		type(login, R.id.et_email, email);
		type(login, R.id.et_password, password);
		click(login, R.id.tv_signin);
	}

	/**
	 * False before the socket manager has made a client.
	 */
	private static boolean socketOpen() {
		WebSocketClient socket = WsManagerNew.getInstance().mSocketClient;
		return socket != null && socket.isOpen();
	}

	private void grantPictures() {
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * The server's error code itself is shown as the toast.
	 */
	@Test
	public void aMemberLogsInAfterAWrongPasswordAndTheNextStartGoesHome() throws Exception {
		member("Ann", 2, "ann@example.org", "right-pw");
		ActivityLogin login = loginScreen();
		signIn(login, "ann@example.org", "wrong-pw");
		await(() -> "WRONG_PASSWORD".equals(toast()));
		// A failed login leaves no token stored.
		assertEquals("", sp.getString("token", ""));
		signIn(login, "ann@example.org", "right-pw");
		follow(ActivityMain.class);
		assertTrue(login.isFinishing());
		assertEquals("ann@example.org", sp.getString("loginname", ""));
		// The email is kept for the next login but the password is not.
		assertFalse(sp.contains("loginpwd"));
		// Waits for the socket before restarting so the second start sees a fully logged-in app.
		await(AccountJobsTest::socketOpen);

		// The stored token sends the splash straight home this time.
		start(ActivityMain.class);
		assertEquals("Ann", sp.getString("nickname", ""));
	}

	@Test
	public void aBlockedAccountIsSentToVerifyAndLeftLoggedOutAfterThePhoto() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "pw");
		// The server answers this member's login with a dialog that leads to verification.
		server.setBlocked(ann.user_id, true);
		grantPictures();
		signIn(loginScreen(), "ann@example.org", "pw");
		await(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.btn_ok) != null);
		// The token is read before the dialog's ok, because the verify flow later clears it
		// locally.
		String token = sp.getString("token", "");
		dialog().findViewById(R.id.btn_ok).performClick();
		ActivityVerify verify = follow(ActivityVerify.class);
		click(verify, R.id.layout_verify);
		pickerResult(verify, ISCameraActivity.class);
		await(() -> dialog().findViewById(R.id.btn_ok) != null && dialog().isShowing());
		assertEquals(verify.getString(R.string.verify_tip_10), ((TextView) dialog().findViewById(R.id.tv_title)).getText().toString());
		dialog().findViewById(R.id.btn_ok).performClick();
		// Closing the last dialog finishes the screen and clears the local token.
		assertTrue(verify.isFinishing());
		assertEquals("", sp.getString("token", ""));
		// The token still works on the server after the app has dropped it.
		assertEquals(3, ok(api.getUserInfo(token)).verified);
	}

	@Test
	public void verificationOffersAPhotoUntilOneIsUnderReviewOrAccepted() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "pw");
		grantPictures();
		// Each fresh logIn stores the member's current verification state, which the newly
		// launched screen reads.
		logIn("ann@example.org", "pw");
		ActivityVerify verify = launch(ActivityVerify.class);
		assertEquals(verify.getString(R.string.verify_tip_6), text(verify, R.id.tv_verify));
		click(verify, R.id.layout_verify);
		pickerResult(verify, ISCameraActivity.class);
		await(() -> app.getString(R.string.profile_verify_tips).equals(toast()));
		// The screen closes only after the clock moves on past the toast.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(verify.isFinishing());

		logIn("ann@example.org", "pw");
		verify = launch(ActivityVerify.class);
		assertEquals(verify.getString(R.string.verify_tip_9), text(verify, R.id.tv_verify));
		click(verify, R.id.layout_verify);
		// While the photo is under review a tap starts no picker.
		assertNull("no second photo while one is under review", Shadows.shadowOf(verify).getNextStartedActivityForResult());

		server.setVerified(ann.user_id, 2);
		logIn("ann@example.org", "pw");
		verify = launch(ActivityVerify.class);
		assertEquals(verify.getString(R.string.verify_tip_8), text(verify, R.id.tv_verify));
		click(verify, R.id.layout_verify);
		pickerResult(verify, ISCameraActivity.class);
		await(() -> app.getString(R.string.profile_verify_tips).equals(toast()));

		// In this last state the control stays shown but cannot be tapped.
		server.setVerified(ann.user_id, 1);
		logIn("ann@example.org", "pw");
		verify = launch(ActivityVerify.class);
		assertEquals(verify.getString(R.string.verify_tip_7), text(verify, R.id.tv_verify));
		assertFalse(verify.findViewById(R.id.layout_verify).isClickable());
	}

	@Test
	public void aForgottenPasswordIsResetWithTheMailedCodeAndTheNewOneLogsIn() throws Exception {
		member("Ann", 2, "ann@example.org", "old-pw");
		ActivityLogin login = loginScreen();
		click(login, R.id.tv_forgetPwd);
		ActivityForgotPwd forgot = follow(ActivityForgotPwd.class);
		type(forgot, R.id.et_email, "ann@example.org");
		// The replacement server prints the mail to standard output, so output is captured until
		// the code is sent and restored in finally even on failure.
		PrintStream out = System.out;
		ByteArrayOutputStream mail = new ByteArrayOutputStream();
		System.setOut(new PrintStream(mail, true));
		try {
			click(forgot, R.id.tv_send_code);
			await(() -> forgot.getString(R.string.sendcode_tip).equals(toast()));
		} finally {
			System.setOut(out);
		}
		// The digits after the fixed phrase are the reset code.
		Matcher code = Pattern.compile("your code is (\\d+)").matcher(mail.toString());
		assertTrue(code.find());
		type(forgot, R.id.et_password, "new-pw");
		click(forgot, R.id.tv_done);
		// Done without a code shows the empty-code tip at once, with no request awaited.
		assertEquals(forgot.getString(R.string.sendcode_empty_tip), toast());
		type(forgot, R.id.et_verifycode, code.group(1));
		click(forgot, R.id.tv_done);
		await(() -> forgot.getString(R.string.resetpwd_success).equals(toast()));
		assertTrue(forgot.isFinishing());

		// The login screen opened earlier is still open under the reset screen and takes the new
		// password.
		signIn(login, "ann@example.org", "new-pw");
		follow(ActivityMain.class);
	}

	@Test
	public void contactUsBeforeLogInSendsTheMessageWithAPicture() throws Exception {
		pictureFile("bug.jpg", Color.BLUE);
		pictureFile("bug-2.jpg", Color.RED);
		grantPictures();
		ActivityLogin login = loginScreen();
		click(login, R.id.tv_help);
		ActivityContactUs contact = follow(ActivityContactUs.class);
		type(contact, R.id.et_email, "guest@example.org");
		click(contact, R.id.tv_submit);
		// An empty message is refused before any picture or request.
		assertEquals(contact.getString(R.string.feedback_content_empty_tip), toast());
		type(contact, R.id.et_content, "I cannot log in");
		GridView grid = (GridView) contact.findViewById(R.id.gridview);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		dialog().findViewById(R.id.tv_list).performClick();
		pickerResult(contact, ISListActivity.class, 0, 1);
		// sent while the network is down, then once more after a picture is dropped
		network(false);
		// With the API pointed at an unreachable port the submit shows the network error and the
		// screen stays open.
		click(contact, R.id.tv_submit);
		await(() -> contact.getString(R.string.network_error).equals(toast()));
		network(true);
		// Dropping the second picture leaves one, which the server must record.
		grid.getChildAt(1).findViewById(R.id.item_image_del).performClick();
		click(contact, R.id.tv_submit);
		await(() -> contact.getString(R.string.successfully).equals(toast()));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(contact.isFinishing());
		// Reads the server's private store, then its list of kept feedback messages.
		List<?> kept = (List<?>) field(field(server, "store"), "feedbacks");
		assertEquals("guest@example.org", field(kept.get(0), "email"));
		assertEquals(1, ((List<?>) field(kept.get(0), "photoIds")).size());
	}

	/** A field of the replacement server's state, which has no accessor for what it keeps. */
	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only in the owner's own class, so a field declared in a
		// superclass throws NoSuchFieldException.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Home, then the settings screen, as the logged-in member. */
	private ActivitySetting settings() {
		// Relies on a stored login so the splash opens home.
		click(start(ActivityMain.class), R.id.tv_setting);
		return follow(ActivitySetting.class);
	}

	@Test
	public void settingsChangeTheEmailAndThePasswordOnlyWithTheRightPassword() throws Exception {
		member("Ann", 2, "ann@example.org", "pw-1");
		logIn("ann@example.org", "pw-1");
		ActivitySetting setting = settings();
		click(setting, R.id.layout_email_address);
		ActivityChangeEmail email = follow(ActivityChangeEmail.class);
		assertEquals("ann@example.org", text(email, R.id.tv_current_email));
		type(email, R.id.et_new_email, "ann@example.net");
		type(email, R.id.et_password, "pw-2");
		// The email change is sent from the top-right button handler rather than a view click.
		email.TopRightButtonClick();
		await(() -> "WRONG_PASSWORD".equals(toast()));
		type(email, R.id.et_password, "pw-1");
		email.TopRightButtonClick();
		await(email::isFinishing);
		assertEquals("ann@example.net", sp.getString("email", ""));

		click(setting, R.id.layout_password);
		ActivityChangePassword password = follow(ActivityChangePassword.class);
		type(password, R.id.et_password_old, "pw-1");
		type(password, R.id.et_password_new, "pw-2");
		type(password, R.id.et_password_new1, "pw-3");
		password.TopRightButtonClick();
		// Mismatched new passwords are refused locally with a tip, no request awaited.
		assertEquals(password.getString(R.string.password_equal_tip), toast());
		type(password, R.id.et_password_new1, "pw-2");
		password.TopRightButtonClick();
		await(password::isFinishing);
		assertFalse(sp.contains("loginpwd"));
		// A bogus hash for the new email gets WRONG_PASSWORD, and the next line logs in with the
		// new password.
		assertEquals("WRONG_PASSWORD", error(api.loginUser("ann@example.net", "x", "1")));
		logIn("ann@example.net", "pw-2");
	}

	@Test
	public void settingsHideTheProfileSwitchNoticesAndOpenTheStoreAndPages() throws Exception {
		member("Ann", 2, "ann@example.org", "pw");
		UserInfo bo = member("Bo", 1, "bo@example.org", "pw");
		logIn("ann@example.org", "pw");
		ActivitySetting setting = settings();
		click(setting, R.id.layout_hide_profile);
		// The hide control asks for confirmation before it changes anything.
		dialog().findViewById(R.id.btn_ok).performClick();
		await(() -> setting.getString(R.string.unhide_profile).equals(text(setting, R.id.tv_hide_profile)));
		// Bo's search as another member returns no one once Ann is hidden.
		assertEquals(0, ok(api.queryMeet(bo.access.token, 2, null, "0", "", "", 0, 18, 99, 1, 20)).total);

		click(setting, R.id.img_push_notification);
		// Each switch starts at 1 (the default read here) and one tap turns it to 0, locally and
		// on the server.
		await(() -> sp.getInt("push_notification", 1) == 0);
		click(setting, R.id.img_email_notification);
		await(() -> sp.getInt("email_notification", 1) == 0);
		UserInfo stored = ok(api.getUserInfo(sp.getString("token", "")));
		assertEquals(0, stored.push_switch.push_notification);
		assertEquals(0, stored.push_switch.email_notification);

		click(setting, R.id.layout_rate_gaper);
		// Rating opens the store's details page for the app's package.
		assertEquals("market://details?id=com.syvetor.gaper", Shadows.shadowOf(app).getNextStartedActivity().getDataString());
		click(setting, R.id.layout_terms_conditions);
		assertEquals(setting.getString(R.string.terms_conditions), follow(ActivityDefaultWeb.class).tv_title.getText().toString());
		click(setting, R.id.layout_privacy_policy);
		assertEquals(setting.getString(R.string.privacy_policy), follow(ActivityDefaultWeb.class).tv_title.getText().toString());
	}

	@Test
	public void blockedProfilesAreListedAndUnblockedByALongPress() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "pw");
		UserInfo bo = member("Bo", 1, "bo@example.org", "pw");
		UserInfo cy = member("Cy", 1, "cy@example.org", "pw");
		ok(api.blockUser(ann.access.token, bo.user_id));
		ok(api.blockUser(ann.access.token, cy.user_id));
		logIn("ann@example.org", "pw");
		click(settings(), R.id.layout_blocked);
		ActivityBlockedUsers blocked = follow(ActivityBlockedUsers.class);
		RecyclerView list = (RecyclerView) blocked.findViewById(R.id.listview);
		// Waits until both blocked members have rows.
		await(() -> list.getChildCount() >= 2);
		View bosRow = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.tv_name);
			if (name != null && name.getText().toString().equals("Bo")) bosRow = list.getChildAt(i);
		}
		// If no row named Bo was found this throws and the test fails.
		bosRow.findViewById(R.id.layout_item).performLongClick();
		dialog().findViewById(R.id.btn_ok).performClick();
		await(() -> list.getAdapter().getItemCount() == 2);
		List<UserInfo> left = ok(api.queryBlockUserList(ann.access.token, 1, 20)).users;
		assertEquals(1, left.size());
		assertEquals("Cy", left.get(0).nickname);
	}

	@Test
	public void disablingNeedsThePasswordAndEndsTheAccount() throws Exception {
		member("Ann", 2, "ann@example.org", "pw");
		logIn("ann@example.org", "pw");
		ActivitySetting setting = settings();
		click(setting, R.id.layout_disable_your_account);
		ActivityDisableAccount disable = follow(ActivityDisableAccount.class);
		type(disable, R.id.et_password, "not-it");
		click(disable, R.id.tv_done);
		// The confirm dialog appears even for a wrong password; the server's refusal comes after
		// it.
		dialog().findViewById(R.id.btn_ok).performClick();
		await(() -> "WRONG_PASSWORD".equals(toast()));
		type(disable, R.id.et_password, "pw");
		click(disable, R.id.tv_done);
		dialog().findViewById(R.id.btn_ok).performClick();
		follow(ActivityLogOrReg.class);
		assertEquals("", sp.getString("token", ""));
		// Logs in with the same hash scheme as Harness.logIn; the nonce here is any fixed string,
		// and the server refuses the disabled account.
		assertEquals("ACCOUNT_DISABLED", error(api.loginUser("ann@example.org",
				MD5.getMD5(MD5.getMD5(MD5.encryptToSHA("pw")) + "7"), "7")));
	}

	@Test
	public void loggingOutClosesTheSocketAndReturnsToTheChoiceScreen() throws Exception {
		member("Ann", 2, "ann@example.org", "pw");
		String token = logIn("ann@example.org", "pw").access.token;
		ActivitySetting setting = settings();
		await(AccountJobsTest::socketOpen);
		click(setting, R.id.layout_sign_out);
		dialog().findViewById(R.id.btn_ok).performClick();
		follow(ActivityLogOrReg.class);
		// Logging out closes the app's socket.
		await(() -> !socketOpen());
		assertEquals("", sp.getString("token", ""));
		// The server rejects the ended token with status 401.
		assertEquals(401, api.getUserInfo(token).execute().body().status);

		// a phone still holding the ended token starts at the choice screen, its member cleared
		sp.edit().putString("token", token).putString("secret", "s").putInt("user_id", 5).commit();
		// The splash clears the stored member when its token is refused.
		start(ActivityLogOrReg.class);
		assertFalse(sp.contains("user_id"));

		// a logout that the server refuses (its token already ended) still tells the screens and closes the socket
		token = logIn("ann@example.org", "pw").access.token;
		setting = settings();
		await(AccountJobsTest::socketOpen);
		// Broadcast count before the refused logout, so the check below sees exactly one more.
		int logouts = broadcasts("logout");
		// Ending the token first makes the app's own logout request fail.
		ok(api.logout(token));
		click(setting, R.id.layout_sign_out);
		dialog().findViewById(R.id.btn_ok).performClick();
		follow(ActivityLogOrReg.class);
		assertEquals(logouts + 1, broadcasts("logout"));
	}

	@Test
	public void aNewMemberRegistersFromTheChoiceScreenAndIsAskedForPhotos() throws Exception {
		ActivityLogOrReg choice = start(ActivityLogOrReg.class);
		click(choice, R.id.tv_reg);
		ActivityRegister reg = follow(ActivityRegister.class);
		click(reg, R.id.tv_female);
		type(reg, R.id.et_nickname, "Ann");
		type(reg, R.id.et_email, "ann@example.org");
		click(reg, R.id.layout_orientation);
		// The orientation dialog offers its choices as labelled views found by text.
		tap("Bisexual");
		assertEquals("Bisexual", text(reg, R.id.tv_orientation));

		click(reg, R.id.layout_location);
		Dialog area = dialog();
		// Country, state and city are picked in turn from the same dialog's list.
		area.findViewById(R.id.layout_country).performClick();
		pickPlace(area, "United States");
		pickPlace(area, "Texas");
		pickPlace(area, "Dallas");
		area.findViewById(R.id.tv_save).performClick();
		ShadowLooper.idleMainLooper();
		// The label shows the city, then the state.
		assertEquals("Dallas, Texas", text(reg, R.id.tv_location));

		click(reg, R.id.layout_birth);
		DatePickerDialog picker = (DatePickerDialog) dialog();
		// DatePicker months count from zero, so 4 is May and the label reads 1990-05-20.
		picker.updateDate(1990, 4, 20);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("1990-05-20", text(reg, R.id.tv_birth));

		Spanned terms = (Spanned) ((TextView) reg.findViewById(R.id.tv_xieyi)).getText();
		// The first link in the terms text opens the terms page, the second the privacy page.
		ClickableSpan[] links = terms.getSpans(0, terms.length(), ClickableSpan.class);
		links[0].onClick(reg.findViewById(R.id.tv_xieyi));
		assertEquals(reg.getString(R.string.terms), follow(ActivityDefaultWeb.class).tv_title.getText().toString());
		links[1].onClick(reg.findViewById(R.id.tv_xieyi));
		assertEquals(reg.getString(R.string.policy), follow(ActivityDefaultWeb.class).tv_title.getText().toString());

		click(reg, R.id.tv_reg);
		// Without the ticked box the register button does nothing visible.
		assertNull("nothing goes before the terms box is ticked", toast());
		click(reg, R.id.img_reg_check);
		click(reg, R.id.tv_reg);
		assertEquals(reg.getString(R.string.reg_password_empty_tip), toast());
		type(reg, R.id.et_password, "secret-1");
		click(reg, R.id.tv_reg);
		// Registration logs the member in and asks for photos next.
		follow(ActivityMoreInfo.class);
		UserInfo ann = ok(api.getUserInfo(sp.getString("token", "")));
		assertEquals("Ann", ann.nickname);
		// Picking female is stored as gender 2, and Bisexual as orientation 4.
		assertEquals(2, ann.gender);
		assertEquals(4, ann.orientation);
		assertEquals("Dallas", ann.city.name);
		assertEquals("1990-05-20", ann.birth);
		assertEquals("", ann.photo_url);
	}
}
