/*
 * Manages two SQLite stores: the database that SQLiteOpenHelper opens under DB_NAME, which holds
 * the user, message, configuration and flag tables, and a separate user file under DIR_SDK31 in
 * StorageUtil's storage directory, which is opened into writeDb. Creation builds every table and
 * then opens the external file. An upgrade runs a switch on the old version with fall-through
 * cases. From old version 1 or 2 it also copies rows from the upgraded database's user table, read
 * through readDb, into the external file. A user row is inserted when its MID is absent and
 * otherwise partly updated, and most failures are printed or swallowed rather than thrown.
 */
package com.dorrevik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.dorrevik.android.base.util.StorageUtil;
import com.dorrevik.config.CryptoConfig;
import com.dorrevik.to.UserTO;
import com.dorrevik.util.CryptoUtil;

import java.io.File;

/**
 * The database helper class to manage the creation of sdk database.
 */
public final class UserDatabaseHelper extends SQLiteOpenHelper {

	public static final String DIR_SDK30 = "/dorrevik/SDK3.0/";
	/**
	 * File name of the user database kept outside the helper's own database, inside the DIR_SDK31
	 * directory.
	 */
	public static final String DB_FILE_NAME = "user.db.dorrevik";
	public static final String TABLE_USER = "user";
	public static final String TABLE_MSG = "msg";
	public static final String TABLE_SYSTEMMSG = "systemmsg";
	public static final String TABLE_TIMESTAMP = "timestamp";
	public static final String TABLE_UNREAD = "unread";
	/** 游客用户表 */
	public static final String TABLE_GUEST = "guest";
	/**
	 * Name of the database SQLiteOpenHelper manages; onCreate and onUpgrade receive this one, not
	 * the file named by DB_FILE_NAME.
	 */
	public static final String DB_NAME = ".dwonjoy.sdk";
	public static final String DIR_SDK31 = "/dorrevik/SDK3.1/";
	
	public static final String TABLE_ADV = "adv";

	public static final String TABLE_THIRD_LOGIN = "third_login";

	public static final String TABLE_THIRD_REGIST = "third_regist";

	public static final String TABLE_FREQUENCY_LIMIT = "frequency_limit";

	public static final String TABLE_MENU = "menu";
	
	public static final String TABLE_ANN_READ_FLAG = "ann_read_flag";

	public static final int VERSION_2 = 2;
	public static final int VERSION_3 = 3;
	public static final int VERSION_4 = 4;
	public static final int VERSION_5 = 5;
	public static final int VERSION_6 = 6;
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, and onUpgrade
	 * has no case for 6, so version 6 currently falls to default and changes nothing.
	 */
	public static final int VERSION_LATEST = 6;

	public UserDatabaseHelper(Context context){
		super(context, DB_NAME, null, VERSION_LATEST);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// openDatabase sits among the create calls so that writeDb points at the external file
		// after a fresh install; it does not touch db, and a new database gets systemmsg but never
		// msg.
		createUserTable(db);
		createSystemMsgTable(db);
		createTimestampTable(db);
		createUnreadTable(db);
		openDatabase();
		createAdvTable(db);
		createThirdLoginTable(db);
		createThirdRegistTable(db);
		createFrequencyLimitTable(db);
		createMenuTable(db);
		createAnnReadFlagTable(db);
	}
	
	/**
	 * Deletes the whole DIR_SDK31 directory when the user file there reports a schema version
	 * below VERSION_LATEST. A missing directory or file leaves everything in place, and any error
	 * is only printed.
	 */
	private static void deleteLegacyDatabase() {
		File dir = new File(StorageUtil.getStorageDir().getAbsolutePath() + DIR_SDK31);
		if (dir.exists() == false) {
			return;
		}

		try {
			File dbFile = new File(dir, DB_FILE_NAME);
			if (dbFile.exists()) {
				SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
				if (db.getVersion() < VERSION_LATEST) {
					db.close();
					// The handle is closed before the directory goes so that the open file is
					// released first.
					deleteRecursive(dir);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Depth-first: children are removed before their directory because File.delete fails on a
	 * non-empty directory; delete results are ignored, so one file that cannot be removed also
	 * keeps its parents.
	 */
	private static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isFile()) {
			fileOrDirectory.delete();
			return;
		}
		
		// listFiles returns null on an I/O error; then only the children are skipped and the
		// delete of the directory itself is still attempted.
		File[] children = fileOrDirectory.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		
		fileOrDirectory.delete();
	}

	/**
	 * Handle to the external user file: null until openDatabase succeeds and null again after
	 * close, and every user-table helper returns 0 or null while it is null.
	 */
	private SQLiteDatabase writeDb;
	/**
	 * Null until onUpgrade assigns the database being upgraded, so queryUsers returns an empty
	 * array before any upgrade has run.
	 */
	private SQLiteDatabase readDb;
	
	/**
	 * Creates the directory if needed and opens or creates the user file into writeDb. The user
	 * table is created only when the file did not exist, because createUserTable uses plain create
	 * table and would throw on an existing table. A failed mkdirs is not checked; the open then
	 * throws, the exception is printed and writeDb keeps its old value.
	 */
	private void openDatabase() {
		File dir = new File(StorageUtil.getStorageDir().getAbsolutePath() + DIR_SDK31);
		if (dir.exists() == false) {
			dir.mkdirs();
		}

		try {
			File file = new File(dir, DB_FILE_NAME);
			if (file.exists() == false) {
				writeDb = SQLiteDatabase.openOrCreateDatabase(file, null);
				createUserTable(writeDb);
			} else {
				writeDb = SQLiteDatabase.openOrCreateDatabase(file, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void close() {
		// Closes the helper's database first, then the external handle; nulling writeDb sends
		// later user-table calls to their null guards instead of a closed database.
		super.close();
		if (writeDb != null) {
			writeDb.close();
			writeDb = null;
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// migrateUsers reads the old rows through readDb, so it must be assigned before the
		// switch.
		readDb = db;
		switch (oldVersion) {
		case 1:
			createMsgTable(readDb);
			createTimestampTable(readDb);
			createUnreadTable(readDb);
		case VERSION_2:
			// writeDb must be open before migrateUsers, which writes into the external file.
			openDatabase();
			migrateUsers();

			recreateMsgTable();
			break;
		case VERSION_3:
			recreateMsgTable();
			break;
		case VERSION_4:
			break;
		case VERSION_5:
			createAnnReadFlagTable(db);
			return;
		default:
			return;
		}
		// Shared tail for old versions 1 to 4: the creators here use IF NOT EXISTS or catch
		// SQLException, so a table that is already there causes no failure. msg is dropped here,
		// so every path that reaches the tail ends without it.
		createAdvTable(db);
		createThirdLoginTable(db);
		createThirdRegistTable(db);
		createFrequencyLimitTable(db);
		createMenuTable(db);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MSG);
		createSystemMsgTable(db);
		createAnnReadFlagTable(db);
	}
	/**
	 * The plain drop requires msg to exist: a SQLException from it is not caught and leaves
	 * onUpgrade.
	 */
	private void recreateMsgTable() {
		readDb.execSQL("drop table msg");
		createMsgTable(readDb);
	}

	
	/**
	 * Copies each user from the upgraded database's user table, newest login first, into writeDb.
	 * A MID not yet present is inserted whole; otherwise only fields that carry data overwrite the
	 * stored row, and a failed insert also lands in the update branch. Example: an old row with
	 * MID 42, an empty token and lastLoginTime 0 keeps the external token and login time.
	 */
	private void migrateUsers() {
		UserTO[] users = queryUsers();
		if (users.length > 0) {
			for (int i = 0; i < users.length; i++) {
				UserTO user = users[i];
				if (user == null) {
					continue;
				}
				if (insertUserIfAbsent(user) == false) {
					String where = "MID=?";
					String[] whereArgs = new String[] { Long.toString(user.memberId) };
					ContentValues values = new ContentValues();
					if (!TextUtils.isEmpty(user.token)) {
						values.put("TOKEN", user.token);
					}
					if (!TextUtils.isEmpty(user.userName)) {
						values.put("USERNAME", user.userName);
					}
					if (!TextUtils.isEmpty(user.nickName)) {
						values.put("NICKNAME", user.nickName);
					}
					if (user.lastLoginTime > 0L) {
						values.put("LAST_LOGIN_TIME", user.lastLoginTime);
					}
					// loginStr is written whenever it is non-null, even if empty, unlike the
					// TextUtils checks, so an empty string clears the stored value.
					if (user.loginStr != null) {
						values.put("LOGIN_STR", user.loginStr);
					}
					if(!TextUtils.isEmpty(user.encryptedStr)) {
						values.put("ENCRYPTED_STR_V4", user.encryptedStr);
					}
					updateUserRows(values, where, whereArgs);
				}
			}
		}
	}

	private UserTO[] getUsers() {
		return queryUsers();
	}

	/**
	 * Insert-or-update keyed by MID; a null user is ignored.
	 */
	private void saveUser(UserTO user) {
		if (user == null) {
			return;
		}
		if (insertUserIfAbsent(user) == false) {
			updateUser(user);
		}
	}
	
	/**
	 * Follows the same field rules as migrateUsers: IS_FAST and PASSWORD are never changed by an
	 * update. A user whose fields are all empty or zero gives an empty ContentValues, and any
	 * exception the update then raises is swallowed in updateUserRows.
	 */
	private int updateUser(UserTO user) {
		String where = "MID=?";
		String[] whereArgs = new String[] { Long.toString(user.memberId) };
		ContentValues values = new ContentValues();
		if (!TextUtils.isEmpty(user.token)) {
			values.put("TOKEN", user.token);
		}
		if (!TextUtils.isEmpty(user.userName)) {
			values.put("USERNAME", user.userName);
		}
		if (!TextUtils.isEmpty(user.nickName)) {
			values.put("NICKNAME", user.nickName);
		}
		if (user.lastLoginTime > 0L) {
			values.put("LAST_LOGIN_TIME", user.lastLoginTime);
		}
		if (user.loginStr != null) {
			values.put("LOGIN_STR", user.loginStr);
		}
		if(!TextUtils.isEmpty(user.encryptedStr)) {
			values.put("ENCRYPTED_STR_V4", user.encryptedStr);
		}
		return updateUserRows(values, where, whereArgs);
	}

	/** Updates matching user rows; always reports 0. */
	private int updateUserRows(ContentValues values, String where, String[] whereArgs) {
		if (writeDb == null) {
			return 0;
		}
		// Exceptions are discarded, so callers cannot tell a failed update from one that matched
		// no row.
		try {
			writeDb.update(TABLE_USER, values, where, whereArgs);
		} catch (Exception e) {
		}
		return 0;
	}
	
	/**
	 * Returns true only when a new row was inserted; false covers an existing MID, a null user, a
	 * null writeDb and a failed insert, and saveUser and migrateUsers treat every false as a cue
	 * to update.
	 */
	private boolean insertUserIfAbsent(UserTO user) {
		if (user == null) {
			return false;
		}
		String where = "MID=?";
		String[] whereArgs = new String[] { Long.toString(user.memberId) };

		boolean userExists = false;
		Cursor cursor = null;
		try {
			cursor = queryUserRows(new String[] { "MID" }, where, whereArgs);
			// A null cursor, from a null writeDb or a failed query, counts as absent, so insertion
			// is still attempted.
			userExists = (cursor != null && cursor.getCount() > 0);
		} catch (Exception e) {
			// If the lookup throws, the row for this MID is deleted and userExists stays false, so
			// a fresh row replaces it below.
			deleteUserById(user.memberId);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (userExists) {
			return false;
		}

		// Unlike an update, the insert writes every field, including nulls and IS_FAST as 1 or 0;
		// PASSWORD is left null.
		ContentValues values = new ContentValues();
		values.put("MID", user.memberId);
		values.put("TOKEN", user.token);
		values.put("USERNAME", user.userName);
		values.put("NICKNAME", user.nickName);
		values.put("LAST_LOGIN_TIME", user.lastLoginTime);
		values.put("IS_FAST", user.isFast ? 1 : 0);
		values.put("LOGIN_STR", user.loginStr);
		values.put("ENCRYPTED_STR_V4", user.encryptedStr);
		// SQLiteDatabase.insert returns -1 on failure and insertUser returns 0 without writeDb, so
		// the > 0 test rejects both.
		return insertUser(values) > 0L;
	}

	private long insertUser(ContentValues values) {
		if (writeDb == null) {
			return 0L;
		}
		try {
			return writeDb.insert(TABLE_USER, null, values);
		} catch (Exception e) {
		}
		return 0L;
	}

	private int deleteUserById(long mid) {
		try {
			return deleteUsers("MID=?", new String[] { Long.toString(mid) });
		} catch (Exception e) {
		}
		return 0;
	}

	private int deleteUsers(String where, String[] whereArgs) {
		if (writeDb == null) {
			return 0;
		}
		try {
			return writeDb.delete(TABLE_USER, where, whereArgs);
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Reads the external user table through writeDb; the caller must close the returned cursor.
	 */
	private Cursor queryUserRows(String[] projection, String where, String[] whereArgs) {
		if (writeDb == null) {
			return null;
		}
		try {
			return writeDb.query(TABLE_USER, projection, where, whereArgs, null, null, null);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Reads every row of the upgraded database's user table through readDb, with no filter.
	 */
	private Cursor queryUserOrdered(String[] projection, String sortOrder) {
		if (readDb == null) {
			return null;
		}
		try {
			return readDb.query(TABLE_USER, projection, null, null, null, null, sortOrder);
		} catch (Exception e) {
		}
		return null;
	}

	private UserTO[] queryUsers() {
		Cursor cursor = null;
		try {
			// Each getColumnIndex below must find its column in this projection; a lookup that
			// returns -1 makes the following get fail, and the catch then returns an empty array.
			cursor = queryUserOrdered(UserColumns.getColumns(), "LAST_LOGIN_TIME desc");
			if (cursor != null) {
				// The array is sized from getCount before iterating, so each row fills the next
				// slot in sort order.
				UserTO[] users = new UserTO[cursor.getCount()];
				cursor.moveToFirst();
				int i = 0;
				while (cursor.isAfterLast() == false) {
					UserTO user = new UserTO();
					user.memberId = cursor.getLong(cursor.getColumnIndex("MID"));
					user.token = cursor.getString(cursor.getColumnIndex("TOKEN"));
					user.userName = cursor.getString(cursor.getColumnIndex("USERNAME"));
					user.nickName = cursor.getString(cursor.getColumnIndex("NICKNAME"));
					user.password = cursor.getString(cursor.getColumnIndex("PASSWORD"));
					if (!TextUtils.isEmpty(user.password)) {
						try {
							// A stored password that fails to decrypt keeps its stored form
							// instead of aborting the whole read.
							user.password = CryptoUtil.decrypt(user.password, CryptoConfig.KEY, CryptoConfig.IV);
						} catch (Exception e) {
						}
					}
					user.lastLoginTime = cursor.getLong(cursor.getColumnIndex("LAST_LOGIN_TIME"));
					// Only a stored 1 counts as fast; any other value reads false.
					user.isFast = cursor.getInt(cursor.getColumnIndex("IS_FAST")) == 1;
					user.loginStr = cursor.getString(cursor.getColumnIndex("LOGIN_STR"));
					user.encryptedStr = cursor.getString(cursor.getColumnIndex("ENCRYPTED_STR_V4"));
					users[i++] = user;
					cursor.moveToNext();
				}
				return users;
			} else {
				return new UserTO[0];
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Any failure after the cursor opens drops the rows read so far; the result is always an
		// array, never null.
		return new UserTO[0];
	}

	/**
	 * Create the database table to store all the user information.
	 * 
	 * @param db
	 *            the main database instance.
	 */
	private static void createUserTable(SQLiteDatabase db) {
		// No IF NOT EXISTS and no catch, so calling this on a database that already has user
		// throws to the caller. The declared type Long gives NUMERIC affinity, and MID is not an
		// INTEGER PRIMARY KEY, so it is a unique key separate from the rowid. Column names must
		// match those read in queryUsers.
		StringBuilder sql = new StringBuilder();
		sql.append("create table " + TABLE_USER + " ( ");
		sql.append("MID Long primary key,");
		sql.append("TOKEN varchar(100),");
		sql.append("USERNAME varchar(100),");
		sql.append("NICKNAME varchar(100),");
		sql.append("LAST_LOGIN_TIME Long,");
		sql.append("IS_FAST integer,");
		sql.append("LOGIN_STR varchar(200),");
		sql.append("ENCRYPTED_STR_V4 varchar(800),");
		sql.append("PASSWORD varchar(100));");
		db.execSQL(sql.toString());
	}
	
	/**
	 * Create the database table to store all the guest user information.
	 * 
	 * @param db
	 *            the main database instance.
	 */
	private static void createGuestTable(SQLiteDatabase db) {
		// Columns here use camelCase and loginTimes is text, unlike the upper-case columns of the
		// user table.
		StringBuilder sql = new StringBuilder();
		sql.append("create table " + TABLE_GUEST + " ( ");
		sql.append("memberId Long primary key,");
		sql.append("userName varchar(100),");
		sql.append("loginTimes varchar(100));");
		db.execSQL(sql.toString());
	}

	/**
	 * Create the database table to store all the message information.
	 * 
	 * @param db
	 *            the main database instance.
	 */
	private static void createMsgTable(SQLiteDatabase db) {
		// SQLException is caught and printed, so on an existing msg table this call leaves the old
		// schema in place.
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("create table " + TABLE_MSG + " ( ");
			sql.append("MSG_ID Long primary key,");
			sql.append("CONTENT varchar,");
			sql.append("MID varchar,");
			sql.append("CREATED_BY_INFO varchar,");
			sql.append("CREATED_AVATAR varchar,");
			sql.append("IS_READ integer,");
			sql.append("DATE_TIMES_TAMP varchar,");
			sql.append("CREATED_DATE varchar);");
			db.execSQL(sql.toString());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private static void createSystemMsgTable(SQLiteDatabase db) {
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_SYSTEMMSG);
			sql.append("(");
			// _id is the autoincrement row key; the separate id column takes a value from the
			// caller with no uniqueness, so several rows may share it.
			sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
			sql.append(SystemMsgColumns.COLUMN_ID).append(" INTEGER,");
			sql.append(SystemMsgColumns.COLUMN_SENDER_NICKNAME).append(" TEXT,");
			sql.append(SystemMsgColumns.COLUMN_TITLE).append(" TEXT,");
			sql.append(SystemMsgColumns.COLUMN_URL).append(" TEXT,");
			sql.append(SystemMsgColumns.COLUMN_CONTENT_TYPE).append(" INTEGER,");
			sql.append(SystemMsgColumns.COLUMN_CONTENT).append(" TEXT,");
			sql.append(SystemMsgColumns.COLUMN_SOURCE).append(" TEXT,");
			sql.append(SystemMsgColumns.COLUMN_PUBLISH_TIME).append(" TEXT,");
			sql.append(SystemMsgColumns.COLUMN_READ).append(" INTEGER");
			sql.append(");");
			db.execSQL(sql.toString());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the database table to store the timestamp information.
	 * 
	 * @param db
	 *            the main database instance.
	 */
	private static void createTimestampTable(SQLiteDatabase db) {
		// The exception is caught and printed, so a second call on an existing timestamp table
		// does not throw.
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("create table " + TABLE_TIMESTAMP + " ( ");
			sql.append("ID integer primary key autoincrement,");
			sql.append("MID varchar,");
			sql.append("TIMESTAMP varchar);");
			db.execSQL(sql.toString());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the database table to store the unread message count information.
	 * 
	 * @param db
	 *            the main database instance.
	 */
	private static void createUnreadTable(SQLiteDatabase db) {
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("create table " + TABLE_UNREAD + " ( ");
			// Each insert gets its own autoincrement id; nothing enforces a single row per MID.
			sql.append("id integer primary key autoincrement,");
			sql.append("MID varchar,");
			sql.append("UNREAD integer);");
			db.execSQL(sql.toString());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the database table to store all the advertisement information.
	 * 
	 * @param db
	 *            the main database instance.
	 */
	private static void createAdvTable(SQLiteDatabase db) {
		try {
			StringBuilder sql = new StringBuilder();
			// IF NOT EXISTS lets onCreate and the upgrade tail both call this without error.
			sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_ADV).append("(");
			sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
			sql.append("id").append(" INTEGER,");
			sql.append("title").append(" TEXT,");
			sql.append("pic").append(" TEXT,");
			sql.append("url").append(" TEXT,");
			sql.append("trigger_point").append(" INTEGER");
			sql.append(");");
			db.execSQL(sql.toString());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the database table to store all the third party login information.
	 * 
	 * @param db
	 *            the main database instance.
	 */
	private static void createThirdLoginTable(SQLiteDatabase db) {
		try {
			StringBuilder sql = new StringBuilder();
			// Same layout as third_regist except for the type column, login_type here.
			sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_THIRD_LOGIN).append("(");
			sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
			sql.append("title").append(" TEXT,");
			sql.append("login_type").append(" INTEGER,");
			sql.append("pic").append(" TEXT,");
			sql.append("pic_press").append(" TEXT,");
			sql.append("url").append(" TEXT,");
			sql.append("support").append(" INTEGER");
			sql.append(");");
			db.execSQL(sql.toString());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Create the database table to store all the third party regist information.
	 * 
	 * @param db
	 *            the main database instance.
	 */
	private static void createThirdRegistTable(SQLiteDatabase db) {
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_THIRD_REGIST).append("(");
			sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
			sql.append("title").append(" TEXT,");
			sql.append("regist_type").append(" INTEGER,");
			sql.append("pic").append(" TEXT,");
			sql.append("pic_press").append(" TEXT,");
			sql.append("url").append(" TEXT,");
			sql.append("support").append(" INTEGER");
			sql.append(");");
			db.execSQL(sql.toString());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the database table to store all the frequency limit parameter.
	 * 
	 * @param db
	 *            the main database instance.
	 */
	private static void createFrequencyLimitTable(SQLiteDatabase db) {
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_FREQUENCY_LIMIT).append("(");
			sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
			// These columns have no defaults or constraints, so values that are never written read
			// back as null.
			sql.append("res").append(" TEXT,");
			sql.append("interval").append(" INTEGER,");
			sql.append("times").append(" INTEGER,");
			sql.append("roll").append(" INTEGER");
			sql.append(");");
			db.execSQL(sql.toString());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the database table to store all the menu information.
	 * 
	 * @param db
	 *            the main database instance.
	 */
	private static void createMenuTable(SQLiteDatabase db) {
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_MENU).append("(");
			sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
			sql.append("action").append(" INTEGER,");
			sql.append("pic").append(" TEXT,");
			sql.append("pic_press").append(" TEXT,");
			sql.append("title").append(" TEXT,");
			sql.append("url").append(" TEXT,");
			// support is TEXT here but INTEGER in the third-party tables, so values stored in it
			// get text affinity.
			sql.append("support").append(" TEXT,");
			sql.append("trigger_point").append(" INTEGER");
			sql.append(");");
			db.execSQL(sql.toString());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Create the database table to store the announcement read flags.
	 * 
	 * @param db
	 *            the main database instance.
	 */
	private static void createAnnReadFlagTable(SQLiteDatabase db) {
		// Called from onCreate, from the upgrade tail and from the version 5 case; IF NOT EXISTS
		// keeps the repeated call from failing.
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_ANN_READ_FLAG).append("(");
			sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
			sql.append("id").append(" INTEGER,");
			sql.append("isReaded").append(" INTEGER,");
			sql.append("needshow").append(" INTEGER");
			sql.append(");");
			db.execSQL(sql.toString());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
