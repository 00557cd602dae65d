/*
 * Drives the login screen through the real views, starting from openLoginDialog. It covers account
 * login with its input checks, captcha, retries and timeout, and quick login after a restart. It
 * also covers the account chooser (default account, deleting, changing a remark), the
 * password-change prompt, phone login, registering by name, phone and email, the forgot-password
 * page, input widgets, announcements before login, and back and close. The helpers find chooser
 * rows and keypad keys, restart the SDK over the same storage, and move the clock on until delayed
 * retries have run.
 */
package com.dorrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.stub.StubServer;
import com.dorrevik.to.Announcement;
import com.dorrevik.util.R;
import com.dorrevik.widget.CharFilterWatcher;
import com.dorrevik.widget.base.InputItemView;
import com.dorrevik.widget.notice.AnnouncementPopup;
import com.dorrevik.widget.verify.VerifyDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** The login screen (issue 3): every way in, from openLoginDialog through the real views. */
public class LoginTest extends LoginScreenTestBase {

	@Test
	public void accountLoginChecksInputAsksForCaptchaAndLogsIn() {
		initSdk("100");
		StubServer.register("player1", "secret12");
		Dialog d = open();

		// An empty name is rejected with a toast and sends nothing. A five-character password is
		// rejected as too short.
		tap(d, "dcn_login");
		assertEquals(string(R.string.dcn_no_name_warning), toast());
		type(d, "dcn_name", "player1");
		type(d, "dcn_password", "12345");
		tap(d, "dcn_login");
		assertEquals(string(R.string.dcn_password_length_warning), toast());
		type(d, "dcn_password", "wrong123");
		tap(d, "dcn_login");
		// 2001 is the failure code, and the server's message reaches the game as result.getMsg().
		assertEquals(2001, answer());
		assertEquals("账号或密码错误", result.getMsg());

		StubServer.captchaAccounts.add("player1");
		type(d, "dcn_password", "secret12");
		((TextView) view(d, "dcn_password")).onEditorAction(EditorInfo.IME_ACTION_DONE);
		Dialog verify = waitForCaptcha();
		String captcha = StubServer.lastCaptchaCode;
		// Typing only three characters of the code makes submit reject its format. The fourth
		// character makes it acceptable.
		for (int i = 0; i < 3; i++) {
			key(verify, captcha.charAt(i));
		}
		tap(verify, "dcn_btn_verify_submit");
		assertEquals(string(R.string.dcn_verify_format_not_correct), toast());
		key(verify, captcha.charAt(3));
		tap(verify, "dcn_btn_verify_submit");
		assertEquals(2000, answer());
		// Three login requests in all: the wrong password, the attempt that brought up the
		// captcha, and the one carrying vcode.
		assertEquals(3, count("api/user/login?"));
		assertTrue(last("api/user/login?").contains("vcode=" + captcha));
		assertLoggedIn("player1");
	}

	@Test
	public void accountLoginRetriesThreeTimesThenFailsAndTimesOutAfter20Seconds() throws Exception {
		initSdk("100");
		StubServer.register("player1", "secret12");
		// StubServer fails the next four login requests, so the first try and all three retries
		// fail.
		StubServer.failures.put("api/user/login", 4);
		Dialog d = open();
		type(d, "dcn_name", "player1");
		type(d, "dcn_password", "secret12");
		tap(d, "dcn_login");
		for (int n = 2; n <= 4; n++) {
			final int requests = n;
			// Each retry is posted with a delay, so the clock is moved on until the log shows 2,
			// then 3, then 4 requests.
			advanceUntil(() -> count("api/user/login?") == requests);
		}
		assertEquals(2001, answer());
		assertTrue(result.getMsg(), result.getMsg().contains("503"));
		assertEquals(string(R.string.dcn_login_failed), toast());
		assertEquals(4, count("api/user/login?"));

		StubServer.delays.put("api/user/login", 1000L);
		tap(d, "dcn_login");
		// Each answer now takes 1000 ms of real time. The 20 s of looper time runs the timeout
		// first, so code is read directly instead of through answer().
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(2001, code);
		assertEquals(string(R.string.dcn_login_timeout_warning), result.getMsg());
		code = 0;
		// The real sleep lets the late answer arrive, and it must not reach the game after the
		// timeout.
		Thread.sleep(1500);
		idle();
		assertEquals("the late answer is dropped", 0, code);
	}

	@Test
	public void quickLoginWithTheSavedTokenAfterARestartAndSwitchAccountWhileItWaits() {
		initSdk("100");
		StubServer.register("player1", "secret12");
		StubServer.register("player2", "secret34");
		logIn("player1", "secret12");

		// restart() destroys the instance and starts a new one over the same storage, so the saved
		// token starts a quick login showing player1's name.
		restart();
		open();
		Dialog waiting = waitForQuickLogin();
		assertEquals("player1", ((TextView) view(waiting, "dcn_name")).getText().toString());
		assertEquals(2000, answer());
		assertFalse(waiting.isShowing());
		assertLoggedIn("player1");

		restart();
		// This time the quick login is stopped, and the login panel is back for player2.
		Dialog d = openAndSwitchAccount();
		assertTrue(view(d, "dcn_content_login").isShown());
		type(d, "dcn_name", "player2");
		type(d, "dcn_password", "secret34");
		tap(d, "dcn_login");
		assertEquals(2000, answer());
		assertLoggedIn("player2");
	}

	@Test
	public void accountChooserShowsRemarksSetsTheDefaultDeletesChangesARemarkAndPicks() {
		initSdk("100");
		StubServer.register("player1", "secret12").remark = "主号";
		StubServer.register("player2", "secret34");
		logIn("player1", "secret12");
		Dialog d = openAndSwitchAccount();
		type(d, "dcn_name", "player2");
		type(d, "dcn_password", "secret34");
		tap(d, "dcn_login");
		assertEquals(2000, answer());

		// The name field starts on player2, the last account to log in.
		d = openAndSwitchAccount();
		assertEquals("player2", ((TextView) view(d, "dcn_name")).getText().toString());
		tap(d, "dcn_select_name");
		Dialog chooser = ShadowDialog.getLatestDialog();
		waitFor(() -> "主号".equals(remarkOf(chooser, "player1")));
		// Choosing player1's default radio, then leaving with exit (2002, a cancel), is enough for
		// the next open to start on player1.
		clickIn(row(chooser, "player1"), "dcn_select_account_default_radio");
		tap(chooser, "dcn_back");
		tap(d, "dcn_exit");
		assertEquals(2002, answer());

		d = openAndSwitchAccount();
		assertEquals("player1", ((TextView) view(d, "dcn_name")).getText().toString());
		tap(d, "dcn_select_name");
		Dialog chooser2 = ShadowDialog.getLatestDialog();
		// A long click shows the row's delete button. After deleting, one user remains in the
		// table.
		row(chooser2, "player2").performLongClick();
		idle();
		clickIn(row(chooser2, "player2"), "dcn_delete");
		assertEquals(1, DatabaseUtil.getUsers().size());
		// The adapter holds one entry more than there are accounts.
		assertEquals(1, ((ListView) view(chooser2, "dcn_accounts")).getAdapter().getCount() - 1);

		// With player1 in captchaAccounts, saving the new remark needs the captcha first.
		// Afterwards both StubServer's record and the row show the new remark.
		StubServer.captchaAccounts.add("player1");
		clickIn(row(chooser2, "player1"), "dcn_select_account_edit_iv");
		((TextView) row(chooser2, "player1").findViewById(id("dcn_select_account_remarks"))).setText("小号");
		clickIn(row(chooser2, "player1"), "dcn_select_account_btn_ok");
		Dialog verify = waitForCaptcha();
		for (char c : StubServer.lastCaptchaCode.toCharArray()) {
			key(verify, c);
		}
		tap(verify, "dcn_btn_verify_submit");
		waitFor(() -> string(R.string.dcn_change_answer_success).equals(toast()));
		assertEquals("小号", StubServer.members.get(midOf("player1")).remark);
		assertEquals("小号", remarkOf(chooser2, "player1"));

		StubServer.captchaAccounts.clear();
		// Clicking the row picks the account and closes the chooser, and login then goes through
		// for player1.
		assertTrue(row(chooser2, "player1").performClick());
		idle();
		assertFalse(chooser2.isShowing());
		tap(d, "dcn_login");
		assertEquals(2000, answer());
		assertLoggedIn("player1");
	}

	@Test
	public void remarkChangeForAnAccountWithNoRemarkLoadedShowsTheNewRemark() {
		initSdk("100");
		StubServer.register("player1", "secret12");
		logIn("player1", "secret12");
		// Ten failures keep getRemark from ever loading a remark. The row must still show the new
		// remark once the change succeeds.
		StubServer.failures.put("api/user/getRemark", 10);
		Dialog d = openAndSwitchAccount();
		tap(d, "dcn_select_name");
		Dialog chooser = ShadowDialog.getLatestDialog();
		clickIn(row(chooser, "player1"), "dcn_select_account_edit_iv");
		((TextView) row(chooser, "player1").findViewById(id("dcn_select_account_remarks"))).setText("小号");
		clickIn(row(chooser, "player1"), "dcn_select_account_btn_ok");
		waitFor(() -> string(R.string.dcn_change_answer_success).equals(toast()));
		assertEquals("小号", remarkOf(chooser, "player1"));
	}

	@Test
	public void accountLoginAnswered3048AsksToChangeThePassword() {
		initSdk("100");
		StubServer.register("player1", "secret12");
		StubServer.passwordChangeAccounts.add("player1");
		Dialog d = open();
		type(d, "dcn_name", "player1");
		type(d, "dcn_password", "secret12");
		tap(d, "dcn_login");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog prompt = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The prompt shows the server's message. Its title must not contain the password, and the
		// game receives no callback.
		assertEquals("您的账号存在安全风险，请修改密码后再登录", prompt.getMessage().toString());
		assertFalse(String.valueOf(prompt.getTitle()).contains("secret12"));
		assertEquals(0, code);
	}

	@Test
	public void phoneLoginSendsTheSmsCodeCountsDownAndLogsIn() {
		initSdk("100");
		Dialog d = open();
		tap(d, "dcn_login_ext_phone_iv");
		assertTrue(view(d, "dcn_content_login_by_phone").isShown());
		type(d, "dcn_login_phone", "13800000001");
		tap(d, "dcn_phone_login_get_code");
		waitFor(() -> string(R.string.dcn_send_code_success).equals(toast()));
		// action=2 marks a login SMS, and registration below sends action=1.
		assertTrue(last("api/common/sendSms?").contains("action=2"));
		TextView getCode = (TextView) view(d, "dcn_phone_login_get_code");
		// The countdown text starts at 60, and the button stays disabled while it runs.
		waitFor(() -> game.getString(R.string.dcn_verify_code_time_left, 60L).contentEquals(getCode.getText()));
		assertFalse(getCode.isEnabled());

		// The wrong code 12345 is rejected before any login. The code StubServer stored for the
		// number then logs in.
		type(d, "dcn_login_smscode", "12345");
		tap(d, "dcn_login_by_phone_bt");
		assertEquals(string(R.string.dcn_wrong_code_warning), toast());
		type(d, "dcn_login_smscode", StubServer.smsCodes.get("13800000001"));
		tap(d, "dcn_login_by_phone_bt");
		assertEquals(2000, answer());
		assertLoggedIn("13800000001");
	}

	@Test
	public void registerByNameChecksTheInputAndLogsTheNewUserIn() {
		initSdk("100");
		Dialog d = open();
		tap(d, "dcn_register");
		// Exactly one request for regist_2.png shows the register page fetched its mode icons.
		waitFor(() -> count("img/regist_2.png") == 1); // the register modes show their own icons
		tap(d, "dcn_register_ext_name_iv");
		assertTrue(view(d, "dcn_content_register_by_name").isShown());
		// "1newbie" starts with a digit, so the name check fails. Then the '!' in the password
		// fails the character check.
		type(d, "dcn_register_name", "1newbie");
		type(d, "dcn_register_name_set_password", "abc!1234");
		tap(d, "dcn_complete_by_name");
		assertEquals(string(R.string.dcn_name_start_with_char_warning), toast());
		type(d, "dcn_register_name", "newbie");
		tap(d, "dcn_complete_by_name");
		assertEquals(string(R.string.dcn_password_wrong_char_warning), toast());
		type(d, "dcn_register_name_set_password", "abc12345");
		tap(d, "dcn_complete_by_name");
		assertEquals(2000, answer());
		// Only the accepted input reaches checkRegAccountValid, once, with account_type=1.
		assertTrue(count("api/user/checkRegAccountValid?") == 1 && last("api/user/checkRegAccountValid?").contains("account_type=1"));
		assertLoggedIn("newbie");
	}

	@Test
	public void registerByPhoneAndByEmailVerifyTheCodeAndLogTheNewUserIn() throws Exception {
		initSdk("100");
		Dialog d = open();
		tap(d, "dcn_register");
		type(d, "dcn_register_phone", "13900000002");
		type(d, "dcn_register_phone_set_password", "abc12345");
		tap(d, "dcn_complete_by_phone");
		// Completing the phone form sends the SMS and shows the code field with a resend
		// countdown.
		waitFor(() -> view(d, "dcn_phone_ver_code_ly").isShown());
		assertTrue(last("api/common/sendSms?").contains("action=1"));
		TextView resend = (TextView) view(d, "dcn_resend_smscode");
		waitFor(() -> game.getString(R.string.dcn_verify_code_time_left, 60L).contentEquals(resend.getText()));
		type(d, "dcn_phone_ver_code", StubServer.smsCodes.get("13900000002"));
		tap(d, "dcn_complete_by_phone");
		assertEquals(2000, answer());
		assertLoggedIn("13900000002");

		Dialog e = openAndSwitchAccount();
		tap(e, "dcn_register");
		tap(e, "dcn_register_ext_email_iv");
		type(e, "dcn_register_email", "fan@mail.example.com");
		type(e, "dcn_register_email_set_password", "abc12345");
		tap(e, "dcn_complete_by_email");
		waitFor(() -> view(e, "dcn_get_email_ver_code_notice_ly").isShown());
		Spanned notice = (Spanned) ((TextView) view(e, "dcn_get_email_ver_code_notice")).getText();
		URLSpan[] link = notice.getSpans(0, notice.length(), URLSpan.class);
		// The notice links to a mail host built from the address's domain, and only the link's
		// words carry the span.
		assertEquals("http://mail.mail.example.com", link[0].getURL());
		assertEquals("登录邮箱查看", notice.subSequence(notice.getSpanStart(link[0]), notice.getSpanEnd(link[0])).toString());
		// the player opens the link in the mail
		new URL(StubServer.PLATFORM + "api/common/confirmEmail?email=fan%40mail.example.com&code="
				+ StubServer.emailCodes.get("fan@mail.example.com")).openStream().close();
		tap(e, "dcn_complete_by_email");
		assertEquals(2000, answer());
		assertLoggedIn("fan@mail.example.com");
	}

	@Test
	public void forgotPasswordOpensTheFindPasswordPage() throws Exception {
		initSdk("100");
		Dialog d = open();
		tap(d, "dcn_forget_password");
		WebView web = (WebView) view(ShadowDialog.getLatestDialog(), "dcn_common_wv_content");
		String url = shadowOf(web).getLastLoadedUrl();
		// The page is loaded over https. Fetching it shows it contains the find-password button.
		assertTrue(url, url.startsWith("https://"));
		// the stand-in serves the page over plain http
		try (InputStream page = new URL(url.replace("https://", "http://")).openStream()) {
			assertTrue(url, new String(page.readAllBytes(), "UTF-8").contains("找回密码</button>"));
		}
	}

	/** Input widgets and the announcement popup that no screen builds yet, built as a screen would. */
	@Test
	public void inputWidgetsKeepTheCaretIconAndTextClassAndThePopupShowsItsFirstAnnouncement() {
		initSdk("100");
		EditText field = new EditText(game);
		// The watcher allows only the digits it was given, and inserting one at the caret must
		// keep the caret after it.
		field.addTextChangedListener(ReflectionHelpers.callConstructor(CharFilterWatcher.class,
				ClassParameter.from(EditText.class, field), ClassParameter.from(String.class, "0123456789")));
		field.setText("12");
		field.setSelection(1);
		field.getText().insert(1, "3");
		assertEquals("132", field.getText().toString());
		// "12" with '3' inserted at index 1 gives "132", and the selection moves from 1 to 2.
		assertEquals(2, field.getSelectionStart());

		InputItemView item = ReflectionHelpers.callConstructor(InputItemView.class, ClassParameter.from(Context.class, game));
		assertTrue(item.getChildAt(0).getLayoutParams().width > 0);
		for (String type : new String[] { "setVisiblePasswordInput", "setUriInput" }) {
			ReflectionHelpers.callInstanceMethod(item, type);
			// Both setters must keep the input's class as text, checked through TYPE_MASK_CLASS.
			assertEquals(type, InputType.TYPE_CLASS_TEXT, ((EditText) item.getChildAt(1)).getInputType() & InputType.TYPE_MASK_CLASS);
		}

		Announcement a = new Announcement();
		a.title = a.content = a.publishTime = a.url = "停服维护";
		AnnouncementPopup popup = ReflectionHelpers.callConstructor(AnnouncementPopup.class,
				ClassParameter.from(Context.class, game), ClassParameter.from(List.class, Collections.singletonList(a)));
		assertEquals("停服维护", ((TextView) popup.getContentView().findViewById(id("dcn_announcement_tv"))).getText().toString());
	}

	@Test
	public void announcementsShowBeforeLoginWithNoMoreAndDetailThenQuickLoginRuns() {
		initSdk("100");
		StubServer.register("player1", "secret12");
		logIn("player1", "secret12");
		StubServer.Message older = StubServer.addAnnouncement("停服维护", "<p>今晚维护</p>");
		StubServer.Message newer = StubServer.addAnnouncement("新版本", "<p>新版本上线</p>");

		Dialog d = open();
		View ann = view(d, "annView");
		// The newest announcement is shown first.
		advanceUntil(() -> ann.isShown() && "新版本".equals(annTitle(ann)));
		WebView content = ann.findViewById(id("dcn_content"));
		assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("新版本上线"));
		assertTrue(shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, "sdk://local/activity"));
		Dialog detail = ShadowDialog.getLatestDialog();
		assertEquals(newer.url, shadowOf((WebView) view(detail, "dcn_webview")).getLastLoadedUrl());
		tap(detail, "dcn_close");
		assertFalse(detail.isShowing());

		// "No more" is checked while the newer one shows, then next moves to the older one. The
		// next after that closes the view, and the quick login starts.
		ann.findViewById(id("dcn_show_nomore")).performClick();
		clickIn(ann, "dcn_next");
		assertEquals("停服维护", annTitle(ann));
		clickIn(ann, "dcn_next");
		assertFalse(ann.isShown());
		waitForQuickLogin();
		assertEquals(2000, answer());
		assertLoggedIn("player1");
		// Only the announcement shown with "no more" checked is no longer unread. The older one
		// was shown, but it stays unread.
		assertFalse(DatabaseUtil.getInstance(game).isAnnouncementUnread(newer.id));
		assertTrue(DatabaseUtil.getInstance(game).isAnnouncementUnread(older.id));
	}

	@Test
	public void backWalksBackThenCancelsAndCloseCancelsWith2002AndTheScreenFinishes() {
		initSdk("100");
		Dialog d = open();
		tap(d, "dcn_register");
		type(d, "dcn_register_phone", "13900000003");
		type(d, "dcn_register_phone_set_password", "abc12345");
		tap(d, "dcn_complete_by_phone");
		waitFor(() -> view(d, "dcn_back").isShown());
		// The page's own back button returns from the code step to the phone field.
		tap(d, "dcn_back");
		assertTrue(view(d, "dcn_phone_num_ly").isShown());
		// The back key first returns to the login panel without a callback, and on the login panel
		// it cancels with 2002 and finishes the screen.
		back(d);
		assertTrue(view(d, "dcn_content_login").isShown());
		assertEquals(0, code);
		back(d);
		assertEquals(2002, answer());
		assertEquals(string(R.string.dcn_cancel_login), result.getMsg());
		assertTrue(screen.isFinishing());

		Dialog e = open();
		// Exit also cancels with 2002, closes the dialog and finishes the screen.
		tap(e, "dcn_exit");
		assertEquals(2002, answer());
		assertFalse(e.isShowing());
		assertTrue(screen.isFinishing());
	}

	/** The back key. */
	private static void back(Dialog d) {
		// Both the down and the up are sent, so a handler that waits for the key's release also
		// runs.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private static String annTitle(View ann) {
		return ((TextView) ann.findViewById(id("dcn_title_text"))).getText().toString();
	}

	private static String remarkOf(Dialog chooser, String userName) {
		return ((TextView) row(chooser, userName).findViewById(id("dcn_select_account_tv_remark_content"))).getText().toString();
	}

	private static long midOf(String userName) {
		for (StubServer.Member m : StubServer.members.values()) {
			if (userName.equals(m.username)) {
				return m.mid;
			}
		}
		throw new AssertionError(userName);
	}

	/** The chooser's row for the account. */
	private static View row(Dialog chooser, String userName) {
		ListView list = (ListView) view(chooser, "dcn_accounts");
		// Only the rows the list has laid out as children are searched, and rows without a
		// username view are skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(id("dcn_select_account_tv_username"));
			if (name != null && userName.contentEquals(name.getText())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + userName);
	}

	/** Waits for the captcha dialog with its 8 keys and returns it. */
	private static Dialog waitForCaptcha() {
		// The keypad's labels can arrive after the dialog, so the wait also needs every character
		// of the code to be on a key.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof VerifyDialog && StubServer.lastCaptchaCode != null
				&& keysShow(ShadowDialog.getLatestDialog(), StubServer.lastCaptchaCode));
		return ShadowDialog.getLatestDialog();
	}

	/** Whether the keypad carries every character of the server's code (its labels have arrived). */
	private static boolean keysShow(Dialog verify, String code) {
		StringBuilder labels = new StringBuilder();
		// The eight keys are dcn_btn_verify_key_01 through dcn_btn_verify_key_08.
		for (int i = 1; i <= 8; i++) {
			labels.append(((TextView) view(verify, "dcn_btn_verify_key_0" + i)).getText());
		}
		for (char c : code.toCharArray()) {
			if (labels.indexOf(String.valueOf(c)) < 0) {
				return false;
			}
		}
		return true;
	}

	/** The game is started again: a new SDK instance over the same storage. */
	private void restart() {
		Dorrevik.getInstance().destroy();
		// Cleared so that initComplete can only reflect the new instance's init.
		initComplete = false;
		initSdk("100");
	}

	/** Moves the clock on in small steps (the SDK's delayed retries) until the condition holds. */
	private static void advanceUntil(java.util.function.BooleanSupplier condition) {
		// Limited to 20 s of real time. Each round moves the looper 50 ms and sleeps 10 ms so that
		// work on other threads can move on.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Types one captcha character with the key that carries it. */
	private static void key(Dialog verify, char c) {
		// Taps the first key whose label is exactly this character, and fails when no key carries
		// it.
		for (int i = 1; i <= 8; i++) {
			String id = "dcn_btn_verify_key_0" + i;
			if (((TextView) view(verify, id)).getText().toString().equals(String.valueOf(c))) {
				tap(verify, id);
				return;
			}
		}
		throw new AssertionError("no key " + c);
	}
}
