/*
 * Drives the More tab and the screens its rows open through Robolectric, checking the intents they
 * start, the toasts, dialogs and preferences they leave, and the titles and rows they show. Static
 * helpers find the ListView inside a pull-to-refresh list, count data rows on the adapter it
 * wraps, and fake pulls by calling the list's own refresh listener. List pages and detail bodies
 * arrive asynchronously, so tests wait on a condition before asserting. BaseParam.URL_HOST and
 * AppTool.islistmore are statics shared by every screen, so tests that change them set or restore
 * them around their own use.
 */
package com.rd.grcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rd.grcf.common.BaseParam;
import com.rd.grcf.homepage.SharePopupWindow;
import com.rd.grcf.more.AboutusActivity;
import com.rd.grcf.more.InvitationActivity;
import com.rd.grcf.more.InvitationBean;
import com.rd.grcf.more.MoreAct;
import com.rd.grcf.more.NoticeCenterActivity;
import com.rd.grcf.more.NoticeContentActivity;
import com.rd.grcf.more.UserProblemActivity;
import com.rd.grcf.tools.AppTool;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

/** The More tab: notices, bid previews, FAQ, about us, update check, share, log out. */
public class MoreTest extends AppTestBase {

	/** MainTabAct with its More tab (tab 3) chosen. */
	private static MainTabAct mainOnMore() {
		fillSystemContext();
		MainTabAct main = Robolectric.buildActivity(MainTabAct.class).setup().get();
		// main_tab3 is the More tab. Idling the main looper lets the tab switch finish before
		// getCurrentActivity is read.
		main.findViewById(R.id.main_tab3).performClick();
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** Clicks a row of the More tab and returns the intent it starts. */
	private static Intent tap(MainTabAct main, int row) {
		// The intent is read from the tab activity, not the child. getNextStartedActivity consumes
		// what it returns, so each tap is checked on its own.
		main.getCurrentActivity().findViewById(row).performClick();
		return shadowOf((Activity) main).getNextStartedActivity();
	}

	private static ListView list(Activity a, int id) {
		// getRefreshableView gives the inner ListView, which holds the adapter and takes item
		// clicks.
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	private static ListAdapter rows(ListView lv) {
		// The list wraps its adapter with header views. Counts and positions on the wrapped
		// adapter leave them out, so position 0 here is the first data row.
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	private static String rowTitle(ListView lv, int i) {
		// No convertView is passed, so a fresh row is inflated and its title can be read without
		// the list having been laid out.
		View row = rows(lv).getView(i, null, lv);
		return ((TextView) row.findViewById(R.id.list_title)).getText().toString();
	}

	private static String title(Activity a) {
		// Looking up layout_title first picks the title bar's mytitle_name, not another view with
		// that id.
		return ((TextView) a.findViewById(R.id.layout_title).findViewById(R.id.mytitle_name)).getText().toString();
	}

	/** A pull up or down as the list's refresh listener receives it, the list showing that it refreshes. */
	@SuppressWarnings("unchecked")
	private static void pull(Activity a, int id, boolean up) {
		PullToRefreshListView v = (PullToRefreshListView) a.findViewById(id);
		// The listener sits in a private field, so it is read by reflection. The cast is unchecked
		// because getField is generic.
		PullToRefreshBase.OnRefreshListener2<ListView> l = ReflectionHelpers.getField(v, "mOnRefreshListener2");
		// Setting the list to refreshing first, as a real pull would, gives the screen's reply
		// handling a spinner to end and gives later isRefreshing checks meaning.
		v.setRefreshing(false);
		if (up) {
			// A pull up asks for the next page.
			l.onPullUpToRefresh(v);
		} else {
			// A pull down reloads from the first page.
			l.onPullDownToRefresh(v);
		}
	}

	/** Opens a list screen, waits for its first page, taps the first row and opens the detail it starts. */
	private static Activity openFirstRow(Class<? extends Activity> screen, int listId, String which) {
		Activity a = Robolectric.buildActivity(screen).setup().get();
		ListView lv = list(a, listId);
		// The adapter is null-checked before rows() unwraps it, since the list may have none until
		// the first page arrives.
		waitUntil(() -> lv.getAdapter() != null && rows(lv).getCount() > 0);
		String first = rowTitle(lv, 0);
		// ListView position 1 is the first data row, because the header sits at 0. This is the
		// same row read as `first` at wrapped-adapter index 0.
		lv.performItemClick(null, 1, 1);
		Intent in = shadowOf(a).getNextStartedActivity();
		assertEquals(NoticeContentActivity.class.getName(), in.getComponent().getClassName());
		// The same detail screen serves notices, previews and FAQ, and the "which" extra tells it
		// which kind to show.
		assertEquals(which, in.getStringExtra("which"));
		// The started intent is replayed into a new NoticeContentActivity, so it gets the same
		// extras the list put.
		Activity detail = Robolectric.buildActivity(NoticeContentActivity.class, in).setup().get();
		WebView web = (WebView) detail.findViewById(R.id.webview);
		// The body reaches the WebView through loadDataWithBaseURL once its reply is handled. The
		// shadow keeps only the last such call.
		waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith("<p>"));
		TextView text_title = (TextView) detail.findViewById(R.id.text_title);
		// A FAQ answer shows its question in the title bar with text_title hidden, while notices
		// and previews show it in text_title.
		assertEquals(first, which.equals("userproblem") ? title(detail) : text_title.getText().toString());
		return detail;
	}

	@Test
	public void moreTabRowsOpenTheirScreens() {
		MainTabAct main = mainOnMore();
		assertTrue(main.getCurrentActivity() instanceof MoreAct);
		assertEquals(NoticeCenterActivity.class.getName(), tap(main, R.id.rel_noticecenter).getComponent().getClassName());
		assertEquals(InvitationActivity.class.getName(), tap(main, R.id.rel_invitation).getComponent().getClassName());
		assertEquals(UserProblemActivity.class.getName(), tap(main, R.id.rel_commonproblem).getComponent().getClassName());
		assertEquals(AboutusActivity.class.getName(), tap(main, R.id.rel_aboutus).getComponent().getClassName());
	}

	@Test
	public void noticesPageToTheEndAndOpenWithTitleAndBody() {
		Activity a = Robolectric.buildActivity(NoticeCenterActivity.class).setup().get();
		assertEquals("公告中心", title(a));
		ListView lv = list(a, R.id.nontice_list);
		// The first page holds 10 notices. One pull up adds the last 2 to make 12, and a further
		// pull up adds nothing and shows the "no more data" toast.
		waitUntil(() -> rows(lv).getCount() == 10);
		pull(a, R.id.nontice_list, true);
		waitUntil(() -> rows(lv).getCount() == 12);
		pull(a, R.id.nontice_list, true);
		waitUntil(() -> "已无更多数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(12, rows(lv).getCount());

		// openFirstRow builds its own notice list, so this checks the detail path on a freshly
		// loaded first page.
		Activity detail = openFirstRow(NoticeCenterActivity.class, R.id.nontice_list, "notice");
		assertEquals("公告详情", title(detail));
	}

	@Test
	public void previewsAndFaqOpenTheirEntries() {
		assertEquals("发标详情", title(openFirstRow(InvitationActivity.class, R.id.invitation_list, "invitation")));
		Activity answer = openFirstRow(UserProblemActivity.class, R.id.nontice_list, "userproblem");
		// The FAQ answer screen hides text_title and shows the question in the title bar instead.
		assertEquals(View.GONE, answer.findViewById(R.id.text_title).getVisibility());
	}

	@Test
	public void previewsAndFaqShowTheirFirstPageDespiteAPagingFlagLeftByAnotherList() {
		for (Class<? extends Activity> screen : new Class[] { InvitationActivity.class, UserProblemActivity.class }) {
			// islistmore is a static shared by all lists. Setting it to "1" before each build
			// leaves it as another list might, and the screen must still load page one.
			AppTool.islistmore = "1";
			Activity a = Robolectric.buildActivity(screen).setup().get();
			// The FAQ screen reuses the nontice_list id, and the preview screen has its own list
			// id.
			ListView lv = list(a, screen == InvitationActivity.class ? R.id.invitation_list : R.id.nontice_list);
			waitUntil(() -> rows(lv).getCount() > 0);
			assertEquals(screen == InvitationActivity.class ? "发标预告" : "常见问题", title(a));
		}
	}

	/** A row tapped while a pull-down is out opens that row; a failed pull-up ends its spinner and skips no page. */
	@Test
	@SuppressWarnings("unchecked")
	public void listsOpenRowsDuringAPullDownAndSkipNoPageAfterAFailedPullUp() {
		// Each entry gives a screen, its list id and how many rows the server holds for it. The
		// first page shows at most 10.
		Object[][] screens = { { NoticeCenterActivity.class, R.id.nontice_list, 12 },
				{ InvitationActivity.class, R.id.invitation_list, 3 }, { UserProblemActivity.class, R.id.nontice_list, 5 } };
		for (Object[] s : screens) {
			Activity a = Robolectric.buildActivity((Class<? extends Activity>) s[0]).setup().get();
			int id = (Integer) s[1], all = (Integer) s[2];
			ListView lv = list(a, id);
			// Math.min(all, 10) is the first-page size. For example, 12 notices show 10 first,
			// while 3 previews and 5 FAQs show all of theirs at once.
			waitUntil(() -> rows(lv).getCount() == Math.min(all, 10));
			// All three lists hold InvitationBean items, and the id of the first is what the
			// detail intent must carry.
			String first = ((InvitationBean) rows(lv).getItem(0)).getId();
			// The pull-down is left pending. The click that follows must still open the row that
			// was first before the reload.
			pull(a, id, false);
			lv.performItemClick(null, 1, 1);
			assertEquals(first, shadowOf(a).getNextStartedActivity().getStringExtra("id"));
			// Letting the pull-down's reply land before the host is swapped means only the pull-up
			// goes to the failing address.
			waitForReplies();
			String host = BaseParam.URL_HOST;
			try {
				// A loopback address on port 1, where the pull-up's request is expected to fail.
				BaseParam.URL_HOST = "http://127.0.0.1:1/api/";
				pull(a, id, true);
				waitForReplies();
				// The failure path must still end the refreshing state.
				assertFalse(((PullToRefreshListView) a.findViewById(id)).isRefreshing());
			} finally {
				// URL_HOST is static and read by every screen, so it is restored even when an
				// assertion above fails.
				BaseParam.URL_HOST = host;
			}
			pull(a, id, true);
			// The retry must fetch the page the failed pull asked for. For notices that gives 10 +
			// 2 = 12, which a skipped page would never reach, and for the shorter lists the count
			// stays at all.
			waitUntil(() -> rows(lv).getCount() == all && !((PullToRefreshListView) a.findViewById(id)).isRefreshing());
		}
	}

	@Test
	public void aboutUsCallsTheHotline() {
		Activity a = Robolectric.buildActivity(AboutusActivity.class).setup().get();
		TextView tel = (TextView) a.findViewById(R.id.tel);
		assertEquals("400-123-4567", tel.getText().toString());
		tel.performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call intent dials the shown number with its dashes removed.
		assertEquals("tel:4001234567", call.getDataString());
	}

	@Test
	public void updateCheckSaysThereIsNoNewerVersion() {
		MainTabAct main = mainOnMore();
		Activity more = main.getCurrentActivity();
		// Before the check, the text label is shown and other_iv_updata is hidden.
		assertEquals(View.VISIBLE, more.findViewById(R.id.other_tv_updata).getVisibility());
		assertEquals(View.GONE, more.findViewById(R.id.other_iv_updata).getVisibility());
		more.findViewById(R.id.rel_update).performClick();
		// The check ends in a toast saying the installed version is the latest.
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareHandsTheWeChatMessageToFriendsOrMoments() {
		MainTabAct main = mainOnMore();
		Intent in = tap(main, R.id.rel_share);
		assertEquals(SharePopupWindow.class.getName(), in.getComponent().getClassName());
		int[] tabs = { R.id.share_tab0, R.id.share_tab1 };
		for (int scene = 0; scene < 2; scene++) {
			// Clicking a tab finishes the popup, so a new one is built from the same intent for
			// each scene.
			Activity popup = Robolectric.buildActivity(SharePopupWindow.class, in).setup().get();
			popup.findViewById(tabs[scene]).performClick();
			assertTrue(popup.isFinishing());
			// The last request in WXAPIFactory.SENT is the one this click sent.
			SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.SENT.get(WXAPIFactory.SENT.size() - 1);
			// Tab 0 sends to a chat session and tab 1 to the timeline. The two scenes carry
			// different titles and page links but the same description.
			assertEquals(scene == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline, req.scene);
			assertEquals(scene == 0 ? "示例金融" : BaseParam.GRCF_SHARE, req.message.title);
			assertEquals(BaseParam.GRCF_SHARE, req.message.description);
			assertEquals(scene == 0 ? "http://share.example" : BaseParam.URL_GRCF_WEB,
					((WXWebpageObject) req.message.mediaObject).webpageUrl);
		}
	}

	@Test
	public void logOutClearsTheUserAndReturnsToTheTabs() {
		logIn("testuser", "test1234");
		MainTabAct main = mainOnMore();
		// The exit button is visible only with a user logged in. The check at the end expects it
		// gone once the user is cleared.
		View exit = main.getCurrentActivity().findViewById(R.id.bt_exit);
		assertEquals(View.VISIBLE, exit.getVisibility());
		exit.performClick();
		// qx dismisses the confirm, and the login flag in sp_user stays "ok".
		ShadowDialog.getLatestDialog().findViewById(R.id.qx).performClick();
		assertEquals("ok", main.getSharedPreferences("sp_user", Context.MODE_PRIVATE).getString("islogin", ""));
		exit.performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		// tc confirms. The dialog closes, sp_user is emptied, the More screen finishes and a new
		// MainTabAct is started.
		confirm.findViewById(R.id.tc).performClick();
		assertFalse(confirm.isShowing());
		assertTrue(main.getSharedPreferences("sp_user", Context.MODE_PRIVATE).getAll().isEmpty());
		assertTrue(main.getCurrentActivity().isFinishing());
		Intent in = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(MainTabAct.class.getName(), in.getComponent().getClassName());
		// Rebuilding the tabs from that intent and opening More again shows the screen as a
		// logged-out user sees it.
		MainTabAct again = Robolectric.buildActivity(MainTabAct.class, in).setup().get();
		again.findViewById(R.id.main_tab3).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, again.getCurrentActivity().findViewById(R.id.bt_exit).getVisibility());
	}
}
