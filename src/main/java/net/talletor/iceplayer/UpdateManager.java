/*
 * checkUpdate compares the server's version number with the installed versionCode, and
 * showNoticeDialog offers the update. showDownloadDialog starts a background thread that saves the
 * package to external storage. The handler carries progress and the finished download back to its
 * own thread, where installApk runs. The download thread and the cancel button share _cancelUpdate
 * and _progressValue.
 */
package net.talletor.iceplayer;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateManager {
	private static final String APK_NAME = "iceplayer.apk";
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private Context _context;
	private Dialog _downloadDialog;
	private ProgressBar _progress;
	private int _progressValue;
	/**
	 * Set by the cancel button on the UI thread and read by the download thread on each loop,
	 * hence volatile.
	 */
	private volatile boolean _cancelUpdate = false;
	private File _apkFile = new File(Environment.getExternalStorageDirectory(), APK_NAME);

	/**
	 * Bound to the looper of the thread that builds the manager, so the download thread never
	 * touches the views directly.
	 */
	private Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DOWNLOAD) {
				_progress.setProgress(_progressValue);
			} else if (msg.what == DOWNLOAD_FINISH) {
				_downloadDialog.dismiss();
				installApk();
			}
		}
	};

	public UpdateManager(Context context) {
		_context = context;
	}

	/** 在当前线程向服务器查询最新版本，比已装的新则提示更新 */
	public void checkUpdate() {
		String reply = GetPostUtil.sendPost(IcePoster.BASE_URL + "update.php", "");
		// A null reply leaves pos at -1 and serverCode at 0, so no update is offered.
		int pos = reply == null ? -1 : reply.indexOf("version=");
		int serverCode = 0, versionCode = 0;
		try {
			// For the reply version=2&url=x, the tail from pos splits to version=2 and then to 2.
			if (pos != -1)
				serverCode = Integer.parseInt(reply.substring(pos).split("&")[0].split("=")[1].trim());
			versionCode = _context.getPackageManager().getPackageInfo(
					_context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A parse failure keeps both codes at 0 and falls through to the no-update toast.
		if (serverCode > versionCode) {
			showNoticeDialog();
		} else {
			Toast.makeText(_context, R.string.soft_update_no, Toast.LENGTH_SHORT).show();
		}
	}

	public void showNoticeDialog() {
		AlertDialog.Builder builder = new Builder(_context);
		builder.setTitle(R.string.soft_update_title);
		builder.setMessage(R.string.soft_update_info);
		builder.setPositiveButton(R.string.soft_update_updatebtn, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		builder.setNegativeButton(R.string.soft_update_later, null);
		builder.create().show();
	}

	public void showDownloadDialog() {
		AlertDialog.Builder builder = new Builder(_context);
		builder.setTitle(R.string.soft_updating);
		View v = LayoutInflater.from(_context).inflate(R.layout.softupdate_progress, null);
		_progress = (ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);
		builder.setNegativeButton(R.string.soft_update_cancel, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only raises the flag; the button itself closes the dialog, and the thread stops
				// at its next loop check.
				_cancelUpdate = true;
			}
		});
		_downloadDialog = builder.create();
		_downloadDialog.show();
		new Thread() {
			@Override
			public void run() {
				downloadApk();
			}
		}.start();
	}

	private void downloadApk() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(IcePoster.BASE_URL
					+ APK_NAME).openConnection();
			int length = conn.getContentLength();
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(_apkFile);
			byte[] buf = new byte[1024];
			int count = 0, len;
			// On cancel the loop exits without sending DOWNLOAD_FINISH, so no install starts and
			// the partial file is left on disk.
			while (!_cancelUpdate) {
				len = is.read(buf);
				if (len == -1) {
					_handler.sendEmptyMessage(DOWNLOAD_FINISH);
					break;
				}
				fos.write(buf, 0, len);
				count += len;
				// 100L keeps count*100 in long arithmetic; for example, 4096 of 300000 bytes gives
				// 1, and the last chunk gives 100.
				_progressValue = (int) (count * 100L / length);
				_handler.sendEmptyMessage(DOWNLOAD);
			}
			fos.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(_apkFile), "application/vnd.android.package-archive");
		// Needed when the context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		_context.startActivity(intent);
	}
}
