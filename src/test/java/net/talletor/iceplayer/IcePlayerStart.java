/*
 * Starts one screen of the app under Robolectric, with external storage pointed at a chosen
 * folder. It prints the browser rows, the tip, the latest toast and the latest dialog title, then
 * saves a PNG of the window. The system properties ice.dir, ice.screen and ice.png pick the
 * folder, the screen class and the output file.
 */
package net.talletor.iceplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric and prints what its screen shows:
 * mvn test -Dtest=IcePlayerStart -Dice.dir=FOLDER [-Dice.screen=IceSetting] [-Dice.png=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IcePlayerStart {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("ice.dir", ".")));
		// ice.screen is a simple class name in the app package, and the player screen is the
		// default; the cast is unchecked, hence the suppression.
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(
				"net.talletor.iceplayer." + System.getProperty("ice.screen", "IcePlayerActivity"));
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
		controller.windowFocusChanged(true);
		// Focus and an idle main looper let posted start-up work finish before anything is
		// printed.
		shadowOf(Looper.getMainLooper()).idle();
		Activity activity = controller.get();

		if (activity instanceof IcePlayerActivity) {
			IcePlayerActivity player = (IcePlayerActivity) activity;
			// Assumes currentFiles lines up with the adapter rows, one entry per row.
			for (int i = 0; i < player.iceList.getAdapter().getCount(); i++)
				System.out.println("row: " + ((Map<?, ?>) player.iceList.getAdapter().getItem(i)).get("fileName")
						+ (player.currentFiles[i].isDirectory() ? "/" : ""));
			System.out.println("tip: " + (player.tip.getVisibility() == View.VISIBLE ? player.tip.getText() : "(hidden)"));
		}
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("dialog: " + (dialog == null ? "(none)" : shadowOf(dialog).getTitle()));

		View view = activity.getWindow().getDecorView();
		// Sized from the laid-out decor view; native graphics mode makes draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The default path is relative to the working directory.
		String png = System.getProperty("ice.png", "target/iceplayer.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png);
	}
}
