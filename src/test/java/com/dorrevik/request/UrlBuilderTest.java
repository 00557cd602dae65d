/*
 * Checks the queries UrlBuilder builds once initSdk("100") has run. In the login query, info is
 * the login values XORed with a repeating key and written as hex. sig is md5 of "100|key", the app
 * id and key that startSdk passes. par_sig is an FNV-1a 64 hash over the common values followed by
 * info. A second test checks that values holding '+', '&', '#', spaces or CJK text come back whole
 * from getQueryParameter.
 */
package com.dorrevik.request;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.dorrevik.SdkTestBase;
import com.dorrevik.util.Md5Util;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class UrlBuilderTest extends SdkTestBase {

	/** The native library's signature: FNV-1a 64 over "dcn-sign" and each value after a 0x1F. */
	private static String sign(String... values) {
		// Starts from the FNV-1a 64 offset basis. Each UTF-8 byte is XORed in and then multiplied
		// by the FNV prime, with wrap-around in the 64-bit long.
		long h = 0xcbf29ce484222325L;
		StringBuilder data = new StringBuilder("dcn-sign");
		for (String v : values) {
			data.append('\u001f').append(v);
		}
		for (byte b : data.toString().getBytes(StandardCharsets.UTF_8)) {
			// b & 0xff keeps bytes above 0x7F, such as those in CJK text, from sign-extending into
			// the high bits.
			h = (h ^ (b & 0xff)) * 0x100000001b3L;
		}
		// Always 16 lowercase hex digits, zero-padded: a hash of 1 gives "0000000000000001".
		return String.format("%016x", h);
	}

	private static String decrypt(String hex) {
		byte[] key = "dcn-encrypt".getBytes(StandardCharsets.US_ASCII);
		// Each pair of hex digits is one byte, so 22 digits give 11 bytes.
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// Byte i is XORed with key byte i modulo the key length; the 12th byte wraps back to
			// the key's first byte.
			out[i] = (byte) (Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) ^ key[i % key.length]);
		}
		return new String(out, StandardCharsets.UTF_8);
	}

	@Test
	public void loginQueryIsSignedOverTheCommonValuesAndTheEncryptedInfo() {
		initSdk("100");
		Uri uri = UrlBuilder.buildLoginUri("alice", "ABC", "0", "");
		String info = uri.getQueryParameter("info");
		// The first three arguments are joined by "&", and the empty fourth adds nothing, giving
		// "alice&ABC&0".
		assertEquals("alice&ABC&0", decrypt(info));
		assertEquals("1.0.1", uri.getQueryParameter("sov"));
		assertEquals(Md5Util.md5("100|key"), uri.getQueryParameter("sig"));
		// The hashed order is version, cid, ss, pf, app id, sov, di, sinfo, then info; changing
		// the order changes the hash.
		assertEquals(sign(uri.getQueryParameter("version"), uri.getQueryParameter("cid"), uri.getQueryParameter("ss"),
				uri.getQueryParameter("pf"), "100", "1.0.1", uri.getQueryParameter("di"),
				uri.getQueryParameter("sinfo"), info), uri.getQueryParameter("par_sig"));
	}

	@Test
	public void valuesWithQuerySymbolsArriveWhole() {
		initSdk("100");
		// Unencoded, '+' would read back as a space, '&' would cut the value short and '#' would
		// start the fragment, so whole values prove the builder encodes them.
		Uri verify = UrlBuilder.buildVerifyRegisterUri("", "a+b@mail.example", "", "p&ss#1");
		assertEquals("a+b@mail.example", verify.getQueryParameter("email"));
		assertEquals("p&ss#1", verify.getQueryParameter("pwd"));
		Uri pay = Uri.parse(UrlBuilder.buildConsumeUrl(1, "t", 6f, "b", "s", "n", "A&B", "一区 1", "玩家"));
		assertEquals("A&B", pay.getQueryParameter("userName"));
		assertEquals("一区 1", pay.getQueryParameter("serverName"));
	}
}
