/*
 * Checks SDK start-up against StubServer. A normal init downloads the dynamic library into the
 * game's files directory, stores the server's settings and lists, and sends init and update-check
 * requests. An upgrade merges saved users from an older database. A library whose MD5 does not
 * match the server's is not kept, and a server-down answer shows its dialog instead of sending
 * init.
 */
package com.dorrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.TextView;

import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.db.UserDatabaseHelper;
import com.dorrevik.stub.StubServer;
import com.dorrevik.to.UserTO;
import com.dorrevik.util.Md5Util;
import com.dorrevik.util.Util;
import com.dorrevik.widget.base.TimerAlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class InitTest extends SdkTestBase {


	@Test
	public void initLoadsTheLibraryStoresTheSettingsAndCompletes() {
		initSdk("100");

		// The library that init fetched must now be a file in the files directory.
		assertTrue(new File(game.getFilesDir(), "libdcn_dynamic.so").isFile());
		assertEquals("1.0.1", DatabaseUtil.getVersion());
		assertEquals("http://platform.example/", Util.getFromSharedPreferences("dj_key_fqcy_url", game));
		// A default of 0 makes a value that was never stored fail these checks.
		assertEquals(5, Util.getFromSharedPreferences("dj_key_fqcy_msg", game, 0));
		assertEquals(16, Util.getFromSharedPreferences("dj_key_password_max", game, 0));
		DatabaseUtil db = DatabaseUtil.getInstance(game);
		assertEquals(4, db.getThirdLogins().size());
		assertEquals(1, db.getThirdLogins().get(0).support);
		assertEquals(3, db.getThirdRegists().size());
		assertEquals(3, db.getAdverts().size());
		// The init request must carry pkg_sig equal to Md5Util.md5 of that fixed string.
		assertTrue(asked("api/common/init?") && asked("&pkg_sig=" + Md5Util.md5("0123456789abcdef")));
		assertTrue(asked("api/common/checkUpdate?"));
	}

	/** Version 1 kept the users in the app's own database; the upgrade carries them to the one on storage. */
	@Test
	public void anUpgradeCarriesTheSavedUsersOver() {
		String table = "create table user (MID Long primary key, TOKEN, USERNAME, NICKNAME, LAST_LOGIN_TIME Long,"
				+ " IS_FAST integer, LOGIN_STR, ENCRYPTED_STR_V4, PASSWORD)";
		// The old table lives in the app's own database, under the name UserDatabaseHelper uses.
		SQLiteDatabase old = game.openOrCreateDatabase(UserDatabaseHelper.DB_NAME, 0, null);
		old.execSQL(table);
		old.execSQL("insert into user values (1, 't1', 'a', 'A', 2, 0, '', 'e1', null), (2, 't2', 'b', 'B', 1, 0, '', null, null)");
		// The version is set to 1 so that, when the SDK opens this database, it takes it as the
		// old layout to upgrade from.
		old.setVersion(1);
		old.close();
		File dir = new File(Environment.getExternalStorageDirectory(), UserDatabaseHelper.DIR_SDK31);
		dir.mkdirs();
		// The database on external storage already holds user 2, with a token of "stale" and an
		// encrypted string of e2.
		SQLiteDatabase kept = SQLiteDatabase.openOrCreateDatabase(new File(dir, UserDatabaseHelper.DB_FILE_NAME), null);
		kept.execSQL(table);
		kept.execSQL("insert into user values (2, 'stale', 'b', 'B', 1, 0, '', 'e2', null)");
		kept.close();
		initSdk("100");
		StringBuilder users = new StringBuilder();
		for (UserTO u : DatabaseUtil.getUsers()) {
			// StringBuilder writes a null field as the text null, so a value lost in the merge
			// would show in the comparison.
			users.append(u.memberId).append(u.token).append(u.encryptedStr).append(' ');
		}
		// Users 1 and 2 keep their tokens from the app database (t1, t2). User 2 takes e2 from
		// storage because the app database's value was null, giving "1t1e1 2t2e2 ".
		assertEquals("1t1e1 2t2e2 ", users.toString());
	}

	@Test
	public void aLibraryWhoseMd5DiffersFromTheServersIsNotKept() {
		// A static StubServer flag that makes the MD5 it reports differ from the library it
		// serves.
		StubServer.wrongSoMd5 = true;
		startSdk("100");
		// The test waits for either outcome, completion or an alert, so it cannot hang when init
		// stops early.
		waitFor(() -> initComplete || ShadowAlertDialog.getLatestAlertDialog() != null);
		assertFalse(new File(game.getFilesDir(), "libdcn_dynamic.so").exists());
		assertFalse(initComplete);
	}

	@Test
	public void serverDownShowsItsMessage() {
		// This app id makes StubServer answer that the server is down.
		startSdk(StubServer.APPID_SERVER_DOWN);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimerAlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(game.getString(com.dorrevik.util.R.string.dcn_init_server_down_title),
				((TextView) view(dialog, "dcn_tv_title")).getText().toString());
		assertEquals("服务器维护中，预计30分钟后恢复，请稍后再试",
				((TextView) view(dialog, "dcn_tv_content")).getText().toString());
		assertFalse(initComplete);
		// Init itself is never requested once the server reports it is down.
		assertFalse(asked("api/common/init?"));
	}
}
