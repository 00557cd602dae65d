/*
 * Tests QQ and Weibo login started from the login panel's icons, checking that StubServer made one
 * member for the provider's openid, stored as oauthKey "provider:openid", and that the game was
 * handed that member. For Weibo, the tap shows a dialog whose WebView loads StubServer.WEIBO_PAGE.
 * grantLink fetches that page over HTTP and extracts the grant link, and grant hands the link to
 * the WebView's client, where the SDK takes it over. After each test, any QQ session left in
 * LoginPanel's static qqAuth is logged out.
 */
package com.dorrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.webkit.WebView;

import com.dorrevik.request.UrlBuilder;
import com.dorrevik.stub.StubServer;
import com.dorrevik.ui.login.LoginPanel;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** QQ and Weibo login (issue 4), through the login panel's icons. */
public class ThirdPartyLoginTest extends LoginScreenTestBase {

	@After
	public void endQqSession() {
		// qqAuth is static and null when no QQ login ran; the logout keeps one test's QQ session
		// from reaching the next.
		if (LoginPanel.qqAuth != null) {
			LoginPanel.qqAuth.logout(game);
		}
	}

	/** The member the server made for a provider's openid. */
	private static StubServer.Member oauthMember(String provider) {
		// Asserts that at most one member carries the provider's prefix. The colon keeps "qq" from
		// matching a key such as "qqx:…". The result is null when none matches, and callers then
		// fail on dereference.
		StubServer.Member found = null;
		for (StubServer.Member m : StubServer.members.values()) {
			if (m.oauthKey != null && m.oauthKey.startsWith(provider + ":")) {
				assertTrue("one member", found == null);
				found = m;
			}
		}
		return found;
	}

	@Test
	public void qqLoginSendsTheUserInfoToTheServerAndLogsInTheSameMemberAgain() {
		initSdk("100");
		Dialog d = open();
		tap(d, "dcn_login_ext_qq_iv");
		assertEquals(2000, answer());
		StubServer.Member m = oauthMember("qq");
		assertTrue(m.nickname, m.nickname.startsWith("QQ用户"));
		assertEquals(m.nickname, result.getNickName());
		// One callback request per QQ login; the second login raises the count to 2, so the user
		// info is sent again and not reused.
		assertEquals(1, count("oauth/qq/callback.html?"));
		assertLoggedIn(m.username);

		// the QQ session is still valid: a second tap asks for the user info again and logs the same member in
		d = openAndSwitchAccount();
		tap(d, "dcn_login_ext_qq_iv");
		assertEquals(2000, answer());
		// The lookup still finds exactly one QQ member, equal to the first, so the second login
		// made no new account.
		assertEquals(m, oauthMember("qq"));
		assertEquals(2, count("oauth/qq/callback.html?"));
		assertLoggedIn(m.username);
	}

	@Test
	public void weiboLoginPageInterceptLogsInTheMemberTheServerMade() throws Exception {
		initSdk("100");
		Dialog d = open();
		tap(d, "dcn_login_ext_weibo_iv");
		Dialog web = ShadowDialog.getLatestDialog();
		String link = grantLink(web);
		grant(web, link);
		// The intercepted link closes the Weibo dialog itself.
		assertFalse(web.isShowing());
		assertEquals(2000, answer());
		StubServer.Member m = oauthMember("sina");
		// The trailing "&" makes the openid match as a whole parameter: a stored openid "ab" does
		// not pass against a link holding "openid=abc&".
		assertTrue(link.contains("openid=" + m.oauthKey.substring("sina:".length()) + "&"));
		assertTrue(m.nickname, m.nickname.startsWith("微博用户"));
		assertEquals(m.nickname, result.getNickName());
		assertLoggedIn(m.username);
	}

	@Test
	public void answer3048AsksToChangeThePasswordAndOpensTheFindPasswordPage() throws Exception {
		initSdk("100");
		Dialog d = open();
		tap(d, "dcn_login_ext_weibo_iv");
		Dialog web = ShadowDialog.getLatestDialog();
		String link = grantLink(web);
		// Captures the openid value up to the next "&"; grantLink has already turned "&amp;" into
		// "&".
		Matcher openId = Pattern.compile("openid=([^&]+)").matcher(link);
		assertTrue(openId.find());
		// The openid has to be registered before grant, because the login request is sent during
		// grant.
		StubServer.passwordChangeOpenIds.add(openId.group(1));
		grant(web, link);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您的账号存在安全风险，请修改密码后再登录", shadowOf(prompt).getMessage().toString());
		// While the prompt is shown, the game's callback has not been called.
		assertEquals(0, code);
		assertTrue(prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		idle();
		WebView page = (WebView) view(ShadowDialog.getLatestDialog(), "dcn_common_wv_content");
		// The positive button opens the find-password address in the common WebView.
		assertEquals(UrlBuilder.findPwdUrl, shadowOf(page).getLastLoadedUrl());
	}

	/** The "授权并登录" link of the Weibo page the dialog's WebView loaded, fetched as the WebView would. */
	private static String grantLink(Dialog web) throws Exception {
		String url = shadowOf((WebView) view(web, "dcn_weibo_wv_content")).getLastLoadedUrl();
		assertTrue(url, url.startsWith(StubServer.WEIBO_PAGE));
		try (InputStream in = new URL(url).openStream()) {
			// The page is read as UTF-8, and the regex takes the href of the element with id
			// "grant".
			Matcher link = Pattern.compile("id=\"grant\" href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), "UTF-8"));
			assertTrue(link.find());
			// The href is HTML-escaped, so "a=1&amp;b=2" becomes "a=1&b=2".
			return link.group(1).replace("&amp;", "&");
		}
	}

	/** The player taps the link: the WebView hands it to its client. */
	private static void grant(Dialog web, String link) {
		WebView view = (WebView) view(web, "dcn_weibo_wv_content");
		// A true result means the SDK's WebViewClient took the link over instead of loading it;
		// the idle then runs the login it started.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link));
		idle();
	}
}
