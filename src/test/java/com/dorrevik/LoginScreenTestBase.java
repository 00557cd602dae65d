/*
 * Base for login-screen tests. open() calls openLoginDialog with a callback that records the code
 * and the data, builds SdkActivity from the intent the game was asked to start, and returns the
 * showing dialog that contains the login panel. Tests then type into that dialog and tap it, and
 * answer() waits for the callback and clears code so the next answer can be awaited.
 * assertLoggedIn checks everything a successful login leaves behind, and openAndSwitchAccount
 * stops a quick login so an account can be chosen by hand.
 */
package com.dorrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dorrevik.activity.SdkActivity;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.stub.StubServer;
import com.dorrevik.to.UserTO;
import com.dorrevik.ui.login.LoginPanel;
import com.dorrevik.util.Util;
import com.dorrevik.widget.floating.FloatingIcon;
import com.dorrevik.widget.notice.LoginSuccessView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Drives the login screen from openLoginDialog as a game and its player do (issues 3 and 4). */
public abstract class LoginScreenTestBase extends SdkTestBase {

	/**
	 * 0 means no callback has arrived yet, and answer() relies on that.
	 */
	protected int code;
	protected LoginInfo result;
	protected SdkActivity screen;

	/** The retry counter is a package-private static of the panel that outlives a test. */
	@After
	public void resetLogin() throws Exception {
		java.lang.reflect.Field retries = LoginPanel.class.getDeclaredField("retryCount");
		retries.setAccessible(true);
		// The field is static, so the target passed is null. Without this reset, retries left over
		// from one test would carry into the next.
		retries.setInt(null, 0);
	}

	/**
	 * Static, so the 500 ms spacing holds across tests as well as within one.
	 */
	private static long lastOpen;

	/** Opens the login screen as the game does and returns its dialog. */
	protected Dialog open() {
		long since = System.currentTimeMillis() - lastOpen;
		// For example, if the last open was 200 ms ago, the call sleeps 310 ms so that 510 ms
		// separate the two calls.
		if (since < 510) {
			try {
				Thread.sleep(510 - since); // openLoginDialog ignores a call within 500 ms of the last
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		lastOpen = System.currentTimeMillis();
		Dorrevik.getInstance().openLoginDialog(game, new CallbackListener<LoginInfo>() {
			@Override
			public void callback(int c, LoginInfo data) {
				code = c;
				result = data;
			}
		});
		// Taking the next started intent also consumes it. Null means openLoginDialog started no
		// screen.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		// setup() takes the activity through create, start and resume. Idling the looper
		// afterwards lets the dialog it posts appear.
		screen = Robolectric.buildActivity(SdkActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		int panel = screen.getResources().getIdentifier("dcn_content_login", "id", "com.dorrevik");
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Earlier dialogs stay in the shown list after they close, so only one that is still
			// showing and holds the login panel counts.
			if (d.isShowing() && d.findViewById(panel) != null) {
				return d;
			}
		}
		throw new AssertionError("no login dialog");
	}

	/** Logs in through the screen with name and password. */
	protected void logIn(String name, String password) {
		Dialog d = open();
		type(d, "dcn_name", name);
		type(d, "dcn_password", password);
		tap(d, "dcn_login");
		// 2000 is the code every successful login in these tests returns.
		assertEquals(2000, answer());
	}

	/** Waits for the game's callback and returns its code (cleared for the next one). */
	protected int answer() {
		waitFor(() -> code != 0);
		int c = code;
		code = 0;
		return c;
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected String string(int id) {
		return game.getString(id);
	}

	/** The ends of a successful login: callback data, saved user, user table, toast, icon, alarm, screen gone. */
	protected void assertLoggedIn(String userName) {
		StubServer.Member m = null;
		for (StubServer.Member each : StubServer.members.values()) {
			// Keeps the last member whose username matches, and stays null if none does.
			m = userName.equals(each.username) ? each : m;
		}
		assertNotNull(userName, m);
		assertEquals(userName, result.getUserName());
		// umid is the member's phone when there is one, and otherwise the mid as text.
		assertEquals(m.phone != null ? m.phone : String.valueOf(m.mid), result.getUmid());
		// The token handed to the game must map back to this member's mid in StubServer's tokens.
		assertEquals(Long.valueOf(m.mid), StubServer.tokens.get(result.getToken()));
		UserTO saved = Util.getUserTO(game);
		assertEquals(m.mid, saved.memberId);
		assertEquals(result.getToken(), saved.token);
		boolean inTable = false;
		for (UserTO u : DatabaseUtil.getUsers()) {
			// |= keeps a match found in any row, so the order of the rows does not matter.
			inTable |= u.memberId == m.mid && userName.equals(u.userName);
		}
		assertTrue("user table", inTable);
		assertTrue(ShadowToast.getLatestToast().getView() instanceof LoginSuccessView);
		boolean icon = false;
		ShadowWindowManagerImpl wm = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE));
		for (View v : wm.getViews()) {
			icon |= v instanceof FloatingIcon;
		}
		assertTrue("floating icon", icon);
		AlarmManager alarms = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
		// The next scheduled alarm must be the polling one, checked through the intent saved in
		// its PendingIntent.
		assertEquals("action.dorrevik.polling.service",
				shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());
		// After login the screen must be on its way to finishing.
		assertTrue(screen.isFinishing());
	}

	/** Opens the screen with a saved account: quick login starts, and "switch account" stops it. */
	protected Dialog openAndSwitchAccount() {
		// the tap comes while the quick login's request is under way, not in the instant its answer is handed on
		StubServer.delays.put("api/user/login", 500L);
		Dialog d = open();
		Dialog waiting = waitForQuickLogin();
		tap(waiting, "dcn_switch_account");
		// The delays are cleared so that later logins in the same test answer at once.
		StubServer.delays.clear();
		assertFalse(waiting.isShowing());
		return d;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static int id(String name) {
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.dorrevik");
	}

	/** Clicks a view the user can see. */
	protected static void tap(Dialog d, String name) {
		// isShown is true only when the view and all its ancestors are visible, so a button on a
		// hidden page fails here instead of being clicked.
		assertTrue(name + " not shown", view(d, name).isShown());
		click(d, name);
	}

	protected static void clickIn(View root, String name) {
		View v = root.findViewById(id(name));
		assertTrue(name + " not shown", v != null && v.isShown());
		// performClick returns true only when a click listener handled the click.
		assertTrue(name, v.performClick());
		idle();
	}

	/** Waits for the quick login's waiting dialog (LoginProgressDialog) and returns it. */
	protected static Dialog waitForQuickLogin() {
		// Matches by simple class name, and returns the latest dialog once it is a
		// LoginProgressDialog.
		waitFor(() -> ShadowDialog.getLatestDialog().getClass().getSimpleName().equals("LoginProgressDialog"));
		return ShadowDialog.getLatestDialog();
	}
}
