package cn.lorlelia.lorlelia.doctor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import backend.BackendServer;
import cn.lorlelia.lorlelia.doctor.callback.LoginCallBack;
import cn.lorlelia.lorlelia.doctor.utils.SharedPreferenceUtils;

/**
 * Base of the app's tests: the backend stand-in on a loopback port (the server.address setting points the app
 * at it), the real TabHost instead of Robolectric's fakes, and a wait for the app's background requests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppTestCase.RealTabHost.class, AppTestCase.RealTabSpec.class, AppTestCase.RealActivityGroup.class,
		AppTestCase.RealTabActivity.class, AppTestCase.NoSandboxActivities.class })
public abstract class AppTestCase {
	protected static final String DOCTOR_PHONE = "13800000001";
	protected static final String PASSWORD = "123456";
	protected static BackendServer server;

	@Before
	public void startBackend() {
		if (server == null) {
			server = BackendServer.start(0);
		}
		server.reset();
		System.setProperty("server.address", server.address());
		LoginCallBack.userInfo = null;
		BaseActivity.activatedActivity = null;
	}

	/** Lets the test's own requests and picture loads answer now, so none lands in the next test. */
	@After
	public void finishBackgroundWork() {
		settle();
		LoginCallBack.userInfo = null;
	}

	/** Waits until no request or picture load is under way and their answers have been handled. */
	protected static void settle() {
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("xUtils-")));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background requests post their answers there). */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for the next activity the given one starts and returns its intent. */
	protected static Intent waitForStarted(Activity from) {
		Intent[] found = new Intent[1];
		waitFor(() -> (found[0] = shadowOf(from).getNextStartedActivity()) != null);
		return found[0];
	}

	protected static void waitForToast(String text) {
		waitFor(() -> ShadowToast.showedToast(text));
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Checks a tab button of the main screen's radio group (the doctor home has shortcuts with the same ids). */
	protected static void checkTab(MainActivity main, int id) {
		main.findViewById(R.id.main_tab_group).findViewById(id).performClick();
	}

	/** A finger drag on a view, from one height to another. */
	protected static void pull(View v, float fromY, float toY) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 50, toY, 0));
	}

	protected static String str(int id, Object... args) {
		Context c = RuntimeEnvironment.getApplication();
		return args.length == 0 ? c.getString(id) : c.getString(id, args);
	}

	/** Starts the activity an intent names, as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T launch(Intent intent) {
		try {
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the app from its launcher with the guide already seen; returns the welcome screen two seconds on. */
	protected static FirstScreenActivity firstScreen() {
		SharedPreferenceUtils.setParam(RuntimeEnvironment.getApplication(), "guide_activity1", "false");
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		FirstScreenActivity first = launch(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return first;
	}

	/** Starts the app from its launcher with the guide already seen; returns the screen the welcome screen opens. */
	protected static Activity startApp() {
		return launch(waitForStarted(firstScreen()));
	}

	/** The address of a loopback port where nothing listens. */
	protected static String closedAddress() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return "http://127.0.0.1:" + s.getLocalPort();
		}
	}

	/** Lets the requests under way be answered (the answers not yet handled), then cuts the app off from the server. */
	protected static void cutOffAfterAnswers() throws Exception {
		while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("xUtils-"))) {
			Thread.sleep(20);
		}
		System.setProperty("server.address", closedAddress());
	}

	/** Types the phone and password on the login screen and taps login. */
	protected static void typeLogin(Activity login, String phone, String password) {
		((EditText) login.findViewById(R.id.phoneNumText)).setText(phone);
		((EditText) login.findViewById(R.id.passwordText)).setText(password);
		login.findViewById(R.id.loginBtn).performClick();
	}

	/** Logs in through the app's login screen and returns the main screen it opens. */
	protected static MainActivity login(String phone, String password) {
		Activity login = startApp();
		typeLogin(login, phone, password);
		return launch(waitForStarted(login));
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSandboxActivities {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
