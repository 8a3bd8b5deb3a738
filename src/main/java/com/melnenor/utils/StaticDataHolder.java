/*
 * Collects compile-time constants shared across the app: a debug switch, preference names, and the
 * SOAP endpoint, namespace and method names from which the action strings are built.
 */
package com.melnenor.utils;

public class StaticDataHolder {
	/**
	 * Branches guarded by this constant cannot run unless the value is changed and the code
	 * recompiled.
	 */
	public static final boolean isDebug = false; 
	
	public static final String APP_ID = "STORIES"; // APP ID for this Application on Server.
	
	public static final String APP_SHARED_PREF = "EventOrganizerPref";
	public static final String APP_NAME = "Panchtantra-MotivativeStories";

	public static final String LAST_UPDATED_DATE = "Last_Updated"; // for extracting last update date
	public static final String REFRESH_INTERVAL = "Refresh_Interval_Duration"; // for extracting refresh interval duration
	public static final String URL = "http://storyservice.example/KidsStories/Service1.asmx?WSDL";

	public static final String NAMESPACE = "http://storyservice.example/KidsStories/";
	public static final String GET_EVENTS_METHOD_NAME = "GetEventList";
	/**
	 * Each SOAP action is the namespace joined directly to the method name, so NAMESPACE must keep
	 * its trailing slash to give ".../KidsStories/GetEventList".
	 */
	public static final String SOAP_ACTION_GET_EVENT_LIST = NAMESPACE + GET_EVENTS_METHOD_NAME;
	
	public static final String GET_ALL_EVENTS_METHOD_NAME = "GetAllEvents";
	public static final String SOAP_ACTION_GET_ALL_EVENT_LIST = NAMESPACE + GET_ALL_EVENTS_METHOD_NAME;
	
	public static final String DOWNLOAD_FILE_METHOD_NAME = "GetAttachmentByID";
	public static final String SOAP_ACTION_DOWNLOAD_FILE = NAMESPACE + DOWNLOAD_FILE_METHOD_NAME;
}
