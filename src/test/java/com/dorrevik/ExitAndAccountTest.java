/*
 * Robolectric tests of exit, adverts, user info, logout, destroy, token error, account switching,
 * crash reporting and minor SDK calls, run against StubServer. Each test starts the SDK through
 * initSdk from SdkTestBase, drives dialogs with click and waits on background work with waitFor.
 * Times stored in SharedPreferences are checked with a tolerance of one minute. Statics that would
 * survive a test (crash reporter instance, current token error dialog, receiver flag, default
 * exception handler) are put back in resetStatics after every test.
 */
package com.dorrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevik.activity.SdkActivity;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.request.UrlBuilder;
import com.dorrevik.service.PollingService;
import com.dorrevik.stub.StubServer;
import com.dorrevik.to.Banner;
import com.dorrevik.ui.ucenter.SwitchAccountDialog;
import com.dorrevik.ui.ucenter.TokenErrorDialog;
import com.dorrevik.util.CrashReporter;
import com.dorrevik.util.Md5Util;
import com.dorrevik.util.Util;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Issue 8: exit dialog, adverts, user info, logout, destroy, token error, crash report and the small calls. */
public class ExitAndAccountTest extends SdkTestBase {

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private static final long DAY = 86400000L;

	/**
	 * Captured when JUnit creates the test instance, before any test body installs its own
	 * handler, and restored after each test.
	 */
	private final Thread.UncaughtExceptionHandler handlerBefore = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void resetStatics() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
		setStatic(CrashReporter.class, "instance", null);
		setStatic(TokenErrorDialog.class, "current", null);
		setStatic(SdkActivity.class, "receiverRegistered", false);
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		// getDeclaredField finds only fields declared on c itself. The null receiver works because
		// the fields are static.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Lets the SDK's 500 ms double-click guards pass. */
	private static void laterClick() {
		try {
			// 10 ms beyond the 500 ms guard, so the next click is not taken for a double-click. An
			// interrupt fails the test.
			Thread.sleep(510);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static Intent nextStarted() {
		// Removes the intent from the queue, so each call returns the next start. waitForAdvert
		// only peeks and leaves the intent queued.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits for the advert screen Util.showAdv starts once its picture has loaded. */
	private static Intent waitForAdvert() {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		// A started screen that is not the advert fails here rather than being mistaken for it.
		assertEquals(SdkActivity.POSITION_ADV, intent.getIntExtra("KEY_POSITION", -1));
		return intent;
	}

	private static void assertDue(long expected, String key, Context ctx) {
		long due = Util.getFromSharedPreferences(key, ctx, 0L);
		// The stored time is written during the click, before expected is computed, so the
		// one-minute window absorbs the gap. A missing key reads as 0 and fails.
		assertTrue(key + "=" + due, Math.abs(due - expected) < 60000);
	}

	private LoginInfo loginWithoutAdvert(String name) {
		// Registers the member with the password shared by these tests and logs in through the
		// base helper rather than the login screen.
		StubServer.register(name, "secret1");
		return login(name, "secret1");
	}

	@Test
	public void exitDialogContinuesOpensAnEntryShowsItsAdvertAndExits() {
		Dorrevik sdk = initSdk("100");
		loginWithoutAdvert("exiter");
		final List<Object[]> answers = new ArrayList<Object[]>();
		// Records each exit answer in order: index 0 comes from the first dialog and index 1 from
		// the third. The second dialog must add none.
		CallbackListener<String> callback = new CallbackListener<String>() {
			@Override
			public void callback(int code, String data) {
				answers.add(new Object[] { code, data });
			}
		};

		// The exit advert is due (no time saved yet): it shows first; closing it holds it back a day.
		sdk.openExitDialog(game, callback);
		// Runs the work posted to the main looper, so the dialog is built and shown before it is
		// inspected.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(View.VISIBLE, view(dialog, "dcn_exit_rl_adv_group").getVisibility());
		assertEquals(View.GONE, view(dialog, "dcn_exit_ll_content_group").getVisibility());
		click(dialog, "dcn_exit_fl_adv_close");
		// Closing the advert postpones it by one day and shows the exit content in its place.
		assertDue(System.currentTimeMillis() + DAY, "dj_key_exit_next_trigger_time", game);
		assertEquals(View.VISIBLE, view(dialog, "dcn_exit_ll_content_group").getVisibility());
		click(dialog, "dcn_exit_btn_continue");
		assertFalse(dialog.isShowing());
		// Continuing closes the dialog and answers 2002 with "cancel exit.".
		assertEquals(2002, answers.get(0)[0]);
		assertEquals("cancel exit.", answers.get(0)[1]);

		// Not due now: the three exit entries of the member's menus, with their icons; an entry opens its page.
		laterClick();
		// At the second opening the stored trigger time is a day away, so the menu entries show
		// instead of the advert.
		sdk.openExitDialog(game, callback);
		shadowOf(Looper.getMainLooper()).idle();
		dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, view(dialog, "dcn_exit_rl_adv_group").getVisibility());
		View first = view(dialog, "dcn_exit_fl_group_01");
		assertEquals("礼包", ((TextView) first.findViewById(android.R.id.title)).getText().toString());
		assertEquals("客服", ((TextView) view(dialog, "dcn_exit_fl_group_03").findViewById(android.R.id.title))
				.getText().toString());
		final ImageView icon = (ImageView) first.findViewById(android.R.id.icon);
		// Icons load in the background. The 48-pixel width shows that the stub's image has
		// arrived.
		waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
		assertEquals(48, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		click(dialog, "dcn_exit_fl_group_01");
		assertFalse(dialog.isShowing());
		Intent page = nextStarted();
		assertEquals(SdkActivity.POSITION_WEB_TITLE, page.getIntExtra("KEY_POSITION", -1));
		assertTrue(page.getStringExtra("KEY_LINK").startsWith(StubServer.PLATFORM + "page/gift?mid="));
		// Opening an entry closes the dialog without answering the callback.
		assertEquals(1, answers.size());

		// Due again: tapping the advert opens its page and holds it back two days; exit answers 2000.
		Util.sharedPreferencesRemove("dj_key_exit_next_trigger_time", game);
		laterClick();
		sdk.openExitDialog(game, callback);
		shadowOf(Looper.getMainLooper()).idle();
		dialog = ShadowDialog.getLatestDialog();
		click(dialog, "dcn_exit_iV_adv_pic");
		Intent advert = nextStarted();
		assertEquals(Intent.ACTION_VIEW, advert.getAction());
		assertEquals(StubServer.PLATFORM + "page/adv?id=3", advert.getDataString());
		// Tapping the picture postpones the advert by two days, against one day for closing it.
		assertDue(System.currentTimeMillis() + 2 * DAY, "dj_key_exit_next_trigger_time", game);
		click(dialog, "dcn_exit_btn_exit");
		assertFalse(dialog.isShowing());
		assertFalse(sdk.isShowingFloatingButton());
		assertEquals(2000, answers.get(1)[0]);
		assertEquals("exit game.", answers.get(1)[1]);
	}

	@Test
	public void advertsShowAtInitWithoutListenerAndAfterLogin() {
		// A null listener still lets the init advert start. KEY_POINT 1 marks the init advert, and
		// 2 below marks the login advert.
		Dorrevik.getInstance(game, "1", "100", "1", "key", null);
		Intent intent = waitForAdvert();
		assertEquals(1, intent.getIntExtra("KEY_POINT", -1));
		Dialog dialog = showSdkScreen(game);
		assertEquals("开服活动", ((TextView) view(dialog, "dcn_adv_tv_title")).getText().toString());
		final ImageView pic = (ImageView) view(dialog, "dcn_adv_iv_pic");
		waitFor(() -> pic.getDrawable() instanceof BitmapDrawable);
		assertEquals(320, ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth());
		click(dialog, "dcn_adv_fl_close");
		assertFalse(dialog.isShowing());
		// Closing the init advert stores its next time one day ahead.
		assertDue(System.currentTimeMillis() + DAY, "dj_key_init_next_trigger_time", game);

		StubServer.register("adviewer", "secret1");
		loginThroughScreen("adviewer", "secret1");
		intent = waitForAdvert();
		assertEquals(2, intent.getIntExtra("KEY_POINT", -1));
		assertEquals("登录有礼", ((Banner) intent.getSerializableExtra("KEY_ADV")).title);
		dialog = showSdkScreen(game);
		click(dialog, "dcn_adv_iv_pic");
		assertFalse(dialog.isShowing());
		// Tapping the login advert closes its screen, stores a time two days ahead and opens the
		// advert page.
		assertDue(System.currentTimeMillis() + 2 * DAY, "dj_key_login_next_trigger_time", game);
		Intent page = nextStarted();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(StubServer.PLATFORM + "page/adv?id=2", page.getDataString());
	}

	private static Object[] getInfo(Dorrevik sdk, Activity from) {
		// The callback fills the array from another thread. waitFor polls until the code is set,
		// and laterClick keeps the next call clear of the click guard.
		final Object[] answer = new Object[2];
		sdk.getInfo(from, new CallbackListener<UserInfo>() {
			@Override
			public void callback(int code, UserInfo data) {
				answer[0] = code;
				answer[1] = data;
			}
		});
		waitFor(() -> answer[0] != null);
		laterClick();
		return answer;
	}

	@Test
	public void getInfoAnswersTheMembersValuesOrTheReasonItCannot() {
		Dorrevik sdk = initSdk("100");
		Object[] answer = getInfo(sdk, game);
		// Before any login there is no token, so the answer is 2001 with "token为空".
		assertEquals(2001, answer[0]);
		assertEquals("token为空", ((UserInfo) answer[1]).getMsg());

		StubServer.Member member = StubServer.register("infouser", "secret1");
		member.phone = "13800000001";
		member.vip = 3;
		member.gender = "f";
		// Setting the login advert's next time to Long.MAX_VALUE keeps it from being due during
		// this test.
		Util.sharedPreferencesSave("dj_key_login_next_trigger_time", Long.MAX_VALUE, game);
		login("infouser", "secret1");
		answer = getInfo(sdk, game);
		assertEquals(2000, answer[0]);
		UserInfo info = (UserInfo) answer[1];
		assertEquals("13800000001", info.getUmid());
		assertEquals("infouser", info.getUserName());
		assertEquals("13800000001", info.getPhone());
		assertEquals("f", info.getGender());
		// The member's numeric vip of 3 comes back as the string "3".
		assertEquals("3", info.getVip());
		assertEquals(StubServer.PLATFORM + "img/avatar_" + member.mid + ".png", info.getAvatarUrl());

		ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, getInfo answers 2001 with "网络不可用".
		shadowOf(cm).setActiveNetworkInfo(null);
		answer = getInfo(sdk, game);
		assertEquals(2001, answer[0]);
		assertEquals("网络不可用", ((UserInfo) answer[1]).getMsg());
	}

	@Test
	public void logoutEndsTheSessionAndStopsPolling() {
		Dorrevik sdk = initSdk("100");
		final List<String> events = new ArrayList<String>();
		// Both listener outcomes go into events, so index 0 holds the first logout and index 1 the
		// second.
		sdk.setLogoutListener(new LogoutListener() {
			@Override
			public void onLogoutSuccess() {
				events.add("ok");
			}

			@Override
			public void onLogoutError(String msg) {
				events.add(msg);
			}
		});
		loginWithoutAdvert("leaver");
		String token = Util.getUserTO(game).token;
		AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
		// Logging in scheduled the polling alarm, and its saved intent is used to run the service.
		ShadowAlarmManager.ScheduledAlarm polling = shadowOf(alarms).getNextScheduledAlarm();
		assertNotNull(polling);
		// The polling alarm fires: the member's two messages are stored.
		Robolectric.buildService(PollingService.class, shadowOf(polling.operation).getSavedIntent())
				.create().startCommand(0, 1);
		// Polling runs in the background, so the test waits until both messages are stored.
		waitFor(() -> DatabaseUtil.getInstance(game).getSystemMessages().size() == 2);

		assertTrue(sdk.isShowingFloatingButton());
		laterClick();
		// Before it returns, logout clears the token, hides the floating button, removes the alarm
		// and deletes the stored messages.
		sdk.logout(game);
		assertEquals("ok", events.get(0));
		assertTrue(Util.getUserTO(game).token.isEmpty());
		assertFalse(Util.isLogined(game));
		assertFalse(sdk.isShowingFloatingButton());
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		assertTrue(DatabaseUtil.getInstance(game).getSystemMessages().isEmpty());
		// The server drops the token later, on another thread, so the test waits for it.
		waitFor(() -> !StubServer.tokens.containsKey(token));

		laterClick();
		sdk.logout(game);
		// A second logout with no session reports "没有登录" through onLogoutError.
		assertEquals("没有登录", events.get(1));
	}

	@Test
	public void destroyClearsAndALaterGetInstanceStartsAfresh() {
		Dorrevik first = initSdk("100");
		loginWithoutAdvert("restarter");
		// destroy clears the singleton, the stored token and the floating button, and leaves
		// UrlBuilder.useHttps true.
		first.destroy();
		assertNull(Dorrevik.getInstance());
		assertTrue(Util.getUserTO(game).token.isEmpty());
		assertFalse(first.isShowingFloatingButton());
		assertTrue(UrlBuilder.useHttps);

		// Resetting initComplete makes initSdk run a full init again, which shows as exactly one
		// more init request.
		initComplete = false;
		int initsBefore = count("api/common/init?");
		Dorrevik second = initSdk("100");
		assertNotSame(first, second);
		assertEquals(initsBefore + 1, count("api/common/init?"));
		assertFalse(Util.isLogined(game));
	}

	private static boolean asked(String path, String part) {
		// True when a single logged request contains both path and part, for example the user info
		// path with "&server_id=7".
		for (String line : StubServer.requestLog) {
			if (line.contains(path) && line.contains(part)) {
				return true;
			}
		}
		return false;
	}

	/** Denies System.exit so the restart receiver's exit cannot end the test JVM; everything else is allowed. */
	private static final class NoExit extends SecurityManager {
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}

		@Override
		public void checkExit(int status) {
			throw new SecurityException("exit " + status);
		}
	}

	/**
	 * setSecurityManager is deprecated for removal in recent Java, hence the suppression.
	 */
	@SuppressWarnings("removal")
	@Test
	public void tokenErrorOffersARestartThatRelaunchesTheGame() throws Exception {
		// A launcher activity with a MAIN/LAUNCHER filter gives the relaunch a component to
		// resolve, and that component is checked at the end.
		ComponentName launcher = new ComponentName(game, Activity.class);
		shadowOf(game.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(game.getPackageManager()).addIntentFilterForActivity(launcher, main);
		Dorrevik sdk = initSdk("100");
		loginWithoutAdvert("expired");
		// Clearing the server's tokens makes the member's token invalid. getInfo then answers
		// 2001, and its message is the one the toast shows later.
		StubServer.tokens.clear();
		Object[] answer = getInfo(sdk, game);
		assertEquals(2001, answer[0]);
		String message = ((UserInfo) answer[1]).getMsg();

		// An SDK screen is in front (the restart receiver is registered while it is resumed) and shows the message.
		sdk.openMemberCenterDialog(game);
		// Earlier screens finished without Robolectric pausing them, so the static flag still says registered.
		setStatic(SdkActivity.class, "receiverRegistered", false);
		// Builds and resumes the SdkActivity from the intent that openMemberCenterDialog started.
		ActivityController<SdkActivity> screen = Robolectric.buildActivity(SdkActivity.class, nextStarted()).setup();
		Util.showToast(screen.get(), message);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof TokenErrorDialog && dialog.isShowing());

		AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
		// Clears earlier alarms, the polling one included, so the next scheduled alarm can only be
		// the relaunch.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
			alarms.cancel(a.operation);
		}
		SecurityManager before = System.getSecurityManager();
		// Installed only around the click, and restored in finally even if click throws.
		System.setSecurityManager(new NoExit());
		try {
			click(dialog, "dcn_restart_button");
		} finally {
			System.setSecurityManager(before);
		}
		ShadowAlarmManager.ScheduledAlarm relaunch = shadowOf(alarms).getNextScheduledAlarm();
		assertNotNull(relaunch);
		assertEquals(AlarmManager.RTC, relaunch.getType());
		// The relaunch is due about 100 ms from now; the 5 s window allows for the test's own run
		// time.
		assertTrue(Math.abs(relaunch.getTriggerAtMs() - System.currentTimeMillis() - 100) < 5000);
		Intent launch = shadowOf(relaunch.operation).getSavedIntent();
		assertEquals(launcher, launch.getComponent());
		assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		// Pausing leaves the resumed state in which the restart receiver is registered.
		screen.pause();
	}

	@Test
	public void switchAccountDialogShowsReportsTheRestartAndCloses() {
		initSdk("100");
		final int[] code = new int[1];
		SwitchAccountDialog dialog = new SwitchAccountDialog(game, com.dorrevik.util.R.style.dcn_dialog_login, null,
				(c, data) -> code[0] = c);
		dialog.show();
		click(dialog, "dcn_restart_button");
		assertEquals(2003, code[0]);
		// The restart choice is also saved as true in shared preferences.
		assertTrue(Util.getFromSharedPreferences(game, "KEY_SP_RESTART_APP_TO_SWITCH_ACCOUNT", false));
		click(dialog, "dcn_cancel_button");
		assertFalse(dialog.isShowing());
	}

	@Test
	public void crashIsSentToTheCollectorBeforeThePreviousHandler() throws Exception {
		final List<Map<String, String>> collectedAtHandover = new ArrayList<Map<String, String>>();
		final Throwable[] handed = new Throwable[1];
		// Installed before initSdk, so the new CrashReporter keeps it as the previous handler and
		// hands the crash on to it.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				// Copies what the collector holds at handover, which shows that the report was
				// sent before this handler ran.
				collectedAtHandover.addAll(StubServer.collected);
				handed[0] = e;
			}
		});
		setStatic(CrashReporter.class, "instance", null);
		initSdk("100");
		// Inside this method, the thread named game hides the activity field game.
		Thread game = new Thread(new Runnable() {
			@Override
			public void run() {
				throw new IllegalStateException("boss fight broke");
			}
		});
		game.start();
		// join returns once the thread has died and both handlers have run.
		game.join();

		assertEquals("boss fight broke", handed[0].getMessage());
		assertEquals(1, collectedAtHandover.size());
		Map<String, String> sent = collectedAtHandover.get(0);
		assertTrue(sent.get("code_desc"), sent.get("code_desc").startsWith("java.lang.IllegalStateException: boss fight broke"));
		assertEquals("100", sent.get("appid"));
		assertNotNull(sent.get("code"));
		assertNotNull(sent.get("par_sig"));
	}

	@Test
	public void theSmallCalls() {
		Dorrevik sdk = initSdk("100");
		assertEquals("V4.0.3", Dorrevik.getDjSdkVersion());
		// getSingInfo is expected to equal the MD5 of that string.
		assertEquals(Md5Util.md5("0123456789abcdef"), sdk.getSingInfo());
		// A limit of -1 keeps trailing empty fields, so indexes up to 6 exist even when the last
		// values are empty.
		String[] analytics = sdk.getAnaltics().split("\\|", -1);
		assertEquals("", analytics[0]);
		// Before login, the member field holds the text "null". After login it holds the memberId.
		assertEquals("null", analytics[1]);
		assertEquals("100", analytics[2]);
		assertEquals("1", analytics[3]);
		assertTrue(Math.abs(Long.parseLong(analytics[6]) - System.currentTimeMillis()) < 60000);

		loginWithoutAdvert("smallcalls");
		assertEquals(String.valueOf(Util.getUserTO(game).memberId), sdk.getAnaltics().split("\\|")[1]);
		// The server number set here appears as &server_id=7 in the next user info request.
		sdk.setServerSeqNumAndOtherInfo("7", "http://game.example/", "role1");
		assertEquals(2000, getInfo(sdk, game)[0]);
		assertTrue(asked("api/user/info?", "&server_id=7"));

		// With this set to true, getInfo fails with a non-empty message. Setting it back to false
		// brings back success.
		sdk.setReqNetworkMothd(true);
		Object[] answer = getInfo(sdk, game);
		assertEquals(2001, answer[0]);
		assertFalse(((UserInfo) answer[1]).getMsg().isEmpty());
		sdk.setReqNetworkMothd(false);
		assertEquals(2000, getInfo(sdk, game)[0]);
	}
}
