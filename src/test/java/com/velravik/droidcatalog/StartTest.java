/*
 * Starts the main activity through a launcher intent under Robolectric with native graphics. With
 * no saved config, AMain is expected to forward to the config screen and finish itself. With a
 * saved config but no companies, it is expected to show the empty-list message and the new-company
 * button. Screenshot draws a window's decor view into a bitmap and writes it as PNG.
 */
package com.velravik.droidcatalog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.Window;
import android.widget.TextView;


/** The start, as the launcher does it; the README's run command saves its screenshot in target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Before
	public void Reset() {
		Fixtures.Reset();
	}

	static Intent Launcher() {
		// The main action plus launcher category match what the home screen sends, so AMain
		// receives the same intent as on a device.
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), AMain.class);
	}

	@Test
	public void FirstStartOpensConfig() throws Exception {
		AMain main = Robolectric.buildActivity(AMain.class, Launcher()).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(AConfig.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		// visible() attaches the window, so the action bar is shown and the decor view has a size
		// before the screenshot.
		AConfig cfg = Robolectric.buildActivity(AConfig.class, next).setup().visible().get();
		assertTrue(cfg.getActionBar().isShowing());
		Screenshot(cfg.getWindow(), new File("target/start.png"));
	}

	@Test
	public void SavedConfigWithoutCompanies() {
		Fixtures.Config();
		AMain main = Robolectric.buildActivity(AMain.class, Launcher()).setup().get();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(View.VISIBLE, main.findViewById(R.id.bot_new).getVisibility());
		TextView nada = (TextView) main.findViewById(R.id.lnada);
		assertEquals(View.VISIBLE, nada.getVisibility());
		assertEquals(main.getString(R.string.no_emp), nada.getText().toString());
	}

	static void Screenshot(Window w, File f) throws Exception {
		View v = w.getDecorView();
		// Before layout the decor view can be 0 by 0, and createBitmap rejects a zero side, so
		// each side is at least 1 pixel.
		Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// Creates the target folder when a clean build has not made it yet, since FileOutputStream
		// does not create parent folders.
		f.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
	}
}
