/*
 * Lists events stored in a local SQLite table, first pulling changes from a SOAP service when the
 * network is available. initComponents and onRefresh each run an AsyncTask for the fetch. The task
 * sends the app id and the last updated time read from the database. On the worker thread it
 * parses the returned events and their attachments into the database. On the UI thread it then
 * reloads the events list and rebuilds the adapter. The events list is shared by the main adapter,
 * the search filter, item clicks and sorting, and getDataFromDB refills it in place. A menu choice
 * stored in shared preferences sets a repeating alarm that starts DownloadService.
 */
package com.melnenor.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.TqOdMH.eDuBUU145920.Airpush;
import com.melnenor.adapters.EventlistAdapter;
import com.melnenor.db.DBAdapter;
import com.melnenor.service.DownloadService;
import com.melnenor.utils.StaticDataHolder;
import com.melnenor.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class GetEventList extends Activity {

	private ListView eventList;

	/**
	 * Passed to sortingOrderDialog so the chosen order is applied to the name column.
	 */
	private final int SORT_BY_NAME = 0;
	/**
	 * Passed to sortingOrderDialog so the chosen order is applied to the StartDate column.
	 */
	private final int SORT_BY_DATE = 1;

	/**
	 * Rows read from Event_Detail, keyed by column name with dates already formatted as text.
	 * getDataFromDB refills this same list object, so the adapter built on it picks up the new
	 * content after notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, String>> events = new ArrayList<HashMap<String, String>>();
	/**
	 * Search matches, rebuilt from events on each text change. The item click handler reads it
	 * while the search adapter is attached to the list.
	 */
	private ArrayList<HashMap<String, String>> filteredEvents = new ArrayList<HashMap<String, String>>();
	private TextView header;
	/**
	 * Sent with each request as lastUpdatedTime. It is read from the database in initComponents,
	 * and again in onPreExecute before each refresh.
	 */
	private String updated_date;

	private Button showAllEvents;

	private DBAdapter dbAdapter;
	/**
	 * Filled in onPreExecute and sent in doInBackground of each fetch task.
	 */
	SoapSerializationEnvelope envelope;
	/**
	 * The most recent handle opened through dbAdapter on the UI thread. getDataFromDB closes it
	 * once it has finished reading.
	 */
	private SQLiteDatabase db;

	/**
	 * Bound to events. Comparing the list's current adapter with this one shows whether the search
	 * adapter is attached.
	 */
	private EventlistAdapter adapter;

	private EditText edt_eventSearch;

	/**
	 * True from onPreExecute to onPostExecute of each fetch task. The field is public and static,
	 * so code outside this instance can read it.
	 */
	public static boolean isActivityUpdating = false;
	
	/**
	 * Holds Refresh_Interval_Duration, in seconds, in the EventOrganizerPref file.
	 */
	private SharedPreferences preference;

	private ProgressDialog progress;
	private boolean mIsBackButtonPressed = false;
	String resultString;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		if(!mIsBackButtonPressed){
			Airpush airpush = new Airpush (getApplicationContext());
			airpush.startSmartWallAd(); 
			airpush.startIconAd(); 
			airpush.startPushNotification(false);
		}	
		// The adapter and the listeners are set up from inside initComponents. When a fetch runs,
		// this happens only after the fetch finishes.
		initComponents();

	}

	private void initComponents() {
		header = (TextView) findViewById(R.id.header);
		dbAdapter = new DBAdapter(this);
		preference=getSharedPreferences("EventOrganizerPref", Context.MODE_PRIVATE);

		// Read before the task is created so that onPreExecute can send it.
		updated_date = dbAdapter.getLastUpdatedTime(dbAdapter
				.getDatabaseinstance(false));
		eventList = (ListView) findViewById(R.id.eventList);
		edt_eventSearch = (EditText) findViewById(R.id.edt_eventSearch);
		showAllEvents = (Button) findViewById(R.id.btnShowAllEvents);

		progress = new ProgressDialog(this);
		progress.setMessage("Checking for New Stories...");

		// With no network, the stored events are shown at once. Otherwise the list has no adapter
		// or listeners until onPostExecute runs.
		if (Utils.isNetworkAvailable(this)) {

			new AsyncTask<String, String, String>() {

				@Override
				protected void onPreExecute() {
					// Marks that this activity is updating the event list
					isActivityUpdating = true;
					// Shown on the UI thread. It is dismissed at the end of doInBackground whether
					// or not the call succeeded.
					progress.show();
					String METHOD_NAME = "GetEventList";

					SoapObject request = new SoapObject(
							"http://soap-service.example/KidsStories/",
							METHOD_NAME);
					request.addProperty("AppId", StaticDataHolder.APP_ID);
					request.addProperty("lastUpdatedTime", updated_date);

					envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					envelope.dotNet = true;
					envelope.setOutputSoapObject(request);
				}

				@Override
				protected String doInBackground(String... urls) {
					try {
						String SOAP_ACTION = "http://soap-service.example/KidsStories/GetEventList";
						// URL of the request without the methodname
						HttpTransportSE androidHttpTransport = new HttpTransportSE(
								"http://soap-service.example/KidsStories/Service1.asmx?WSDL");
						androidHttpTransport.call(SOAP_ACTION, envelope);
						// getResponse gives the first element of the reply body. Its child
						// properties are the events that parseSoapRequest walks through.
						SoapObject response = (SoapObject) envelope.getResponse();
						if (response != null) {
							resultString = response.toString();
							parseSoapRequest(response);
						} else {
							resultString = "error";
						}
					} catch (Exception e) {
						// Dialogs must be shown on the UI thread, so the failure message is posted
						// from the worker with runOnUiThread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Utils.getOKDialog(GetEventList.this,
										"Slow Connectivity",
										"Please try after sometime");
							}
						});
					}

					progress.dismiss();
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					// Runs on the UI thread after all inserts, so the list and its adapter are
					// built from the updated table. The listeners are attached only at this point.
					getDataFromDB();
					prepareViews();
					setOnClickListeners();
					isActivityUpdating = false;
				}

			}.execute();

		} else {
			Utils.getOKDialog(GetEventList.this, "No Internet Connection",
					"Please check your internet connection");
			getDataFromDB();
			prepareViews();
			setOnClickListeners();
		}

	}

	/**
	 * Builds a new adapter over the same events list. It replaces whatever adapter was attached,
	 * including the search adapter, and hides the search box.
	 */
	private void prepareViews() {
		header.setText(getResources().getString(R.string.app_name));
		edt_eventSearch.setVisibility(View.GONE);
		adapter = new EventlistAdapter(events, this);
		eventList.setAdapter(adapter);
	}

	/**
	 * Runs after every load, so the same views get their listeners set again each time.
	 */
	private void setOnClickListeners() {
		showAllEvents.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(GetEventList.this, GetAllEventList.class);
				startActivity(in);
			}
		});

		eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The event is marked read before the detail screen opens. HashMap is
				// Serializable, so the row map travels whole under "eventdetail". While a search
				// adapter is attached, position indexes the filtered rows.
				HashMap<String, String> event = eventList.getAdapter() == adapter ? events.get(position) : filteredEvents.get(position);
				markEventAsRead(event.get("EventId"));
				Intent in = new Intent(GetEventList.this, EventDetail.class);
				in.putExtra("eventdetail", event);
				startActivity(in);

			}

		});

		// Each call registers the watcher once more on the same field.
		edt_eventSearch.addTextChangedListener(searchTextWatcher);

	}

	private TextWatcher searchTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// Rebuilds the filtered list from events on every change, matching name or description
			// without regard to case.
			String keyword = edt_eventSearch.getText().toString();

			// An empty keyword matches every row, because contains("") is true. For example, the
			// keyword "FOX" matches an event named "The fox" once both sides are lowercased.
			filteredEvents.clear();
			for (int i = 0; i < events.size(); i++) {
				if (events
						.get(i)
						.get("EventName")
						.toLowerCase()
						.contains(keyword.toLowerCase())
						|| events
								.get(i)
								.get("EventDescription")
								.toLowerCase()
								.contains(keyword.toLowerCase())) {

					filteredEvents.add(events.get(i));
				}

			}

			// A new adapter is attached for the filtered rows. The adapter field is not replaced
			// and stays bound to events; hiding the search box or sorting attaches it again.
			eventList.setAdapter(new EventlistAdapter(filteredEvents,
					GetEventList.this));

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	};

	private void parseSoapRequest(SoapObject entries) {
		// Runs on the fetch task's thread, so it keeps its own DBAdapter and database: closing them
		// after each insert must not close the instance the UI thread is reading the list through.
		DBAdapter dbAdapter = new DBAdapter(this);
		SQLiteDatabase db;

		// Each property of the reply is one event, read by child name. Event values are trimmed,
		// but attachment values are stored as received.
		int count = entries.getPropertyCount();
		for (int i = 0; i < count; i++) {

			SoapObject soapEvent = (SoapObject) entries.getProperty(i);
			ContentValues event = new ContentValues();
			event.put("EventId", soapEvent.getProperty("EventId").toString()
					.trim());
			event.put("EventName", soapEvent.getProperty("EventName")
					.toString().trim());
			event.put("EventDescription",
					soapEvent.getProperty("EventDescription").toString().trim());
			// Dates are stored as the value returned by Utils.getTimeInMilliseconds. getDataFromDB
			// reads them back with getLong, so sorting by StartDate compares numbers, not text.
			event.put("StartDate", Utils.getTimeInMilliseconds(soapEvent
					.getProperty("StartDate").toString()));
			event.put("EndDate", Utils.getTimeInMilliseconds(soapEvent
					.getProperty("EndDate").toString()));
			event.put("LastUpdatedTime", soapEvent
					.getProperty("LastUpdatedTime").toString().trim());
			event.put("HasAttachment", soapEvent.getProperty("HasAttachment")
					.toString().trim());
			// isRead starts at 0 for each row put here. markEventAsRead changes it later, when the
			// user opens the event.
			event.put("isRead", 0);

			// The attachments child is read only when HasAttachment is "true", in any case. Each
			// child of it becomes one attachment row, keyed with the column names exactly as
			// written here.
			if (soapEvent.getProperty("HasAttachment").toString().trim()
					.equalsIgnoreCase("true")) {
				SoapObject soapAttachments = (SoapObject) soapEvent
						.getProperty("attachments");

				for (int j = 0; j < soapAttachments.getPropertyCount(); j++) {
					ContentValues attachmentDetail = new ContentValues();
					SoapObject attachment = (SoapObject) soapAttachments
							.getProperty(j);
					attachmentDetail.put("Event_ID",
							attachment.getProperty("Event_ID").toString());
					attachmentDetail.put("Attachment_ID",
							attachment.getProperty("Attachment_ID").toString());
					attachmentDetail
							.put("Attachment_Name",
									attachment.getProperty("Attachment_Name")
											.toString());
					attachmentDetail.put("Attchment_Type",
							attachment.getProperty("Attchment_Type").toString());
					attachmentDetail.put("IsActive",
							attachment.getProperty("IsActive").toString());
					// A handle is requested for every single insert, and an event's attachments
					// are inserted before the event itself.
					db = dbAdapter.getDatabaseinstance(true);
					dbAdapter.insertValuesIntoAttachment(db, attachmentDetail);
				}

			}
			 db = dbAdapter.getDatabaseinstance(true);
			dbAdapter.insertValuesIntoEvents(db, event);
		}

	}

	private void storeOnfile(String resultString) {
		if ((resultString != null) && (resultString.length() > 0)) {
			// Writes only when the text is non-empty, through Utils, under the name MyEventLog
			// with the .txt suffix.
			Utils.writeFileToSDCard(this, "MyEventLog", ".txt", resultString.getBytes());
		}
	}

	private void getDataFromDB() {
		// Default load, ordered by EventId descending, so the highest id is listed first.
		getDataFromDB(false, false, null);

	}

	private void getDataFromDB(boolean sortedByName, boolean sortedByDate,
			String sortingOrder) {
		// Cleared in place instead of replaced, so the adapter keeps pointing at the same list
		// object.
		events.clear();
		db = dbAdapter.getDatabaseinstance(false);
		Cursor cursor;
		if (sortedByName) {
			cursor = db.query("Event_Detail", null, null, null, null, null,
					"EventName COLLATE NOCASE" + sortingOrder);
		} else if (sortedByDate) {
			cursor = db.query("Event_Detail", null, null, null, null, null,
					"StartDate" + sortingOrder);

		} else {

			cursor = db.query("Event_Detail", null, null, null, null, null, "EventId DESC");

		}

		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Each row becomes one map with six keys. LastUpdatedTime and isRead are not
				// copied into it.
				HashMap<String, String> items = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					items.put("EventId", cursor.getString(cursor
							.getColumnIndex("EventId")));
					items.put("EventName", cursor.getString(cursor
							.getColumnIndex("EventName")));

					items.put("EventDescription", cursor.getString(cursor
							.getColumnIndex("EventDescription")));

					// Converts the stored long back into display text through
					// Utils.getFormattedDate.
					items.put("StartDate", Utils.getFormattedDate(cursor
							.getLong(cursor.getColumnIndex("StartDate"))));
					items.put("EndDate", Utils.getFormattedDate(cursor
							.getLong(cursor.getColumnIndex("EndDate"))));

					items.put("HasAttachment", cursor.getString(cursor
							.getColumnIndex("HasAttachment")));
				}
				events.add(items);
			}
		}
		cursor.close();
		// Closed after each read, so the next load opens a fresh handle.
		db.close();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every handled item returns true. Unknown ids go to the superclass.
		switch (item.getItemId()) {

		case R.id.menu_refresh:
			onRefresh();
			break;
		case R.id.menu_search:
			// Only makes the box visible. Filtering starts when its text changes.
			edt_eventSearch.setVisibility(View.VISIBLE);
			break;
		case R.id.menu_sort_by_date:
			sortByDate();
			break;
		case R.id.menu_sort_by_name:
			sortByName();
			break;
		case R.id.refresh_interval:
			showRefreshIntervalDialog();
			break;
		case R.id.menu_exit:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;

	}

	/**
	 * Runs the same fetch as initComponents, with three differences. It re-reads the last updated
	 * time first. It dismisses the progress dialog in onPostExecute. It only prints failures. With
	 * no network, the list is left as it is.
	 */
	private void onRefresh() {

		if (Utils.isNetworkAvailable(GetEventList.this)) {

			new AsyncTask<String, String, String>() {

				@Override
				protected void onPreExecute() {
					// Marks that this activity is updating the event list
					isActivityUpdating = true;
					progress.show();
					// Re-read here so that a refresh after earlier inserts sends the newest stored
					// time.
					updated_date = dbAdapter
							.getLastUpdatedTime(dbAdapter
									.getDatabaseinstance(false));
					String METHOD_NAME = "GetEventList";

					SoapObject request = new SoapObject(
							"http://soap-service.example/KidsStories/",
							METHOD_NAME);
					request.addProperty("AppId", StaticDataHolder.APP_ID);
					request.addProperty("lastUpdatedTime", updated_date);

					envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					envelope.dotNet = true;
					envelope.setOutputSoapObject(request);
				}

				@Override
				protected String doInBackground(String... urls) {
					try {
						String SOAP_ACTION = "http://soap-service.example/KidsStories/GetEventList";
						// URL of the request without the methodname
						HttpTransportSE androidHttpTransport = new HttpTransportSE(
								"http://soap-service.example/KidsStories/Service1.asmx?WSDL");
						androidHttpTransport.call(SOAP_ACTION, envelope);
						SoapObject entries = (SoapObject) envelope
								.getResponse();
						if (entries != null) {
							resultString = entries.toString();
							parseSoapRequest(entries);
						} else {
							resultString = "error";
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					progress.dismiss();
					getDataFromDB();
					prepareViews();
					setOnClickListeners();
					isActivityUpdating = false;
				}
			}.execute();

		} else {
			Utils.getOKDialog(GetEventList.this, "No Internet Connection",
					"Please check your internet connection");
		}

	}

	private void markEventAsRead(String eventId) {

		// Runs on the UI thread, before the detail screen is started.
		db = dbAdapter.getDatabaseinstance(true);
		dbAdapter.markEventAsReadInDataBase(db, eventId);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen drops the search. The box is hidden, the full adapter is reattached,
		// and events are reloaded in default order.
		edt_eventSearch.setVisibility(View.GONE);
		if (eventList.getAdapter() != adapter)
			eventList.setAdapter(adapter);
		getDataFromDB();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads in default order, so a name or date sort does not survive a pause. The adapter
		// is still null until the first load completes.
		getDataFromDB();
		if(adapter!=null)
		adapter.notifyDataSetChanged();
	}

	private void sortByName() {
		sortingOrderDialog(SORT_BY_NAME);
	}

	private void sortByDate() {
		sortingOrderDialog(SORT_BY_DATE);
	}

	
	private void startServiceForUpdating() {

		// The interval is stored in seconds and multiplied by 1000 for the alarm: 1800 becomes
		// 1,800,000 ms (30 minutes), and 86400 becomes 86,400,000 ms, within int range. The first
		// alarm is due immediately. With 0, the earlier alarm is cancelled.
		int refreshInterval=preference.getInt("Refresh_Interval_Duration", 0);
		Calendar cal = Calendar.getInstance();
		Intent intent = new Intent(this, DownloadService.class);
		// The same intent with request code 0 gives a matching PendingIntent on every call. As a
		// result, setRepeating replaces the earlier alarm, and cancel finds it.
		PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);
		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (refreshInterval>0) {
			alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), refreshInterval*1000, pintent);
		} else {
			alarm.cancel(pintent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void showRefreshIntervalDialog() {

		new AlertDialog.Builder(this)
				.setItems(R.array.refresh_interval,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// which indexes R.array.refresh_interval. Choices 0 to 5 store
								// 1800, 10800, 21600, 43200, 86400 and 0 seconds; for example,
								// choice 1 gives 3*60*60 = 10800, which is three hours. Each value
								// is committed before the alarm is set again.
								switch (which) {
								case 0:
									preference.edit().putInt("Refresh_Interval_Duration", 1800).commit();
									startServiceForUpdating();
									break;
								case 1:
									preference.edit().putInt("Refresh_Interval_Duration", 3*60*60).commit();
									startServiceForUpdating();
									break;

								case 2:
									preference.edit().putInt("Refresh_Interval_Duration", 6*60*60).commit();
									startServiceForUpdating();
									break;
								case 3:
									preference.edit().putInt("Refresh_Interval_Duration", 12*60*60).commit();
									startServiceForUpdating();
									break;
								case 4:
									preference.edit().putInt("Refresh_Interval_Duration", 24*60*60).commit();
									startServiceForUpdating();
									break;

								case 5:
									preference.edit().putInt("Refresh_Interval_Duration", 0).commit();
									startServiceForUpdating();
									break;


								}
							}
						}).create().show();

	}

	private void sortingOrderDialog(final int from) {

		new AlertDialog.Builder(this)
				.setItems(R.array.sorting_options,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// which follows the order of R.array.sorting_options: 0 is
								// ascending, 1 is descending. The leading space in " ASC" and "
								// DESC" is needed by getDataFromDB. The full list is shown again after a search.
								if (eventList.getAdapter() != adapter)
									eventList.setAdapter(adapter);
								switch (which) {

								case 0:
									if (from == SORT_BY_NAME) {
										getDataFromDB(true, false, " ASC");
										// The adapter redraws from the same events list, now
										// refilled in the chosen order. The null check skips the
										// refresh before the first load.
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									} else if (from == SORT_BY_DATE) {
										getDataFromDB(false, true, " ASC");
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}

									}
									break;

								case 1:
									if (from == SORT_BY_NAME) {
										getDataFromDB(true, false, " DESC");
										if (adapter != null) {
											adapter.notifyDataSetChanged();

										}
									} else if (from == SORT_BY_DATE) {
										getDataFromDB(false, true, " DESC");
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									}

									break;
								}
							}
						}).create().show();

	}

	@Override
	public void onBackPressed() {
		// The first back press only hides an open search box, and the filtered adapter stays
		// attached. A back press with the box hidden leaves the screen.
		mIsBackButtonPressed = true;
		if (edt_eventSearch.getVisibility() == View.VISIBLE) {
			edt_eventSearch.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

}
