/*
 * Drives the floating icon and what hangs off it for a logged-in member, under Robolectric with
 * StubServer answering the SDK's requests. loginAndResume registers and logs a member in, then
 * resumes the game and waits until the icon is among the WindowManager's views. The helpers find
 * that icon, send it touch events, move the paused main looper's clock on, open its menu, click
 * menu entries by title, and run PollingService with the intent its alarm saved. The tests cover
 * where the icon sits across pause and resume, what each menu entry opens, logout, the badge and
 * bubble after a poll, marking messages read in the message centre, and how the settings screen
 * changes the next poll. Dorrevik.isPaused and FloatingIcon.width are static, so they are reset
 * after every test.
 */
package com.dorrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.service.PollingService;
import com.dorrevik.stub.StubServer;
import com.dorrevik.to.SystemMessage;
import com.dorrevik.util.Util;
import com.dorrevik.widget.floating.FloatingIcon;
import com.dorrevik.widget.floating.FloatingMenu;
import com.dorrevik.widget.floating.MessageDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/** Floating icon, menu, message polling, bubble, message centre and settings of a logged-in user. */
public class FloatingTest extends SdkTestBase {

	/**
	 * The StubServer member that loginAndResume registers; tests read its mid to build expected
	 * links.
	 */
	private StubServer.Member member;

	/**
	 * Both fields are static and outlive a test. If width kept a value from an earlier test, the
	 * next loginAndResume could stop waiting before the new icon's images had loaded.
	 */
	@After
	public void resetFloating() {
		Dorrevik.isPaused = false;
		FloatingIcon.width = 0;
	}

	/** Starts the SDK, logs a new member in and resumes the game, as a game's onResume would. */
	private Dorrevik loginAndResume() {
		Dorrevik sdk = initSdk("100");
		// register returns StubServer's record of the member, and login then goes through the base
		// class under the same name and password.
		member = StubServer.register("floater", "secret1");
		login("floater", "secret1");
		sdk.resume(game);
		// the icon is set up once its images (bundled, or the drogue ones login saved) are in
		waitFor(() -> icon() != null && FloatingIcon.width > 0);
		// the login advert's screen is not under test here
		shadowOf(game).clearNextStartedActivities();
		return sdk;
	}

	private static WindowManager windowManager() {
		return (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
	}

	/** The floating icon the SDK has added to the WindowManager, or null. */
	private static FloatingIcon icon() {
		// The shadow lists the views added through the WindowManager and not yet removed. The
		// first FloatingIcon found is returned, and null means pause or logout has taken it away.
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windowManager())).getViews();
		for (View v : views) {
			if (v instanceof FloatingIcon) {
				return (FloatingIcon) v;
			}
		}
		return null;
	}

	private static WindowManager.LayoutParams params(View v) {
		return (WindowManager.LayoutParams) v.getLayoutParams();
	}

	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, and meta state is 0. The event is recycled right
		// after dispatch, so nothing may keep a reference to it.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void later(long millis) {
		// The main looper is paused, so only this advance runs tasks posted with a delay, such as
		// the menu opening or the bubble hiding. Tasks due within the span run, and later ones
		// wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Taps the icon and returns the floating menu it opens. */
	private FloatingMenu openMenu() {
		FloatingIcon icon = icon();
		WindowManager.LayoutParams p = params(icon);
		// A down and an up at the icon's own position with no move in between count as a tap, not
		// a drag. The 400 ms advance lets work the tap posted with a delay run before the latest
		// dialog is checked.
		touch(icon, MotionEvent.ACTION_DOWN, p.x, p.y);
		touch(icon, MotionEvent.ACTION_UP, p.x, p.y);
		later(400);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof FloatingMenu && d.isShowing());
		return (FloatingMenu) d;
	}

	/** Clicks the menu entry with the given title. */
	private void clickMenuItem(FloatingMenu menu, String title) {
		// getView with a null convertView builds a new row each time. Its title is compared, and
		// that row is passed to performItemClick with both position and id set to i. The assertion
		// at the end fires when no entry has the given title.
		GridView grid = (GridView) view(menu, "dcn_floating_menu_gridview");
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View item = grid.getAdapter().getView(i, null, grid);
			if (title.equals(((TextView) item.findViewById(res("dcn_float_menu_item_tx"))).getText().toString())) {
				grid.performItemClick(item, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	private int res(String id) {
		// Resolves a resource id by name in the com.dorrevik package, the same way the base
		// class's view helpers look up views.
		return game.getResources().getIdentifier(id, "id", "com.dorrevik");
	}

	/** Runs PollingService as its alarm does: the scheduled PendingIntent's intent starts the service. */
	private void firePollingAlarm() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
		// Only the next scheduled alarm is examined. It must repeat every 5 * 60 * 1000 = 300000
		// ms, and the intent saved in its PendingIntent must carry the polling action.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertNotNull("no polling alarm", alarm);
		assertEquals(5 * 60 * 1000L, alarm.interval);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(PollingService.ACTION_POLLING, intent.getAction());
		// Each call builds a new PollingService from that intent, then calls create and
		// startCommand with flags 0 and start id 1, as the system would when the alarm fires.
		Robolectric.buildService(PollingService.class, intent).create().startCommand(0, 1);
	}


	@Test
	public void iconShowsAfterLoginAndPauseResumeKeepItsDraggedPlace() {
		loginAndResume();
		FloatingIcon icon = icon();
		int width = windowManager().getDefaultDisplay().getWidth();
		int height = windowManager().getDefaultDisplay().getHeight();
		// init corner: right bottom
		assertEquals(width, params(icon).x);
		assertEquals(height, params(icon).y);
		assertNotNull(icon.getDrawable());

		// drag towards the left half: it snaps to the left edge
		touch(icon, MotionEvent.ACTION_DOWN, width - 10, height - 10);
		// The move ends at a quarter of the width, which lies in the left half, so the up event
		// snaps x to 0. The y the icon lands on is kept to compare after pause and resume.
		touch(icon, MotionEvent.ACTION_MOVE, width / 4, height / 3);
		touch(icon, MotionEvent.ACTION_UP, width / 4, height / 3);
		assertEquals(0, params(icon).x);
		int y = params(icon).y;

		// pause removes the icon and stores x and y in shared preferences. The default of -1 in
		// the reads below makes a missing key fail the check.
		Dorrevik.getInstance().pause();
		assertNull(icon());
		assertEquals(0, Util.getFromSharedPreferences("key_floating_button_x", game, -1));
		assertEquals(y, Util.getFromSharedPreferences("key_floating_button_y", game, -1));

		Dorrevik.getInstance().resume(game);
		// An identity comparison: resume adds the same icon object back rather than building a new
		// one.
		assertTrue(icon() == icon);
		assertEquals(0, params(icon).x);
		assertEquals(y, params(icon).y);

		// a change that turns nothing (locale, font size) keeps the place
		game.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, params(icon).x);
		assertEquals(y, params(icon).y);
	}

	@Test
	public void menuItemsOpenTheirScreensAndLogoutEndsTheSession() {
		// Before login the stored menu list is empty, so the entries clicked below can only have
		// arrived with login.
		assertTrue(Util.getFloatMenusTo(game).isEmpty());
		loginAndResume();
		FloatingMenu menu = openMenu();
		assertEquals("floater", ((TextView) view(menu, "dcn_floating_menu_user_name")).getText().toString());
		assertEquals("LV1", ((TextView) view(menu, "dcn_floating_menu_level_vip")).getText().toString());

		// Choosing an entry closes the menu and starts the SDK screen with a KEY_POSITION extra.
		// The numbers checked here and below are the values each entry passes.
		clickMenuItem(menu, "消息");
		assertFalse(menu.isShowing());
		assertEquals(8, shadowOf(game).getNextStartedActivity().getIntExtra("KEY_POSITION", -1));

		clickMenuItem(openMenu(), "设置");
		assertEquals(12, shadowOf(game).getNextStartedActivity().getIntExtra("KEY_POSITION", -1));

		clickMenuItem(openMenu(), "礼包");
		Intent page = shadowOf(game).getNextStartedActivity();
		assertEquals(11, page.getIntExtra("KEY_POSITION", -1));
		// The gift page link is StubServer.PLATFORM + "page/gift?mid=" followed by the member's
		// mid.
		assertEquals(StubServer.PLATFORM + "page/gift?mid=" + member.mid, page.getStringExtra("KEY_LINK"));

		clickMenuItem(openMenu(), "活动");
		// This entry starts no activity and only shows the coming-soon toast.
		assertNull(shadowOf(game).getNextStartedActivity());
		assertEquals(game.getString(com.dorrevik.util.R.string.dcn_tip_coming_soon), ShadowToast.getTextOfLatestToast());

		click(openMenu(), "dcn_floating_menu_user_name");
		page = shadowOf(game).getNextStartedActivity();
		assertEquals(11, page.getIntExtra("KEY_POSITION", -1));
		assertTrue(page.getStringExtra("KEY_LINK").contains("account/index"));

		click(openMenu(), "dcn_floating_menu_logout_button");
		// Logout waits for its request to reach StubServer. Afterwards the icon is gone, the saved
		// user's memberId is 0 and no polling alarm is left scheduled.
		waitFor(() -> asked("api/user/logout"));
		assertNull(icon());
		assertEquals(0, Util.getUserTO(game).memberId);
		assertNull(shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
	}

	@Test
	public void pollingShowsTheBadgeAndTheFirstTitleInTheBubble() {
		loginAndResume();
		// StubServer already holds two messages for a member (the next test stores 2 with none
		// added). Adding one here makes the poll store 3.
		StubServer.addMessage(member.mid, 2, "新版本上线", "内容");
		firePollingAlarm();
		waitFor(() -> DatabaseUtil.getInstance(game).getSystemMessages().size() == 3);
		// The poll's results reach the icon and the bubble through main-looper tasks, and this
		// advance lets them run.
		later(500);

		// With the default settings the poll asks for message type 0.
		assertEquals(0, StubServer.lastMsgType);
		assertEquals(3, Dorrevik.getInstance().getNewMsgNum());
		assertTrue(icon().hasNewMessage());
		Dialog bubble = ShadowDialog.getLatestDialog();
		assertTrue(bubble instanceof MessageDialog && bubble.isShowing());
		// The bubble shows the title of the message added above. Another 3000 ms on the clock
		// hides it.
		assertEquals("新版本上线", ((TextView) view(bubble, "dcn_floating_message_title")).getText().toString());
		later(3000);
		assertFalse(bubble.isShowing());
	}

	@Test
	public void messageCentreMarksReadReportsItAndTheNextPollCountsNone() {
		loginAndResume();
		firePollingAlarm();
		waitFor(() -> DatabaseUtil.getInstance(game).getSystemMessages().size() == 2);
		later(500);

		// the bubble's title opens the message centre
		click(ShadowDialog.getLatestDialog(), "dcn_floating_message_title");
		assertFalse(icon().hasNewMessage());
		Dialog centre = showSdkScreen(game);
		TextView count = (TextView) view(centre, "dcn_msg_cnt_desc");
		// The count text is formatted with two numbers, unread and read: 2 and 0 at first.
		// Clicking row 0 (with a null view) makes them 1 and 1.
		assertEquals(game.getString(com.dorrevik.util.R.string.dcn_ucenter_unread_msg_cnt, 2, 0), count.getText().toString());
		ListView list = (ListView) centre.findViewById(android.R.id.list);
		list.performItemClick(null, 0, 0);
		assertEquals(game.getString(com.dorrevik.util.R.string.dcn_ucenter_unread_msg_cnt, 1, 1), count.getText().toString());

		// Closing the centre sends update_msg_status. The test waits until StubServer marks every
		// message read, and the main looper then needs time to bring the count to 0.
		click(centre, "dcn_actionbar_btn_back_game");
		assertFalse(centre.isShowing());
		waitFor(() -> asked("api/update_msg_status"));
		waitFor(() -> StubServer.messages.stream().allMatch(m -> m.read));
		later(500);
		assertEquals(0, Dorrevik.getInstance().getNewMsgNum());
		assertAllReadInDb();

		firePollingAlarm();
		// A second api/list_msg request in the log shows the second poll reached StubServer. It
		// must neither raise the count nor undo the read flags stored in the database.
		waitFor(() -> StubServer.requestLog.stream().filter(l -> l.contains("api/list_msg")).count() == 2);
		later(1000);
		assertEquals(0, Dorrevik.getInstance().getNewMsgNum());
		assertFalse(icon().hasNewMessage());
		assertAllReadInDb();
	}

	/**
	 * Exactly two stored messages, both read. A repeated poll that added duplicates or reset a
	 * flag would fail here.
	 */
	private void assertAllReadInDb() {
		List<SystemMessage> stored = DatabaseUtil.getInstance(game).getSystemMessages();
		assertEquals(2, stored.size());
		for (SystemMessage m : stored) {
			assertTrue(m.read);
		}
	}

	@Test
	public void settingsSwitchesDecideTheNextPollsMessageType() {
		loginAndResume();
		clickMenuItem(openMenu(), "设置");
		Dialog settings = showSdkScreen(game);
		// While the settings screen is open the icon is taken off the window.
		assertNull(icon());
		// One click on the system-message switch is enough for the next poll to ask for type 3 and
		// store one message. Confirm closes the screen, and the icon returns after the looper
		// runs.
		view(settings, "dcn_settings_sysmsg").performClick();
		click(settings, "dcn_float_settings_confirm");
		assertFalse(settings.isShowing());
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(icon());
		firePollingAlarm();
		waitFor(() -> StubServer.lastMsgType == 3);
		waitFor(() -> DatabaseUtil.getInstance(game).getSystemMessages().size() == 1);

		// both off: no request, the stored messages are cleared; "hidden" keeps the icon away
		Dorrevik.getInstance().resume(game);
		clickMenuItem(openMenu(), "设置");
		settings = showSdkScreen(game);
		// The activity switch is turned off as well, and display option 2 is chosen. The poll that
		// follows clears the stored messages without sending a request, so the log still holds a
		// single api/list_msg.
		view(settings, "dcn_settings_actmsg").performClick();
		click(settings, "dcn_settings_mp");
		view(settings, "dcn_fm_postion_value_2").performClick();
		click(settings, "dcn_float_settings_confirm");
		firePollingAlarm();
		waitFor(() -> DatabaseUtil.getInstance(game).getSystemMessages().isEmpty());
		assertEquals(1, StubServer.requestLog.stream().filter(l -> l.contains("api/list_msg")).count());
		Dorrevik.getInstance().resume(game);
		// With that option chosen, a later resume does not add the icon back.
		assertNull(icon());
	}
}
