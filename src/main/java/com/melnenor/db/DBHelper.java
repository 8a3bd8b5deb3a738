/*
 * Opens the event database using the name and version from DBSchema and builds both tables on
 * first use. When the stored version is older, SQLiteOpenHelper calls onUpgrade, which drops both
 * tables and recreates them empty, discarding stored events and read flags.
 */
package com.melnenor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melnenor.db.DBSchema.EventDB;

public class DBHelper extends SQLiteOpenHelper{

	public DBHelper(Context context) {
		super(context, DBSchema.DATABASE_NAME, null,DBSchema.DATABASE_VERSION );
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL(EventDB.CREATE_EVENT_DETAIL_TABLE);
			db.execSQL(EventDB.CREATE_EVENT_ATTACHMENT_TABLE);
		} catch (Exception e) {
		}
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			db.execSQL(EventDB.DROP_EVENT_TABLE);
			db.execSQL(EventDB.DROP_ATTACHMENT_TABLE);
		} catch (Exception e) {
		}
		onCreate(db);

	}

}
