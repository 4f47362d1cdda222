/*
 * Tests IceDecoder against .ice files built by iceFile. attach must accept only the two known flag
 * values and must refuse short files and folders. Decoding must reproduce the video only when the
 * licence mask has the bit for the file's course.
 */
package net.talletor.iceplayer;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IceDecoderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes an .ice file: the video with its first 3072 bytes XOR-ed by (course + file size), then flag, course and 8 bytes. */
	static File iceFile(File f, int flag, int cid, byte[] video) throws Exception {
		// 16 is the trailer length (4 + 4 + 8), so the key is the course plus the final file size,
		// for example 3 + 6000 + 16 = 6019.
		int xcode = cid + video.length + 16;
		byte[] body = video.clone();
		// Same masking as NumberUtil.xorBytes, but only over the first 3072 bytes, so the video
		// needs at least that many bytes.
		for (int i = 0; i < 3072; i++)
			body[i] ^= (byte) (xcode >>> (24 - 8 * (i % 4)));
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
			out.write(body);
			out.writeInt(flag);
			out.writeInt(cid);
			out.writeLong(0x5a5a5a5a5a5a5a5aL);
		}
		return f;
	}

	private static byte[] video() {
		byte[] v = new byte[6000];
		new Random(7).nextBytes(v);
		return v;
	}

	@Test
	public void attachAcceptsOnlyBothIceFlags() throws Exception {
		IceDecoder d = new IceDecoder();
		assertTrue(d.attach(iceFile(tmp.newFile(), 197509085, 3, video())));
		assertEquals(3, d.getCid());
		assertTrue(d.attach(iceFile(tmp.newFile(), 197606306, 5, video())));
		assertEquals(5, d.getCid());
		assertFalse(d.attach(iceFile(tmp.newFile(), 12345, 5, video())));
		// A refused attach resets the course to 0.
		assertEquals(0, d.getCid());
		File small = tmp.newFile();
		Files.write(small.toPath(), new byte[100]);
		assertFalse(d.attach(small));
		assertFalse(d.attach(tmp.getRoot()));
	}

	@Test
	public void decodeRestoresVideoOnlyForLicensedCourse() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		byte[] video = video();
		File ice = iceFile(tmp.newFile(), 197509085, 4, video);

		// Every mask bit except bit 4, the course used here, so decoding is refused and no private
		// file is written.
		IceDecoder refused = new IceDecoder(~(1 << 4));
		assertTrue(refused.attach(ice));
		assertFalse(refused.decodeToPriv("ipl2.pat", context));
		assertFalse(new File(context.getFilesDir(), "ipl2.pat").exists());
		assertFalse(refused.decodeTo(tmp.newFile()));

		IceDecoder licensed = new IceDecoder(1 << 4);
		assertTrue(licensed.attach(ice));
		assertTrue(licensed.decodeToPriv("ipl2.pat", context));
		byte[] priv = Files.readAllBytes(new File(context.getFilesDir(), "ipl2.pat").toPath());
		// Only the first video.length bytes of the private copy are compared.
		assertArrayEquals(video, Arrays.copyOf(priv, video.length));

		File out = tmp.newFile();
		// Attached again before decodeTo, whose output must then match the private copy byte for
		// byte.
		assertTrue(licensed.attach(ice));
		assertTrue(licensed.decodeTo(out));
		assertArrayEquals(priv, Files.readAllBytes(out.toPath()));
	}
}
