package com.dorsavik.android.premiumkeyfinder.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One database file per table: name is the file, createSql the table's CREATE statement.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	private final String mCreateSql;

	public DBHelper(Context context, String name, String createSql) {
		super(context, name, null, DATABASE_VERSION);
		mCreateSql = createSql;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(mCreateSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
