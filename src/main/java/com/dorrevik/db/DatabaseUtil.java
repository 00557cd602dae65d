/*
 * Stores and reads local SQLite data for the signed-in member. The helper-backed database holds
 * unread counts, announcement read flags, adverts, third-party login and registration entries,
 * frequency limits, system messages, menus, guest rows, timestamps and messages; a separate static
 * userDb file under the storage root holds saved login accounts. getInstance must run first,
 * because it builds the singleton, stores the static context that the per-member queries use to
 * find the current member id, and opens or creates userDb. Each replace method empties a table and
 * refills it inside one transaction, and each matching get method reads the rows back into
 * transfer objects. releaseInstance closes the helper, userDb and legacyDb and clears the
 * singleton, so the next getInstance reopens everything.
 */
package com.dorrevik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dorrevik.android.base.util.StorageUtil;
import com.dorrevik.request.UrlBuilder;
import com.dorrevik.to.Banner;
import com.dorrevik.to.ButtonConfig;
import com.dorrevik.to.FloatMenu;
import com.dorrevik.to.MessageTO;
import com.dorrevik.to.MessageListResTO;
import com.dorrevik.to.SystemMessage;
import com.dorrevik.to.Tile;
import com.dorrevik.to.UserTO;
import com.dorrevik.to.Widget;
import com.dorrevik.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据库帮助类
 */

public class DatabaseUtil {

	private static final String TAG = DatabaseUtil.class.getSimpleName();

	/**
	 * Writable handle taken from the helper once, in the constructor; isAnnouncementUnread and the
	 * msg-table methods use it directly instead of asking the helper again.
	 */
	private SQLiteDatabase database;
	private UserDatabaseHelper helper;

	/**
	 * Singleton set by getInstance and cleared by releaseInstance or closeDatabases; while it is
	 * null, the next getInstance call rebuilds everything.
	 */
	private static DatabaseUtil instance;

	/**
	 * Subdirectory appended to StorageUtil's storage root. sdk31Path holds the current account
	 * database, and sdk30Path is the older location that migrateLegacyDatabase opens.
	 */
	public static final String sdk31Path = "/dorrevik/SDK3.1/";
	public static final String sdk30Path = "/dorrevik/SDK3.0/";
	public static final String dbFileName = "user.db.dorrevik";
	public static final String userTable = "user";
	protected static String cachedValue;

	/**
	 * Synchronized, so two threads cannot build two instances. The context is stored only on the
	 * first call; later calls return the existing instance and keep that first context. A failure
	 * in the constructor is outside the try and propagates, leaving instance null. Failures while
	 * opening userDb are swallowed, so userDb can stay null; queryUser then returns null and
	 * getUsers returns an empty list.
	 */
	public static synchronized DatabaseUtil getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseUtil(context);
			// Assigned after the constructor succeeds; getUnreadCount, getTimestamp and the
			// message queries read this static field to look up the current member.
			DatabaseUtil.context = context;
			try {
				// 这里专门挪出了一个路径，存储用户信息
				File datadir = new File(StorageUtil.getStorageDir().getAbsolutePath() + sdk31Path);
				// The parent directory is created first, because openOrCreateDatabase creates only
				// the file, not missing directories.
				if (!datadir.exists()) {
					datadir.mkdirs();
				}
				File dbFile = new File(datadir, dbFileName);
				// The file's absence is checked before opening it, because openOrCreateDatabase
				// creates the file; checking afterwards could not tell a new database from an old
				// one. Only a new file gets the full user schema.
				if (!dbFile.exists()) {
					userDb = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
					StringBuilder buffer = new StringBuilder();
					buffer.append("create table user").append(" ( ");
					buffer.append("MID Long primary key,");
					buffer.append("TOKEN varchar(100),");
					buffer.append("USERNAME varchar(100),");
					buffer.append("NICKNAME varchar(100),");
					buffer.append("LAST_LOGIN_TIME Long,");
					buffer.append("IS_FAST integer,");
					buffer.append("LOGIN_STR varchar(200),");
					buffer.append("ENCRYPTED_STR_V4 varchar(800),");
					buffer.append("PASSWORD varchar(100));");
					userDb.execSQL(buffer.toString());
				} else {
					userDb = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
				}
				// 缺少加密串列时补上
				ensureColumn(userDb, "user", "ENCRYPTED_STR_V4");
				ensureColumn(userDb, "user", "ENCRYPTED_STR");
			} catch (Exception e) {
			}
		}
		return instance;
	}

	/**
	 * Null until getInstance runs, so any method that resolves the current member through
	 * Util.getUserTO depends on getInstance having been called.
	 */
	private static Context context;

	/**
	 * Opened by getInstance or openUserDatabase and shared by the static account methods. legacyDb
	 * is opened only by migrateLegacyDatabase. releaseInstance closes and nulls both.
	 */
	private static SQLiteDatabase userDb;
	private static SQLiteDatabase legacyDb;

	static {
		// Runs when the class is first initialized; if the library cannot be loaded,
		// initialization fails with UnsatisfiedLinkError, and no member of this class can be used
		// afterwards.
		System.loadLibrary("dcn_encrypt");
	}

	/**
	 * Passes the key/value arguments unchanged to the native signParam, with a null context.
	 */
	public static String signParams(String... keyValues) {
		return signParam(null, keyValues);
	}

	/**
	 * Implemented in the native library loaded above; Java only declares the signature.
	 */
	public static native String signParam(Context context, String... keyValues);

	public static native String sdkEncrypt(String input);

	public static native String hashDeviceInfo(Context context);

	public static native String getVersion();

	public static String cachedContent = null;

	public static native boolean load(String input);

	public static native void unload();

	public static native String getDeviceStats(Context context);

	private static String getFlagOne() {
		return "hacked";
	}

	private static String getFlagTwo() {
		return "cracked";
	}

	/**
	 * Opens the writable database eagerly, so an open failure surfaces here, inside getInstance,
	 * and not later in a query.
	 */
	private DatabaseUtil(Context context) {
		helper = new UserDatabaseHelper(context);
		database = helper.getWritableDatabase();
	}

	/**
	 * Clears the singleton first, then closes and nulls every handle. Because userDb is closed as
	 * well, getUsers returns an empty list until getInstance opens it again. The method does
	 * nothing when no instance exists.
	 */
	public static void releaseInstance() {
		if (instance != null) {
			DatabaseUtil db = instance;
			instance = null;
			if (db.helper != null) {
				db.helper.close();
				db.helper = null;
			}
			if (userDb != null) {
				userDb.close();
				userDb = null;
			}
			if (legacyDb != null) {
				legacyDb.close();
				legacyDb = null;
			}
		}
	}

	/**
	 * Performs the same teardown as releaseInstance, but on this object and without first checking
	 * for an existing instance.
	 */
	private void closeDatabases() {
		instance = null;
		if (helper != null) {
			helper.close();
			helper = null;
		}
		if (userDb != null) {
			userDb.close();
			userDb = null;
		}
		if (legacyDb != null) {
			legacyDb.close();
			legacyDb = null;
		}
	}

	/**
	 * Looks up the unread row keyed by the current member id. It returns "-1" when no row matches
	 * or when UNREAD is empty, and returns null when the query throws, because unreadCount is
	 * still null at that point. For example, member 42 with UNREAD 5 yields "5". Returning from
	 * inside the try still closes the cursor in finally.
	 */
	public final synchronized String getUnreadCount() {
		String mid = String.valueOf(Util.getUserTO(context).memberId);
		String unreadCount = null;
		Cursor c = null;
		try {
			c = helper.getReadableDatabase().query("unread", null, "mid=?", new String[] { mid }, null, null, null);

			if (c != null && c.moveToFirst()) {
				unreadCount = c.getString(c.getColumnIndex("UNREAD"));
				if (TextUtils.isEmpty(unreadCount)) {
					return "-1"; // 数据库中不存在对应的mid
				}
			} else {
				return "-1"; // 数据库中不存在对应的mid
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return unreadCount;
	}

	/**
	 * 如果之前该用户没有消息，则添加一条记录，否则就更新没有读取的消息条数。
	 *
	 * @param unreadCount
	 *            未读消息数
	 */
	public final boolean setUnreadCount(int unreadCount) {
		String mid = String.valueOf(Util.getUserTO(context).memberId);
		Cursor c = null;
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			c = db.query("unread", null, "mid=?", new String[] { mid }, null, null, null);
			if (c == null) {
				return false;
			} else {
				if (c.moveToFirst()) {
					// 之前存储过相关信息
					ContentValues values = new ContentValues();
					values.put("UNREAD", unreadCount);
					// The member id is concatenated into the where clause; it comes from
					// String.valueOf on a long, so it is always a plain integer such as "mid =
					// 42".
					long rst = db.update("unread", values, "mid = " + mid, null);
					if (rst == -1) {
						return false;
					} else {
						return true;
					}
				} else {
					// 并用新加一条记录
					ContentValues values = new ContentValues();
					values.put("MID", mid);
					values.put("UNREAD", unreadCount);
					long rst = db.insert("unread", null, values);
					if (rst == -1) {
						return false;
					} else {
						return true;
					}
				}
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * 保存公告的读取状态(已读)
	 *
	 * @param id
	 *            公告id
	 */
	public final void markAnnouncementRead(String id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = db.query("ann_read_flag", null, "id=?", new String[] { id }, null,
				null, null);

		ContentValues v = new ContentValues();
		v.put("id", id);
		v.put("needshow", 0);
		if (c != null && c.moveToFirst() && c.getCount() > 0) {
			// The update key is read back from the stored row as an int and then turned into a
			// string again.
			int flagId = c.getInt(c.getColumnIndex("id"));
			db.update("ann_read_flag", v, "id=?", new String[] { String.valueOf(flagId) });
		} else {
			db.insert("ann_read_flag", null, v);
		}
		if (c != null) {
			c.close();
		}
	}

	/**
	 * 查询该公告是否还没有被标记为已读
	 *
	 * @param id
	 *            公告id
	 * @return 没有已读标记时返回true
	 */
	public final boolean isAnnouncementUnread(String id) {
		SQLiteDatabase db = database;
		if (db == null) {
			return false;
		}
		Cursor c = db.query("ann_read_flag", null, "id=? and needshow=?", new String[] { id,
				"0" }, null, null, null);

		boolean rst = true;
		if (c != null) {
			if (c.getCount() > 0) {
				if (c.moveToFirst()) {
					rst = false;
				}
			}
			c.close();
		}

		return rst;
	}

	/**
	 * Reads every adv row in table order. On an empty table, moveToFirst leaves the cursor after
	 * the last row, so the list is empty. A missing column makes getColumnIndexOrThrow throw
	 * IllegalArgumentException, which is caught, and the rows read before it are still returned.
	 */
	public final List<Banner> getAdverts() {
		List<Banner> advs = new ArrayList<Banner>();
		Cursor c = helper.getReadableDatabase().query("adv", null, null, null, null, null, null);
		try {
			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					Banner b = new Banner();
					b.id = c.getInt(c.getColumnIndexOrThrow("id"));
					b.title = c.getString(c.getColumnIndexOrThrow("title"));
					b.pic = c.getString(c.getColumnIndexOrThrow("pic"));
					b.url = c.getString(c.getColumnIndexOrThrow("url"));
					b.triggerPoint = c.getInt(c.getColumnIndexOrThrow("trigger_point"));
					advs.add(b);
					c.moveToNext();
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return advs;
	}

	/**
	 * The delete runs before and outside the transaction, so null or empty input leaves adv empty.
	 * The inserts are committed together only when every one of them succeeds.
	 */
	public final void replaceAdverts(List<Banner> banners) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("delete from adv");
		if (banners == null || banners.size() == 0) {
			return;
		}
		db.beginTransaction();
		try {
			for (Banner b : banners) {
				// The values are bound positionally in the same order as the column list; the
				// numeric fields are passed as their decimal strings.
				db.execSQL(
						"insert into adv(id,title,pic,url,trigger_point) values(?,?,?,?,?)",
						new String[] { String.valueOf(b.id),
								b.title, b.pic,
								b.url, String.valueOf(b.triggerPoint) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Follows the same read loop as getAdverts but catches any Exception, so a failure partway
	 * through returns the rows collected so far.
	 */
	public final List<Widget> getThirdLogins() {
		List<Widget> thirdLogins = new ArrayList<Widget>();
		Cursor c = null;
		try {
			c = helper.getReadableDatabase().query("third_login", null, null, null, null, null, null);

			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					Widget widget = new Widget();
					widget.title = c.getString(c.getColumnIndexOrThrow("title"));
					widget.type = c.getInt(c.getColumnIndexOrThrow("login_type"));
					widget.pic = c.getString(c.getColumnIndexOrThrow("pic"));
					widget.picPress = c.getString(c.getColumnIndexOrThrow("pic_press"));
					widget.url = c.getString(c.getColumnIndexOrThrow("url"));
					widget.support = c.getInt(c.getColumnIndexOrThrow("support"));
					thirdLogins.add(widget);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return thirdLogins;
	}

	/**
	 * Uses the same clear-then-refill pattern as replaceAdverts, with each widget's type stored in
	 * login_type.
	 */
	public final void replaceThirdLogins(List<Widget> widgets) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("delete from third_login");
		if (widgets == null || widgets.size() == 0) {
			return;
		}
		db.beginTransaction();
		try {
			for (Widget widget : widgets) {
				db.execSQL(
						"insert into third_login(title,login_type,pic,pic_press,url,support) values(?,?,?,?,?,?)",
						new String[] { widget.title,
								String.valueOf(widget.type),
								widget.pic, widget.picPress,
								widget.url, String.valueOf(widget.support) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Mirrors getThirdLogins for the third_regist table, reading the type from regist_type.
	 */
	public final List<Tile> getThirdRegists() {
		List<Tile> thirdRegists = new ArrayList<Tile>();
		Cursor c = null;
		try {
			c = helper.getReadableDatabase().query("third_regist", null, null, null, null, null, null);
			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					Tile regist = new Tile();
					regist.title = c.getString(c.getColumnIndexOrThrow("title"));
					regist.type = c.getInt(c.getColumnIndexOrThrow("regist_type"));
					regist.pic = c.getString(c.getColumnIndexOrThrow("pic"));
					regist.picPress = c.getString(c.getColumnIndexOrThrow("pic_press"));
					regist.url = c.getString(c.getColumnIndexOrThrow("url"));
					regist.support = c.getInt(c.getColumnIndexOrThrow("support"));
					thirdRegists.add(regist);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return thirdRegists;
	}

	/**
	 * Uses the same clear-then-refill pattern as replaceThirdLogins, storing each type in
	 * regist_type.
	 */
	public final void replaceThirdRegists(List<Tile> regists) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("delete from third_regist");
		if (regists == null || regists.size() == 0) {
			return;
		}
		db.beginTransaction();
		try {
			for (Tile regist : regists) {
				db.execSQL(
						"insert into third_regist(title,regist_type,pic,pic_press,url,support) values(?,?,?,?,?,?)",
						new String[] { regist.title,
								String.valueOf(regist.type),
								regist.pic, regist.picPress,
								regist.url, String.valueOf(regist.support) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * roll is true only when the stored value is exactly 1; any other value, including 0, reads as
	 * false.
	 */
	private List<ButtonConfig> getFrequencyLimits() {
		List<ButtonConfig> frequencylimits = new ArrayList<ButtonConfig>();
		Cursor c = null;
		try {
			c = helper.getReadableDatabase().query("frequency_limit", null, null, null, null, null, null);

			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					ButtonConfig f = new ButtonConfig();
					f.res = c.getString(c.getColumnIndexOrThrow("res"));
					f.interval = c.getInt(c.getColumnIndexOrThrow("interval"));
					f.times = c.getInt(c.getColumnIndexOrThrow("times"));
					f.roll = c.getInt(c.getColumnIndexOrThrow("roll")) == 1;
					frequencylimits.add(f);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return frequencylimits;
	}

	/**
	 * roll is written as 1 or 0, the encoding getFrequencyLimits expects when reading it back.
	 */
	public final void replaceFrequencyLimits(List<ButtonConfig> buttonConfigs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("delete from frequency_limit");
		if (buttonConfigs == null || buttonConfigs.size() == 0) {
			return;
		}
		db.beginTransaction();
		try {
			for (ButtonConfig b : buttonConfigs) {
				db.execSQL(
						"insert into frequency_limit(res,interval,times,roll) values(?,?,?,?)",
						new String[] { b.res,
								String.valueOf(b.interval),
								String.valueOf(b.times),
								String.valueOf(b.roll ? 1 : 0) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** 获得系统信息 **/
	public final List<SystemMessage> getSystemMessages() {

		List<SystemMessage> systemMessages = new ArrayList<SystemMessage>();
		Cursor cursor = null;
		try {
			cursor = helper.getWritableDatabase().query("systemmsg", null, null, null, null, null,
					"read ASC,publish_time DESC");
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					SystemMessage systemMessage = new SystemMessage();
					systemMessage.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
					systemMessage.senderNickname = cursor.getString(cursor.getColumnIndexOrThrow("sender_nickname"));
					systemMessage.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
					systemMessage.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
					systemMessage.contentType = String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("content_type")));
					systemMessage.content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
					systemMessage.publishTime = cursor.getString(cursor.getColumnIndexOrThrow("publish_time"));
					systemMessage.source = cursor.getString(cursor.getColumnIndexOrThrow("source"));
					systemMessage.read = cursor.getInt(cursor.getColumnIndexOrThrow("read")) == 1;
					systemMessages.add(systemMessage);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return systemMessages;
	}

	// replace
	public final void replaceSystemMessages(List<SystemMessage> systemMessages) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("delete from systemmsg");
		if (systemMessages == null || systemMessages.size() == 0) {
			return;
		}
		db.beginTransaction();
		try {
			for (SystemMessage s : systemMessages) {
				db.execSQL(
						"insert into systemmsg(id,sender_nickname,title,url,content_type,content,source,publish_time,read) values(?,?,?,?,?,?,?,?,?)",
						new String[] {
								s.id,
								s.senderNickname,
								s.title,
								s.url,
								s.contentType,
								s.content,
								s.source,
								s.publishTime,
								String.valueOf(s.read ? 1 : 0) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	// 清空系统信息表
	public final int clearSystemMessages() {
		SQLiteDatabase db = helper.getWritableDatabase();

		return db.delete("systemmsg", null, null);
	}

	/** 获得菜单信息 **/
	public final List<FloatMenu> getMenus(int trigger) {
		List<FloatMenu> menus = new ArrayList<FloatMenu>();
		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor cursor = null;
		try {
			String sql = "support=1";
			cursor = db.query("menu", null, sql, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					int point = cursor.getInt(cursor.getColumnIndexOrThrow("trigger_point"));
					if ((point & trigger) != 0) {
						FloatMenu menu = new FloatMenu();
						menu.action = cursor.getInt(cursor.getColumnIndexOrThrow("action"));
						menu.pic = cursor.getString(cursor.getColumnIndexOrThrow("pic"));
						menu.picPress = cursor.getString(cursor.getColumnIndexOrThrow("pic_press"));
						menu.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
						menu.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
						menu.support = cursor.getString(cursor.getColumnIndexOrThrow("support"));
						menu.triggerPoint = point;
						menus.add(menu);
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return menus;
	}

	// replace
	public final void replaceMenus(List<FloatMenu> menus) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("delete from menu");
		if (menus == null || menus.size() == 0) {
			return;
		}
		db.beginTransaction();
		try {
			for (FloatMenu menu : menus) {
				String url = UrlBuilder.adjustUrlScheme(menu.url);
				db.execSQL(
						"insert into menu(action,pic,pic_press,title,url,support,trigger_point) values(?,?,?,?,?,?,?)",
						new String[] {
								String.valueOf(menu.action),
								menu.pic,
								menu.picPress,
								menu.title,
								url,
								menu.support,
								String.valueOf(menu.triggerPoint) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Updates each id separately, with no transaction, so a failure partway leaves the earlier ids
	 * marked read. An empty list changes nothing, and a null list throws when iterated.
	 */
	public final void markSystemMessagesRead(List<String> messageIds) {
		SQLiteDatabase db = helper.getWritableDatabase();

		for (String id : messageIds) {
			ContentValues cv = new ContentValues();
			cv.put("read", 1);
			db.update("systemmsg", cv, "id=?", new String[] { String.valueOf(id) });
		}
	}

	/**
	 * Reads loginTimes from the guest table by memberId and follows the same "-1" and null
	 * convention as getUnreadCount.
	 */
	private synchronized String getLoginTimes(String memberId) {
		String loginTimes = null;
		Cursor c = null;
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			c = db.query("guest", null, "memberId=?", new String[] { memberId }, null, null, null);
			if (c != null && c.moveToFirst()) {
				loginTimes = c.getString(c.getColumnIndex("loginTimes"));
				if (TextUtils.isEmpty(loginTimes)) {
					return "-1"; // 数据库中不存在对应的mid
				}
			} else {
				return "-1"; // 数据库中不存在对应的mid
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return loginTimes;
	}

	/**
	 * Returns true only when a new guest row is inserted. It returns false for null input, for a
	 * member that already exists, and for a failed insert. If reading the existence cursor throws,
	 * that member's guest row is deleted before the insert is tried.
	 */
	private boolean insertGuestIfAbsent(UserTO userTO) {
		if (userTO == null) {
			return false;
		}
		boolean isUpdate = false;
		// 检测用户是否存在
		String where = "memberId=?";
		String[] whereArgs = new String[] { Long.toString(userTO.memberId) };
		Cursor c = null;
		try {
			c = queryGuest(new String[] { "memberId" }, where, whereArgs);
			if (c != null && c.getCount() > 0) {
				isUpdate = true;
			}
		} catch (Exception e) {
			deleteGuest(userTO.memberId);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		if (isUpdate) {
			return false;
		}
		// 不存在则插入新的
		ContentValues vs = new ContentValues();
		vs.put("memberId", userTO.memberId);
		vs.put("userName", userTO.userName);
		vs.put("loginTimes", userTO.loginTimes);
		long rst = insertGuest(vs);
		// A positive row id means success. insert reports failure as -1, and insertGuest returns 0
		// when there is no helper or the insert throws.
		if (rst > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Static, so it works without an instance as long as userDb is open. Accounts come newest
	 * login first. getColumnIndex returns -1 for a missing column, and the next read then throws;
	 * that is caught, and the rows collected so far are returned. The value from ENCRYPTED_STR_V4
	 * becomes encryptedStr.
	 */
	public static List<UserTO> getUsers() {
		List<UserTO> users = new ArrayList<UserTO>();
		Cursor c = null;
		try {
			c = queryUser(UserColumns.getColumns(), null, null, "LAST_LOGIN_TIME desc");
			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					UserTO user = new UserTO();
					user.memberId = c.getLong(c.getColumnIndex("MID"));
					user.token = c.getString(c.getColumnIndex("TOKEN"));
					user.userName = c.getString(c.getColumnIndex("USERNAME"));
					user.nickName = c.getString(c.getColumnIndex("NICKNAME"));
					user.lastLoginTime = c.getLong(c.getColumnIndex("LAST_LOGIN_TIME"));
					user.isFast = c.getInt(c.getColumnIndex("IS_FAST")) == 1;
					user.loginStr = c.getString(c.getColumnIndex("LOGIN_STR"));
					user.encryptedStr = c.getString(c.getColumnIndex("ENCRYPTED_STR_V4"));

					users.add(user);
					c.moveToNext();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return users;
	}

	/**
	 * Same check-then-insert flow as insertGuestIfAbsent, but against the user table in userDb. It
	 * returns true only for a fresh insert, so updateUser treats false as "update instead".
	 */
	public final boolean insertUserIfAbsent(UserTO user) {
		if (user == null) {
			return false;
		}
		boolean isUpdate = false;
		// 检测用户是否存在
		String where = "MID=?";
		String[] whereArgs = new String[] { Long.toString(user.memberId) };
		Cursor c = null;
		try {
			c = queryUser(new String[] { "MID" }, where, whereArgs, null);
			if (c != null && c.getCount() > 0) {
				isUpdate = true;
			}
		} catch (Exception e) {
			deleteUser(user.memberId);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		if (isUpdate) {
			return false;
		}

		// 不存在则插入新的
		ContentValues vs = new ContentValues();
		vs.put("MID", user.memberId);
		vs.put("TOKEN", user.token);
		vs.put("USERNAME", user.userName);
		vs.put("NICKNAME", user.nickName);
		vs.put("LAST_LOGIN_TIME", user.lastLoginTime);
		vs.put("IS_FAST", user.isFast ? 1 : 0);
		vs.put("LOGIN_STR", user.loginStr);
		vs.put("ENCRYPTED_STR_V4", user.encryptedStr);
		long rst = insertUser(vs);
		if (rst > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Follows the same lookup and "-1" convention as getUnreadCount, but reads the timestamp
	 * table.
	 */
	public final synchronized String getTimestamp() {
		String mid = String.valueOf(Util.getUserTO(context).memberId);
		String timestamp = null;
		Cursor c = null;
		try {
			c = helper.getReadableDatabase().query("timestamp", null, "mid=?", new String[] { mid }, null,
					null, null);
			if (c != null && c.moveToFirst()) {
				timestamp = c.getString(c.getColumnIndex("TIMESTAMP"));
				if (TextUtils.isEmpty(timestamp)) {
					return "-1"; // 数据库中不存在对应的mid
				}
			} else {
				return "-1"; // 数据库中不存在对应的mid
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return timestamp;
	}

	/**
	 * 如果之前该用户没有记录，则添加一条记录，否则就更新时间戳。
	 *
	 * @param timestamp
	 *            时间戳
	 */
	private boolean upsertTimestamp(String timestamp) {
		String mid = String.valueOf(Util.getUserTO(context).memberId);
		Cursor c = null;
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			c = db.query("timestamp", null, "mid=?", new String[] { mid }, null, null, null);
			if (c == null) {
				return false;
			} else {
				if (c.moveToFirst()) {
					// 之前存储过相关信息
					ContentValues values = new ContentValues();
					values.put("TIMESTAMP", timestamp);
					long rst = db.update("timestamp", values, "mid = " + mid, null);
					if (rst == -1) {
						return false;
					} else {
						return true;
					}
				} else {
					// 并用新加一条记录
					ContentValues values = new ContentValues();

					values.put("MID", mid);
					values.put("TIMESTAMP", timestamp);
					long rst = db.insert("timestamp", null, values);
					if (rst == -1) {
						return false;
					} else {
						return true;
					}
				}
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * When a message with the same MSG_ID exists, only CREATED_DATE is refreshed, and the stored
	 * content and read state are kept. A new message is inserted with its MID column filled from
	 * msg.subject; getUnreadMessages and getMessagePage filter on that column by the current
	 * member id.
	 */
	private void saveMessage(MessageTO msg) {
		if (msg == null)
			return;

		if (hasMessage(msg)) {
			ContentValues values = new ContentValues();
			values.put("CREATED_DATE", msg.createdDate);
			updateMessage(values, "MSG_ID=?", new String[] { Long.toString(msg.id) });
		} else {
			ContentValues values = new ContentValues();
			values.put("MSG_ID", msg.id);
			values.put("CONTENT", msg.content);
			values.put("CREATED_AVATAR", msg.createdAvatar);
			values.put("CREATED_BY_INFO", msg.createdByInfo);
			values.put("CREATED_DATE", msg.createdDate);
			values.put("DATE_TIMES_TAMP", msg.datetimestamp);
			values.put("MID", msg.subject);
			if (msg.isRead) {
				values.put("IS_READ", 1);
			} else {
				values.put("IS_READ", 0);
			}
			insertMessage(values);
		}
	}

	/**
	 * Same branches as saveMessage, but reporting a result. The update path returns true without
	 * checking the update, since updateMessage always returns 0; the insert path returns true only
	 * for a positive row id.
	 */
	private boolean upsertMessage(MessageTO msg) {
		if (msg == null) {
			return false;
		}
		if (hasMessage(msg)) {
			ContentValues values = new ContentValues();
			values.put("CREATED_DATE", msg.createdDate);
			updateMessage(values, "MSG_ID=?", new String[] { Long.toString(msg.id) });
			return true;
		} else {
			ContentValues values = new ContentValues();
			values.put("MSG_ID", msg.id);
			values.put("CONTENT", msg.content);
			values.put("CREATED_AVATAR", msg.createdAvatar);
			values.put("CREATED_BY_INFO", msg.createdByInfo);
			values.put("CREATED_DATE", msg.createdDate);
			values.put("DATE_TIMES_TAMP", msg.datetimestamp);
			values.put("MID", msg.subject);
			if (msg.isRead) {
				values.put("IS_READ", 1);
			} else {
				values.put("IS_READ", 0);
			}
			long rst = insertMessage(values);
			if (rst > 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * The query is built outside the try, so a failure while running it propagates to the caller;
	 * only failures while reading rows are caught. The filter is IS_READ 0 together with the
	 * current member id in MID.
	 */
	private ArrayList<MessageTO> getUnreadMessages() {
		ArrayList<MessageTO> messages = new ArrayList<MessageTO>();
		Cursor cursor = database.query("msg", null, "IS_READ = ? and MID = ?", new String[] { "0",
				String.valueOf(Util.getUserTO(context).memberId) }, null, null, null);
		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					MessageTO message = new MessageTO();
					message.id = cursor.getLong(cursor.getColumnIndex("MSG_ID"));
					message.content = cursor.getString(cursor.getColumnIndex("CONTENT"));
					message.createdAvatar = cursor.getString(cursor.getColumnIndex("CREATED_AVATAR"));
					message.createdByInfo = cursor.getString(cursor.getColumnIndex("CREATED_BY_INFO"));
					message.createdDate = cursor.getString(cursor.getColumnIndex("CREATED_DATE"));
					message.datetimestamp = cursor.getLong(cursor.getColumnIndex("DATE_TIMES_TAMP"));
					message.isRead = cursor.getInt(cursor.getColumnIndex("IS_READ")) == 1;

					messages.add(message);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return messages;
	}

	/**
	 * Any query failure leaves has false, so the callers then take the insert path.
	 */
	private boolean hasMessage(MessageTO msg) {
		if (msg == null)
			return false;
		boolean has = false;
		Cursor cursor = null;
		try {
			cursor = database.query("msg", null, "MSG_ID = ?", new String[] { String.valueOf(msg.id) }, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				has = true;
			} else {
				has = false;
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return has;
	}

	/**
	 * Rewrites only CREATED_DATE for the message's MSG_ID; the result is always 0, because
	 * updateMessage returns 0.
	 */
	private int updateCreatedDate(MessageTO msg) {
		String where = "MSG_ID=?";
		String[] whereValues = new String[] { Long.toString(msg.id) };
		ContentValues values = new ContentValues();
		values.put("CREATED_DATE", msg.createdDate);
		return updateMessage(values, where, whereValues);
	}

	// 分页读取当前用户的消息
	private MessageListResTO getMessagePage(int pageIndex, int pageSize, String sort) {
		MessageListResTO result = new MessageListResTO();
		String sql = "";
		if (!TextUtils.isEmpty(sort)) {
			sql = "select * from msg where mid=" + Util.getUserTO(context).memberId + " Limit " + String.valueOf(pageSize)
					+ " Offset " + String.valueOf(pageIndex * pageSize);
		} else {
			sql = "select * from msg where mid=" + Util.getUserTO(context).memberId + " order by MSG_ID desc" + " Limit "
					+ String.valueOf(pageSize) + " Offset " + String.valueOf(pageIndex * pageSize);
		}
		Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					MessageTO message = new MessageTO();
					message.id = cursor.getLong(cursor.getColumnIndex("MSG_ID"));
					message.content = cursor.getString(cursor.getColumnIndex("CONTENT"));
					message.createdAvatar = cursor.getString(cursor.getColumnIndex("CREATED_AVATAR"));
					message.createdByInfo = cursor.getString(cursor.getColumnIndex("CREATED_BY_INFO"));
					message.createdDate = cursor.getString(cursor.getColumnIndex("CREATED_DATE"));
					message.datetimestamp = cursor.getLong(cursor.getColumnIndex("DATE_TIMES_TAMP"));
					message.isRead = cursor.getInt(cursor.getColumnIndex("IS_READ")) == 1;

					result.messages.add(message);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Marks every unread row in msg as read for every member, not only the current one.
	 */
	private void markAllMessagesRead() {
		helper.getWritableDatabase().execSQL("update msg set is_read=1 where is_read=0");
	}

	/**
	 * A Boolean in ContentValues is bound as 1 or 0, matching the == 1 check the readers use.
	 */
	private int updateReadState(MessageTO msg) {
		String where = "MSG_ID=?";
		String[] whereValues = new String[] { Long.toString(msg.id) };
		ContentValues values = new ContentValues();
		values.put("IS_READ", msg.isRead);
		return updateMessage(values, where, whereValues);
	}

	/**
	 * userName is overwritten only when non-empty, while loginTimes is always written. The result
	 * is always 0, because updateGuestValues never reports a row count.
	 */
	private int updateGuestInfo(UserTO user) {
		String where = "memberId=?";
		String[] whereValues = new String[] { Long.toString(user.memberId) };
		ContentValues values = new ContentValues();
		if (!TextUtils.isEmpty(user.userName)) {
			values.put("userName", user.userName);
		}
		values.put("loginTimes", user.loginTimes);
		return updateGuestValues(values, where, whereValues);
	}

	/**
	 * Builds a partial update: empty strings and a non-positive lastLoginTime keep the stored
	 * values. loginStr is treated differently, since an empty string is still written and only
	 * null keeps the old value. IS_FAST is never changed here.
	 */
	private int updateUserRow(UserTO user) {
		String where = "MID=?";
		String[] whereValues = new String[] { Long.toString(user.memberId) };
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
		if (user.lastLoginTime > 0) {
			values.put("LAST_LOGIN_TIME", user.lastLoginTime);
		}
		if (user.loginStr != null) {
			values.put("LOGIN_STR", user.loginStr);
		}
		if (!TextUtils.isEmpty(user.encryptedStr)) {
			values.put("ENCRYPTED_STR_V4", user.encryptedStr);
		}
		return updateUserValues(values, where, whereValues);
	}

	/**
	 * Tries an insert first; when that returns false, because the row exists or the insert failed,
	 * it applies the same partial-field update as updateUserRow.
	 */
	private void updateUser(UserTO user) {
		if (user == null) {
			return;
		}
		boolean rst = insertUserIfAbsent(user);
		if (!rst) { // 更新
			String where = "MID=?";
			String[] whereValues = new String[] { Long.toString(user.memberId) };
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
			if (user.lastLoginTime > 0) {
				values.put("LAST_LOGIN_TIME", user.lastLoginTime);
			}
			if (user.loginStr != null) {
				values.put("LOGIN_STR", user.loginStr);
			}
			if (!TextUtils.isEmpty(user.encryptedStr)) {
				values.put("ENCRYPTED_STR_V4", user.encryptedStr);
			}
			updateUserValues(values, where, whereValues);
		}
	}

	/**
	 * Inserts the guest when absent and otherwise updates userName (when non-empty) and
	 * loginTimes, using the rules of updateGuestInfo.
	 */
	private void updateGuest(UserTO user) {
		if (user == null) {
			return;
		}
		boolean rst = insertGuestIfAbsent(user);
		if (!rst) {// 更新用户信息
			String where = "memberId=?";
			String[] whereValues = new String[] { Long.toString(user.memberId) };
			ContentValues values = new ContentValues();
			if (!TextUtils.isEmpty(user.userName)) {
				values.put("userName", user.userName);
			}
			values.put("loginTimes", user.loginTimes);
			updateGuestValues(values, where, whereValues);
		}
	}

	private void refreshUser(long mid) {
		String where = "MID=?";
		String[] whereValues = new String[] { Long.toString(mid) };
		ContentValues values = new ContentValues();
		updateUserValues(values, where, whereValues) ;
	}

	// ---------------------数据库的基本方法------------------------------------//
	private int deleteGuestRows(String where, String[] whereValues) {
		if (helper == null) {
			return 0;
		}
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			int rows = db.delete("guest", where, whereValues);
			return rows;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The helper null check guards the call, but the rows are deleted from userDb. A null userDb
	 * throws inside the try and yields 0.
	 */
	private int deleteUserRows(String where, String[] whereValues) {
		if (helper == null) {
			return 0;
		}
		try {
			int rows = userDb.delete("user", where, whereValues);
			return rows;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Deletes the saved account whose MID matches, returning the number of rows removed or 0 on
	 * any failure.
	 */
	public final int deleteUser(long mid) {
		try {
			String where = "MID=?";
			String[] whereValues = new String[] { Long.toString(mid) };
			return deleteUserRows(where, whereValues);
		} catch (Exception e) {
			return 0;
		}
	}

	private int deleteGuest(long mid) {
		try {
			String where = "memberId=?";
			String[] whereValues = new String[] { Long.toString(mid) };
			return deleteGuestRows(where, whereValues);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Always returns 0, whether or not rows changed, so callers cannot learn the affected count
	 * from it.
	 */
	private int updateGuestValues(ContentValues values, String where, String[] selectionArgs) {
		if (helper == null) {
			return 0;
		}
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			db.update("guest", values, where, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns the number of user rows in userDb that changed, or 0 when the helper has been
	 * released, userDb is null, or the update throws.
	 */
	public final int updateUserValues(ContentValues values, String where, String[] selectionArgs) {
		if (helper == null) {
			return 0;
		}
		try {
			return userDb.update("user", values, where, selectionArgs);
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Wraps the single update in a transaction on the cached handle and always returns 0.
	 */
	private int updateMessage(ContentValues updateContent, String where, String[] selectionArgs) {
		if (helper == null) {
			return 0;
		}
		try {
			database.beginTransaction();
			database.update("msg", updateContent, where, selectionArgs);
			database.setTransactionSuccessful();
			database.endTransaction();
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Returns the new row id, -1 when SQLite rejects the insert, or 0 when there is no helper or
	 * the insert throws.
	 */
	private long insertGuest(ContentValues vs) {
		if (helper == null) {
			return 0;
		}
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			return db.insert("guest", null, vs);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Inserts into userDb and returns the new row id, -1 on rejection, or 0 when the helper is
	 * gone or the insert throws.
	 */
	private long insertUser(ContentValues vs) {
		if (helper == null) {
			return 0;
		}
		try {
			return userDb.insert("user", null, vs);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Returns the new row id, or 0 when there is no helper or something throws after printing the
	 * stack trace.
	 */
	private long insertMessage(ContentValues vs) {
		if (helper == null) {
			return 0;
		}
		try {
			database.beginTransaction();
			long rows = database.insert("msg", null, vs);
			database.setTransactionSuccessful();
			database.endTransaction();
			return rows;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * The caller owns the returned cursor and must close it. null means the helper is gone or the
	 * query failed.
	 */
	private Cursor queryGuest(String[] columns, String selection, String[] args) {
		if (helper == null) {
			return null;
		}
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor c = db.query("guest", columns, selection, args, null, null, null);
			return c;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Static, so account queries need only an open userDb. The caller closes the cursor, and null
	 * means userDb is not open or the query failed.
	 */
	private static Cursor queryUser(String[] columns, String selection, String[] args, String orderBy) {
		if (userDb == null) {
			return null;
		}
		try {
			return userDb.query("user", columns, selection, args, null, null, orderBy);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Queries a user table through the helper's database, not through userDb.
	 */
	private Cursor queryUserReadable(String[] columns, String selection, String[] args, String orderBy) {
		if (helper == null) {
			return null;
		}
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor c = db.query("user", columns, selection, args, null, null, orderBy);
			return c;
		} catch (Exception e) {
			return null;
		}
	}

	// ================静态方法区=====================================================//
	private static void dropUserTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE user");
	}

	/**
	 * Overwrites PASSWORD on every row of the given database's user table with the same fixed
	 * value.
	 */
	private static void resetPassword(SQLiteDatabase db) {
		db.execSQL("update user set PASSWORD = 654321");
	}

	/**
	 * Opens the older SDK3.0 file. A new file gets the short legacy schema. An existing file whose
	 * user table still has a PASSWORD column has that table dropped and recreated, which discards
	 * its rows. Every failure is swallowed, and legacyDb may stay null.
	 */
	private static void migrateLegacyDatabase() {
		try {
			File datadir = new File(StorageUtil.getStorageDir().getAbsolutePath() + sdk30Path);
			if (!datadir.exists()) {
				datadir.mkdirs();
			}
			File dbFile = new File(datadir, dbFileName);
			if (!dbFile.exists()) {
				legacyDb = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
				createLegacyUserTable(legacyDb);
			} else {
				legacyDb = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
				// 旧库中带有PASSWORD列时重建user表
				if (ensureColumn(legacyDb, userTable, "PASSWORD")) {
					dropUserTable(legacyDb);
					createLegacyUserTable(legacyDb);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Repeats the open-or-create sequence from getInstance, but builds the schema through
	 * createUserTable. Errors are swallowed, so userDb may stay null.
	 */
	private static void openUserDatabase() {
		try {
			File datadir = new File(StorageUtil.getStorageDir().getAbsolutePath() + sdk31Path);
			if (!datadir.exists()) {
				datadir.mkdirs();
			}
			File dbFile = new File(datadir, dbFileName);
			if (!dbFile.exists()) {
				userDb = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
				createUserTable(userDb);
			} else {
				userDb = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
			}
			// 检测ENCRYPTED_STR_V4是否存在
			ensureColumn(userDb, userTable, "ENCRYPTED_STR_V4");
			ensureColumn(userDb, userTable, "ENCRYPTED_STR");
		} catch (Exception e) {
		}
	}

	/**
	 * Learns the column names from a zero-row SELECT, so no data is read, and returns true when
	 * the column already exists. A failing probe is swallowed and treated as "missing". The table
	 * name is concatenated into the SQL.
	 */
	private static boolean ensureColumn(SQLiteDatabase db, String table, String column) {
		String sql = "SELECT * FROM " + table + " LIMIT 0";
		Cursor c = null;
		boolean rst = false;
		try {
			c = db.rawQuery(sql, null);
			if (c != null) {
				if (c.getColumnIndex(column) != -1) {
					rst = true;
				}
			}
		} catch (Exception e) {
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		// For a missing column, adds it as varchar(800) to the user table in userDb; a failing
		// ALTER is not caught here and reaches the caller.
		if (!rst) {
			// 列不存在时在user表中新增一个长度800的列
			userDb.execSQL("alter table user add column " + column + " varchar(800) ;");
		}
		return rst;
	}

	/**
	 * Seven columns, ending with LOGIN_STR; there is no ENCRYPTED_STR_V4 or PASSWORD column.
	 */
	private static void createLegacyUserTable(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("create table ").append(userTable).append(" ( ");
		sb.append("MID Long primary key,");
		sb.append("TOKEN varchar(100),");
		sb.append("USERNAME varchar(100),");
		sb.append("NICKNAME varchar(100),");
		sb.append("LAST_LOGIN_TIME Long,");
		sb.append("IS_FAST integer,");
		sb.append("LOGIN_STR varchar(200));");
		db.execSQL(sb.toString());
	}

	/**
	 * Same schema that getInstance builds inline, including ENCRYPTED_STR_V4 and PASSWORD.
	 */
	private static void createUserTable(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("create table ").append(userTable).append(" ( ");
		sb.append("MID Long primary key,");
		sb.append("TOKEN varchar(100),");
		sb.append("USERNAME varchar(100),");
		sb.append("NICKNAME varchar(100),");
		sb.append("LAST_LOGIN_TIME Long,");
		sb.append("IS_FAST integer,");
		sb.append("LOGIN_STR varchar(200),");
		sb.append("ENCRYPTED_STR_V4").append(" varchar(800),");
		sb.append("PASSWORD varchar(100));");
		db.execSQL(sb.toString());
	}

	/**
	 * Null or empty content writes nothing. Otherwise the file in the userInfo directory is
	 * replaced with the content's bytes in the platform default charset, after Util.alert shows
	 * the file name and content.
	 */
	private static void writeUserInfoFile(String fileName, String content) throws IOException {
		if (TextUtils.isEmpty(content)) {
			return;
		}

		File directory = getUserInfoDir();
		File file = new File(directory, fileName);
		FileOutputStream fos = new FileOutputStream(file);
		Util.alert(context, fileName + " write--> " + content);
		fos.write(content.getBytes());
		fos.close();
	}

	/**
	 * Returns the storage root plus "/dorrevik/SDK3.1/userInfo/", creating the directory the first
	 * time it is needed.
	 */
	private static File getUserInfoDir() {
		File directory = new File(StorageUtil.getStorageDir().getAbsolutePath() + sdk31Path + "userInfo/");
		if (!directory.exists()) {
			directory.mkdirs();
		}
		return directory;
	}

	/**
	 * A missing file yields "", not null, because readFileText swallows FileNotFoundException;
	 * null comes back only when something else throws.
	 */
	private static String readUserInfoFile(String fileName) {
		try {
			File directory = getUserInfoDir();
			File file = new File(directory, fileName);
			String ciphertext = readFileText(file.getAbsolutePath());
			Util.alert(context, ciphertext);
			return ciphertext;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * readLine strips each line ending and "\n" is appended after every line, so a file holding
	 * "a\r\nb" comes back as "a\nb\n". A directory or a missing file returns an empty string.
	 */
	private static String readFileText(String path) {
		// get file
		StringBuilder fileText = new StringBuilder();
		File file = new File(path);
		if (file.isDirectory()) {
			// 目录不读取
		} else {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(file));
				String lineSeparator = "\n";
				String currentLine = null;
				while ((currentLine = br.readLine()) != null) {
					fileText.append(currentLine).append(lineSeparator);
				}
				br.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				e.getMessage();
				try {
					br.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return fileText.toString();
	}
}
