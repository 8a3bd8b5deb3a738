/*
 * Runs as a started service that asks a SOAP GetEventList operation for events changed since the
 * last stored update time and saves the returned events and attachments through DBAdapter.
 * onStartCommand queues one message per start request on a background HandlerThread, so jobs run
 * one at a time. handleMessage calls syncWithServer, which blocks until the network task ends,
 * then stops the service for that start id. parseSoapRequest writes each record and posts a
 * notification when the response held any event.
 */
package com.melnenor.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.melnenor.activities.GetEventList;
import com.melnenor.activities.R;
import com.melnenor.db.DBAdapter;
import com.melnenor.utils.StaticDataHolder;
import com.melnenor.utils.Utils;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class DownloadService extends Service{
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	/**
	 * onPreExecute builds this envelope and doInBackground sends it and reads the reply from it.
	 */
	SoapSerializationEnvelope envelope;
	String resultString;
	/* DataBase Implementation and Variables */
	private DBAdapter dbAdapter;
	private SQLiteDatabase db;
	/**
	 * Read once in onCreate, so every sync during this service instance sends the same value, even
	 * after new events are stored.
	 */
	private String updated_date;
	private NotificationManager mNM;

	// Handler that receives messages from the thread
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// While GetEventList.isActivityUpdating is true the sync is skipped, but the service
			// still stops for this start id.
			if (!GetEventList.isActivityUpdating) {
				syncWithServer();
			}

			// Stop the service using the startId, so that we don't stop
			// the service in the middle of handling another job
			stopSelf(msg.arg1);
		}
	}

	@Override
	public void onCreate() {
		dbAdapter = new DBAdapter(this);
		// getLastUpdatedTime closes this readable connection, so later writes fetch their own
		// writable instance.
		updated_date = dbAdapter.getLastUpdatedTime(dbAdapter.getDatabaseinstance(false));
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Start up the thread running the service.  Note that we create a
		// separate thread because the service normally runs in the process's
		// main thread, which we don't want to block.
		HandlerThread thread = new HandlerThread("ServiceStartArguments", 
				Process.THREAD_PRIORITY_LESS_FAVORABLE);
		thread.start();

		// Get the HandlerThread's Looper and use it for our Handler 
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// For each start request, send a message to start a job and deliver the
		// start ID so we know which request we're stopping when we finish the job
		Message msg = mServiceHandler.obtainMessage();
		// The start id travels with the message, so stopSelf in handleMessage stops the service
		// only if no newer request has arrived.
		msg.arg1 = startId;
		mServiceHandler.sendMessage(msg);
		// If we get killed, after returning from here, restart
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// We don't provide binding, so return null
		return null;
	}

	@Override
	public void onDestroy() {
		// Ends the HandlerThread's loop; messages still queued are not processed.
		mServiceLooper.quit();
	}

	public void syncWithServer()
	{
		// Only sync when a network connection is available
		if(Utils.isNetworkAvailable( this))
		{				
			// Runs on the service's thread and waits for the task, so the service stops only
			// once the events are stored, and a later job does not replace the envelope in use.
			AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

				@Override
				protected void onPreExecute() {
					// execute() runs onPreExecute on the calling thread, here the service's
					// HandlerThread, before doInBackground starts on the AsyncTask executor.
					SoapObject request = new SoapObject("http://soap-host.example/KidsStories/", "GetEventList");
					request.addProperty("AppId", StaticDataHolder.APP_ID);
					request.addProperty("lastUpdatedTime", updated_date);
					envelope= new SoapSerializationEnvelope(SoapEnvelope.VER11);
					// Selects ksoap2's .NET-style encoding, matching the ASMX endpoint called
					// below.
					envelope.dotNet=true;
					envelope.setOutputSoapObject(request);
				}

				@Override
				protected String doInBackground(String... params) {
					try {						
						HttpTransportSE androidHttpTransport = new HttpTransportSE("http://soap-host.example/KidsStories/Service1.asmx?WSDL");
						androidHttpTransport.call("http://soap-host.example/KidsStories/GetEventList", envelope);
						// A null result stores nothing and records "error". An exception from the
						// call or from parsing is printed, and any rows inserted before it stay.
						SoapObject result=(SoapObject)envelope.getResponse();
						if(result!=null){
							resultString = result.toString();
							parseSoapRequest(result);
						}
						else
							resultString="error";

					} catch (Exception e) {
						e.printStackTrace();
					}

					return null;
				}

				@Override
				protected void onPostExecute(String param)
				{
				}
			}.execute();
			try {
				// Blocks the HandlerThread until doInBackground returns, so stopSelf runs only
				// after the database writes.
				task.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	void showNotification(String aMessage,String aTitle) {
		Notification notification = new Notification(R.drawable.ic_launcher,
				"Event Notification", System.currentTimeMillis());
		// The notification disappears when tapped. The tap opens GetEventList with CLEAR_TOP,
		// closing activities above an existing instance instead of stacking a new one.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_SOUND;

		Intent intent = new Intent(this, GetEventList.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent contentIntent = PendingIntent
				.getActivity(
						getBaseContext(),
						0,
						intent,
						PendingIntent.FLAG_CANCEL_CURRENT);

		notification.setLatestEventInfo(this, aTitle
				, aMessage, contentIntent);

		// Because the app_name resource id is used as the notification id, each new notification
		// replaces the previous one.
		mNM.notify(R.string.app_name, notification);
	}

	/**
	 * Stores the events and their attachments from the service response in
	 * the database and shows a notification when any events were received.
	 */
	private void parseSoapRequest(SoapObject result) {
		// Each top-level property is one event. An empty response stores nothing and shows no
		// notification.
		int recCount = result.getPropertyCount();
		if (recCount > 0) {
			// the loop will run for each event 
			for (int i = 0; i < recCount; i++) {

				SoapObject soapEvent = (SoapObject) result
						.getProperty(i);				
				ContentValues event = new ContentValues();
				event.put("EventId", soapEvent.getProperty("EventId")
						.toString().trim());
				event.put("EventName", soapEvent.getProperty("EventName")
						.toString().trim());
				event.put("EventDescription",
						soapEvent.getProperty("EventDescription")
						.toString().trim());
				event.put("StartDate",
						Utils.getTimeInMilliseconds(soapEvent.getProperty(
								"StartDate").toString()));
				event.put("EndDate",
						Utils.getTimeInMilliseconds(soapEvent.getProperty("EndDate")
								.toString()));
				event.put("LastUpdatedTime",
						soapEvent.getProperty("LastUpdatedTime").toString().trim());
				event.put("HasAttachment",
						soapEvent.getProperty("HasAttachment").toString().trim());
				// New rows start unread. An event already stored keeps its read flag, because its
				// duplicate EventId is rejected on insert.
				event.put("isRead", 0);

				// Attachments are read only when HasAttachment is "true" in any letter case. The
				// nested attachments object then supplies one record per child.
				if (soapEvent.getProperty("HasAttachment").toString().trim()
						.equalsIgnoreCase("true")) {
					// Attachments of the Event
					SoapObject soapAttachments = (SoapObject) soapEvent
							.getProperty("attachments");
					for (int j = 0; j < soapAttachments.getPropertyCount(); j++) {
						ContentValues attachmentDetail = new ContentValues();
						SoapObject attachment = (SoapObject) soapAttachments
								.getProperty(j);

						attachmentDetail.put("Event_ID", attachment
								.getProperty("Event_ID").toString());
						attachmentDetail.put("Attachment_ID", attachment
								.getProperty("Attachment_ID").toString());
						attachmentDetail.put("Attachment_Name", attachment
								.getProperty("Attachment_Name").toString());
						attachmentDetail.put("Attchment_Type", attachment
								.getProperty("Attchment_Type").toString());
						attachmentDetail.put("IsActive", attachment
								.getProperty("IsActive").toString());
						// Each insert closes its connection, so a fresh writable instance is
						// fetched before every insert. An event's attachments are written before
						// the event itself.
						db = dbAdapter.getDatabaseinstance(true);
						dbAdapter.insertValuesIntoAttachment(db,
								attachmentDetail);
					}
				}
				db = dbAdapter.getDatabaseinstance(true);
				dbAdapter.insertValuesIntoEvents(db, event);
			}
			// Shown for every non-empty response, even when every event was already stored and no
			// new row was added.
			showNotification("New events are available ;)", "Events");
		}
	}
}
