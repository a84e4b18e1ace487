package com.mivorio.dev756127.app887496;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here: boots each launcher screen in Robolectric, lets its playlist
 * load and saves a picture of it as target/screenshots/<screen>.png. Run with
 * {@code mvn test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	/**
	 * A launcher screen added here gets its own screenshot.
	 */
	static final Class<?>[] SCREENS = {Audio460219.class, Audio460221.class, Audio460226.class, Audio460229.class};

	@Test
	public void startScreens() throws Exception {
		ScreenTestSupport support = new ScreenTestSupport();
		File dir = new File("target/screenshots");
		dir.mkdirs();
		for (Class<?> screen : SCREENS) {
			// start(...).get() is the created activity, with its playlist loaded.
			Activity activity = support.start(screen.asSubclass(Activity.class)).get();
			View decor = activity.getWindow().getDecorView();
			// createBitmap throws for a zero width or height, so the decor view must already be
			// laid out.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			// NATIVE graphics mode makes this draw real pixels.
			decor.draw(new Canvas(bitmap));
			try (OutputStream out = new FileOutputStream(new File(dir, screen.getSimpleName() + ".png"))) {
				// PNG is lossless, so the quality value has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}
}
