/*
 * Restores a playable video from an ICE file. attach reads the first CODE_LENGTH bytes and the
 * trailer near the end of the file, checks the flag, and derives an XOR key from the course id
 * plus the file size. decodeTo or decodeToPriv then checks that the course id's bit is set in the
 * auth code, and writes the XOR-decoded header followed by the rest of the file unchanged, either
 * to a given File or to app-private storage. attach must run first, because both decode methods
 * use the _heads, _cid and _xcode it fills.
 */
package net.talletor.iceplayer;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class IceDecoder {
	private static final int CODE_LENGTH = 3072; // 需要解码的ICE原文件头的长度
	private static final int BYTES_FOR_FLAG = 16; // 外加的文件标识符、课程编码及撒数
	private static final int ICE_FLAG = 197509085; // ICE普通视频文件标识符
	private static final int ICE_FLAG2 = 197606306; // ICE全加密视频文件标识符
	private File _iceFile, _target;
	private byte[] _heads = new byte[CODE_LENGTH];
	private int _cid = 0;
	private int _authCode = 0; // 可解码的课程编号代码
	private int _xcode = 0; // 异或的解码密码

	public IceDecoder() {
		// Nothing
	}

	public IceDecoder(int auth_code) {
		setAuthCode(auth_code);
	}

	public void setAuthCode(int auth_code) {
		_authCode = auth_code;
	}

	public int getCid() {
		return _cid;
	}

	public boolean attach(File iceFile) {
		boolean ok = false;
		_iceFile = iceFile;
		if (_iceFile.isFile() && _iceFile.exists()) {
			// The length, cast to int, sizes the skip and also feeds the key; after the header is
			// read, the skip lands on the trailer, whose first two ints are the flag and the
			// course id.
			int fsize = (int) _iceFile.length();
			try {
				FileInputStream fs = new FileInputStream(_iceFile);
				DataInputStream di = new DataInputStream(fs);
				di.readFully(_heads);
				di.skipBytes(fsize - CODE_LENGTH - BYTES_FOR_FLAG); // 文件尾部的课程ID和撒数
				int xflag = di.readInt(); // 标识符
				_cid = di.readInt();
				if (xflag == ICE_FLAG || xflag == ICE_FLAG2) {
					// For example, course id 3 and a file of 1000000 bytes give key 1000003.
					_xcode = _cid + fsize; // 用课程代码和撒数作异或运算密码
				} else {
					// A file without a known flag resets the course id, so getCid reports 0.
					_cid = 0;
					return ok;
				}
				fs.close();
				di.close();
				ok = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ok;
	}

	public boolean decodeTo(File target) {
		boolean ok = true;
		// Bit _cid of the auth code must be set; for example, course id 3 needs bit value 8
		// present in _authCode.
		if (!(((1 << _cid) & _authCode) == 0)) {
			FileChannel fis = null, fos = null;
			try {
				FileInputStream fi = new FileInputStream(_iceFile);
				FileOutputStream fo = new FileOutputStream(target);
				NumberUtil.xorBytes(_heads, _xcode);
				fis = fi.getChannel();
				fos = fo.getChannel();
				fo.write(_heads);
				// Skips the encoded header so that only the remaining bytes are copied verbatim
				// after the decoded header.
				fi.skip(CODE_LENGTH);
				ByteBuffer buf = ByteBuffer.allocate(2048);
				while (fis.read(buf) != -1) {
					buf.flip();
					fos.write(buf);
					buf.clear();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					fis.close();
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			ok = false;
		}
		return ok;
	}

	public boolean decodeToPriv(String targetName, Context context) {
		boolean ok = false;
		if (!(((1 << _cid) & _authCode) == 0)) {
			FileInputStream fi = null;
			FileOutputStream fo = null;
			try {
				fi = new FileInputStream(_iceFile);
				fo = context.openFileOutput(targetName, Context.MODE_PRIVATE);
				NumberUtil.xorBytes(_heads, _xcode);
				fo.write(_heads);
				fi.skip(CODE_LENGTH);
				byte[] buf = new byte[16384];
				int len;
				while ((len = fi.read(buf)) != -1) {
					fo.write(buf, 0, len);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					fi.close();
					fo.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			ok = true;
		}
		return ok;
	}
}
