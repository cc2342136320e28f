/*
 * Exercises the doctor's main screen after login through the shared test-case helpers: tabs and
 * titles, the live banner, the left menu, password change, the doctor home, logout, the heartbeat
 * service and the update check. Each test reads its outcome from Robolectric shadows (started
 * activities and services, toasts, dialogs), from the test server's state through server, and from
 * the local user row in DBUtils.db. Network answers arrive asynchronously, so results are polled
 * with waitFor, waitForToast and waitForStarted rather than read at once. The private helpers at
 * the top only wrap view, tab and dialog lookups.
 */
package cn.lorlelia.lorlelia.doctor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.tencent.android.tpush.XGPushManager;

import cn.lorlelia.lorlelia.doctor.data.UserInfo;
import cn.lorlelia.lorlelia.doctor.service.LoginHeartBeatService;
import cn.lorlelia.lorlelia.doctor.utils.DBUtils;

/** Jobs 6-8 and 17-19: main screen, left menu, change password, doctor home, logout, heartbeat, update check. */
public class MainScreenTest extends AppTestCase {
	/**
	 * Expected target of both the live banner and the left-menu live item; it is compared with the
	 * started intent's data string as a whole, query included.
	 */
	private static final String LIVE_URL = "https://www.health-helper.example/live/1?guid=u-doctor1";

	/**
	 * Tests only the view's own visibility flag, so a VISIBLE view inside a hidden parent still
	 * counts; the menu check below uses isShown for that reason.
	 */
	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Tag of the selected tab, such as "order" or "consult", read from the TabHost with the
	 * framework id.
	 */
	private static String tab(MainActivity main) {
		return ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Class name of the next activity that a starts, waiting until one has been started.
	 */
	private static String startedClass(Activity a) {
		return waitForStarted(a).getComponent().getClassName();
	}

	/**
	 * Formats the message resource with args and returns the first showing dialog whose
	 * dialogMessage text equals it. For example, update_message with "1.1" finds the update offer.
	 * It returns null when none matches, so callers can either wait for a dialog (non-null) or
	 * assert that none is shown.
	 */
	private static Dialog dialog(int msgId, Object... args) {
		String m = str(msgId, args);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView t = d.findViewById(R.id.dialogMessage);
			if (d.isShowing() && t != null && m.contentEquals(t.getText())) {
				return d;
			}
		}
		return null;
	}

	/**
	 * The activity embedded in the tab with that tag, taken from the main screen's
	 * LocalActivityManager.
	 */
	private static Activity tabActivity(MainActivity main, String tag) {
		return main.getLocalActivityManager().getActivity(tag);
	}

	/**
	 * After login the home tab is selected; each checkTab call must change both the tab tag and
	 * the title text, and must place the expected activity class in that tab.
	 */
	@Test
	public void mainScreenTabsTitlesAndLiveBanner() {
		MainActivity main = login(DOCTOR_PHONE, PASSWORD);
		assertTrue(tabActivity(main, "userCenter") instanceof DoctorAuthInfoActivity);
		assertEquals(str(R.string.doctor_auth), text(main, R.id.titleText));
		checkTab(main, R.id.orderTab);
		assertEquals("order", tab(main));
		assertEquals(str(R.string.order_list), text(main, R.id.titleText));
		assertTrue(tabActivity(main, "order") instanceof OrderListActivity);
		checkTab(main, R.id.consultTab);
		assertEquals("consult", tab(main));
		assertEquals(str(R.string.consult_label), text(main, R.id.titleText));
		assertTrue(tabActivity(main, "consult") instanceof ConsultListActivity);

		// The banner appears only after the live info has been loaded, so it is polled instead of
		// being checked at once.
		waitFor(() -> shown(main, R.id.adLayout));
		assertEquals("心血管疾病防治直播", text(main, R.id.liveName));
		assertTrue(shown(main, R.id.bulletRed));
		click(main, R.id.adLayout);
		Intent live = waitForStarted(main);
		assertEquals(Intent.ACTION_VIEW, live.getAction());
		assertEquals(LIVE_URL, live.getDataString());
		// Opening the live link marks it as seen: the banner, the top bullet and the left-menu
		// bullet all disappear together.
		assertFalse(shown(main, R.id.adLayout));
		assertFalse(shown(main, R.id.bulletRed));
		assertFalse(shown(main, R.id.leftBulletRed));
	}

	@Test
	public void leftMenuOpensItsScreensAndHidesTheBullet() {
		MainActivity main = login(DOCTOR_PHONE, PASSWORD);
		waitFor(() -> shown(main, R.id.bulletRed));
		// Opening the menu by itself hides the top red bullet.
		click(main, R.id.menuIcon);
		// isShown checks the whole ancestor chain, so it proves that the menu is really open and
		// not only that the item's own flag is set.
		assertTrue(main.findViewById(R.id.aboutusLayout).isShown());
		assertFalse(shown(main, R.id.bulletRed));
		// The started activities are never launched, so main stays in front and each menu item can
		// be clicked in turn, with each start read off in order.
		click(main, R.id.aboutusLayout);
		assertEquals(AboutusActivity.class.getName(), startedClass(main));
		click(main, R.id.inviteLayout);
		assertEquals(QrcodeActivity.class.getName(), startedClass(main));
		click(main, R.id.liveLayout);
		assertEquals(LIVE_URL, waitForStarted(main).getDataString());
		click(main, R.id.updatePwdLayout);
		assertEquals(UpdatePasswordActivity.class.getName(), startedClass(main));
	}

	/**
	 * Three saves in a row: mismatched new passwords, then a wrong old password, then the correct
	 * one; only the last changes any stored password.
	 */
	@Test
	public void changePasswordFromLeftMenuChecksOldAndStoresNew() throws Exception {
		MainActivity main = login(DOCTOR_PHONE, PASSWORD);
		click(main, R.id.menuIcon);
		click(main, R.id.updatePwdLayout);
		Activity pwd = launch(waitForStarted(main));
		assertTrue(shown(pwd, R.id.oldPwdLayout));
		((TextView) pwd.findViewById(R.id.oldPwd)).setText("000000");
		((TextView) pwd.findViewById(R.id.newPwd)).setText("abc789");
		((TextView) pwd.findViewById(R.id.confirmPwd)).setText("abc780");
		click(pwd, R.id.saveUpdate);
		// The mismatch is caught before any request is sent, so the toast is read at once without
		// waiting.
		assertEquals(str(R.string.pwd_different), ShadowToast.getTextOfLatestToast());
		((TextView) pwd.findViewById(R.id.confirmPwd)).setText("abc789");
		click(pwd, R.id.saveUpdate);
		// Now the request goes out, and the server rejects the wrong old password. Its message
		// becomes the toast, and the server copy must still hold the original password.
		waitForToast("原密码错误");
		assertEquals(PASSWORD, server.user(DOCTOR_PHONE).get("password").getAsString());

		((TextView) pwd.findViewById(R.id.oldPwd)).setText(PASSWORD);
		click(pwd, R.id.saveUpdate);
		waitForToast(str(R.string.pwd_update_success));
		// Both copies change: the logged-in user kept in the local database and the server's
		// record.
		assertEquals("abc789", DBUtils.db.findFirst(UserInfo.class).getPassword());
		assertEquals("abc789", server.user(DOCTOR_PHONE).get("password").getAsString());
		assertTrue(pwd.isFinishing());
	}

	@Test
	public void doctorHomeShowsServerProfileCountsAndShortcuts() {
		// The seeded queue holds 2 patients for this doctor (VideoOrderTest waits for "2"), so one
		// extra brings the count shown to 2 + 1 = 3.
		server.addWaiting("d-doctor1");
		MainActivity main = login(DOCTOR_PHONE, PASSWORD);
		Activity home = tabActivity(main, "userCenter");
		// The certification text is filled only after the doctor profile request returns; the
		// assertions after it rely on the other profile fields being set by then.
		waitFor(() -> text(home, R.id.certification).equals("执业医师 | 教授"));
		assertEquals("张明", text(home, R.id.doctorName));
		assertEquals("市第一人民医院", text(home, R.id.hospitalName));
		assertEquals("心内科", text(home, R.id.departmentName));
		assertEquals("高血压、冠心病", text(home, R.id.authSpeciality));
		// A non-empty queue is announced with a toast that carries the same count of 3.
		waitForToast(str(R.string.video_queue_not_empty, "3"));
		assertEquals("3", text(home, R.id.waitingNum));
		waitFor(() -> shown(home, R.id.unhandledOrder) && shown(home, R.id.unhandledConsult));
		assertEquals("3", text(home, R.id.unhandledOrder));
		assertEquals("1", text(home, R.id.unhandledConsult));

		// The home's shortcut does not switch the tab in place. It starts a new MainActivity that
		// opens on the order tab, which is then launched so its tab and title can be checked.
		click(home, R.id.orderTab);
		MainActivity orders = launch(waitForStarted(main));
		assertEquals("order", tab(orders));
		assertEquals(str(R.string.order_list), text(orders, R.id.titleText));
		// The consult shortcut is clicked on the new screen's own home tab, and it again starts a
		// fresh MainActivity.
		click(tabActivity(orders, "userCenter"), R.id.consultTab);
		MainActivity consults = launch(waitForStarted(orders));
		assertEquals("consult", tab(consults));
		assertEquals(str(R.string.consult_label), text(consults, R.id.titleText));
	}

	@Test
	public void unverifiedDoctorSeesLocalProfileAndContactDialog() {
		MainActivity main = login("13800000003", PASSWORD);
		Activity home = tabActivity(main, "userCenter");
		assertEquals("王芳", text(home, R.id.doctorName));
		assertEquals("区中心医院", text(home, R.id.hospitalName));
		assertEquals("儿科", text(home, R.id.departmentName));
		assertEquals("主治医师", text(home, R.id.certification));
		Dialog d = dialog(R.string.unverification_doctor_account);
		// Confirming the dialog starts a call intent to the fixed support number and closes the
		// dialog.
		d.findViewById(R.id.positiveButton).performClick();
		Intent call = waitForStarted(main);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());
		assertFalse(d.isShowing());
	}

	@Test
	public void withoutLoggedInUserTheUserCentreOpensLogin() {
		// With no stored user, MainActivity sends the app to LoginActivity and finishes itself.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), startedClass(main));
		assertTrue(main.isFinishing());
	}

	@Test
	public void sameVersionNoDialogBannerCloseAndBackTip() {
		// The server now reports version 1 "1.0", so the check should find nothing newer.
		server.setLatestVersion(1, "1.0");
		MainActivity main = login(DOCTOR_PHONE, PASSWORD);
		settle();
		// settle() lets the version check finish first, so a null here means that no dialog
		// appears, not that one has not shown yet.
		assertNull(dialog(R.string.update_message, "1.0"));
		assertTrue(shown(main, R.id.adLayout));
		click(main, R.id.closeAdBtn);
		assertFalse(shown(main, R.id.adLayout));
		// A first back press only warns with exist_tip; the activity stays open.
		main.onBackPressed();
		assertEquals(str(R.string.exist_tip), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}

	@Test
	public void updateCheckDownloadsNewerVersionAndOffersInstall() throws Exception {
		MainActivity main = login(DOCTOR_PHONE, PASSWORD);
		waitFor(() -> dialog(R.string.update_message, "1.1") != null);
		dialog(R.string.update_message, "1.1").findViewById(R.id.positiveButton).performClick();
		Intent install = waitForStarted(main);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded file must match, byte for byte, what the server returns for that
		// version's download path.
		byte[] served = new URL(server.address() + "/download/doctor_1.1.apk").openStream().readAllBytes();
		assertArrayEquals(served, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void logoutClearsUserPushOnlineAndHeartbeat() throws Exception {
		MainActivity main = login(DOCTOR_PHONE, PASSWORD);
		waitFor(() -> server.isOnline("d-doctor1"));
		// The push account bound at login is the doctor guid followed by "doctorGuid".
		assertEquals("d-doctor1doctorGuid", XGPushManager.getAccount());
		click(main, R.id.menuIcon);
		click(main, R.id.logoutBtn);
		// Logout must undo every effect of login: online flag, heartbeat service, push account and
		// local user row.
		assertEquals(LoginActivity.class.getName(), startedClass(main));
		waitFor(() -> !server.isOnline("d-doctor1"));
		Application app = RuntimeEnvironment.getApplication();
		// The first service stopped after logout is the heartbeat service.
		assertEquals(LoginHeartBeatService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(XGPushManager.getAccount());
		assertNull(DBUtils.db.findFirst(UserInfo.class));
		assertTrue(main.isFinishing());
	}

	@Test
	public void heartbeatServiceStartsWithLoginAndTerminateGoesOffline() {
		Application app = RuntimeEnvironment.getApplication();
		login(DOCTOR_PHONE, PASSWORD);
		waitFor(() -> server.isOnline("d-doctor1"));
		Intent beat;
		// Drains the started services in order until the heartbeat one, then keeps its intent so
		// the service can be built by hand below.
		while (!(beat = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(LoginHeartBeatService.class.getName())) {
		}
		// the 280 s java.util.Timer runs in real time: only its start and cancel are observable here
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ServiceController<LoginHeartBeatService> service = Robolectric.buildService(LoginHeartBeatService.class, beat).create();
		// java.util.Timer names its worker threads "Timer-" plus a number, so the timer is the one
		// such thread that did not exist before create().
		Thread timer = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).findFirst().get();
		// Destroying the service must cancel the timer, after which its thread ends.
		service.destroy();
		waitFor(() -> !timer.isAlive());

		// Application termination must send the offline call for the doctor.
		app.onTerminate();
		waitFor(() -> !server.isOnline("d-doctor1"));
	}
}
