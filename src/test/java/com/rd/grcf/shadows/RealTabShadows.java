/*
 * Robolectric shadows that make Android's own tab code run. Each @Implementation forwards through
 * a reflector whose @Direct methods run the real method body instead of a default shadow. A tab
 * child is started by the real LocalActivityManager, and its shadow is then given the manager's
 * mParent, so the child's getParent() is the TabActivity. TabActivity reaches that child through
 * the real ActivityGroup path. The shadows act only in tests whose Robolectric config lists them.
 */
package com.rd.grcf.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part that Robolectric lacks: its default TabActivity and TabHost shadows only record the tabs,
 * so MainTabAct's tab activities would never start. These shadows let the framework's own TabHost,
 * TabActivity and LocalActivityManager run, as on a device.
 */
public class RealTabShadows {

	/** Lets the real TabHost run. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/** Lets the real TabSpec run. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** Lets TabActivity find its real TabHost and current child. */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
		/**
		 * Robolectric sets this to the TabActivity being shadowed.
		 */
		@RealObject
		TabActivity realTabActivity;

		@Implementation
		protected TabHost getTabHost() {
			// Runs TabActivity's own body past this shadow, so the real TabHost is found.
			return reflector(TabActivityReflector.class, realTabActivity).getTabHost();
		}

		@Implementation
		protected TabWidget getTabWidget() {
			return reflector(TabActivityReflector.class, realTabActivity).getTabWidget();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			// The real ActivityGroup code asks its LocalActivityManager, so it sees children
			// started by the shadow below.
			return reflector(ActivityGroupReflector.class, realTabActivity).getCurrentActivity();
		}
	}

	/** Hands a started child its parent, which Robolectric's shadowed getParent() would lose. */
	@Implements(LocalActivityManager.class)
	public static class ParentingLocalActivityManager {
		@RealObject
		LocalActivityManager realManager;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			LocalActivityManagerReflector manager = reflector(LocalActivityManagerReflector.class, realManager);
			// This calls the real method directly; calling realManager.startActivity here would
			// re-enter this shadow.
			Window window = manager.startActivity(id, intent);
			Activity child = realManager.getActivity(id);
			// Robolectric's ShadowActivity answers getParent() from its own field, so the parent
			// the real manager set is copied there. Null means no child was kept for this id.
			if (child != null) {
				((ShadowActivity) Shadow.extract(child)).setParent(manager.getParent());
			}
			return window;
		}
	}

	/** No SDK sandbox runs here. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// The class is named by string and marked outside the SDK because it is hidden.
			// Returning false keeps every intent on the normal start path.
			return false;
		}
	}

	@ForType(TabActivity.class)
	interface TabActivityReflector {
		@Direct
		TabHost getTabHost();

		@Direct
		TabWidget getTabWidget();
	}

	@ForType(ActivityGroup.class)
	interface ActivityGroupReflector {
		@Direct
		Activity getCurrentActivity();
	}

	@ForType(LocalActivityManager.class)
	interface LocalActivityManagerReflector {
		@Direct
		Window startActivity(String id, Intent intent);

		/**
		 * Reads the private field that holds the activity the manager was built for, which is the
		 * TabActivity here.
		 */
		@Accessor("mParent")
		Activity getParent();
	}
}
