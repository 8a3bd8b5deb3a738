/*
 * Runs inserts, updates, deletes and read-status queries against the event and attachment tables
 * through a SQLiteDatabase that the caller gets from getDatabaseinstance. The two insert methods
 * and getLastUpdatedTime close the connection they are given, so a caller must fetch a new
 * instance before each such call. The update, delete and read-status methods leave the connection
 * open.
 */
package com.melnenor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melnenor.db.DBSchema.EventDB;

public class DBAdapter {
	private DBHelper dbHelper;

	/**
	 * DB Adapter class supports the CRUD operations on the Database instance
	 * @param ctx
	 */
	public DBAdapter(Context ctx) {
		dbHelper = new DBHelper(ctx);
	}

	/**
	 * Use this method to close the database connection explicitly
	 */
	public void close() {
		dbHelper.close();
	}
	
	/**
	 * Use this method to get the database connection instance
	 * @param writable - Specify true for write permission, else false for only read access
	 * @return SQLite database instance
	 */
	public SQLiteDatabase getDatabaseinstance(boolean writable) {
		return writable ? dbHelper.getWritableDatabase() : dbHelper.getReadableDatabase();
	}

	/**
	 * Use this method to insert all the values present in the event parameter
	 *  into database table Event_Detail
	 * @param db
	 * @param event
	 */
	public void insertValuesIntoEvents(SQLiteDatabase db, ContentValues event) {
		try {
			// EventId is UNIQUE, so inserting an event whose id is already stored adds no row, and
			// the existing row, including its isRead flag, stays as it was.
			db.insert(EventDB.TBL_EVENT_DETAIL, null, event);
			db.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Use this method to insert all the values present in the attachment parameter
	 *  into database table Attachments_Detail
	 * @param db
	 * @param attachment
	 */
	public void insertValuesIntoAttachment(SQLiteDatabase db, ContentValues attachment) {
		try {
			db.insert(EventDB.TBL_ATTACHMENT_DETAIL, null, attachment);
			db.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Use this method to delete the values from all the tables
	 * @param db
	 */
	public void removeTables(SQLiteDatabase db)
	{
		// Removes every row but keeps both tables and their schema.
		db.delete("Event_Detail",null,null);
		db.delete("Attachments_Detail",null,null);
	}
	
	/**
	 * Use this method to mark an event as Read in the database
	 * @param db
	 * @param eventID
	 */
	public void markEventAsReadInDataBase(SQLiteDatabase db, String eventID) {
		ContentValues cv = new ContentValues();
		cv.put(EventDB.EVENT_COLUMN_IS_READ, 1);
		try {
			// Only the isRead column is set, so an unknown id changes nothing.
			db.update(EventDB.TBL_EVENT_DETAIL, cv, EventDB.EVENT_COLUMN_ID + "=?", new String[] { eventID });
		} catch (Exception e) {
		}
	}
	
	/**
	 * Use this method to get read status for an event in the database
	 * @param db
	 * @param eventID
	 * @return true if event already marked as read, else false
	 */
	public boolean isEventRead(SQLiteDatabase db, String eventID) {
		if (eventID == null) {
			return false;
		}
		// The query matches on both the id and isRead = 1, so any returned row proves the event
		// was read. An unread or missing event yields zero rows and false.
		String query = "SELECT * from "+ EventDB.TBL_EVENT_DETAIL + " where "+EventDB.EVENT_COLUMN_ID+" = ? and "+EventDB.EVENT_COLUMN_IS_READ + " = 1";
		Cursor cursor = db.rawQuery(query, new String[] { eventID });
		if (cursor != null) {
			int len = cursor.getCount();
			cursor.close();
			if (len > 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Use this method to get the Last Updated time of the database
	 * @param db
	 * @return lastUpdatedTime
	 */
	public String getLastUpdatedTime(SQLiteDatabase db) {
		String lastUpdatedTime = "";
		// Rows are sorted by EventId descending as text, so "9" comes before "10". The first row
		// is therefore the greatest id in text order, not necessarily the latest update. With an
		// empty table moveToFirst fails and the empty string is returned.
		Cursor cursor = db.query(EventDB.TBL_EVENT_DETAIL, null, null,
				null, null, null, EventDB.EVENT_COLUMN_ID + " DESC");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// A fixed default string is returned only when the result has no LastUpdatedTime
				// column.
				if (cursor.getColumnIndex(EventDB.EVENT_COLUMN_LAST_UPDATED) < 0) {
					lastUpdatedTime = "01/01/2011";
				} else {
					lastUpdatedTime = cursor.getString(cursor.getColumnIndex(EventDB.EVENT_COLUMN_LAST_UPDATED));
				}
			}
			cursor.close();
		}
		db.close();
		return lastUpdatedTime;
	}
	
	public boolean updateAttachmentRecords(SQLiteDatabase db, ContentValues values,String id,String eventId)
    {
		int update=0;
		 try
	        {
		 // A row is updated only when both the event id and the attachment id match. An unmatched
		 // pair updates 0 rows and returns false.
		 update=db.update(EventDB.TBL_ATTACHMENT_DETAIL, values, EventDB.ATTACHMENT_COLUMN_EVENT_ID + "=? and " +EventDB.ATTACHMENT_COLUMN_ID+"=?",new String[] { eventId, id });
	        }
	        catch(Exception e)
	        {
	        	
	        }
		 return update > 0;
    }
}
