/*
 * Drives the launch path under Robolectric: the first SplashActivity start goes to GuideActivity,
 * whose start button stores the guide flag and opens FirstScreenActivity. A second splash start
 * then reads that stored flag and goes straight to FirstScreenActivity. The steps must run in this
 * order, because the later launch depends on the preference written by the earlier guide click.
 */
package cn.lorlelia.lorlelia.doctor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.lorlelia.lorlelia.doctor.utils.SharedPreferenceUtils;

/** Launch and the README's start command: JKApplication, then the manifest's launcher SplashActivity. */
public class LaunchTest extends AppTestCase {

	@Test
	public void firstLaunchShowsGuideThenLaterLaunchesGoStraightOn() {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());

		GuideActivity guide = launch(next);
		guide.findViewById(R.id.guideStartBtn).performClick();
		assertEquals("false", SharedPreferenceUtils.getParam(guide, "guide_activity1", ""));
		next = shadowOf(guide).getNextStartedActivity();
		assertEquals(FirstScreenActivity.class.getName(), next.getComponent().getClassName());
		// no stored user: two seconds later the login screen opens
		FirstScreenActivity first = launch(next);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		System.out.println("Screen: " + shadowOf(first).getNextStartedActivity().getComponent().getShortClassName());

		// This fresh splash sees the "false" guide flag written by the click above and skips the
		// guide.
		splash = Robolectric.setupActivity(SplashActivity.class);
		assertEquals(FirstScreenActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
