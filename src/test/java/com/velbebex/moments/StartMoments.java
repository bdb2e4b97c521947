/*
 * Runs the app once without a device. A local MomentsServer is started and its base URL saved as
 * the app's server. The manifest's launcher activity is then built and brought to the resumed
 * state in Robolectric with native graphics. Its window is drawn into a bitmap and written as a
 * PNG.
 */
package com.velbebex.moments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.velbebex.moments.account.VelbeBexSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.List;

import server.MomentsServer;

/**
 * The start on this host (not a test: the build leaves it out): starts the replacement server on
 * 127.0.0.1, starts the app in Robolectric from the manifest's launcher and saves what the screen
 * shows as a PNG. See README, "Start".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMoments {

	@Test
	public void start() throws Exception {
		// The port comes from the moments.port system property and is 0 when that is unset.
		MomentsServer server = new MomentsServer(Integer.getInteger("moments.port", 0)).start();
		VelbeBexSupport.saveServerUrl(RuntimeEnvironment.getApplication(), server.getBaseUrl());

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0);
		// The first activity that answers the launcher intent is the one started.
		launcher.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
		Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
		// Runs the tasks the activity posted while starting, so the drawn screen includes their
		// results.
		ShadowLooper.idleMainLooper();

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The output path comes from the moments.screen property, with target/screen.png as the
		// default.
		String path = System.getProperty("moments.screen", "target/screen.png");
		FileOutputStream out = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Moments started with " + cls.getName() + " at " + server.getBaseUrl()
				+ "; the screen is in " + path);
		// The server is stopped only after the screen has been saved.
		server.stop();
	}
}
