/*
 * Tests how ResponseParser.parse chooses a result type from a JSONObject's msg_code and the fields
 * present, and how it copies the fields into that type. It runs under Robolectric so that org.json
 * is the Android implementation and not the jar's stubs.
 */
package com.dorrevik.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorrevik.to.BooleanResTO;
import com.dorrevik.to.Credentials;
import com.dorrevik.to.Hint;
import com.dorrevik.to.InitInfoResponse;
import com.dorrevik.to.ResTO;
import com.dorrevik.to.TextResTO;
import com.dorrevik.to.UpdateInfo;
import com.dorrevik.to.UserTO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

	private static Object parse(String json) throws Exception {
		// Each call uses a new parser and returns Object, so each test casts to the type it
		// expects; a ClassCastException means another type was chosen.
		return new ResponseParser().parse(new JSONObject(json));
	}

	@Test
	public void captchaAndHintComeBeforeTheCode() throws Exception {
		TextResTO text = (TextResTO) parse("{\"msg_code\":2001,\"msg_desc\":\"m\",\"vcode_url\":\"http://v\"}");
		assertEquals("http://v", text.text);
		// assertSame on getClass requires exactly ResTO, not a subclass: without vcode_url, code
		// 2001 carries only the base fields.
		assertSame(ResTO.class, parse("{\"msg_code\":2001,\"msg_desc\":\"m\"}").getClass());
		// A Hint is chosen from image and selectionCode even though msg_code is 0.
		Hint hint = (Hint) parse("{\"msg_code\":0,\"image\":\"aW1n\",\"selectionCode\":\"[a,b]\",\"success\":\"true\"}");
		assertEquals("aW1n", hint.image);
		assertEquals("[a,b]", hint.selectionCode);
	}

	@Test
	public void onlyCode2000IsMatchedByShape() throws Exception {
		// msg_code given as the string "2000" still counts. memberId comes from "memberId", not
		// "mid"; access_token fills token, and emi fills encryptedStr.
		UserTO user = (UserTO) parse("{\"msg_code\":\"2000\",\"mid\":7,\"memberId\":8,\"success\":1,"
				+ "\"access_token\":\"t\",\"vip\":3,\"emi\":\"e\"}");
		assertEquals(8, user.memberId);
		assertEquals("t", user.token);
		assertEquals(3, user.vip);
		assertEquals("e", user.encryptedStr);
		user = (UserTO) parse("{\"msg_code\":2000,\"mid\":7,\"drogue\":{\"normal\":\"n\",\"peep_right\":\"r\"}}");
		// The drogue object's values become a list in the order normal, peep_right.
		assertEquals(java.util.Arrays.asList("n", "r"), user.drogues);
		assertTrue(parse("{\"msg_code\":2000,\"sov\":\"1\",\"so_url\":\"u\",\"so_md5\":\"m\"}") instanceof Credentials);
		// A 2000 answer carrying only success gives a BooleanResTO; 1 reads as true.
		assertTrue(((BooleanResTO) parse("{\"msg_code\":2000,\"success\":1}")).result);
		// Under codes other than 2000, fields that would pick UserTO or Credentials still give a
		// plain ResTO.
		assertSame(ResTO.class, parse("{\"msg_code\":3048,\"mid\":7,\"msg_desc\":\"x\"}").getClass());
		assertSame(ResTO.class, parse("{\"msg_code\":5000,\"sov\":\"1\",\"so_url\":\"u\",\"so_md5\":\"m\"}").getClass());
	}

	@Test
	public void updateFieldsParseUnder2000AndUnderTheSignature5004() throws Exception {
		// version_code is a string and size is a number; force 1 reads as forceUpdate true.
		String fields = ",\"version_code\":\"9\",\"download_url\":\"http://apk\",\"size\":12,\"force\":1}";
		UpdateInfo update = (UpdateInfo) parse("{\"msg_code\":2000" + fields);
		assertEquals("9", update.version);
		assertEquals("http://apk", update.downloadUrl);
		assertEquals(12, update.size);
		assertTrue(update.forceUpdate);
		// Code 5004 with update fields still gives an UpdateInfo, which keeps 5004; without those
		// fields it gives a plain ResTO.
		assertEquals(5004, ((UpdateInfo) parse("{\"msg_code\":5004" + fields)).code);
		assertSame(ResTO.class, parse("{\"msg_code\":5004,\"msg_desc\":\"x\"}").getClass());
	}

	@Test
	public void initKeepsBannersAndLoginModes() throws Exception {
		InitInfoResponse init = (InitInfoResponse) parse("{\"msg_code\":2000,\"sov\":\"1\",\"frequency_limits\":[],"
				+ "\"msg_loop_action\":{\"fqcy_msg\":5,\"fqcy_url\":\"http://b/\"},"
				+ "\"advs\":[{\"id\":1,\"title\":\"t\",\"pic\":\"p\",\"url\":\"u\",\"trigger_point\":4}],"
				+ "\"third_logins\":[{\"type\":3,\"support\":1,\"pic\":\"p\",\"pic_press\":\"pp\",\"url\":\"u\",\"title\":\"QQ\"}]}");
		// msg_loop_action's fqcy_msg and fqcy_url fill fqcyMsg and fqcyUrl; advs becomes banners,
		// and third_logins becomes thirdLogins.
		assertEquals(5, init.fqcyMsg);
		assertEquals("http://b/", init.fqcyUrl);
		assertEquals(1, init.banners.size());
		assertEquals(4, init.banners.get(0).triggerPoint);
		assertEquals(3, init.thirdLogins.get(0).type);
		assertEquals(1, init.thirdLogins.get(0).support);
		assertEquals("p", init.thirdLogins.get(0).pic);
		assertEquals("u", init.thirdLogins.get(0).url);
	}
}
