/*
 * Robolectric tests for the consult tab, the consult detail screen, the image pager and push
 * broadcasts, run as the logged-in doctor. The server starts each test with three consults listed
 * for this doctor; the first one, "c1", holds a question and two replies. consultTab logs in and
 * stores the main screen and the tab's embedded list activity in fields. items, tap, loadMore and
 * swipe read that list, so consultTab must run before them. Waits run the main looper until the
 * app's background requests have answered and redrawn the views.
 */
package cn.lorlelia.lorlelia.doctor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11 (consultations) and 12 (push messages), from the consult tab after login. */
public class ConsultTest extends AppTestCase {
	/**
	 * Set by consultTab or login in each test and read by the helpers below.
	 */
	private MainActivity main;
	private ConsultListActivity list;

	@Test
	public void listOpensDetailAndReplyReloadsList() {
		consultTab();
		// Pulling up at the end of the list shows the load-more footer, which hides once the
		// request has answered.
		View footer = loadMore();
		waitFor(() -> footer.getVisibility() == View.GONE);
		String[] names = { "李华", "赵强", "李华" }, titles = { "胸口偶尔刺痛", "降压药怎么吃", "感冒咳嗽" };
		int[] states = { R.string.consult_new_ask, R.string.consult_replied, R.string.consult_finished };
		// Finished consults are shown in gray; new and replied ones are shown in the main blue.
		int[] colours = { R.color.main_blue, R.color.main_blue, R.color.gray };
		for (int i = 0; i < 3; i++) {
			View item = items().getChildAt(i);
			assertEquals(names[i], text(item, R.id.userName));
			assertEquals(titles[i], text(item, R.id.consultTitle));
			assertEquals(str(states[i]), text(item, R.id.consultStatus));
			assertEquals(list.getColor(colours[i]), ((TextView) item.findViewById(R.id.consultStatus)).getCurrentTextColor());
		}
		// Keeps the intent that opened the detail so it can be fed back to the list as a result.
		Intent request = tap(0);
		ConsultDetailActivity detail = open(request);
		assertEquals("李华", text(detail, R.id.patientName));
		assertEquals("胸口偶尔刺痛", text(detail, R.id.consultDetailTitle));
		assertEquals(List.of("最近一周胸口偶尔刺痛，附上心电图。", "心电图基本正常，疼痛持续多久？", "每次几秒钟。"), texts(detail));
		((EditText) detail.findViewById(R.id.replyText)).setText("请做个运动心电图。");
		detail.findViewById(R.id.sendBtn).performClick();
		waitFor(() -> texts(detail).size() == 4);
		assertEquals("请做个运动心电图。", texts(detail).get(3));
		// The server's replyList does not include the question, so the new reply is its third
		// entry (index 2) while on screen it is the fourth text.
		assertEquals("请做个运动心电图。", server.consult("c1").getAsJsonArray("replyList").get(2).getAsJsonObject().get("content").getAsString());
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		// Delivering RESULT_OK to the list makes it reload; it still shows three rows, so
		// reloading replaces the rows and does not append them.
		shadowOf(list).receiveResult(request, Activity.RESULT_OK, null);
		waitFor(() -> str(R.string.consult_replied).equals(text(items().getChildAt(0), R.id.consultStatus)));
		assertEquals(3, items().getChildCount());
	}

	@Test
	public void refreshMorePicturesFinishedAndUnsentReplies() throws Exception {
		consultTab();
		// pull down shows a patient's new question in c2, pull up adds nothing (one page); empty and failed replies change nothing
		HttpURLConnection c = (HttpURLConnection) new URL(server.address() + "/api/user/consult/send").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write("{\"replyTo\":\"c2\",\"sendType\":1,\"content\":\"x\"}".getBytes("UTF-8"));
		}
		assertEquals(200, c.getResponseCode());
		// A drag from y=100 down to y=400 refreshes the list, and row 1 ("c2") then shows the
		// new-ask status.
		swipe(100, 400);
		waitFor(() -> str(R.string.consult_new_ask).equals(text(items().getChildAt(1), R.id.consultStatus)));
		View footer = loadMore();
		// While the page request is in flight, the footer is visible and reads loading_more.
		assertEquals(str(R.string.loading_more), ((TextView) footer).getText().toString());
		assertEquals(View.VISIBLE, footer.getVisibility());
		waitFor(() -> footer.getVisibility() == View.GONE);
		// Only one page exists, so loading more leaves three rows.
		assertEquals(3, items().getChildCount());

		ConsultDetailActivity finished = open(tap(2));
		// A finished consult hides the reply area.
		assertEquals(View.GONE, finished.findViewById(R.id.replyLayout).getVisibility());

		ConsultDetailActivity detail = open(tap(0));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.replyLayout).getVisibility());
		// Sending with an empty reply box; the checks after the image pager confirm that nothing
		// was sent.
		detail.findViewById(R.id.sendBtn).performClick();
		ViewGroup pics = detail.findViewById(R.id.picLayout);
		assertEquals(2, pics.getChildCount());
		((ViewGroup) pics.getChildAt(0)).getChildAt(0).performClick();
		Intent pager = shadowOf(detail).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
		assertEquals(2, pager.getStringArrayExtra("urlArray").length);
		assertEquals(pager.getStringArrayExtra("urlArray")[0], pager.getStringExtra("url"));
		ImagePagerActivity images = launch(pager);
		assertEquals("1/2", text(images, R.id.pagerIndex));
		// Tapping the image moves the pager from 1/2 to 2/2.
		images.findViewById(R.id.pagerImage).performClick();
		assertEquals("2/2", text(images, R.id.pagerIndex));
		assertEquals(3, texts(detail).size());
		assertEquals(2, server.consult("c1").getAsJsonArray("replyList").size());
		// The empty send left three texts on screen and two replies on the server, and the
		// detail's result stays RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());

		// A guid unknown to the server yields the not-found toast both on load and on send.
		ConsultDetailActivity unknown = launch(new Intent(list, ConsultDetailActivity.class).putExtra("consultGuid", "c9"));
		waitForToast("咨询不存在");
		// Resets toasts so the second wait needs a new toast produced by the send.
		ShadowToast.reset();
		((EditText) unknown.findViewById(R.id.replyText)).setText("在吗");
		unknown.findViewById(R.id.sendBtn).performClick();
		waitForToast("咨询不存在");
		assertEquals(List.of(), texts(unknown));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(unknown).getResultCode());
	}

	@Test
	public void pushMessagesReachHomeAndOpenConsult() {
		main = login(DOCTOR_PHONE, PASSWORD);
		// The user-centre tab hosts the doctor home screen, whose name field is filled by a
		// request.
		DoctorAuthInfoActivity home = (DoctorAuthInfoActivity) main.getLocalActivityManager().getActivity("userCenter");
		waitFor(() -> text(home, R.id.doctorName).length() > 0);
		// A waiting count of 3 shows the badge with "3" and a toast that contains the count.
		push("{\"waitingNum\": 3}");
		assertEquals("3", text(home, R.id.waitingNum));
		assertEquals(View.VISIBLE, home.findViewById(R.id.waitingNum).getVisibility());
		assertEquals(str(R.string.video_queue_not_empty, "3"), ShadowToast.getTextOfLatestToast());
		// A message that is not JSON must not stop the next message from being handled; a count of
		// 0 hides the badge.
		push("not json");
		push("{\"waitingNum\": 0}");
		assertEquals(View.GONE, home.findViewById(R.id.waitingNum).getVisibility());

		// the notification of a reply to c1 opens it scrolled to the bottom
		ConsultDetailActivity detail = launch(new Intent(main, ConsultDetailActivity.class)
				.putExtra(XGPushManager.EXTRA_CUSTOM_CONTENT, "{\"guid\": \"c1\"}"));
		waitFor(() -> texts(detail).size() == 3);
		assertEquals("胸口偶尔刺痛", text(detail, R.id.consultDetailTitle));
		ScrollView sv = detail.findViewById(R.id.consultScrollView);
		// Running one second of posted tasks and then computeScroll finishes the scroll, leaving
		// scrollY at content height minus view height, which is the bottom.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		sv.computeScroll();
		assertEquals(sv.getChildAt(0).getHeight() - sv.getHeight(), sv.getScrollY());
		// A pushed reply for the open consult "c1" is appended, while one for "c2" is ignored by
		// this screen.
		push("{\"replyTo\": \"c1\", \"content\": \"还是疼\"}");
		push("{\"replyTo\": \"c2\", \"content\": \"别的咨询\"}");
		assertEquals(List.of("最近一周胸口偶尔刺痛，附上心电图。", "心电图基本正常，疼痛持续多久？", "每次几秒钟。", "还是疼"), texts(detail));
	}

	private void consultTab() {
		main = login(DOCTOR_PHONE, PASSWORD);
		main.findViewById(R.id.consultTab).performClick();
		list = (ConsultListActivity) main.getLocalActivityManager().getActivity("consult");
		// Waits for the three rows the server returns for this doctor.
		waitFor(() -> items().getChildCount() == 3);
	}

	private ViewGroup items() {
		return list.findViewById(R.id.consultListLayout);
	}

	private Intent tap(int i) {
		// Clicks row i and checks that it started the detail screen.
		items().getChildAt(i).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(ConsultDetailActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	private static ConsultDetailActivity open(Intent intent) {
		ConsultDetailActivity detail = launch(intent);
		// Waits for more than one text, so the consult's messages have loaded and not just an
		// empty layout.
		waitFor(() -> texts(detail).size() > 1);
		return detail;
	}

	/** Pulls up at the end of the list; returns the load-more footer. */
	private View loadMore() {
		// Child 1 of the swipe layout is scrolled to its end so that the upward drag counts as
		// loading more; the footer is the layout's last child.
		ViewGroup swipe = list.findViewById(R.id.swipeLayout);
		swipe.getChildAt(1).scrollTo(0, 10000);
		swipe(400, 100);
		return swipe.getChildAt(swipe.getChildCount() - 1);
	}

	private void swipe(float fromY, float toY) {
		pull(list.findViewById(R.id.swipeLayout), fromY, toY);
	}

	private static void push(String json) {
		// Sends the push-message broadcast to this app's package only, with the JSON in "content",
		// then idles the looper so the receiver has run before returning.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("content", json));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> texts(Activity detail) {
		List<String> texts = new ArrayList<>();
		ViewGroup layout = detail.findViewById(R.id.consultDetailLayout);
		// Rows without a consultContent view, or with an empty one, are skipped, so the list holds
		// only the visible message texts in screen order.
		for (int i = 0; i < layout.getChildCount(); i++) {
			TextView t = layout.getChildAt(i).findViewById(R.id.consultContent);
			if (t != null && t.length() > 0) {
				texts.add(t.getText().toString());
			}
		}
		return texts;
	}
}
