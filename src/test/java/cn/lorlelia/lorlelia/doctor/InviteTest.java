/*
 * Robolectric tests for the about-us and invite screens, opened from the main screen's left menu
 * after login. Native graphics mode makes the generated QR code PNG hold real pixels, which the
 * test decodes with ZXing. The menu helper opens the menu, clicks an entry and returns the intent
 * it started; it needs the main field set by login first.
 */
package cn.lorlelia.lorlelia.doctor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.lorlelia.lorlelia.doctor.utils.QRCodeUtil;

/** Jobs 15 (about us) and 16 (invite QR code), from the left menu after login. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InviteTest extends AppTestCase {
	/**
	 * Set by login in each test and read by menu.
	 */
	private MainActivity main;

	@Test
	public void aboutUsShowsVersionAndOpensItsPages() {
		// The server's latest version name, "1.0", is the value the about screen is expected to
		// show.
		server.setLatestVersion(1, "1.0");
		main = login(DOCTOR_PHONE, PASSWORD);
		AboutusActivity about = launch(menu(R.id.aboutusLayout));
		assertEquals("1.0", text(about.findViewById(R.id.appVersion)));
		int[] entries = { R.id.aboutProtocolLayout, R.id.aboutIntroLayout, R.id.aboutContactLayout };
		int[] titles = { R.string.protocol, R.string.company_intro, R.string.contact_us };
		// Path suffixes appended to the fixed base URL that each page must load.
		String[] urls = { "doctorAgreement.do", "aboutusContent.do#jk-intro", "aboutusContent.do#jk-swlx" };
		for (int i = 0; i < 3; i++) {
			about.findViewById(entries[i]).performClick();
			AboutusWebviewActivity page = launch(shadowOf(about).getNextStartedActivity());
			Dialog loading = ShadowDialog.getLatestDialog();
			WebView web = page.findViewById(R.id.aboutusWebView);
			assertEquals("https://www.health-app.example/" + urls[i], shadowOf(web).getLastLoadedUrl());
			assertEquals(str(titles[i]), text(page.findViewById(R.id.titleText)));
			assertTrue(loading.isShowing());
			// The WebView does not really load the page in this test, so the client's
			// onPageFinished is called directly to close the loading dialog.
			shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
			assertFalse(loading.isShowing());
		}
	}

	@Test
	public void inviteShowsCodeAndQrCopiesAndShares() throws Exception {
		server.setLatestVersion(1, "1.0");
		main = login(DOCTOR_PHONE, PASSWORD);
		QrcodeActivity qr = launch(menu(R.id.inviteLayout));
		Dialog creating = ShadowDialog.getLatestDialog();
		assertEquals(str(R.string.my_invite_code, "AB12CD"), text(qr.findViewById(R.id.inviteCode)));
		// The QR code is cached as a PNG named after the user's guid followed by "qrcode.png".
		File png = new File(QRCodeUtil.getInstance(qr).getCacheDir(), "u-doctor1qrcode.png");
		// The code is created in the background; the dialog closes when the file has been written.
		waitFor(() -> !creating.isShowing());
		byte[] bytes = Files.readAllBytes(png.toPath());
		// The first four bytes must be the PNG signature.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(bytes, 4));
		Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] px = new int[w * h];
		bmp.getPixels(px, 0, w, 0, 0, w, h);
		// Decodes the pixels as a QR code; the link it holds must carry the invite code.
		String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
		assertTrue(link, link.contains("inviteCode=AB12CD"));

		// Gives the file an old timestamp; if it is unchanged at the end, reopening the screen
		// reused the cached file and did not rewrite it.
		png.setLastModified(1000000L);
		qr = launch(menu(R.id.inviteLayout));
		qr.findViewById(R.id.inviteCodeBtn).performClick();
		ClipboardManager clip = (ClipboardManager) qr.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("AB12CD", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(str(R.string.invite_code_copied), ShadowToast.getTextOfLatestToast());
		// With the target app not installed, each share button ends with the not-installed toast
		// after its request; waiting on the toast count catches the toast even when its text
		// repeats.
		for (int button : new int[] { R.id.shareWeixinBtn, R.id.sharePengYouQuanBtn }) {
			int shown = ShadowToast.shownToastCount();
			qr.findViewById(button).performClick();
			waitFor(() -> ShadowToast.shownToastCount() > shown);
			assertEquals(str(R.string.weixin_uninstalled), ShadowToast.getTextOfLatestToast());
		}
		// an answer that is no JSON object (an error page) also falls back to the local texts
		HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		page.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 0);
			try (OutputStream out = ex.getResponseBody()) {
				out.write("busy".getBytes());
			}
		});
		page.start();
		System.setProperty("server.address", "http://127.0.0.1:" + page.getAddress().getPort());
		ShadowToast.reset();
		qr.findViewById(R.id.shareWeixinBtn).performClick();
		waitForToast(str(R.string.weixin_uninstalled));
		page.stop(0);
		assertEquals(1000000L, png.lastModified());
	}

	private Intent menu(int entry) {
		// Opens the side menu, clicks the entry and returns the intent that the click started.
		main.findViewById(R.id.menuIcon).performClick();
		main.findViewById(entry).performClick();
		return shadowOf((android.app.Activity) main).getNextStartedActivity();
	}

	private static String text(android.view.View v) {
		return ((TextView) v).getText().toString();
	}
}
