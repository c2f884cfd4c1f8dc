/*
 * Drives the launch path under Robolectric by stepping the main looper's clock and reading the
 * shadow's queue of started activities. The splash is checked for a timed hand-over to MainTabAct,
 * and for an immediate one when the static BaseParam.ishome flag is preset. MainTabAct's four tab
 * buttons are then clicked in a mixed order, checking the hosted activity and every label's colour
 * after each switch.
 */
package com.rd.grcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.rd.grcf.assetdetails.AssetdetailsActivity;
import com.rd.grcf.common.BaseParam;
import com.rd.grcf.homepage.HomePageActivity;
import com.rd.grcf.more.MoreAct;
import com.rd.grcf.usercenter.UserCenterAct;

/** The start: the splash hands over to MainTabAct, whose four tabs run their activities and switch. */
public class StartTest extends AppTestBase {

	@Test
	public void splashOpensTheTabsAfterItsDelay() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Idling 2900 ms, just short of the delay, must start nothing; the further 200 ms (3100 ms
		// in all) crosses it, so the delay lies between 2.9 and 3.1 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainTabAct.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void splashOpensTheTabsAtOnceAfterARelaunch() {
		// Set before the splash is built, the flag makes it start MainTabAct during setup with no
		// clock time passed; the screen then clears it, so later tests see it reset.
		BaseParam.ishome = "yes";
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(MainTabAct.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", BaseParam.ishome);
	}

	@Test
	public void tabsStartTheirActivitiesAndSwitch() {
		fillSystemContext();
		MainTabAct main = Robolectric.buildActivity(MainTabAct.class).setup().get();
		assertTrue(main.getCurrentActivity() instanceof HomePageActivity);
		Class<?>[] screens = { HomePageActivity.class, AssetdetailsActivity.class, UserCenterAct.class, MoreAct.class };
		int[] buttons = { R.id.main_tab0, R.id.main_tab1, R.id.main_tab2, R.id.main_tab3 };
		int[] labels = { R.id.main_tab0_tv, R.id.main_tab1_tv, R.id.main_tab2_tv, R.id.main_tab3_tv };
		int select = main.getResources().getColor(R.color.tab_select);
		int normal = main.getResources().getColor(R.color.tab_default);
		// The order 2, 1, 3, 0 means each click leaves a different tab from the one it opens,
		// ending back on the tab shown first.
		for (int tab : new int[] { 2, 1, 3, 0 }) {
			main.findViewById(buttons[tab]).performClick();
			// Idling runs the work the click posted before the hosted activity is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(screens[tab].isInstance(main.getCurrentActivity()));
			for (int i = 0; i < 4; i++) {
				// Only the clicked tab's label may carry the selected colour; the other three must
				// show the default one.
				assertEquals(i == tab ? select : normal, ((TextView) main.findViewById(labels[i])).getCurrentTextColor());
			}
		}
	}
}
