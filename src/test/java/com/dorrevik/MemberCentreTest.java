/*
 * Robolectric tests for the member centre. Each test registers and logs in a user on the stub
 * server, opens the centre through the SDK singleton, and inspects the dialog the SDK activity
 * shows. The tests cover the WebView's URL and settings, the action-bar title, the navigation grid
 * filled from the server's menu, the footer and back key walking WebView history, and the
 * page-to-app bridge. Robolectric loads no pages, so the tests drive the WebView by calling its
 * clients' callbacks through the shadow. The last test changes the static SDK level and restores
 * it in finally, so tests that run later see the real value.
 */
package com.dorrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dorrevik.activity.SdkActivity;
import com.dorrevik.stub.StubServer;
import com.dorrevik.to.FloatMenu;
import com.dorrevik.util.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;

public class MemberCentreTest extends SdkTestBase {

	/**
	 * Kept from the login so the first test can find it inside the loaded URL.
	 */
	private String token;

	/** Logs in, then opens the member centre as the game does and returns its dialog. */
	private Dialog openMemberCentre() {
		initSdk("100");
		StubServer.register("alice", "secret1");
		token = login("alice", "secret1").getToken();
		// Draining every intent the login started means a later getNextStartedActivity only sees
		// intents the centre itself starts, as the message-entry check relies on.
		while (shadowOf(game).getNextStartedActivity() != null) {
			// screens the login asked for are not under test here
		}
		Dorrevik.getInstance().openMemberCenterDialog(game);
		return showSdkScreen(game);
	}

	private static GridView grid(Dialog dialog) {
		// The grid is taken as the first child of the nav menu container, so a change to that
		// layout breaks this cast.
		return (GridView) ((ViewGroup) view(dialog, "dcn_nav_menu")).getChildAt(0);
	}

	private static String titles(GridView grid) {
		StringBuilder sb = new StringBuilder();
		ListAdapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Titles are joined with spaces and the trailing one trimmed, so five entries read
			// like "礼包 论坛 攻略 客服 <message title>".
			sb.append(((FloatMenu) adapter.getItem(i)).title).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void opensTheAccountPageWithTheServersEntriesInTheGrid() throws Exception {
		Dialog dialog = openMemberCentre();

		String url = shadowOf(webView(dialog)).getLastLoadedUrl();
		// Requiring "&" after the token checks that it is a middle parameter, not the last one.
		assertTrue(url, url.startsWith("http://platform.example/account/index?")
				&& url.contains("&access_token=" + token + "&"));
		assertTrue(webView(dialog).getSettings().getJavaScriptEnabled());
		assertEquals(game.getString(R.string.dcn_navi_menu_account),
				((TextView) view(dialog, "dcn_actionbar_tv_title")).getText().toString());

		GridView grid = grid(dialog);
		// The adapter only appears once the server's menu has arrived, so the grid is read after
		// it is set.
		waitFor(() -> grid.getAdapter() != null);
		// The first four titles come from the server; the last is the built-in message entry,
		// whose title comes from resources.
		assertEquals("礼包 论坛 攻略 客服 " + game.getString(R.string.dcn_navi_menu_message), titles(grid));
		// Position 1 is the forum entry, and its URL is built on the platform base.
		assertEquals(StubServer.PLATFORM + "page/forum", ((FloatMenu) grid.getAdapter().getItem(1)).url);
		// The request log shows that the entry icons were fetched from the platform.
		assertTrue(StubServer.requestLog.toString().contains("platform.example/img/menu_4_press.png"));
	}

	@Test
	public void aGridEntryOpensItsPage() throws Exception {
		Dialog dialog = openMemberCentre();
		GridView grid = grid(dialog);
		waitFor(() -> grid.getAdapter() != null);

		// the menu button shows the grid, loading its icons again
		ListAdapter first = grid.getAdapter();
		// The menu button must show the grid and uncheck the settings box, then build a new
		// adapter; the new adapter is detected by identity against the old one.
		click(dialog, "dcn_actionbar_menu_group");
		assertEquals(View.VISIBLE, view(dialog, "dcn_nav_menu").getVisibility());
		assertFalse(((CheckBox) view(dialog, "dcn_actionbar_iv_setting")).isChecked());
		waitFor(() -> grid.getAdapter() != first);
		assertEquals("礼包 论坛 攻略 客服 " + game.getString(R.string.dcn_navi_menu_message), titles(grid));

		Activity centre = activityOf(dialog);
		// Position and id are both 1, the forum entry.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		// Choosing an entry hides the grid before the page opens.
		assertEquals(View.GONE, view(dialog, "dcn_nav_menu").getVisibility());
		// The forum opens as a further SDK screen started from the centre's activity, not from the
		// game.
		Dialog forum = showSdkScreen(centre);
		assertEquals(StubServer.PLATFORM + "page/forum", shadowOf(webView(forum)).getLastLoadedUrl());
		assertEquals("论坛", ((TextView) view(forum, "dcn_actionbar_tv_title")).getText().toString());

		// the built-in message entry opens the message centre
		grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
		// The default of -1 makes the check fail if the intent lacks KEY_POSITION.
		assertEquals(SdkActivity.POSITION_USER_CENTER, shadowOf(centre).getNextStartedActivity().getIntExtra("KEY_POSITION", -1));
	}

	/** What the WebView does when it has loaded a page: history entry, then the clients' callbacks. */
	private static void loaded(WebView web, String url) {
		ShadowWebView shadow = shadowOf(web);
		// The history entry goes in before the clients' callbacks, so code reacting in
		// onPageFinished already sees the new history; idling 100 ms then runs whatever the
		// callbacks posted.
		shadow.pushEntryToHistory(url);
		shadow.getWebViewClient().onPageStarted(web, url, null);
		shadow.getWebChromeClient().onReceivedTitle(web, "页面");
		shadow.getWebViewClient().onPageFinished(web, url);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void footerAndBackKeyWalkTheHistory() throws Exception {
		Dialog dialog = openMemberCentre();
		WebView web = webView(dialog);
		ShadowWebView shadow = shadowOf(web);
		String start = shadow.getLastLoadedUrl();
		String gift = StubServer.PLATFORM + "page/gift";
		// After the start page loads, history holds one entry, so back must be disabled.
		loaded(web, start);
		assertFalse(view(dialog, "dcn_footerbar_iv_go_back").isEnabled());

		// the page follows a link: the WebView loads it itself
		assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, gift));
		loaded(web, gift);
		assertTrue(view(dialog, "dcn_footerbar_iv_go_back").isEnabled());

		click(dialog, "dcn_footerbar_iv_go_back");
		// With the shadow, getOriginalUrl follows the current history position, so it shows where
		// back and forward landed.
		assertEquals(start, web.getOriginalUrl());
		click(dialog, "dcn_footerbar_iv_go_forward");
		assertEquals(gift, web.getOriginalUrl());
		// the back key steps back too
		dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(start, web.getOriginalUrl());
		// While history remains, the back key steps back instead of closing the dialog.
		assertTrue(dialog.isShowing());

		// home loads the start page again and forgets the history once it has loaded
		click(dialog, "dcn_footerbar_iv_home");
		assertEquals(start, shadow.getLastLoadedUrl());
		loaded(web, start);
		// History is cleared only after the reload finishes, which is why loaded is called before
		// canGoBack is checked.
		assertFalse(web.canGoBack());
		assertFalse(view(dialog, "dcn_footerbar_iv_go_back").isEnabled());

		// with no history left the back key closes the screen
		dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> true);
		assertFalse(dialog.isShowing());
		// Both the dialog and the SDK activity holding it close.
		assertTrue(activityOf(dialog).isFinishing());
	}

	@Test
	public void thePageSetsTheTitleAndCopiesThroughTheBridge() throws Exception {
		Dialog dialog = openMemberCentre();
		// The bridge is registered under the name "androidtojs".
		Object bridge = shadowOf(webView(dialog)).getJavascriptInterface("androidtojs");
		Method setTitle = bridge.getClass().getMethod("setActionBarTitle", String.class);
		Method copy = bridge.getClass().getMethod("copyToClipboard", String.class, String.class);
		// a page reaches only annotated methods, and calls them on the WebView's bridge thread
		assertTrue(setTitle.isAnnotationPresent(JavascriptInterface.class));
		// Access is forced because the bridge's class may not be public, which would make invoke
		// fail from this package.
		setTitle.setAccessible(true);
		copy.setAccessible(true);
		TextView title = (TextView) view(dialog, "dcn_actionbar_tv_title");
		// One-element arrays let the listener and the thread report values back to the test.
		Thread[] setOn = new Thread[1];
		title.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				setOn[0] = Thread.currentThread();
			}
		});
		Throwable[] failed = new Throwable[1];
		// A separate thread stands for the WebView's bridge thread; join makes sure both calls
		// returned before anything is asserted.
		Thread page = new Thread(() -> {
			try {
				setTitle.invoke(bridge, "我的礼包");
				copy.invoke(bridge, "GIFT-123", "已复制");
			} catch (ReflectiveOperationException e) {
				failed[0] = e.getCause();
			}
		});
		page.start();
		page.join();
		waitFor(() -> true);
		assertNull(failed[0]);
		assertEquals("我的礼包", title.getText().toString());
		// the view is touched on the main thread only
		assertEquals(Looper.getMainLooper().getThread(), setOn[0]);
		// The first argument goes to the clipboard, and the second is shown as a toast.
		assertEquals("GIFT-123", ((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("已复制", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void olderPlatformsGiveThePageNoBridge() {
		openMemberCentre();
		// Cleared so the second open in a row is not held back by the double-click guard.
		resetDoubleClickGuard();
		// before 4.2 a page reaches every public method of the bridge object through reflection
		int sdk = Build.VERSION.SDK_INT;
		// API level 16 is below 17, the level of Android 4.2.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
		try {
			Dorrevik.getInstance().openMemberCenterDialog(game);
			assertNull(shadowOf(webView(showSdkScreen(game))).getJavascriptInterface("androidtojs"));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}
}
