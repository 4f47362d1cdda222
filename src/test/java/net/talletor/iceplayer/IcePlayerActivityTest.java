/*
 * Drives IcePlayerActivity under Robolectric, with external storage redirected to a temporary
 * folder and the IcePlayer preferences preset. It covers the start-up window, the folder browser,
 * refusing bad or unlicensed files, resuming the last video, full screen, speed control, the
 * settings button and storage lookups. start builds the activity, gives it focus and drains the
 * main looper, and rows reads the list adapter back as names, with a trailing slash for folders.
 */
package net.talletor.iceplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class IcePlayerActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File root;
	private SharedPreferences pref;
	private ActivityController<IcePlayerActivity> controller;

	@Before
	public void setUp() throws Exception {
		// Canonical, so the path equals currentParent even if the temporary folder sits behind a
		// symlink.
		root = tmp.getRoot().getCanonicalFile();
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		// The same preference file the activity reads, so tests can preset or inspect its values.
		pref = RuntimeEnvironment.getApplication().getSharedPreferences("IcePlayer", Context.MODE_PRIVATE);
	}

	/**
	 * Creates the parent folders and writes size zero bytes: enough to be listed, but not a valid
	 * .ice file.
	 */
	private File file(String path, int size) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[size]);
		}
		return f;
	}

	private IcePlayerActivity start() {
		controller = Robolectric.buildActivity(IcePlayerActivity.class).setup();
		// Focus and an idle main looper let work posted after resume, such as resuming the last
		// video, run before the test looks.
		controller.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private List<String> rows(IcePlayerActivity a) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < a.iceList.getAdapter().getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) a.iceList.getAdapter().getItem(i);
			// Folder rows are recognised by their folder icon, not by their name.
			names.add(row.get("fileName") + (row.get("icon").equals(R.drawable.folder) ? "/" : ""));
		}
		return names;
	}

	private void click(IcePlayerActivity a, int position) {
		a.iceList.performItemClick(null, position, position);
	}

	private ShadowVideoView video(IcePlayerActivity a) {
		return shadowOf(a.vw);
	}

	@Test
	public void startShowsWindowAndPlaysWelcomeOnFirstRun() {
		IcePlayerActivity a = start();
		assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertNull(a.getActionBar());
		assertEquals("ICE播放器", a._title.getText().toString());
		assertNotNull(a.findViewById(R.id.upButton));
		assertEquals(View.GONE, a.speed.getVisibility());
		assertEquals(View.GONE, a.tip.getVisibility());
		assertEquals("android.resource://net.talletor.iceplayer/" + R.raw.welcome, video(a).getVideoURIString());
		assertEquals(ShadowVideoView.START, video(a).getCurrentVideoState());
		PopupMenu menu = new PopupMenu(a, a.iceList);
		assertTrue(a.onCreateOptionsMenu(menu.getMenu()));
		assertNotNull(menu.getMenu().findItem(R.id.action_settings));
	}

	@Test
	public void savedOptionsShowSpeedAndBanCloses() {
		pref.edit().putBoolean("FastForward", true).commit();
		assertEquals(View.VISIBLE, start().speed.getVisibility());
		pref.edit().putBoolean("Banned", true).commit();
		// A saved ban makes the activity finish as it starts.
		assertTrue(start().isFinishing());
	}

	@Test
	public void browseListsFoldersThenIceFilesAndWalksTheTree() throws Exception {
		file("b.ice", 10);
		file("A.ICE", 10);
		file("notes.txt", 10);
		file("zoo/deep/c.ice", 10);
		file("apple/d.ice", 10);
		new File(root, "empty").mkdir();
		IcePlayerActivity a = start();
		// Folders come first, then .ice files in either letter case shown without extension;
		// notes.txt is left out and the empty folder is still listed.
		assertEquals(List.of("apple/", "empty/", "zoo/", "A", "b"), rows(a));

		// Row 1 is empty/, which gives the toast and leaves the five rows in place.
		click(a, 1);
		assertEquals("当前路径不可访问或该路径下没有文件", ShadowToast.getTextOfLatestToast());
		assertEquals(5, rows(a).size());

		click(a, 2);
		click(a, 0);
		assertEquals(List.of("c"), rows(a));
		View up = a.findViewById(R.id.upButton);
		up.performClick();
		assertEquals(List.of("deep/"), rows(a));
		// From zoo/deep the first press showed zoo; the second press returns to root and the third
		// keeps the list at root.
		up.performClick();
		up.performClick();
		assertEquals(root, a.currentParent);
		assertEquals(5, rows(a).size());
	}

	@Test
	public void playRefusesFilesThatAreNoIceAndUnlicensedIce() throws Exception {
		// The rows are random, short and valid: a 5000-byte and a 100-byte file of zeros, then a
		// real .ice for course 0 with no licence saved.
		file("random.ice", 5000);
		file("short.ice", 100);
		File ice = IceDecoderTest.iceFile(new File(root, "valid.ice"), 197509085, 0, new byte[4000]);
		IcePlayerActivity a = start();
		for (int i = 0; i < 2; i++) {
			ShadowToast.reset();
			click(a, i);
			assertEquals("不是有效的无维网视频文件", ShadowToast.getTextOfLatestToast());
			assertTrue(a.iceList.isEnabled());
		}
		click(a, 2);
		// The list stays disabled while the file is checked; the loop idles the main looper until
		// the list comes back or 5 s pass.
		assertFalse(a.iceList.isEnabled());
		long end = System.currentTimeMillis() + 5000;
		while (!a.iceList.isEnabled() && System.currentTimeMillis() < end)
			shadowOf(Looper.getMainLooper()).idle();
		assertEquals("抱歉，您的许可没有获得播放本视频的授权！", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(a.getFilesDir(), "ipl2.pat").exists());
		assertNotEquals(ice.getAbsolutePath(), pref.getString("LastVideo", null));
	}

	@Test
	public void focusResumesLastVideoAndTimerSavesPosition() throws Exception {
		File last = file("course/lesson.ice", 10);
		file("course/other.ice", 10);
		// A saved last video at 4200 ms makes start open its folder and load the private decoded
		// copy without playing it.
		pref.edit().putString("LastVideo", last.getAbsolutePath()).putInt("LastTime", 4200).commit();
		IcePlayerActivity a = start();
		assertEquals(List.of("lesson", "other"), rows(a));
		assertEquals(new File(a.getFilesDir(), "ipl2.pat").getAbsolutePath(), video(a).getVideoPath());
		assertFalse(a.vw.isPlaying());
		// Preparing seeks to the saved position.
		video(a).getOnPreparedListener().onPrepared(null);
		assertEquals(4200, a.vw.getCurrentPosition());

		a.vw.seekTo(7300);
		a.vw.start();
		long end = System.currentTimeMillis() + 5000;
		// The loop only sleeps and never idles the main looper, so the position must be saved
		// without main-thread messages running.
		while (pref.getInt("LastTime", 0) != 7300 && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals(7300, pref.getInt("LastTime", 0));

		controller.pause().stop().destroy();
		a.vw.seekTo(9100);
		Thread.sleep(2000);
		// After destroy the saver has stopped, so the 9100 position two seconds later is never
		// stored.
		assertEquals(7300, pref.getInt("LastTime", 0));
	}

	private void doubleTap(IcePlayerActivity a) {
		long t = SystemClock.uptimeMillis();
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		// The second down, 150 ms after the first, completes a double tap.
		a.onTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	@Test
	public void fullScreenAndBack() throws Exception {
		IcePlayerActivity a = start();
		doubleTap(a);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) a.vw.getLayoutParams();
		int w = a.getResources().getDisplayMetrics().widthPixels;
		assertEquals(w, lp.width);
		// Full screen fits the width at 4:3, for example 480 wide gives 360 high, and the list is
		// locked.
		assertEquals(w * 3 / 4, lp.height);
		assertFalse(a.iceList.isEnabled());

		a.onBackPressed();
		lp = (RelativeLayout.LayoutParams) a.vw.getLayoutParams();
		// The first back leaves full screen and puts the video right of the app name again; the
		// second back exits.
		assertEquals(R.id.appName, lp.getRules()[RelativeLayout.RIGHT_OF]);
		assertTrue(a.iceList.isEnabled());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());

		// Waits past the two-press interval, so the next back counts as a first press and only
		// shows the toast.
		Thread.sleep(2100);
		a = start();
		a.onBackPressed();
		assertEquals("再按一次退出!", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		// With ScreenFill saved, full screen fills both ways, and finishing the video undoes it.
		pref.edit().putBoolean("ScreenFill", true).commit();
		a = start();
		doubleTap(a);
		lp = (RelativeLayout.LayoutParams) a.vw.getLayoutParams();
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, lp.width);
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, lp.height);
		video(a).getOnCompletionListener().onCompletion(null);
		assertEquals(RelativeLayout.LayoutParams.WRAP_CONTENT, a.vw.getLayoutParams().width);
		assertTrue(a.iceList.isEnabled());
	}

	@Test
	public void speedMutesAndSkipsAheadThenOneRestoresVolume() throws Exception {
		pref.edit().putBoolean("FastForward", true).commit();
		IcePlayerActivity a = start();
		AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		a.speed.setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		// Speed choice 4 mutes music, and playback from 1000 ms must pass 2000 ms within 5 s.
		assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		a.vw.seekTo(1000);
		a.vw.start();
		long end = System.currentTimeMillis() + 5000;
		while (a.vw.getCurrentPosition() < 2000 && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue(a.vw.getCurrentPosition() >= 2000);

		a.speed.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Choice 0 restores two thirds of the maximum volume, for example a maximum of 15 gives
		// 10.
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 2 / 3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void settingsButtonSavesCurrentFolderAndOpensSettings() throws Exception {
		file("course/lesson.ice", 10);
		IcePlayerActivity a = start();
		click(a, 0);
		a.findViewById(R.id.setButton).performClick();
		assertEquals("/course", pref.getString("CurrentDir", null));
		assertEquals(IceSetting.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void storageLookUps() throws Exception {
		IcePlayerActivity a = start();
		// Under Robolectric the inner card and the first external card are the redirected root, no
		// USB drive is found, and the static storage list is empty.
		assertEquals(root.getPath(), a.getInnerSDCardPath());
		assertEquals(root.getPath(), a.getExtSDCardPath().get(0));
		assertNull(a.getUsbDrive());
		assertFalse(a.getStorageDirectories().isEmpty());
		assertTrue(IcePlayerActivity.getStorageList().isEmpty());
		assertNull(IcePlayerActivity.getStorage());
	}
}
