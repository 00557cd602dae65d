/*
 * Robolectric tests for the payment flow. After a stub user logs in, each test asks the SDK for a
 * payment, either of a fixed amount or of zero, which brings up an amount entry screen first. The
 * callback records each result code. A test fetches the pay screen's URL over HTTP from the stub
 * server, which creates the order, then feeds links from the returned page to the screen's
 * WebViewClient as if the page had navigated. Codes seen are 2000 for success and 2002 for cancel
 * or close. The static listener on SdkActivity is cleared after each test so it cannot reach the
 * next one.
 */
package com.dorrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.dorrevik.activity.SdkActivity;
import com.dorrevik.stub.StubServer;
import com.dorrevik.util.R;
import com.unionpay.UPPayAssistEx;
import com.wepayplugin.nfcstd.WepayPlugin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentTest extends SdkTestBase {

	/** The codes the game's callback got, in order. */
	private final List<Integer> results = new CopyOnWriteArrayList<>();

	@After
	public void clearPayListener() {
		// The field is static, so without this a listener would outlive its test.
		SdkActivity.callbackListener = null;
	}

	private void loginAlice() {
		initSdk("100");
		StubServer.register("alice", "secret1");
		login("alice", "secret1");
		// Drained so that later peeks at started activities only see intents the payment screens
		// started.
		while (shadowOf(game).getNextStartedActivity() != null) {
			// screens the login asked for are not under test here
		}
	}

	/** The game asks for a payment; returns the pay screen's dialog. */
	private Dialog pay(float money) {
		// Several tests open payments back to back, so the guard is reset before each one.
		resetDoubleClickGuard();
		// Going by the order checks, the arguments fill amount, subject, body, transNo, serverName
		// and playerName in that order.
		Dorrevik.getInstance().openPaymentDialog(game, money, "元宝", "60个元宝", "T1001", "一区", "勇者",
				new CallbackListener<String>() {
					@Override
					public void callback(int code, String data) {
						results.add(code);
					}
				});
		return showSdkScreen(game);
	}

	/** Loads the page the pay screen's WebView was given, as the WebView would, and returns its HTML. */
	private static String loadPage(Dialog dialog) throws Exception {
		String url = shadowOf(webView(dialog)).getLastLoadedUrl();
		// toASCIIString percent-encodes the Chinese order fields so URL can open the address.
		HttpURLConnection c = (HttpURLConnection) new URL(new URI(url).toASCIIString()).openConnection();
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		}
	}

	private static String link(String page, String id) {
		// The id attribute must come directly before href; group 1 is the href value, and the
		// assert names the missing id.
		Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]+)\"").matcher(page);
		assertTrue(id, m.find());
		return m.group(1);
	}

	/** The page navigates to url: the pay screen's WebViewClient decides. */
	private static boolean navigate(Dialog dialog, String url) {
		WebView web = webView(dialog);
		// True means the client handled the URL itself instead of letting the WebView load it.
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	@Test
	public void fixedAmountShowsTheConsumePageForTheGamesOrder() throws Exception {
		loginAlice();
		Dialog dialog = pay(6f);

		assertEquals(game.getString(R.string.dcn_pay_title),
				((TextView) view(dialog, "dcn_recharge_title")).getText().toString());
		String url = shadowOf(webView(dialog)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://payment.example/act/comsume.do?"));
		// The order is only checked after the page has been fetched from the stub server.
		loadPage(dialog);
		assertEquals(1, StubServer.orders.size());
		StubServer.Order order = StubServer.orders.values().iterator().next();
		// An amount of 6f is sent with two decimals, as "6.00".
		assertEquals("6.00", order.amount);
		assertEquals("元宝|60个元宝|T1001|一区|勇者|alice", order.subject + "|" + order.body + "|" + order.transNo
				+ "|" + order.serverName + "|" + order.playerName + "|" + order.userName);
		// The order's mid is that of the single registered member.
		assertEquals(StubServer.members.values().iterator().next().mid, order.mid);
		assertTrue(results.isEmpty());
	}

	@Test
	public void customAmountIsCheckedThenThePayScreenOpensWithIt() throws Exception {
		loginAlice();
		Dialog dialog = pay(0f);
		String error = game.getString(R.string.dcn_recharge_user_enter_error_value);
		// Each input is rejected: empty, a lone dot, zero, and 100000. Each shows the error toast
		// and leaves the dialog open, and resetting the toasts first keeps an old toast from
		// passing the check.
		for (String bad : new String[] {"", ".", "0", "100000"}) {
			ShadowToast.reset();
			type(dialog, "dcn_user_enter_value", bad);
			click(dialog, "dcn_confirm_button");
			assertEquals(bad, error, ShadowToast.getTextOfLatestToast());
			assertTrue(dialog.isShowing());
		}

		// Typing three decimals gives 12.34 below, so only two are kept.
		type(dialog, "dcn_user_enter_value", "12.345");
		click(dialog, "dcn_confirm_button");
		assertFalse(dialog.isShowing());
		assertTrue(results.isEmpty());
		// Peeking leaves the intent queued for showSdkScreen, which opens the pay screen from it.
		Intent again = shadowOf(activityOf(dialog)).peekNextStartedActivity();
		assertNotNull(again);
		assertEquals(12.34f, again.getFloatExtra(SdkActivity.KEY_MONEY_EXTRA, 0), 0f);
		Dialog payScreen = showSdkScreen(activityOf(dialog));
		loadPage(payScreen);
		StubServer.Order order = StubServer.orders.values().iterator().next();
		assertEquals("12.34|T1001|一区|勇者", order.amount + "|" + order.transNo + "|" + order.serverName + "|" + order.playerName);
	}

	@Test
	public void leavingTheAmountScreenReportsCancel() {
		loginAlice();
		Dialog dialog = pay(0f);
		click(dialog, "dcn_cancel_button");
		assertFalse(dialog.isShowing());
		assertEquals("[2002]", results.toString());

		Dialog closed = pay(0f);
		click(closed, "dcn_back");
		Dialog backed = pay(0f);
		backed.onBackPressed();
		assertFalse(closed.isShowing() || backed.isShowing());
		// Three exits, the cancel button, the back view and the back key, must each report 2002;
		// the wait allows for reports that arrive after the dialogs close.
		waitFor(() -> results.size() == 3);
		assertEquals("[2002, 2002, 2002]", results.toString());
	}

	@Test
	public void eachChannelGetsTheServersAnswerAndComesBackUnpaid() throws Exception {
		loginAlice();
		Dialog dialog = pay(6f);
		String page = loadPage(dialog);

		// UnionPay: the tn goes to the plugin; cancelled, the pay screen stays
		assertTrue(navigate(dialog, link(page, "udpay")));
		waitFor(() -> StubServer.payAnswers.containsKey("getquickpay_udpay")
				&& StubServer.payAnswers.get("getquickpay_udpay").equals(UPPayAssistEx.getLastTn()));
		waitFor(() -> true);
		assertTrue(dialog.isShowing());
		assertTrue(results.isEmpty());

		// NFC: the order JSON goes to the plugin; cancelled, the screen closes unpaid
		assertTrue(navigate(dialog, link(page, "nfc")));
		waitFor(() -> StubServer.payAnswers.containsKey("getquickpay_nfc") && !dialog.isShowing());
		// The NFC answer is URL-encoded JSON; decoding it and printing it through JSONObject gives
		// the same form the plugin request is compared in.
		assertEquals(new JSONObject(URLDecoder.decode(StubServer.payAnswers.get("getquickpay_nfc"), "UTF-8")).toString(),
				WepayPlugin.getLastRequest());
		assertEquals("[2002]", results.toString());

		// Alipay: the order string goes to PayTask; cancelled, the screen closes unpaid
		results.clear();
		Dialog alipayScreen = pay(6f);
		assertTrue(navigate(alipayScreen, link(loadPage(alipayScreen), "alipay")));
		waitFor(() -> !alipayScreen.isShowing());
		assertEquals(StubServer.payAnswers.get("getquickpay_alipay"), PayTask.getLastOrderInfo());
		assertEquals("[2002]", results.toString());
	}

	@Test
	public void successReachesTheGameOnce() throws Exception {
		loginAlice();
		Dialog dialog = pay(6f);

		// The wait result keeps the screen open and reports nothing.
		assertTrue(navigate(dialog, "djpaymentresult://wait"));
		assertTrue(dialog.isShowing());
		assertTrue(results.isEmpty());

		// Success closes the screen and its activity and reports 2000 exactly once.
		assertTrue(navigate(dialog, "djpaymentresult://success"));
		waitFor(() -> true);
		assertFalse(dialog.isShowing());
		assertTrue(activityOf(dialog).isFinishing());
		assertEquals("[2000]", results.toString());
	}

	@Test
	public void closingReportsCancel() throws Exception {
		loginAlice();
		Dialog dialog = pay(6f);

		click(dialog, "dcn_recharge_back");
		Dialog confirm = ShadowDialog.getLatestDialog();
		// Continuing from the confirm dialog keeps the pay screen open without a result.
		click(confirm, "dcn_payment_continue_button");
		assertTrue(dialog.isShowing());
		assertTrue(results.isEmpty());

		click(dialog, "dcn_recharge_back");
		// The confirm dialog from the first press is clicked again, so the same dialog object must
		// serve both presses; cancelling closes everything with 2002.
		click(confirm, "dcn_payment_cancel_button");
		assertFalse(dialog.isShowing());
		assertTrue(activityOf(dialog).isFinishing());
		assertEquals("[2002]", results.toString());
	}
}
