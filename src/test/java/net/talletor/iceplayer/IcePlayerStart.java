package net.talletor.iceplayer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Starts the app under Robolectric: mvn test -Dtest=IcePlayerStart -Dice.dir=FOLDER [-Dice.png=FILE] */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IcePlayerStart {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("ice.dir", ".")));
		ActivityController<IcePlayerActivity> controller = Robolectric.buildActivity(IcePlayerActivity.class).setup();
		controller.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		IcePlayerActivity activity = controller.get();

		ListAdapter rows = activity.iceList.getAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			System.out.println("row: " + ((Map<?, ?>) rows.getItem(i)).get("fileName")
					+ (activity.currentFiles[i].isDirectory() ? "/" : ""));
		System.out.println("tip: " + (activity.tip.getVisibility() == View.VISIBLE ? activity.tip.getText() : "(hidden)"));
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		String png = System.getProperty("ice.png", "target/iceplayer.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png);
	}
}
