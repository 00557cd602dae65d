/*
 * Base for Robolectric tests that drive the SDK the way a game does: a plain Activity calls
 * Dorrevik.getInstance, and StubServer answers its requests. Before each test, StubServer is
 * started and reset, the app package gets a fixed signature, a fresh game activity is built and
 * Util's double-click timestamp is cleared. After each test, the Dorrevik instance is destroyed
 * and LoginPanel's static login flags are cleared. The helpers follow the path a user takes:
 * startSdk or initSdk begins init, waitFor pumps the main looper while worker threads answer, and
 * showSdkScreen builds the SdkActivity that an activity asked for. view, type and click then act
 * on that screen's dialog by resource name, and count, asked and last read StubServer.requestLog.
 */
package com.dorrevik;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorrevik.activity.SdkActivity;
import com.dorrevik.stub.StubServer;
import com.dorrevik.ui.login.LoginPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * Runs the SDK as a game would: a game activity calls Dorrevik.getInstance against the server stand-in, and
 * screens the SDK asks for are started as SdkActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

	/**
	 * The Activity passed to the SDK as the caller; each test builds a new one in startServer.
	 */
	protected Activity game;
	/**
	 * Set by the InitListener in startSdk. JUnit makes a new test instance for every test, so it
	 * starts false each time.
	 */
	protected boolean initComplete;

	@Before
	public void startServer() throws Exception {
		// Runs before every test, so the test's own StubServer settings are applied on top of what
		// reset leaves.
		StubServer.start();
		StubServer.reset();
		// Gives the app's package one fixed signature, so any signature the SDK reads from the
		// package is present and the same in every test.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures =
				new Signature[] { new Signature("0123456789abcdef") };
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// lastClickTime is static and lives for the whole JVM, so a click in an earlier test could
		// otherwise make this test's first open look like a double click.
		resetDoubleClickGuard();
	}

	/** The SDK ignores a second open within 500 ms of the last; a user's next tap in a test comes later. */
	protected static void resetDoubleClickGuard() {
		// The field is private, so it is reached by reflection; the null target is allowed because
		// the field is static.
		try {
			java.lang.reflect.Field last = com.dorrevik.util.Util.class.getDeclaredField("lastClickTime");
			last.setAccessible(true);
			// A time of 0 puts the last click long ago, so the next open is always more than 500
			// ms after it.
			last.setLong(null, 0L);
		} catch (ReflectiveOperationException e) {
			// If the field is renamed or removed, the test fails here instead of silently keeping
			// the guard armed.
			throw new AssertionError(e);
		}
	}

	@After
	public void destroySdk() {
		// A test that never started the SDK has no instance, hence the null check before destroy.
		if (Dorrevik.getInstance() != null) {
			Dorrevik.getInstance().destroy();
		}
		// These flags are static and would otherwise carry a logged-in state into the next test in
		// the same JVM.
		LoginPanel.loggedIn = false;
		LoginPanel.loginInProgress = false;
	}

	/** Starts the SDK with the given app id, as the game does. */
	protected Dorrevik startSdk(String appId) {
		// Passes merchant id "1", the given app id, server sequence "1" and key "key" to the SDK.
		// UrlBuilderTest relies on this key: its sig is md5 of "100|key".
		return Dorrevik.getInstance(game, "1", appId, "1", "key", new InitListener() {
			@Override
			public void onInitComplete() {
				initComplete = true;
			}
		});
	}

	/** Starts the SDK with the given app id and waits for init to complete. */
	protected Dorrevik initSdk(String appId) {
		Dorrevik sdk = startSdk(appId);
		// Fails with "timed out" if init has not called back within 20 s.
		waitFor(() -> initComplete);
		return sdk;
	}

	/** Idles the main looper until the condition holds (the SDK's requests answer on worker threads). */
	protected static void waitFor(BooleanSupplier condition) {
		// The deadline is measured in wall-clock time because the answers come from real worker
		// threads, not from the paused looper clock.
		long end = System.currentTimeMillis() + 20000;
		// The condition is tested before each idle, so a condition that already holds costs only
		// the final idle.
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs whatever the worker threads have posted to the main thread, such as listener
			// callbacks and dialog shows. Without it, those posts would never run and the
			// condition could never become true.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// Gives the worker threads 10 ms to make progress between polls; a condition met
				// after three polls takes roughly 30 ms and four idles.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One more idle after the condition holds runs work that was posted together with the
		// result, such as a dialog dismiss.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds the SdkActivity that the given activity last asked for, and returns the dialog it shows. */
	protected Dialog showSdkScreen(Activity from) {
		// getNextStartedActivity removes the intent it returns, so each started screen can be
		// shown only once; a second call with no new start gets null and fails.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		// setup runs create, start and resume, and the idle then lets the screen's dialog show.
		Robolectric.buildActivity(SdkActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the newest dialog from any source, so this is the SdkActivity's dialog only if
		// nothing else opened one after it.
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Logs the given account in and returns what the game got. The login advert is held back: it starts once its
	 * picture has loaded, and would take the place of the screen a test opens next.
	 */
	protected LoginInfo login(String name, String password) {
		// A next trigger time of Long.MAX_VALUE is never reached, so the advert does not fire
		// during the test.
		com.dorrevik.util.Util.sharedPreferencesSave("dj_key_login_next_trigger_time", Long.MAX_VALUE, game);
		return loginThroughScreen(name, password);
	}

	/** Logs the given account in through the login screen and returns what the game got. */
	protected LoginInfo loginThroughScreen(String name, String password) {
		// One-element arrays let the anonymous callback write results that the local lambda in
		// waitFor can read. A code of 0 means the callback has not been called yet.
		final LoginInfo[] result = new LoginInfo[1];
		final int[] code = new int[1];
		Dorrevik.getInstance().openLoginDialog(game, new CallbackListener<LoginInfo>() {
			@Override
			public void callback(int c, LoginInfo data) {
				code[0] = c;
				result[0] = data;
			}
		});
		Dialog dialog = showSdkScreen(game);
		type(dialog, "dcn_name", name);
		type(dialog, "dcn_password", password);
		click(dialog, "dcn_login");
		waitFor(() -> code[0] != 0);
		// 2000 is the code the SDK reports for a successful login; the message carries the code
		// and data so that a failure shows what came back.
		assertTrue("login answered " + code[0] + " " + result[0], code[0] == 2000);
		// The login click armed the double-click guard; clearing it keeps the test's next open
		// from being dropped.
		resetDoubleClickGuard();
		return result[0];
	}

	protected static View view(Dialog dialog, String id) {
		// Ids are looked up by resource name in the com.dorrevik package. An unknown name gives 0
		// from getIdentifier, and the assert then fails naming the id.
		int res = dialog.getContext().getResources().getIdentifier(id, "id", "com.dorrevik");
		View v = dialog.findViewById(res);
		assertNotNull(id, v);
		return v;
	}

	protected static void type(Dialog dialog, String id, String text) {
		((TextView) view(dialog, id)).setText(text);
	}

	protected static void click(Dialog dialog, String id) {
		// performClick returns true only when the view has a click listener, so the assert also
		// catches a tap on a view that does nothing. The idle then runs what the click posted.
		assertTrue(id, view(dialog, id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** How many requests the server stand-in got whose line contains the given text. */
	protected static int count(String path) {
		int n = 0;
		// Matches by substring, and each line counts once. For example, "login" also matches a
		// "login_ext" request.
		for (String line : StubServer.requestLog) {
			n += line.contains(path) ? 1 : 0;
		}
		return n;
	}

	protected static boolean asked(String path) {
		return count(path) > 0;
	}

	/** The last request the server stand-in got whose line contains the given text. */
	protected static String last(String path) {
		String found = null;
		for (String line : StubServer.requestLog) {
			// Each match overwrites the previous one, so the latest matching line wins; the result
			// is null when nothing matches.
			found = line.contains(path) ? line : found;
		}
		return found;
	}

	protected static Activity activityOf(Dialog dialog) {
		Context c = dialog.getContext();
		// Unwraps ContextWrapper layers, such as a theme wrapper, until the Activity underneath is
		// reached. A context that is neither an Activity nor a ContextWrapper ends the loop with a
		// ClassCastException.
		while (!(c instanceof Activity)) {
			c = ((ContextWrapper) c).getBaseContext();
		}
		return (Activity) c;
	}

	protected static WebView webView(Dialog dialog) {
		// The same WebView id is used for the SDK's common web pages, such as the find-password
		// page.
		return (WebView) view(dialog, "dcn_common_wv_content");
	}
}
