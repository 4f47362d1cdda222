/*
 * Tests the IceSetting screen against a local HTTP server reached through the JVM's HTTP proxy
 * properties. It covers showing and saving preferences, licence verify, apply and query, the
 * update check, and the update download with install or cancel. The server answers each script
 * from replies and records request bodies in posted. It serves apk in two parts, so a download can
 * be held midway.
 */
package net.talletor.iceplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IceSettingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	/** Replies of the vendor server by script name, and the bodies it was sent. */
	private final Map<String, String> replies = new HashMap<String, String>();
	private final Map<String, String> posted = new HashMap<String, String>();
	private final byte[] apk = new byte[300000];
	/**
	 * Released by cancelStopsDownload to let the server send the rest of apk.
	 */
	private final CountDownLatch apkHeld = new CountDownLatch(1);
	/**
	 * Read on the server thread, hence volatile.
	 */
	private volatile boolean holdApk = false;
	private SharedPreferences pref;

	@Before
	public void setUp() throws Exception {
		new Random(3).nextBytes(apk);
		ShadowEnvironment.setExternalStorageDirectory(tmp.getRoot().toPath());
		pref = RuntimeEnvironment.getApplication().getSharedPreferences("IcePlayer", Context.MODE_PRIVATE);
		// The default update reply; opening the screen checks for updates, and with version 1 the
		// tests expect the no-update toast.
		replies.put("update.php", "version=1");
		// Port 0 lets the system pick a free port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/iplayer/", exchange -> {
			// The request URI path after /iplayer/ names the script, for example update.php.
			String name = exchange.getRequestURI().getPath().replace("/iplayer/", "");
			posted.put(name, new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			OutputStream out = exchange.getResponseBody();
			try {
				if (name.equals("iceplayer.apk")) {
					// The full length is announced so the app's progress has a denominator; only
					// the first 4096 bytes go out before the optional hold.
					exchange.sendResponseHeaders(200, apk.length);
					out.write(apk, 0, 4096);
					out.flush();
					if (holdApk)
						apkHeld.await();
					out.write(apk, 4096, apk.length - 4096);
				} else {
					byte[] body = replies.getOrDefault(name, "").getBytes("UTF-8");
					exchange.sendResponseHeaders(200, body.length);
					out.write(body);
				}
			} catch (Exception e) {
				// the app stopped reading
			}
			exchange.close();
		});
		server.start();
		// HttpURLConnection sends plain-HTTP requests for any host to this proxy, so requests to
		// the app's server URL reach the local handler.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	@After
	public void tearDown() {
		server.stop(0);
		// Cleared so that later tests connect directly.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private IceSetting open() {
		ActivityController<IceSetting> c = Robolectric.buildActivity(IceSetting.class).setup();
		c.windowFocusChanged(true);
		return c.get();
	}

	private String text(IceSetting s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}

	/**
	 * Polls every 20 ms for up to 10 s, idling the main looper each time so handler messages from
	 * background threads run; fails if done is still false.
	 */
	private void waitFor(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private void noNetwork() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo then returns null, which isNetworkAvailable treats as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	@Test
	public void showsAndSavesSettings() {
		pref.edit().putString("RealName", "张三").putString("UserPhone", "13800000000").putString("RootDir", "/课程")
				.putString("License", "A1B2").putBoolean("AutoFull", true).commit();
		IceSetting s = open();
		assertEquals("张三", text(s, R.id.nameInput));
		assertEquals("13800000000", text(s, R.id.phoneInput));
		assertEquals("/课程", text(s, R.id.rootInput));
		assertEquals("A1B2", text(s, R.id.licInput));
		// Unchecked because ScreenFill was never saved.
		assertFalse(((CheckBox) s.findViewById(R.id.ckbFill)).isChecked());
		assertTrue(((CheckBox) s.findViewById(R.id.ckbAutoFull)).isChecked());
		assertTrue(text(s, R.id.macInput).matches("([A-F0-9]{2}-){5}[A-F0-9]{2}"));
		assertEquals("版本号: 107.1.0 发行日期: 2020.07.10", text(s, R.id.verView));

		// With no CurrentDir saved, the root field keeps its value; once one is saved it is copied
		// in and later saved as RootDir.
		s.rootHandler(null);
		assertEquals("/课程", text(s, R.id.rootInput));
		pref.edit().putString("CurrentDir", "/课程/第二章").commit();
		s.rootHandler(null);
		((CheckBox) s.findViewById(R.id.ckbFast)).setChecked(true);
		((TextView) s.findViewById(R.id.nameInput)).setText("李四");
		s.findViewById(R.id.btnSave).performClick();
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertEquals("/课程/第二章", pref.getString("RootDir", null));
		assertEquals("李四", pref.getString("RealName", null));
		assertTrue(pref.getBoolean("FastForward", false));
		// AutoFull keeps its loaded true value through the save.
		assertTrue(pref.getBoolean("AutoFull", false));
	}

	@Test
	public void verifyShowsNoValidLicence() {
		IceSetting s = open();
		assertEquals("没有有效的许可。", text(s, R.id.xResult));
		((TextView) s.findViewById(R.id.licInput)).setText("A1B2C3D4E5F6G7H8I9J0A1B2C3D4E5F6G7H8I9J0A1B2C3D4E5F6G7H8I9J0A1B2");
		((TextView) s.findViewById(R.id.xResult)).setText("");
		// xResult was blanked first, so seeing the message again proves verify ran for the
		// 64-character licence.
		s.findViewById(R.id.btnVerify).performClick();
		assertEquals("没有有效的许可。", text(s, R.id.xResult));
	}

	@Test
	public void applyForLicence() throws Exception {
		IceSetting s = open();
		((TextView) s.findViewById(R.id.nameInput)).setText("张三");
		replies.put("license.php", "success=no");
		s.findViewById(R.id.btnPost).performClick();
		// Posting runs off the main thread, with the button disabled until the reply arrives.
		assertFalse(s.findViewById(R.id.btnPost).isEnabled());
		waitFor(() -> s.findViewById(R.id.btnPost).isEnabled());
		// The form carries action 1, the shown MAC and the entered name.
		assertTrue(posted.get("license.php").contains("&action=1&identify=LICENSE&mac=" + text(s, R.id.macInput) + "&realname=张三&phone="));
		assertEquals("==尚无可用许可！==", text(s, R.id.licInput));

		replies.put("license.php", "success=yes");
		s.findViewById(R.id.btnPost).performClick();
		waitFor(() -> "申请提交成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("提交成功！", text(s, R.id.licInput));
		// After a successful application the button stays disabled.
		assertFalse(s.findViewById(R.id.btnPost).isEnabled());

		noNetwork();
		s.findViewById(R.id.btnPost).performClick();
		// Offline, the refusal toast appears at once.
		assertEquals("请先联网后再进行提交！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void queryForLicence() throws Exception {
		IceSetting s = open();
		ShadowToast.reset();
		s.findViewById(R.id.btnQuery).performClick();
		// The empty default reply counts as no licence found; action 13 marks a query.
		waitFor(() -> "抱歉，没查到可用许可！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(posted.get("license.php").contains("&action=13&"));

		replies.put("license.php", "success=yes&license=A1B2C3&uid=9");
		((TextView) s.findViewById(R.id.xResult)).setText("");
		s.findViewById(R.id.btnQuery).performClick();
		waitFor(() -> "恭喜你！查询到可用许可".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("A1B2C3", text(s, R.id.licInput));
		// A found licence fills licInput, and the verify result is refreshed.
		assertEquals("没有有效的许可。", text(s, R.id.xResult));
	}

	@Test
	public void checkForUpdate() {
		IceSetting s = open();
		// Opening the screen has already run the check: version 1 gives the no-update toast and no
		// dialog.
		assertEquals(s.getString(R.string.soft_update_no), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		replies.put("update.php", "version=2&url=x");
		// version 2 is newer, so the notice dialog opens.
		s.checkHandler(null);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		assertEquals(s.getString(R.string.soft_update_title), shadowOf(notice).getTitle());

		server.stop(0);
		ShadowToast.reset();
		open();
		// With the server stopped the reply is null, which reads as no update.
		assertEquals(s.getString(R.string.soft_update_no), ShadowToast.getTextOfLatestToast());

		noNetwork();
		s.checkHandler(null);
		assertEquals("请先联网后再进行操作！", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Accepts the update in the notice dialog and returns the progress dialog it opens.
	 */
	private AlertDialog startDownload() {
		replies.put("update.php", "version=2");
		open();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void downloadAndInstallUpdate() throws Exception {
		AlertDialog download = startDownload();
		ProgressBar bar = (ProgressBar) download.findViewById(R.id.update_progress);
		waitFor(() -> !download.isShowing());
		// A full transfer gives 300000 * 100 / 300000 = 100 before the finish message closes the
		// dialog and starts the install intent.
		assertEquals(100, bar.getProgress());
		File file = new File(tmp.getRoot(), "iceplayer.apk");
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(file.getAbsolutePath(), install.getData().getPath());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void cancelStopsDownload() throws Exception {
		holdApk = true;
		AlertDialog download = startDownload();
		ProgressBar bar = (ProgressBar) download.findViewById(R.id.update_progress);
		// The first 4096 bytes give progress 4096 * 100 / 300000 = 1, while the server holds back
		// the rest.
		waitFor(() -> bar.getProgress() > 0);
		download.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		apkHeld.countDown();
		// The download thread, blocked in read, resumes and then sees the cancel flag, so the file
		// ends shorter than apk and nothing is installed.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(download.isShowing());
		assertTrue(new File(tmp.getRoot(), "iceplayer.apk").length() < apk.length);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
