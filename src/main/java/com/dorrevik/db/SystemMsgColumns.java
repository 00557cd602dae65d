/*
 * Column names for the systemmsg table, which UserDatabaseHelper appends with their SQL types when
 * it builds that table, so renaming one changes the schema of newly created tables.
 */
package com.dorrevik.db;

import android.provider.BaseColumns;

final class SystemMsgColumns implements BaseColumns {
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_SENDER_NICKNAME = "sender_nickname";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_URL = "url";
	public static final String COLUMN_CONTENT_TYPE = "content_type";
	public static final String COLUMN_CONTENT = "content";
	public static final String COLUMN_SOURCE = "source";
	public static final String COLUMN_PUBLISH_TIME = "publish_time";
	public static final String COLUMN_READ = "read";
}
