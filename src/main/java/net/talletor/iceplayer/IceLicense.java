/*
 * Checks a license string against this device and turns it into an auth code whose bits select
 * courses in CS. parseLic splits the string into two halves and decodes each through KEYSTR
 * lookups and an XOR with LICENSE_KEY. It accepts the license only if both halves decode
 * identically into seven dash-separated fields that match the MAC and the device id. getResult and
 * getCourses then report the fields and the names of the authorized courses.
 */
package net.talletor.iceplayer;

import android.content.Context;
import android.os.Build;

public class IceLicense {
	protected static int LICENSE_KEY = 20030328;
	protected static String KEYSTR = "KEYSTR_PLACEHOLDER";
	private static String SerialNumber = android.os.Build.SERIAL;

	private String[] _nodes;
	protected String[] CS = { "无维网免费视频", "ProE综合全套", 
			"Creo自由式曲面", "Geomagic逆向", "ProE钣金设计", "Intralink管理", "ProE布线设计",
			"ProE管道设计", "EFX钢结构", "Creo通用", "Creo模块化", "Creo非参设计",
			"Creo设计探索", "Creo机构模拟", "Creo钣金设计", "EMX模具设计", "PDX级进模设计",
			"ProE焊接设计", "Java二次开发", "冰盒子工具箱", "结构设计", "Weblink二次开发",
			"Creo布线设计", "Creo管道设计", "C++二次开发", "UIFC界面设计" };
	private String _licStr = "";
	public int uid = 0;
	private int _authCode = 0;

	public IceLicense() {
	}

	public IceLicense(String licStr) {
		_licStr = licStr;
	}

	public int parseLic(String licStr, String mac, Context context) {
		int authCode = 0;
		if (licStr != null && mac != null
				&& licStr.matches("([A-Z][0-9]){30,}")
				&& mac.matches("([A-F0-9]{2}-){5}[A-F0-9]{2}")) {
			// A 64-character license, for example, gives two 32-character halves.
			String[] lpst = divStr(licStr, licStr.length() / 2);
			String lic1 = licToString(lpst[0]);
			String lic2 = licToString(lpst[1]);
			if (lic1.equals(lic2) && lic1.length() >= 33) {
				_nodes = lic1.split("-"); // 解码并分次
				if (_nodes.length == 7
						&& mac.replace("-", "").equals(_nodes[0])
						&& _nodes[6].equals(iceutil.getUniqueID(context))) {
					_nodes[0] = mac;
					_licStr = licStr;
					// Fields used here: 0 is the MAC without dashes, 1 and 2 are the user name and
					// its bracketed detail, 3 is the auth code, 5 is the customer number and 6 is
					// the device id.
					_authCode = Integer.parseInt(_nodes[3]); // 可解码的课程编号
					uid = Integer.parseInt(_nodes[5]);
					authCode = _authCode;
				}
			}
		}
		return authCode;
	}

	public String getResult() {
		String result = "";
		if (_nodes != null && _authCode != 0) {
			result += "客户服务号: " + _nodes[5] + "\r\n";
			result += "用户名：" + _nodes[1] + "(" + _nodes[2] + ")\r\n";
			result += "绑定的网卡号: " + _nodes[0] + "\r\n";
			result += "授权的教程: " + getCourses() + "\r\n";
		} else {
			result = "没有有效的许可。";
		}
		return result;
	}

	protected String getCourses() {
		String cours = "";
		for (int i = 0; i < CS.length; i++) {
			// Bit i of the auth code selects CS[i]; auth code 5, for example, lists entries 0 and
			// 2.
			if (((1 << i) & _authCode) != 0) {
				cours += "【" + CS[i] + "】";
			}
		}
		return cours;
	}

	private String[] divStr(String src, int step) {
		int len = (int) (src.length() / step);
		String[] dst = new String[len];
		for (int i = 0; i < len; i++) {
			dst[i] = src.substring(step * i, step * i + step);
		}
		return dst;
	}

	private int pairToInt(String p, int avg) {
		// Each two-character pair maps to half its index in KEYSTR, shifted down by avg, with 255
		// added when the result is negative.
		int byt = (int) (KEYSTR.indexOf(p) / 2) - avg;
		if (byt < 0)
			byt += 255;
		return byt;
	}

	private String licToString(String lic) {
		String[] plist = divStr(lic, 2);
		byte[] bytes = new byte[plist.length - 1];
		// The first pair carries no data; its value becomes the offset subtracted from every later
		// pair.
		int avg = pairToInt(plist[0], 0);
		for (int i = 1; i < plist.length; i++) {
			bytes[i - 1] = (byte) pairToInt(plist[i], avg);
		}
		NumberUtil.advXorBytes(bytes, (int) LICENSE_KEY);
		String res = "";
		try {
			res = new String(bytes, "utf8");
		} catch (Exception e) {
			// Do nothing
		}
		return res;
	}

}
