/*
 * Robolectric tests that drive the account screens end to end against the local backend server
 * started by the base class: login, rejected logins, automatic login at launch, registration and
 * password reset. Each test starts from startApp or login, types into fields by id and clicks
 * buttons. It then runs the main looper through waitFor, waitForStarted or waitForToast until the
 * app's background requests have answered. Results are checked on two sides: in the app's local
 * database, through stored() and raw SQL on its UserInfo table, and on the server, through user,
 * lastCode and isOnline. Several tests point the server.address property at a closed port to make
 * requests fail; the base class's @Before sets it back for the next test.
 */
package cn.lorlelia.lorlelia.doctor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.lorlelia.lorlelia.doctor.data.UserInfo;
import cn.lorlelia.lorlelia.doctor.service.LoginHeartBeatService;
import cn.lorlelia.lorlelia.doctor.utils.Constants;
import cn.lorlelia.lorlelia.doctor.utils.DBUtils;

/** Jobs 2-5: auto-login, login, registration, forgotten password. */
public class AccountTest extends AppTestCase {
	/**
	 * Phone number used only by the registration test as the account being signed up, so it
	 * differs from DOCTOR_PHONE.
	 */
	private static final String NEW_PHONE = "13900000009";

	/**
	 * Returns the first UserInfo row in the app's database. The rejected-login and
	 * failed-auto-login tests assert that this is null, meaning no user was kept.
	 */
	private static UserInfo stored() throws Exception {
		return DBUtils.db.findFirst(UserInfo.class);
	}

	/**
	 * Opens the app's database file directly by name and runs one statement, closing the handle
	 * right after. Tests use it to change the stored user between launches so that the next
	 * automatic login sees different data.
	 */
	private static void sql(String s) {
		try (SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("lorlelia_doctor.db", 0, null)) {
			db.execSQL(s);
		}
	}

	/**
	 * Replaces the text of the EditText with the given id; a view of another type fails with a
	 * ClassCastException.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Moves the paused main looper's clock forward by the given seconds and runs the delayed tasks
	 * that fall due, which drives the resend countdown without real waiting.
	 */
	private static void idle(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void doctorLoginStoresUserAndIconAndOpensUserCentre() throws Exception {
		// A successful login must store the phone, the password and an icon path built as
		// ICON_PATH plus "u-doctor1.png".
		MainActivity main = login(DOCTOR_PHONE, PASSWORD);
		UserInfo u = stored();
		assertEquals(DOCTOR_PHONE, u.getPhoneNum());
		assertEquals(PASSWORD, u.getPassword());
		assertEquals(Constants.ICON_PATH + "u-doctor1.png", u.getLocalPath());
		assertTrue(new File(u.getLocalPath()).exists());
		// The main screen must open on the user-centre tab.
		assertEquals("userCenter", main.getTabHost().getCurrentTabTag());
		// Waits because the server's online state for "d-doctor1" is set by a background request
		// after the main screen opens.
		waitFor(() -> server.isOnline("d-doctor1"));
	}

	// non-doctor, wrong password, unreachable server: toast, nothing stored, stays; dial asks, then calls
	@Test
	public void rejectedLoginsStayOnLoginScreenAndDialAsksFirst() throws Exception {
		Activity login = startApp();
		// First attempt: an account the server answers with the invalid-doctor message.
		typeLogin(login, "13800000002", "654321");
		waitForToast(str(R.string.invalid_doctor_account));
		typeLogin(login, DOCTOR_PHONE, "wrong");
		waitForToast("密码错误");
		// Third attempt: the app now points at a loopback port where nothing listens, so the
		// request fails with the http_error toast.
		System.setProperty("server.address", closedAddress());
		typeLogin(login, DOCTOR_PHONE, PASSWORD);
		waitForToast(str(R.string.http_error));
		// None of the three attempts may store a user, start an activity or finish the login
		// screen.
		assertNull(stored());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());

		login.findViewById(R.id.dial).performClick();
		// The dial button only opens a confirmation dialog; no intent is started until its
		// positive button is clicked.
		assertNull(shadowOf(login).getNextStartedActivity());
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		Intent call = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel", call.getData().getScheme());
	}

	@Test
	public void storedUserLogsInAgainOnLaunch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		login(DOCTOR_PHONE, PASSWORD);
		// The icon file is deleted so that the relaunch can show whether the icon was downloaded
		// again.
		File icon = new File(stored().getLocalPath());
		assertTrue(icon.delete());
		// Clears the server's online state and the recorded services, so the checks below can only
		// pass because of the relaunch.
		server.reset();
		shadowOf(app).clearStartedServices();

		// With a user stored, the launch goes straight to the main screen instead of the login
		// screen.
		assertTrue(startApp() instanceof MainActivity);
		waitFor(() -> server.isOnline("d-doctor1"));
		assertTrue(shadowOf(app).getAllStartedServices().stream()
				.anyMatch(i -> LoginHeartBeatService.class.getName().equals(i.getComponent().getClassName())));
		// The stored icon path still matches the server's, so the automatic login does not fetch
		// the icon.
		assertFalse("same icon path: not downloaded", icon.exists());

		// A stored path that differs from the server's makes the next automatic login download the
		// icon again, which recreates the file.
		sql("UPDATE UserInfo SET ICON_PATH='/images/old.png'");
		assertTrue(startApp() instanceof MainActivity);
		assertTrue(icon.exists());
	}

	// an icon that can't be fetched: the login and the auto-login go on without it
	@Test
	public void unreachableIconStillLogsIn() throws Exception {
		Activity login = startApp();
		typeLogin(login, DOCTOR_PHONE, PASSWORD);
		// Lets the login answer arrive, then cuts the server off, so the icon download that
		// follows the login fails.
		cutOffAfterAnswers();
		assertEquals(MainActivity.class.getName(), waitForStarted(login).getComponent().getClassName());
		assertEquals(DOCTOR_PHONE, stored().getPhoneNum());
		// The failed download leaves no local icon path, yet the main screen still opened.
		assertNull(stored().getLocalPath());

		// Restores the server and makes the stored icon path differ, so the automatic login tries
		// a download that the next cut-off makes fail.
		System.setProperty("server.address", server.address());
		sql("UPDATE UserInfo SET ICON_PATH='/images/old.png'");
		FirstScreenActivity first = firstScreen();
		cutOffAfterAnswers();
		assertEquals(MainActivity.class.getName(), waitForStarted(first).getComponent().getClassName());
	}

	// a refused login (stale password) or no answer deletes the stored user and opens the login screen
	@Test
	public void refusedOrFailedAutoLoginForgetsStoredUser() throws Exception {
		login(DOCTOR_PHONE, PASSWORD);
		// A changed password makes the server refuse the automatic login.
		sql("UPDATE UserInfo SET PASSWORD='stale'");
		assertTrue(startApp() instanceof LoginActivity);
		assertNull(stored());

		login(DOCTOR_PHONE, PASSWORD);
		// A closed port makes the automatic login fail with no answer, and the stored user is
		// deleted just the same.
		System.setProperty("server.address", closedAddress());
		assertTrue(startApp() instanceof LoginActivity);
		assertNull(stored());
	}

	// countdown and resend, wrong code, password mismatch, empty field, photo pick and crop, save and login
	@Test
	public void registrationFromLoginScreenToMainScreen() throws Exception {
		Activity login = startApp();
		login.findViewById(R.id.regBtn).performClick();
		Activity reg = launch(shadowOf(login).getNextStartedActivity());
		type(reg, R.id.phoneNumText, NEW_PHONE);
		reg.findViewById(R.id.nextStep).performClick();
		// The verification screen opens only after the request for a code has answered, so the
		// test waits for its intent and then checks that it shows the number.
		Activity ver = launch(waitForStarted(reg));
		assertEquals(NEW_PHONE, text(ver, R.id.numText));

		Button resend = ver.findViewById(R.id.resendBtn);
		// One second in, the resend button shows a countdown in brackets (the pattern accepts 50
		// to 59) and cannot be clicked.
		idle(1);
		assertTrue(resend.getText().toString().matches(".*\\(5\\d\\)"));
		assertFalse(resend.isClickable());
		// Sixty more seconds end the countdown: the label returns to resend_code and the button is
		// clickable again.
		idle(60);
		assertEquals(str(R.string.resend_code), resend.getText().toString());
		assertTrue(resend.isClickable());
		// Keeps the first code before resending so that a code known to be wrong can be built from
		// it.
		String first = server.lastCode(NEW_PHONE);
		// Clears earlier toasts so the wait below is met only by the resend's own code_sent toast.
		ShadowToast.reset();
		resend.performClick();
		waitForToast(str(R.string.code_sent));
		idle(1);
		assertTrue(resend.getText().toString().matches(".*\\(\\d+\\)"));

		// Prefixing "x" makes the entered code differ from the one sent, so the server rejects it.
		type(ver, R.id.codeText, "x" + first);
		ver.findViewById(R.id.nextStep).performClick();
		waitForToast("验证码错误");
		type(ver, R.id.codeText, server.lastCode(NEW_PHONE));
		ver.findViewById(R.id.nextStep).performClick();
		Activity pwd = launch(waitForStarted(ver));

		type(pwd, R.id.passwordText, "abc123");
		type(pwd, R.id.confirmPasswordText, "abc124");
		// The password mismatch is checked without a request, so the toast can be asserted right
		// after the click.
		pwd.findViewById(R.id.nextBtn).performClick();
		assertEquals(str(R.string.inconsistent_password), ShadowToast.getTextOfLatestToast());
		type(pwd, R.id.confirmPasswordText, "abc123");
		pwd.findViewById(R.id.nextBtn).performClick();
		Intent next = waitForStarted(pwd);
		// Once the password step is confirmed, the server already holds the new account's
		// password.
		assertEquals("abc123", server.user(NEW_PHONE).get("password").getAsString());
		Activity info = launch(next);

		type(info, R.id.userName, "陈医生");
		type(info, R.id.hospital, "市医院");
		type(info, R.id.department, "外科");
		// The certification field is still empty, so saving stops with the input_required toast.
		info.findViewById(R.id.saveUserInfoBtn).performClick();
		assertEquals(str(R.string.input_required), ShadowToast.getTextOfLatestToast());

		ImageView img = info.findViewById(R.id.userImg);
		Drawable before = img.getDrawable();
		// The upload button opens a popup window whose pick-photo button starts a content picker
		// with request code 2.
		info.findViewById(R.id.uploadUserIcon).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.pickPhotoBtn).performClick();
		IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals(2, pick.requestCode);
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// Returning a picked image starts a crop of the same Uri with request code 3.
		shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
		IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(photo, crop.intent.getData());
		assertEquals(3, crop.requestCode);
		Bitmap bm = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		// The crop result's "data" bitmap is saved as userIcon.jpg in the files directory and
		// replaces the image view's drawable.
		shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", bm));
		assertTrue(new File(info.getFilesDir(), "userIcon.jpg").exists());
		assertNotSame(before, img.getDrawable());
		// Drops the picker and crop intents so that waitForStarted below sees only the intent
		// opened by saving.
		shadowOf(info).clearNextStartedActivities();

		type(info, R.id.certification, "执业医师");
		// With every field filled, saving uploads the icon and the profile, stores the user
		// locally and opens the main screen.
		info.findViewById(R.id.saveUserInfoBtn).performClick();
		MainActivity main = launch(waitForStarted(info));
		JsonObject u = server.user(NEW_PHONE);
		assertTrue(u.get("iconPath").getAsString().startsWith("/images/icon/"));
		assertEquals("市医院", u.get("hospital").getAsString());
		assertEquals("外科", u.get("department").getAsString());
		// The server keeps the certification field under the key "title".
		assertEquals("执业医师", u.get("title").getAsString());
		assertEquals(NEW_PHONE, stored().getPhoneNum());
		assertEquals("userCenter", main.getTabHost().getCurrentTabTag());
	}

	@Test
	public void forgottenPasswordIsResetThroughSmsCode() throws Exception {
		Activity login = startApp();
		login.findViewById(R.id.getPwd).performClick();
		Activity fp = launch(shadowOf(login).getNextStartedActivity());
		type(fp, R.id.numText, DOCTOR_PHONE);
		// On this screen a code is sent only when the resend button is clicked, after the number
		// has been typed.
		fp.findViewById(R.id.resendBtn).performClick();
		waitForToast(str(R.string.code_sent));
		idle(1);
		assertTrue(text(fp, R.id.resendBtn).matches(".*\\(5\\d\\)"));
		type(fp, R.id.codeText, server.lastCode(DOCTOR_PHONE));
		fp.findViewById(R.id.verifyBtn).performClick();
		Intent next = waitForStarted(fp);
		// A verified code passes the account's guid to the password screen as "userGuid".
		assertEquals("u-doctor1", next.getStringExtra("userGuid"));
		Activity up = launch(next);
		// When resetting a password, the old-password field is hidden.
		assertEquals(View.GONE, up.findViewById(R.id.oldPwdLayout).getVisibility());

		type(up, R.id.newPwd, "newpw1");
		type(up, R.id.confirmPwd, "newpw2");
		up.findViewById(R.id.saveUpdate).performClick();
		assertEquals(str(R.string.pwd_different), ShadowToast.getTextOfLatestToast());
		// A mismatch leaves the server's password as it was.
		assertEquals(PASSWORD, server.user(DOCTOR_PHONE).get("password").getAsString());
		type(up, R.id.confirmPwd, "newpw1");
		up.findViewById(R.id.saveUpdate).performClick();
		// Saving returns to the login screen with a success toast.
		Activity again = launch(waitForStarted(up));
		assertEquals(str(R.string.pwd_reset_success), ShadowToast.getTextOfLatestToast());
		assertTrue(again instanceof LoginActivity);

		// The new password now logs in.
		typeLogin(again, DOCTOR_PHONE, "newpw1");
		assertEquals(MainActivity.class.getName(), waitForStarted(again).getComponent().getClassName());
	}
}
