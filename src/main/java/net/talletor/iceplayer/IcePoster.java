/*
 * Sends a form-encoded POST to a script under BASE_URL on a background thread and hands the reply
 * back through a Handler. The constructor builds the shared parameters: hash, MAC, device ids,
 * timestamp and version numbers. post appends the action and the caller's parameters, stores the
 * script and signal, and starts the request only when the network is available. When the reply
 * arrives, IceHandler calls resultHandler, which subclasses can override, reading the reply
 * through getBackData.
 */
package net.talletor.iceplayer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class IcePoster {
	static final String BASE_URL = "http://www.player-vendor.example/iplayer/";
	private static final String HASH = "HASH_PLACEHOLDER";
	public static final int FIXED = 0;
	public static final int VERSION = 100;
	public static final int SIGNAL = 291;
	private Context _context;
	private Handler _handler;
	private String _params;
	private String _script;
	private int _signal;
	private String _backData;

	public IcePoster(Context context) {
		_context = context;
		// A Handler created here binds to the Looper of the constructing thread, so resultHandler
		// runs on that thread.
		_handler = new IceHandler();
		setCommonValues();
	}

	public void setScript(String script) {
		_script = script;
	}

	private void setCommonValues() {
		_params = "";
		_params += "&hash=" + HASH;
		String mac = iceutil.getLocalMacAddressFromWifiInfo(_context);
		_params += "&mac=" + mac;
		_params += "&cMAC=" + mac;
		_params += "&macs=" + mac;
		_params += "&SerialNumber=" + iceutil.getUniqueID(_context);
		_params += "&UniqueInfo=" + iceutil.getUniqueInfo(_context);

		_params += "&dateline=" + (int) (System.currentTimeMillis() / 1000);
		_params += "&reqstr=" + "000";
		_params += "&ip=" + "000";
		_params += "&Version=" + VERSION;

		int vno = 0;
		try {
			PackageInfo pi = _context.getPackageManager().getPackageInfo(
					"net.talletor.iceplayer", 0);
			vno = pi.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		_params += "&Release=" + vno;
		_params += "&Fixed=" + FIXED;
		// A version code of 12, for example, gives softVersion 100.12.0.
		_params += "&softVersion=" + VERSION + "." + vno + "." + FIXED;
	}

	public String getBackData() {
		return _backData;
	}

	public void post(String script, int action, String params, int signal) {
		// This appends to the shared string, so parameters from earlier posts on the same instance
		// stay in it.
		_params += "&action=" + action + params;
		setScript(script);
		_signal = signal;
		if (!GetPostUtil.isNetworkAvailable(_context)) {
			// The no-network toast is not shown for iplayer.php.
			if (!script.equals("iplayer.php"))
				Toast.makeText(_context, "请先联网后再进行提交！", Toast.LENGTH_SHORT)
						.show();
		} else {
			new Thread() {
				@Override
				public void run() {
					_backData = GetPostUtil.sendPost(BASE_URL + _script,
							_params);
					// The message's what code is only a trigger; IceHandler ignores msg and passes
					// the stored _signal.
					_handler.sendEmptyMessage(_signal);
				}
			}.start();
		}
	}

	protected void resultHandler(int signal) {
		System.out.println(_signal + ":" + _backData);
	}

	private class IceHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			resultHandler(_signal);
		}
	}
}
