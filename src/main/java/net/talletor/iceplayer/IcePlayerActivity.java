/*
 * Runs a full-screen video player that browses storage folders, decodes a chosen file into one
 * private temporary file with IceDecoder, and plays that file in a VideoView. onCreate reads the
 * "IcePlayer" preferences for settings, the license, the browse root and the last video. A license
 * parsed against the WiFi MAC address yields the auth code the decoder uses. A nonzero code starts
 * a server check, and LogPoster handles the reply. A daemon timer saves the playback position and
 * emulates fast-forward by seeking. Regaining focus resumes the last video, and the layout
 * switches between windowed and full screen by replacing the VideoView's layout params.
 */
package net.talletor.iceplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class IcePlayerActivity extends Activity {
	VideoView vw;
	ListView iceList;
	TextView tip, _title;
	/**
	 * Used by getStorageDirectories to split an absolute path and read its last folder name.
	 */
	private static final Pattern DIR_SEPARATOR = Pattern.compile("/");

	/**
	 * Every decoded video is written under this one name in getFilesDir(), and playVideo always
	 * points the player at it rather than at the chosen file.
	 */
	private static String TMP_VIDEO = "ipl2.pat";

	/**
	 * Browsing root: the up button stops here, and settingHandler strips this path from the
	 * current folder.
	 */
	private IceFile SD_ROOT;

	/**
	 * currentParent is the folder on screen and currentFiles its entries in list order, so a list
	 * position indexes currentFiles directly.
	 */
	File currentParent, currentFiles[];
	private GestureDetector gd;
	MediaController mc;
	Dialog noticeDialog;
	Timer timer;

	/**
	 * When true, playVideo only shows a toast and restoreVideo does nothing.
	 */
	private boolean isExpired = false;
	private String _licStr = "";
	/**
	 * _authCode 0 means no usable license; _curPosition is the millisecond position applied in
	 * onPrepared and refreshed by the timer.
	 */
	private int _authCode = 0, _curPosition = 1;
	private boolean _screenFill = false, _autoFull=false, _fastForward=false;
	private String _bdata = null;
	private AudioManager _am;
	/**
	 * _isFull makes list clicks ignored and turns the first back press into leaving full screen;
	 * _welcomed limits restoreVideo to one successful run.
	 */
	private boolean _isFull = false, _welcomed = false, _isTiming = false;
	/**
	 * Speed multiplier minus one, set by the spinner; 0 means normal playback.
	 */
	private int _spZoom = 0;
	Spinner speed;
	private List<String> splist = new ArrayList<String>();

	private IceLicense _iceLic;
	/**
	 * Time in ms of the last back press; a second press within 2000 ms exits.
	 */
	private static long back_pressed; // for double pressed exit

	private LogPoster _logPoster;
	SharedPreferences pref;
	SharedPreferences.Editor editor;

	/**
	 * Parsed as yyyy-MM-dd by getIsExpired, so any moment after its local midnight counts as
	 * expired.
	 */
	private static String EXPIRED_DATE = "2027-03-04";

	/**
	 * Step order matters: pref must exist before the ban check and loadSettings, and _fastForward
	 * is read later when the spinner visibility is set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ice_player);

		pref = getSharedPreferences("IcePlayer", MODE_PRIVATE);
		editor = pref.edit();

		// A ban stored by destroyMe closes the activity at start.
		if (pref.getBoolean("Banned", false)) {
			finish();
		}

		loadSettings();

		// SpinnerSelectedListener parses the first character of each label, so every label must
		// begin with a single digit.
		splist.add("1x");
		splist.add("2x");
		splist.add("3x");
		splist.add("4x");
		splist.add("6x");

		iceList = (ListView) findViewById(R.id.icelist);
		vw = (VideoView) findViewById(R.id.video);
		mc = new MediaController(this);
		// Links view and controller both ways so the controller's buttons drive this VideoView.
		vw.setMediaController(mc);
		mc.setMediaPlayer(vw);

		tip = (TextView) findViewById(R.id.tip);
		speed = (Spinner) findViewById(R.id.spSpinner);
		_title = (TextView) findViewById(R.id.appName);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, splist);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		speed.setAdapter(adapter);
		speed.setOnItemSelectedListener(new SpinnerSelectedListener());

		// Intercept video view long click
		vw.setOnLongClickListener(new OnLongClickListenerImpl());
		
		// An expired build disables the list and hides the video, but the rest of setup still
		// runs.
		isExpired = getIsExpired();
		if (isExpired) {
			expiredHandler();
		}

		vw.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				toWindow();
				iceList.setEnabled(true);
			}
		});

		// parseLic ties the stored license to this device's WiFi MAC; the result becomes the
		// decoder's auth code.
		_licStr = pref.getString("License", "");

		_iceLic = new IceLicense();
		_authCode = _iceLic.parseLic(_licStr,
				iceutil.getLocalMacAddressFromWifiInfo(this), this);

		_logPoster = new LogPoster(this);

		// With no usable license the stored value is replaced by a notice text; otherwise the
		// server is asked about this user.
		if (_authCode == 0) {
			editor.putString("License", "==尚无可用许可！==");
			editor.commit();
		} else {
			checkLogin();
		}
		
		IceFile root = null;

		// First attempt: the saved RootDir relative to the canonical form of /storage.
		try {
			SD_ROOT = new IceFile("/storage");
			root = new IceFile(SD_ROOT.getCanonicalPath() + "/" + pref.getString("RootDir", ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		// A saved RootDir that does not exist falls back to the storage root itself.
		if (!root.exists()) root = SD_ROOT;
		
		currentFiles = root.listDirsAndIces();
		
		try {
			// Fewer than 4 entries under /storage makes the primary external storage the root
			// instead; e.g. 2 entries rebuild both roots from
			// Environment.getExternalStorageDirectory().
			if (currentFiles.length < 4) {
				SD_ROOT = new IceFile(Environment.getExternalStorageDirectory().getCanonicalPath());
				root = new IceFile(SD_ROOT.getCanonicalPath() + "/" + pref.getString("RootDir", ""));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!root.exists()) root = SD_ROOT;

		currentParent = root;
		currentFiles = root.listDirsAndIces();

		inflateListView(currentFiles);

		iceList.setOnItemClickListener(new OnIceClickListener());

		// Climbs one level per click but never above SD_ROOT; canonical paths are compared so
		// symlinked spellings of the root still match.
		Button parent = (Button) findViewById(R.id.upButton);
		parent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View source) {
				try {
					if (!currentParent.getCanonicalPath().equals(SD_ROOT.getCanonicalPath()) ) {
						currentParent = currentParent.getParentFile();
						currentFiles = (new IceFile(currentParent.getAbsolutePath())).listDirsAndIces();
						inflateListView(currentFiles);
					} 
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		// A double tap goes full screen; touches reach the detector through onTouchEvent.
		gd = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						toFullScreen();
						return false;
					}

				});

		// 初始化音频管理器
		_am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		if (_fastForward) speed.setVisibility(View.VISIBLE);
		
		timer = new Timer(true);
		// Runs every 100 ms after a 1 s delay on a daemon timer thread until onDestroy cancels it.
		// Each tick while playing adds _spZoom * 100 ms to the position, so a tick covers about
		// (_spZoom + 1) * 100 ms: 6x gives _spZoom 5, +500 ms per tick, about six times normal speed.
		timer.schedule(new TimerTask() {
			// Tick counter: the first save happens on the tenth playing tick, after which it
			// resets to 1 and is bumped to 2, so later saves come every ninth tick, roughly once
			// per second.
			private int dur = 1;
			@Override
			public void run() {
				if (vw.isPlaying()) {
					_curPosition = vw.getCurrentPosition();
					if (dur % 10 == 0) {
						editor.putInt("LastTime", _curPosition);
						editor.commit();
						dur = 1;
					}

					if (_spZoom > 0) {
						vw.seekTo(_curPosition + _spZoom * 100);
					}
					dur += 1;
				}
			}
		}, 1000, 100);

		// onPrepared applies the position set by playVideo or restoreVideo; only positive values
		// seek, and fresh videos pass 1 ms.
		vw.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {

				if (_curPosition > 0)
					vw.seekTo(_curPosition);
			}

		});

	}

	/**
	 * Builds the list from environment variables: the primary path (physical, or emulated with a
	 * user id), then every secondary path split on File.pathSeparator.
	 */
	public List<String> getStorageDirectories() {
		// Final set of paths
		List<String> rv = new ArrayList<String>();
		// Primary physical SD-CARD (not emulated)
		final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
		// All Secondary SD-CARDs (all exclude primary) separated by
		// ":"
		final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
		// Primary emulated SD-CARD
		final String rawEmulatedStorageTarget = System
				.getenv("EMULATED_STORAGE_TARGET");
		if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
			// Device has physical external storage; use plain paths.
			if (TextUtils.isEmpty(rawExternalStorage)) {
				// EXTERNAL_STORAGE undefined; falling back to default.
				rv.add("/storage/sdcard0");
			} else {
				rv.add(rawExternalStorage);
			}
		} else {
			// Device has emulated storage; external storage paths should have
			// userId burned into them.
			final String rawUserId;
			// Below API 17 no user id is appended.
			if (Build.VERSION.SDK_INT < 17) {
				rawUserId = "";
			} else {
				final String path = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				// E.g. /storage/emulated/0 gives a last folder of "0", which is numeric, so the
				// result is the target plus "/0"; a last folder such as "sdcard" gives no id.
				final String[] folders = DIR_SEPARATOR.split(path);
				final String lastFolder = folders[folders.length - 1];
				boolean isDigit = false;
				try {
		               Integer.valueOf(lastFolder);
		               isDigit = true;
				} catch (NumberFormatException e) {
				}
				rawUserId = isDigit ? lastFolder : "";
			}
			// /storage/emulated/0[1,2,...]
			if (TextUtils.isEmpty(rawUserId)) {
				rv.add(rawEmulatedStorageTarget);
			} else {
				rv.add(rawEmulatedStorageTarget + File.separator + rawUserId);
			}
		}
		// Add all secondary storages
		if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
			// All Secondary SD-CARDs splited into array
			final String[] rawSecondaryStorages = rawSecondaryStoragesStr
					.split(File.pathSeparator);
			Collections.addAll(rv, rawSecondaryStorages);
		}
		return rv;
	}

	/**
	 * Returns the first child of /storage whose lowercased name contains "usb" and that is
	 * executable (searchable), then tries two fixed paths; returns null when none match.
	 */
	public File getUsbDrive() {
		File parent = new File("/storage");
		try {
			for (File f : parent.listFiles()) {
				if (f.exists() && f.getName().toLowerCase().contains("usb") && f.canExecute()) {
					return f;
				}
			}
		} catch (Exception e) { }

		parent = new File("/mnt/sdcard/usbStorage");
		if (parent.exists() && parent.canExecute()) {
			return parent;
		}

		parent = new File("/mnt/sdcard/usb_storage");
		if (parent.exists() && parent.canExecute()) {
			return parent;
		}

		return null;
	}

	/**
	 * 直接调用方法,获取内部存储卡的SDCARD路径
	 */
	public String getInnerSDCardPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * 通过执行mount命令来获取
	 */
	public List<String> getExtSDCardPath() {
		List<String> lResult = new ArrayList<String>();
		// The internal path always comes first; any failure of the mount command leaves just this
		// entry.
		lResult.add(getInnerSDCardPath());
		try {
			Runtime rt = Runtime.getRuntime();
			Process proc = rt.exec("mount");
			InputStream is = proc.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			String line;
			BufferedReader br = new BufferedReader(isr);
			while ((line = br.readLine()) != null) {
				// For each mount line containing extSdCard, the second space-separated field is
				// taken as the mount point and kept only if it is a directory.
				if (line.contains("extSdCard")) {
					String [] arr = line.split(" ");
					String path = arr[1];
					File file = new File(path);
					if (file.isDirectory()) {
						lResult.add(path);
					}
				}
			}
			isr.close();
		} catch (Exception e) {
		}
		return lResult;
	}
	
	protected void loadSettings() {
		_screenFill = pref.getBoolean("ScreenFill", false);
		_autoFull = pref.getBoolean("AutoFull", false);
		_fastForward = pref.getBoolean("FastForward", false);
	}

	/**
	 * Cancelling stops the timer thread, which would otherwise keep polling and seeking vw.
	 */
	@Override
	protected void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on every focus gain; _welcomed keeps the restore to one successful run.
		if (hasFocus) {
			restoreVideo();
		}
	}

	/**
	 * Reopens the last video's folder and prepares the video without autoplay at the saved
	 * LastTime (default 1). If nothing was saved, the welcome clip plays instead. If a saved path
	 * no longer exists, nothing happens and _welcomed stays false, so the next focus gain tries
	 * again.
	 */
	private void restoreVideo() {
		if (!_welcomed && !isExpired) {
			String lv = pref.getString("LastVideo", null);
			if (lv != null) {
				IceFile cf = new IceFile(lv);
				if (cf.exists()) {
					currentParent = cf.getParentFile();
					currentFiles = (new IceFile(currentParent.getAbsolutePath()))
							.listDirsAndIces();
					inflateListView(currentFiles);
					_curPosition = pref.getInt("LastTime", 1);
					playVideo(cf.getAbsolutePath(), false, _curPosition);
					_welcomed = true;
				}

			} else {
				welcome();
			}
		}
	}

	/**
	 * Stores the chosen path as LastVideo but plays the decoded temp file; msec is held for
	 * onPrepared, and with autoplay false the video is only prepared.
	 */
	private void playVideo(String path, boolean autoplay, int msec) {
		if (isExpired) {
			Toast.makeText(getBaseContext(), "请先更新版本再使用！", Toast.LENGTH_SHORT)
					.show();
		} else {
			editor.putString("LastVideo", path);
			editor.commit();
			File tmpfile = new File(this.getFilesDir(), TMP_VIDEO);
			vw.setEnabled(true);
			vw.setVisibility(View.VISIBLE);
			mc.setVisibility(View.VISIBLE);

			vw.setVideoPath(tmpfile.getAbsolutePath());
			_curPosition = msec;

			if (autoplay) {
				if (_autoFull) toFullScreen();
				vw.start();
			}
		}
	}

	/**
	 * Plays the bundled raw clip with the controller hidden.
	 */
	private void welcome() {
		String uri = "android.resource://" + getPackageName() + "/"
				+ R.raw.welcome;
		vw.setVideoURI(Uri.parse(uri));
		mc.setVisibility(View.GONE);
		vw.start();
		_welcomed = true;
	}

	/**
	 * Presses at t and t+1500 ms exit; a second press at t+2500 ms instead shows the toast again,
	 * or leaves full screen if the video is full. The time is recorded on every press.
	 */
	@Override
	public void onBackPressed() {
		if (back_pressed + 2000 > System.currentTimeMillis())
			super.onBackPressed();
		else {
			if (_isFull)
				toWindow();
			else
				Toast.makeText(getBaseContext(), "再按一次退出!",
						Toast.LENGTH_SHORT).show();
		}
		back_pressed = System.currentTimeMillis();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ice_player, menu);
		return true;
	}

	/**
	 * Folders show their name; files show their name up to the last dot, so "clip.part.x" appears
	 * as "clip.part".
	 */
	private void inflateListView(File[] files) {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < files.length; i++) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			if (files[i].isDirectory()) {
				listItem.put("icon", R.drawable.folder);
				listItem.put("fileName", files[i].getName());
				listItems.add(listItem);
			} else {
				String fname = files[i].getName();
				listItem.put("icon", R.drawable.file);
				listItem.put("fileName", fname.substring(0,
						fname.lastIndexOf(".")));
				listItems.add(listItem);
			}
		}
		
		// The keys map by position onto the icon and file_name views of R.layout.line.
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItems,
				R.layout.line, new String[] { "icon", "fileName" },
				new int[] { R.id.icon, R.id.file_name });
		

		iceList.setAdapter(simpleAdapter);
	}

	/**
	 * Saves the current folder relative to SD_ROOT before opening IceSetting; e.g. root
	 * /storage/emulated/0 and folder /storage/emulated/0/Movies/A store "/Movies/A".
	 */
	public void settingHandler(View source) {
		try {
			editor.putString("CurrentDir", currentParent.getCanonicalPath().replace(SD_ROOT.getCanonicalPath(), ""));
		} catch (IOException e) {
			e.printStackTrace();
		}
		editor.commit();
		Intent intent = new Intent();
		intent.setClass(this, IceSetting.class);
		startActivity(intent);
	}

	/**
	 * A parse failure counts as not expired.
	 */
	private boolean getIsExpired() {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		Date today = new Date();
		Date dd;
		try {
			dd = fmt.parse(EXPIRED_DATE);
			if (today.getTime() > dd.getTime()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void expiredHandler() {
		iceList.setEnabled(false);
		vw.setEnabled(false);
		vw.setVisibility(View.INVISIBLE);

		tip.setText("版本太旧了，请到设置对话框更新新版本再使用");
		tip.setVisibility(View.VISIBLE);
	}

	/**
	 * The ScreenFill setting picks stretching to the whole screen; otherwise a 4:3 box is used.
	 */
	private void toFullScreen() {
		if (!_screenFill) 
			toScaleFill();
		else
			toFill();
	}
	
	/**
	 * Fits a 4:3 box to the display. E.g. 1920x1080: nwid is 1440, and 1920 > 1440, so the box is
	 * 1440x1080. At 800x1280: nwid is 1706, so the height becomes 600 and the box is 800x600.
	 */
	private void toScaleFill() {
		_isFull = true;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int wid = dm.widthPixels;
		int ht = dm.heightPixels;
		int nwid = ht*4/3;
		int nht = wid*3/4;
		
		if (wid>nwid) wid = nwid;
		else ht = nht;
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(wid, ht);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		vw.setLayoutParams(layoutParams);

		iceList.setEnabled(false);
	}

	/**
	 * Pins the video to all four parent edges, ignoring aspect ratio.
	 */
	private void toFill() {
		_isFull = true;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		vw.setLayoutParams(layoutParams);

		iceList.setEnabled(false);
	}

	/**
	 * Puts the video back to the right of the title and re-enables the list.
	 */
	private void toWindow() {
		_isFull = false;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.appName);
		vw.setLayoutParams(layoutParams);

		iceList.setEnabled(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gd.onTouchEvent(event);
	}

	private void checkLogin() {
		// Signal 0x120 routes the server reply to the matching branch in LogPoster.resultHandler.
		_logPoster.post("iplayer.php", 0, "&cUSER=" + _iceLic.uid, 0x120);
	}

	/**
	 * Clears the license and sets Banned, so the next onCreate finishes immediately.
	 */
	private void destroyMe() {
		editor.putString("License", "");
		editor.putBoolean("Banned", true);
		editor.putBoolean("Approved", false);
		editor.commit();
		finish();
	}

	private void firstRun() {
		AlertDialog.Builder builder = new Builder(this);
		builder.setTitle("正版验证");

		// When online, the check is started, and a normal server reply later dismisses this dialog
		// in LogPoster.
		if (!GetPostUtil.isNetworkAvailable(this)) {
			builder.setMessage("第一次正常使用前，请保存联网状态进行正版验证。。。");
		} else {
			builder.setMessage("第一次正常使用前，需要联网进行正版验证，请稍候。。。");
			checkLogin();
		}

		noticeDialog = builder.create();
		noticeDialog.show();
	}

	private void showCaching() {
		AlertDialog.Builder builder = new Builder(this);
		builder.setTitle("视频解码");
		builder.setMessage("视频解码中，过程可能会需要几秒到十几秒，请稍候。。。");
		noticeDialog = builder.create();
	}

	/**
	 * One decoder per listener, built with the _authCode known when the listener is created, which
	 * happens after parseLic in onCreate.
	 */
	private class OnIceClickListener implements OnItemClickListener {
		IceDecoder decoder = new IceDecoder(_authCode);

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Clicks are ignored while full screen.
			if (!_isFull) {
				File curfile = currentFiles[position];
				if (curfile.isFile()) { // Play file

					iceList.setEnabled(false);
					// attach rejects files the decoder does not accept; the list is re-enabled on
					// both paths.
					if (decoder.attach(curfile)) {
						final String path = curfile.getAbsolutePath();
						// Decoding runs off the UI thread and writes TMP_VIDEO before playVideo points
						// the player at it, so this order must stay. The list stays disabled till then.
						new Thread() {
							@Override
							public void run() {
								final boolean decoded = decoder.decodeToPriv(TMP_VIDEO, IcePlayerActivity.this);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (decoded) {
											playVideo(path, true, 1);
										} else {
											Toast.makeText(IcePlayerActivity.this,
													"抱歉，您的许可没有获得播放本视频的授权！",
													Toast.LENGTH_SHORT).show();
										}
										iceList.setEnabled(true);
									}
								});
							}
						}.start();
					} else {
						Toast.makeText(IcePlayerActivity.this, "不是有效的无维网视频文件",
								Toast.LENGTH_SHORT).show();
						iceList.setEnabled(true);
					}
				} else {
					// A folder is entered only if it lists at least one entry; otherwise the view
					// stays where it is.
					File[] tmp = (new IceFile(
							currentFiles[position].getAbsolutePath()))
							.listDirsAndIces();

					if (tmp == null || tmp.length == 0) {
						Toast.makeText(IcePlayerActivity.this,
								"当前路径不可访问或该路径下没有文件", Toast.LENGTH_SHORT)
								.show();
					} else {
						currentParent = currentFiles[position];
						currentFiles = tmp;
						inflateListView(currentFiles);
					}
				}
			}
		}
	}

	/**
	 * Consumes long clicks on the video so nothing else reacts to them.
	 */
	private class OnLongClickListenerImpl implements OnLongClickListener {
		@Override
		public boolean onLongClick(View arg0) {
			return true;
		}
	}
	
	private class IceHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
		}
	}

	/**
	 * Checks the reply to signal 0x120 in a fixed order: DESTROY bans the install; otherwise
	 * EXPIRED shows an update dialog, with FORCED choosing the download dialog; any other reply
	 * dismisses a showing notice dialog.
	 */
	private class LogPoster extends IcePoster {
		public LogPoster(Context context) {
			super(context);
		}

		@Override
		protected void resultHandler(int signal) {
			if (signal == 0x120) {
				_bdata = getBackData();
				if (_bdata != null) {
					if (_bdata.indexOf("DESTROY=yes") != -1) {
						destroyMe();
					} else if (_bdata.indexOf("EXPIRED=yes") != -1) {
						UpdateManager um = new UpdateManager(
								IcePlayerActivity.this);
						if (_bdata.indexOf("FORCED=yes") != -1) {
							um.showDownloadDialog();
						} else {
							um.showNoticeDialog();
						}
					} else {
						if (noticeDialog != null) {
							if (noticeDialog.isShowing()) {
								noticeDialog.dismiss();
							}
						}
					}
				}
			}
		}
	}

	private class SpinnerSelectedListener implements OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

			// E.g. "4x" gives 4 and _spZoom 3, and "6x" gives 5. Above 1x, music volume is muted;
			// back at 1x it is set to two thirds of the maximum, e.g. 10 of 15.
			int zoom = Integer.parseInt(speed.getSelectedItem().toString()
					.substring(0, 1));
			_spZoom = zoom - 1;
			if (_spZoom > 0) {
				_am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			} else {
				_am.setStreamVolume(AudioManager.STREAM_MUSIC, _am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 2 / 3, 0);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
	
	/**
	 * Lists the mount points whose device field contains "vold"; returns null if /proc/mounts
	 * cannot be read.
	 */
	public static List<String> getStorageList() throws IOException {
		File mounts = new File("/proc/mounts");
		if (!mounts.canRead()) return null;
		List<String> list = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(mounts)));
		String lines;
		while ((lines = reader.readLine()) != null) {
			String[] parts = lines.split("\\s+");
			if (parts.length >= 2 && parts[0].contains("vold")) {
				list.add(parts[1]);
			}
		}
		reader.close();
		return list;
	}
	
	/**
	 * Returns the first such mount point, or null when none exists or the file is unreadable.
	 */
	public static String getStorage() throws IOException {
		File mounts = new File("/proc/mounts");
		if (!mounts.canRead()) return null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(mounts)));
		String lines;
		while ((lines = reader.readLine()) != null) {
			String[] parts = lines.split("\\s+");
			if (parts.length >= 2 && parts[0].contains("vold")) {
				reader.close();
				return parts[1];
			}
		}
		reader.close();
		return null;
	}
}
