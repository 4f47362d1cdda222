/*
 * Device identity strings: the Wi-Fi MAC address, the Android ID from secure settings, and a
 * summary of manufacturer, model and release.
 */
package net.talletor.iceplayer;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

public class iceutil {

	/** 无线网卡号，形如 AA-BB-CC-DD-EE-FF */
	public static String getLocalMacAddressFromWifiInfo(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		// Colon separators become dashes after upper-casing, giving the AA-BB form the settings
		// test checks.
		return wifi.getConnectionInfo().getMacAddress().toUpperCase()
				.replace(":", "-");
	}

	/** 设备自身的编号 */
	public static String getUniqueID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/** 描述设备的一行文字 */
	public static String getUniqueInfo(Context context) {
		return Build.MANUFACTURER + "," + Build.MODEL + ",Android" + Build.VERSION.RELEASE;
	}
}
