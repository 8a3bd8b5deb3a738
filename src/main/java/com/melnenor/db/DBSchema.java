/*
 * Holds the database file name and version, plus the table names, column names and SQL statements
 * that DBAdapter and DBHelper use to create, query and drop the Event_Detail and
 * Attachments_Detail tables.
 */
package com.melnenor.db;

import android.provider.BaseColumns;

public class DBSchema {
	public static final String DATABASE_NAME = "EventDetail.db";
	/**
	 * Raising this value makes DBHelper.onUpgrade drop and recreate both tables on devices with an
	 * older version, so existing rows are lost.
	 */
	public static final int DATABASE_VERSION = 2;

	/**
	 * The Class EventDB defines tables within the Database
	 */
	public static final class EventDB implements BaseColumns{
		public static final String TBL_EVENT_DETAIL = "Event_Detail";
		public static final String TBL_ATTACHMENT_DETAIL = "Attachments_Detail";
		public static final String EVENT_COLUMN_ID = "EventId";
		public static final String EVENT_COLUMN_NAME = "EventName";
		public static final String EVENT_COLUMN_DESC = "EventDescription";
		public static final String EVENT_COLUMN_START_DATE = "StartDate";
		public static final String EVENT_COLUMN_END_DATE = "EndDate";
		public static final String EVENT_COLUMN_LAST_UPDATED = "LastUpdatedTime";
		public static final String EVENT_COLUMN_HAS_ATTACHMENT = "HasAttachment";
		public static final String EVENT_COLUMN_IS_READ = "isRead";
		
		/**
		 * These names, including the spelling Attchment_Type, must match both the CREATE statement
		 * and the literal keys DownloadService puts into ContentValues, or inserts target columns
		 * that do not exist.
		 */
		public static final String ATTACHMENT_COLUMN_EVENT_ID = "Event_ID";
		public static final String ATTACHMENT_COLUMN_ID = "Attachment_ID";
		public static final String ATTACHMENT_COLUMN_ATTACHMENT_NAME = "Attachment_Name";
		public static final String ATTACHMENT_COLUMN_FILE_TYPE = "Attchment_Type";
		public static final String ATTACHMENT_COLUMN_FILE_NAME = "File_Name";
		public static final String ATTACHMENT_COLUMN_FILE_PATH = "File_Path";
		public static final String ATTACHMENT_COLUMN_IS_ACTIVE = "IsActive";
		public static final String ATTACHMENT_DATA = "Attachement_Data";
		
		/** Query for creating the Event_Detail table. */
		public static final String CREATE_EVENT_DETAIL_TABLE = "CREATE TABLE IF NOT EXISTS Event_Detail(EventId TEXT NOT NULL UNIQUE," +
																"EventName text,"+
																"EventDescription text," +
																"StartDate NUMBER,"+
																"EndDate NUMBER,"+
																"LastUpdatedTime  text,"+
																"HasAttachment  text,"+
																"isRead NUMBER default 0"+
																");";
		/** Query for creating the Attachments_Detail table. Attachment_ID is unique
		 * and each attachment is associated with an Event_ID. */
		
		public static final String CREATE_EVENT_ATTACHMENT_TABLE = "CREATE TABLE IF NOT EXISTS Attachments_Detail(Event_ID text," +
																	"Attachment_ID TEXT NOT NULL UNIQUE,"+
																	"Attachment_Name text," +
																	"Attchment_Type text,"+
																	"File_Name text,"+
																	"File_Path text,"+
																	"IsActive text"+
																	");";
		/**
		 * IF EXISTS lets the drop succeed even when a table was never created.
		 */
		public static final String DROP_EVENT_TABLE = "DROP TABLE IF EXISTS Event_Detail";
		public static final String DROP_ATTACHMENT_TABLE = "DROP TABLE IF EXISTS Attachments_Detail";
	}
}
