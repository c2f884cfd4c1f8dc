/*
 * Starts the app the way a device launch would and reports each screen: SplashActivity is set up,
 * its delayed start of the next activity is run by advancing the main looper, and MainTabAct is
 * built from the intent the splash recorded. Each screen's visible texts are printed by walking
 * its view tree, and the main screen is drawn into a bitmap and saved as a PNG.
 */
package com.rd.grcf;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Boots the app as Android would: MyApplication, the LAUNCHER activity SplashActivity, then after its
 * delay MainTabAct with its four tabs. Prints the texts the screen shows and writes a PNG of it.
 * Run by Launcher; its name keeps surefire from running it as a test.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchProbe extends AppTestBase {

	@Test
	public void launch() throws Exception {
		System.out.println("stand-in server: " + server.url());
		fillSystemContext();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		print("SplashActivity", splash);
		// The main looper is paused under Robolectric, so idleFor moves its clock three seconds
		// on, which runs the splash's delayed start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(MainTabAct.class, next).setup().get();
		long end = System.currentTimeMillis() + 3000;
		// Loops on wall-clock time so replies from background threads have three real seconds to
		// arrive; each idle runs what they posted to the main thread.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		print(main.getClass().getSimpleName() + " (tab " + ((MainTabAct) main).getTabHost().getCurrentTabTag() + ")", main);
		View root = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The launch.png system property overrides this path.
		File png = new File(System.getProperty("launch.png", "target/launch/screen.png"));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to " + png.getAbsolutePath());
	}

	private static void print(String title, Activity activity) {
		System.out.println("== " + title);
		printTexts(activity.getWindow().getDecorView());
	}

	private static void printTexts(View view) {
		// A hidden or gone view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
