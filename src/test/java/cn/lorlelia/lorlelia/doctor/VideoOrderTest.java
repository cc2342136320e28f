/*
 * Runs video visits from the waiting queue, video orders, the case record and prescriptions
 * against the test server, then checks both the screens and the server's stored orders, cases and
 * prescriptions. visit() is the shared starting path: it logs in, takes the first waiting patient
 * (case k1) into the room, hangs up and returns the intent for the case screen, which the case and
 * prescription tests then launch. Because these steps change the server queue and case k1, each
 * test starts its own visit instead of reusing another test's state. The remaining helpers switch
 * tabs, fill case fields, drive the drug dialog and read order rows.
 */
package cn.lorlelia.lorlelia.doctor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 (video visit from the queue), 10 (orders), 13 (case record) and 14 (prescription). */
public class VideoOrderTest extends AppTestCase {
	/**
	 * A broadcast with this action and av_error_result 1 makes the home report a failed video
	 * login.
	 */
	private static final String START = "cn.lorlelia.lorlelia.ACTION_START_CONTEXT_COMPLETE";

	@Test
	public void videoVisitFromQueueOpensRoomThenCaseRecord() {
		visit();
	}

	@Test
	public void videoVisitTimeoutLoginErrorAndEmptyQueue() {
		MainActivity main = login(DOCTOR_PHONE, PASSWORD);
		DoctorAuthInfoActivity home = home(main);
		TextView count = home.findViewById(R.id.waitingNum);
		waitFor(() -> "2".contentEquals(count.getText()));
		// the doctor leaves the home while signing in: the SDK's answer is missed and the 8 s timeout speaks
		home.findViewById(R.id.authButton).performClick();
		checkTab(main, R.id.consultTab);
		waitFor(() -> {
			// Each poll advances the main looper by one second of scheduled time, so the 8 s
			// timeout fires after about eight polls.
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
			return ShadowToast.showedToast(str(R.string.notify_network_error));
		});
		checkTab(main, R.id.userCenterTab);
		// After the missed attempt the queue is one shorter: 2 becomes 1.
		waitFor(() -> "1".contentEquals(count.getText()));
		home.sendBroadcast(new Intent(START).putExtra("av_error_result", 1));
		waitForToast(str(R.string.av_login_error));
		// This time the room opens, taking the last waiting patient.
		home.findViewById(R.id.authButton).performClick();
		assertEquals(AvActivity.class.getName(), waitForStarted(home).getComponent().getClassName());
		// Switching away and back refreshes the home; with nobody waiting, the count view is
		// hidden rather than showing 0.
		checkTab(main, R.id.consultTab);
		checkTab(main, R.id.userCenterTab);
		waitFor(() -> count.getVisibility() == View.GONE);
		home.findViewById(R.id.authButton).performClick();
		waitForToast(str(R.string.no_video_waiting));
	}

	@Test
	public void confirmedVideoOrderEntersRoomIsFinishedAndOpensDetail() {
		OrderListActivity orders = orders(login(DOCTOR_PHONE, PASSWORD));
		ViewGroup list = orders.findViewById(R.id.orderListLayout);
		// The first page lists ten orders newest first in this fixed status sequence; rows 3 and 4
		// are the two Confirmed orders.
		assertEquals("New,New,New,Confirmed,Confirmed,Paid,Paid,Done,Done,Rated,", statuses(list));
		// Status colours depend on the status: New rows use main_blue, and a Done row (index 7)
		// uses black2.
		assertEquals(color(orders, R.color.main_blue), status(list.getChildAt(0)).getCurrentTextColor());
		assertEquals(color(orders, R.color.black2), status(list.getChildAt(7)).getCurrentTextColor());
		View o04 = list.getChildAt(3);
		// Only o04's row offers the room button; the other Confirmed row has it hidden.
		assertEquals(View.GONE, list.getChildAt(4).findViewById(R.id.enterRoomBtn).getVisibility());
		o04.findViewById(R.id.enterRoomBtn).performClick();
		Intent av = waitForStarted(orders);
		assertEquals(AvActivity.class.getName(), av.getComponent().getClassName());
		// Order visits pass the order's relationId 1001, the user guid u-doctor1 as selfIdentifier
		// and the order guid o04 as caseGuid, unlike visit(), which passes the doctor guid and
		// case k1.
		assertEquals(1001, av.getIntExtra("relationId", 0));
		assertEquals("u-doctor1", av.getStringExtra("selfIdentifier"));
		assertEquals("d-doctor1", av.getStringExtra("doctorGuid"));
		assertEquals("o04", av.getStringExtra("caseGuid"));
		assertNull(av.getStringExtra("caseJson"));
		Activity room = launch(av);
		room.findViewById(R.id.hangUpBtn).performClick();
		// The list has been rebuilt once row 3 is a new view object while the count stays at ten.
		waitFor(() -> list.getChildCount() == 10 && list.getChildAt(3) != o04);
		assertTrue(room.isFinishing());
		// No case screen follows an order visit.
		assertNull(shadowOf(room).getNextStartedActivity());

		list.getChildAt(3).findViewById(R.id.finishVideoOrderBtn).performClick();
		// Finishing an order needs a confirmation; the list is reloaded afterwards, and the row
		// then reads Done.
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		waitFor(() -> list.getChildCount() == 10 && "Done".contentEquals(status(list.getChildAt(3)).getText()));
		// The server keeps the Done state as status 4.
		assertEquals(4, server.order("o04").get("status").getAsInt());
		assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.enterRoomBtn).getVisibility());

		// Clicking the row itself opens the detail screen for that order guid.
		list.getChildAt(3).performClick();
		Intent open = waitForStarted(orders);
		assertEquals("o04", open.getStringExtra("orderGuid"));
		OrderDetailActivity detail = launch(open);
		View v = detail.getWindow().getDecorView();
		waitFor(() -> "Done".contentEquals(text(v, R.id.orderStatus)));
		assertEquals("赵强", text(v, R.id.patientName));
		// The price is the currency sign followed by the amount as a float string, 50.0.
		assertEquals(str(R.string.currency_sign) + "50.0", text(v, R.id.price));
		// The expected text is formatted in the JVM's default time zone, so this check holds
		// whatever zone the test runs in.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(1717270000000L), text(v, R.id.createTime));
	}

	@Test
	public void orderFiltersRefreshAndLoadMoreToLastPage() throws Exception {
		OrderListActivity orders = orders(login(DOCTOR_PHONE, PASSWORD));
		ViewGroup list = orders.findViewById(R.id.orderListLayout);
		ViewGroup swipe = orders.findViewById(R.id.swipeLayout);
		// Each filter reloads the list with only that status: 3 New, 2 Confirmed and 2 Paid.
		orders.findViewById(R.id.newOrder).performClick();
		waitFor(() -> "New,New,New,".equals(statuses(list)));
		orders.findViewById(R.id.confirmedOrder).performClick();
		waitFor(() -> "Confirmed,Confirmed,".equals(statuses(list)));
		orders.findViewById(R.id.payedOrder).performClick();
		waitFor(() -> "Paid,Paid,".equals(statuses(list)));
		orders.findViewById(R.id.allOrder).performClick();
		waitFor(() -> list.getChildCount() == 10);
		// pull down at the top: the "refreshing" header shows until page 1 is loaded again
		View first = list.getChildAt(0);
		// A downward drag at the top of the list starts a refresh.
		pull(swipe, 10, 400);
		assertEquals(View.VISIBLE, swipe.getChildAt(0).getVisibility());
		// A new first-row view shows that page 1 was rebuilt; the header (the swipe layout's first
		// child) hides once loading ends.
		waitFor(() -> list.getChildCount() == 10 && list.getChildAt(0) != first && swipe.getChildAt(0).getVisibility() == View.GONE);
		// a failed load of page 2 ends the footer and leaves page 2 to the next pull
		((ScrollView) list.getParent()).scrollTo(0, 100000);
		// With server.address pointing at a closed address the page 2 request fails; the address
		// is restored before the retry.
		System.setProperty("server.address", closedAddress());
		pull(swipe, 400, 10);
		waitForToast(str(R.string.http_error));
		// After the failure the footer, which is the swipe layout's last child, is hidden.
		assertEquals(View.GONE, swipe.getChildAt(swipe.getChildCount() - 1).getVisibility());
		System.setProperty("server.address", server.address());
		pull(swipe, 400, 10);
		// The retry asks for page 2 again and appends its two orders: 10 + 2 = 12.
		waitFor(() -> list.getChildCount() == 12);
		assertEquals("New,New,New,Confirmed,Confirmed,Paid,Paid,Done,Done,Rated,Rated,Canceled,", statuses(list));
		// A Canceled row is shown in red.
		assertEquals(color(orders, R.color.red), status(list.getChildAt(11)).getCurrentTextColor());
		((ScrollView) list.getParent()).scrollTo(0, 100000);
		// A further pull past the last page loads nothing: the last_page toast appears, the list
		// stays at 12 rows and the footer hides again.
		pull(swipe, 400, 10);
		waitForToast(str(R.string.last_page));
		assertEquals(12, list.getChildCount());
		assertEquals(View.GONE, swipe.getChildAt(swipe.getChildCount() - 1).getVisibility());
	}

	@Test
	public void caseRecordRequiresFieldsThenIsSaved() {
		ConsultCaseActivity c = launch(visit());
		View v = c.getWindow().getDecorView();
		assertEquals("李华", text(v, R.id.patientName));
		assertEquals("34", text(v, R.id.patientAge));
		assertEquals(str(R.string.gender_female), text(v, R.id.gender));
		assertEquals(str(R.string.married), text(v, R.id.married));
		assertEquals("青霉素", text(v, R.id.allergy));
		assertEquals("胸闷两周", text(v, R.id.chiefComplaint));
		c.findViewById(R.id.submitCase).performClick();
		assertTrue(ShadowToast.showedToast(str(R.string.input_required)));
		// an incomplete record is not saved, and the screen stays with what was typed
		assertFalse(c.isFinishing());
		// The case taken off the queue is stored on the server with a null diagnosis, and it stays
		// null until a complete record is submitted.
		assertTrue(server.savedCase("k1").get("diagnosis").isJsonNull());
		fill(c);
		c.findViewById(R.id.submitCase).performClick();
		// A complete record is saved and the screen closes; the server's copy of case k1 then
		// holds every typed field.
		waitFor(c::isFinishing);
		JsonObject saved = server.savedCase("k1");
		assertEquals("胸闷两周", saved.get("chiefComplaint").getAsString());
		assertEquals("既往体健", saved.get("historyPast").getAsString());
		assertEquals("加重三天", saved.get("historyPresent").getAsString());
		assertEquals("低盐饮食", saved.get("advise").getAsString());
		assertEquals("冠心病", saved.get("diagnosis").getAsString());
	}

	@Test
	public void prescriptionDrugsEditedSubmittedAndBackReopensCase() {
		PrescriptionDetailActivity p = prescribe(launch(visit()));
		p.onBackPressed();
		Intent back = waitForStarted(p);
		assertEquals(ConsultCaseActivity.class.getName(), back.getComponent().getClassName());
		// The case JSON passed back already includes the diagnosis typed before leaving.
		assertTrue(back.getStringExtra("caseJson").contains("冠心病"));
		assertTrue(p.isFinishing());

		p = prescribe(launch(back));
		p.findViewById(R.id.submitPrescriptionBtn).performClick();
		// An empty drug list is refused before any dialog is involved.
		assertTrue(ShadowToast.showedToast(str(R.string.drug_required)));
		// Leaving the count blank is refused, and the dialog stays open so it can be completed.
		Dialog d = drug(p, -1, "阿司匹林", "", "每日一次");
		assertTrue(ShadowToast.showedToast(str(R.string.input_required)));
		assertTrue(d.isShowing());
		((TextView) d.findViewById(R.id.drugCount)).setText("30片");
		d.findViewById(R.id.saveDrug).performClick();
		assertFalse(d.isShowing());
		drug(p, -1, "硝酸甘油", "10片", "含服");
		// Editing row 0 with only a count leaves the name and instruction unchanged.
		drug(p, 0, null, "60片", null);
		ViewGroup drugs = p.findViewById(R.id.drugLayout);
		assertEquals("60片", text(drugs.getChildAt(0), R.id.drugCount));
		// Row numbers shown in the list start at 1, so the second row reads "2".
		assertEquals("2", text(drugs.getChildAt(1), R.id.drugID));
		drugs.getChildAt(1).performClick();
		// Deleting needs the row's dialog and then a confirmation.
		ShadowDialog.getLatestDialog().findViewById(R.id.deleteBtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertEquals(2, drugs.getChildCount());
		assertEquals("阿司匹林", text(drugs.getChildAt(0), R.id.drugName));

		p.findViewById(R.id.submitPrescriptionBtn).performClick();
		waitFor(p::isFinishing);
		// Exactly one prescription reaches the server, with only the first drug and its edited
		// count.
		assertEquals(1, server.prescriptions().size());
		JsonObject saved = server.prescriptions().get(0).getAsJsonObject();
		// Only the ID's shape is checked, since its value changes from run to run.
		assertTrue(saved.get("prescriptionID").getAsString().matches("\\d{13}"));
		assertEquals("[{\"drugName\":\"阿司匹林\",\"drugCount\":\"60片\",\"instruction\":\"每日一次\"}]",
				saved.getAsJsonArray("prescriptionDrugList").toString().replaceAll(",\"(guid|prescriptionGuid)\":\"\\w+\"", ""));
		// The saved case is linked to the new prescription through its prescriptionGuid.
		assertEquals(saved.get("guid"), server.savedCase("k1").get("prescriptionGuid"));
	}

	/** Video visit: login, take the first waiting patient into the room, hang up; returns the case screen's intent. */
	private static Intent visit() {
		DoctorAuthInfoActivity home = home(login(DOCTOR_PHONE, PASSWORD));
		// Waiting for the count of 2 ensures that the queue has loaded before the auth button is
		// clicked.
		waitFor(() -> "2".contentEquals(((TextView) home.findViewById(R.id.waitingNum)).getText()));
		home.findViewById(R.id.authButton).performClick();
		Intent av = waitForStarted(home);
		assertEquals(AvActivity.class.getName(), av.getComponent().getClassName());
		// Queue visits pass the first queued case: relationId 3001, the doctor guid as both
		// identifiers and case k1.
		assertEquals(3001, av.getIntExtra("relationId", 0));
		assertEquals("d-doctor1", av.getStringExtra("selfIdentifier"));
		assertEquals("d-doctor1", av.getStringExtra("doctorGuid"));
		assertEquals("k1", av.getStringExtra("caseGuid"));
		String caseJson = av.getStringExtra("caseJson");
		assertTrue(caseJson.contains("\"guid\":\"k1\""));
		Activity room = launch(av);
		room.findViewById(R.id.hangUpBtn).performClick();
		// Hanging up a queue visit opens the case screen with the same case JSON the room
		// received.
		Intent c = waitForStarted(room);
		assertEquals(ConsultCaseActivity.class.getName(), c.getComponent().getClassName());
		assertEquals(caseJson, c.getStringExtra("caseJson"));
		assertTrue(room.isFinishing());
		return c;
	}

	/**
	 * Fills the case, then asks for a prescription: the case is saved to the server first, then
	 * the prescription screen opens and the case screen finishes.
	 */
	private static PrescriptionDetailActivity prescribe(ConsultCaseActivity c) {
		fill(c);
		c.findViewById(R.id.makePrescription).performClick();
		Intent i = waitForStarted(c);
		assertEquals(PrescriptionDetailActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getStringExtra("caseJson").contains("冠心病"));
		assertEquals("冠心病", server.savedCase("k1").get("diagnosis").getAsString());
		assertTrue(c.isFinishing());
		return launch(i);
	}

	/**
	 * Types the four fields a case needs beyond the prefilled patient data; without them the
	 * submit is refused with input_required.
	 */
	private static void fill(Activity c) {
		((TextView) c.findViewById(R.id.historyPast)).setText("既往体健");
		((TextView) c.findViewById(R.id.historyPresent)).setText("加重三天");
		((TextView) c.findViewById(R.id.advise)).setText("低盐饮食");
		((TextView) c.findViewById(R.id.diagnosis)).setText("冠心病");
	}

	/** Opens the add (row -1) or edit dialog, types the non-null fields and saves. */
	private static Dialog drug(Activity p, int row, String name, String count, String use) {
		(row < 0 ? p.findViewById(R.id.addDrugBtn) : ((ViewGroup) p.findViewById(R.id.drugLayout)).getChildAt(row)).performClick();
		// The dialog just opened is the latest one shown. Null values leave that field as it is,
		// so an edit can change only the count; the saved dialog is returned so callers can check
		// whether it is still showing.
		Dialog d = ShadowDialog.getLatestDialog();
		String[] values = { name, count, use };
		int[] ids = { R.id.drugName, R.id.drugCount, R.id.instruction };
		for (int i = 0; i < 3; i++) {
			if (values[i] != null) {
				((TextView) d.findViewById(ids[i])).setText(values[i]);
			}
		}
		d.findViewById(R.id.saveDrug).performClick();
		return d;
	}

	/**
	 * The doctor home embedded in the "userCenter" tab.
	 */
	private static DoctorAuthInfoActivity home(MainActivity main) {
		return (DoctorAuthInfoActivity) main.getLocalActivityManager().getActivity("userCenter");
	}

	/**
	 * Selects the order tab and returns its activity only after the first page of ten rows is
	 * shown.
	 */
	private static OrderListActivity orders(MainActivity main) {
		checkTab(main, R.id.orderTab);
		OrderListActivity orders = (OrderListActivity) main.getLocalActivityManager().getActivity("order");
		waitFor(() -> ((ViewGroup) orders.findViewById(R.id.orderListLayout)).getChildCount() == 10);
		return orders;
	}

	private static TextView status(View row) {
		return row.findViewById(R.id.orderStatus);
	}

	/**
	 * Each row's status text followed by a comma, trailing comma included; three New rows give
	 * "New,New,New,".
	 */
	private static String statuses(ViewGroup list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			s.append(status(list.getChildAt(i)).getText()).append(',');
		}
		return s.toString();
	}

	/**
	 * Resolves a colour resource to the int that getCurrentTextColor returns.
	 */
	private static int color(Activity a, int id) {
		return a.getResources().getColor(id);
	}
}
