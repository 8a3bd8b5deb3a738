/*
 * Lists the attachments stored for one event and opens or downloads them on tap. onCreate reads
 * the event id and name from the launching Intent, then initComponents loads rows from the
 * Attachments_Detail table into two parallel lists: attachmentDetail holds id and name maps, and
 * attachmentList holds only the names shown by the ArrayAdapter, so one list position indexes
 * both. A tap looks up a stored file path. If one exists, the file is opened with an ACTION_VIEW
 * intent. Otherwise a SOAP request fetches the file, Utils.writeFileToSDCard saves it, and
 * DBAdapter.updateAttachmentRecords records its path.
 */
package com.melnenor.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnenor.db.DBAdapter;
import com.melnenor.utils.StaticDataHolder;
import com.melnenor.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ShowAttachments extends Activity {

    /**
     * Names shown in the list, kept in the same order as attachmentDetail so a clicked position
     * maps to the same attachment in both.
     */
    private ArrayList<String> attachmentList = new ArrayList<String>();
    private ArrayList<HashMap<String,String>> attachmentDetail = new ArrayList<HashMap<String,String>>();
    private ArrayAdapter<String> listAdapter;
    private ListView mainListView;
    private TextView header;
    private ProgressDialog progress;
    
    private DBAdapter dbAdapter;
    private SQLiteDatabase db;
    /**
     * Built on the UI thread in onPreExecute and read by doInBackground, so the request is always
     * set before the background call runs.
     */
    SoapSerializationEnvelope envelope;
    private String eventid,eventName;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showattachments);
        // If reading the extras throws, eventid falls back to "0" and eventName stays null.
        try {
			eventid = getIntent().getStringExtra("EventId");
			eventName = getIntent().getStringExtra("EventName");
		} catch (Exception e) {
			eventid = "0";
		}
        
        // Order matters: initComponents fills the lists before prepareViews hands attachmentList
        // to the adapter, and listeners are attached last.
        initComponents();
        prepareViews();
        setOnClickListeners();
    }
    
    /**
     * Initiate components here
     */
    
    private void initComponents(){
    	header = (TextView) findViewById(R.id.header);
    	mainListView = (ListView) findViewById(R.id.lvattachment);
        dbAdapter = new DBAdapter(this);
        getDataFromDB();
    }
    

    /**
     * Perform operation on components and prepare views here
     */
     
    private void prepareViews(){
        header.setText("Attachements");
        // The adapter holds attachmentList itself, so its rows are the names loaded by
        // getDataFromDB.
        listAdapter = new ArrayAdapter<String>(this, R.layout.attachmentrow, attachmentList);
        mainListView.setAdapter( listAdapter );
    }
    /**
     * Set click listeners
     */
     
    private void setOnClickListeners(){
        mainListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {  
                    	// file[0] is the stored path and file[1] the stored type; file[0] is null
                    	// when no row matched or the matching row has no path yet.
                    	String[] file = checkIfFileIsAvailable(attachmentDetail.get(position).get("AttachmentId"));
                    	if(file[0] != null){
                    		File temp = new File( file[0] );
                		    Intent intent = new Intent();
                    		// substring(1) drops the first character of the stored type, so ".pdf"
                    		// becomes "pdf" for the extension lookup; mime is null for an unknown
                    		// extension.
                    		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file[1].substring(1));
            			    intent.setAction(Intent.ACTION_VIEW);
            			    intent.setDataAndType(Uri.fromFile(temp), mime);
            			    // startActivity throws when no installed app handles the intent, and
            			    // the toast reports that instead of letting the activity crash.
            			    try {
                				startActivity(intent);
            			    } catch (Exception e) {
								Toast.makeText(ShowAttachments.this, "No Application Available to View " + file[1], Toast.LENGTH_SHORT).show();
							}
                    	}else{
                    	     // A download only saves the file and its path; a later tap on the
                    	     // same row finds the path and opens the file.
                    	     downloadFileData(attachmentDetail.get(position).get("AttachmentId"));
                    	}
                    }
                }
        );
    	
    }
    
    /**
     * Returns a two-slot array filled from the first row matching both the event id and the
     * attachment id; both slots stay null when nothing matches. A database handle is opened and
     * closed on every call.
     */
    private String[] checkIfFileIsAvailable(String attachmentID){
    	String[] file =  new String[2];
    	db = dbAdapter.getDatabaseinstance(false);
		Cursor cursor = db.query("Attachments_Detail", null, "Event_ID = "+  eventid + " and Attachment_ID = "+  attachmentID,  null, null, null, null);
		if( cursor != null && cursor.moveToFirst() )
		{
			file[0] = cursor.getString(cursor.getColumnIndex("File_Path"));
			file[1] = cursor.getString(cursor.getColumnIndex("Attchment_Type"));
		}
		cursor.close();
		db.close();
    	return file;
    }
    
    /**
     * Clears both lists first so repeated calls never leave duplicates; each row for the event
     * becomes one map with the keys AttachmentId and AttachmentName.
     */
    private void getDataFromDB(){
    	attachmentDetail.clear();
    	attachmentList.clear();
    	db = dbAdapter.getDatabaseinstance(false);
    	Cursor cursor = db.query("Attachments_Detail", null, "Event_ID = "+  eventid,  null, null, null, null);
    	if( cursor != null && cursor.moveToFirst() )
    	{
    		do	{
    			HashMap<String, String> items = new HashMap<String, String>();
    			// Every pass reads the same two columns, so each map ends with exactly two keys
    			// however many columns the table has.
    			for (int i=0;i<cursor.getColumnCount();i++) {
    		          items.put("AttachmentId", cursor.getString(cursor.getColumnIndex("Attachment_ID")));
    		          items.put("AttachmentName", cursor.getString(cursor.getColumnIndex("Attachment_Name")));
    		    }
    		    attachmentDetail.add(items);
    		} while (cursor.moveToNext());
    	}
    	cursor.close();
    	db.close();
    	// Names are copied in row order so that attachmentList.get(i) describes
    	// attachmentDetail.get(i).
    	for (int i = 0; i < attachmentDetail.size(); i++) {
    		attachmentList.add( attachmentDetail.get(i).get("AttachmentName"));
		}
    }
    
    
    /**
     * Download attachment from server and store it on sdcard
     * @param attachmentID
     */
    private void  downloadFileData(final String attachmentID){
  	   // A new dialog is made for each download; onPreExecute shows it and onPostExecute hides it.
  	   progress = new ProgressDialog(this);
  	   progress.setMessage("Downloading file from server...");
  	   // Without a network, only an OK dialog appears and no task starts.
  	   if(Utils.isNetworkAvailable(this)){
  		    new AsyncTask<String, String, String>() {
    	            @Override
    	            protected void onPreExecute() {
    	               progress.show();
    	               // The request carries the attachment id and the app id from
    	               // StaticDataHolder.
    	               SoapObject request = new SoapObject("http://service.example/KidsStories/", "GetAttachmentByID");
    	   			   request.addProperty("AttachmentID", attachmentID);
    	               request.addProperty("APPID", StaticDataHolder.APP_ID);
    	   			   envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
    	   			   // ksoap2's dotNet flag makes the envelope use the encoding that .NET web
    	   			   // services expect.
    	   			   envelope.dotNet = true;
    	   			   envelope.setOutputSoapObject(request);
    	            }
    	
    	            @Override
    	            protected String doInBackground(String... arg0) {
    	                // Any exception from the call or from parsing is caught and dropped;
    	                // onPostExecute still hides the dialog, and no message is shown.
    	                try {
    	                	HttpTransportSE androidHttpTransport = new HttpTransportSE("http://service.example/KidsStories/Service1.asmx?WSDL");
                			androidHttpTransport.call("http://service.example/KidsStories/GetAttachmentByID", envelope);
                			SoapObject result = (SoapObject) envelope.bodyIn;
                			Log.d("Response is ::", String.valueOf(result));
                			 if(result != null)
                				 parseSoapRequest(result);
    	                } catch (Exception e) {
    	                   
    	                }
    	                // The return value is never used; onPostExecute only hides the progress
    	                // dialog.
    	                return null;
    	            }
    	            
    	            @Override
    	            protected void onPostExecute(String params) 
    	            {
    	            	progress.hide();
    	            }
    	        }.execute();
  	   }else{
  		 Utils.getOKDialog(this, "No Internet Connection", "Please check your internet connection");
  	   }
     }
    
    /**
     * Runs on the background thread; each top-level property of the response is one attachment
     * carrying id, name, type and Base64 data.
     */
    private void parseSoapRequest(SoapObject result){
  	   int count = result.getPropertyCount();
  	   
  	   for (int i = 0; i < count; i++) 
  	   {
  		   	SoapObject soapAttachment = (SoapObject) result.getProperty(i);
  		   	String attachmentID = soapAttachment.getProperty("Attachment_ID").toString();
  		   	// getName keeps only the last path segment, so "docs/story.pdf" becomes "story.pdf";
  		   	// the type is reduced the same way.
  		   	String fileName = new File(soapAttachment.getProperty("Attachment_Name").toString()).getName();
  		   	String fileType= new File(soapAttachment.getProperty("Attchment_Type").toString()).getName();
  		   	// A malformed Base64 string makes decode throw, which ends parsing and is caught in
  		   	// doInBackground.
  		   	byte[] fileData = Base64.decode(soapAttachment.getProperty("Attachement_Data").toString(),Base64.DEFAULT);
  		   	
  		   	// Entries whose name is "." or ".." or whose type is ".." are not written and are
  		   	// reported as unavailable.
  		   	if(fileData != null && !fileName.equals(".") && !fileName.equals("..") && !fileType.equals("..")){
  		   		String filePath = Utils.writeFileToSDCard(this, fileName, fileType, fileData);
  		   		ContentValues attachment = new ContentValues();
  		   		// The database row is updated only when the write returned a path; otherwise the
  		   		// entry is skipped without a message.
  		   		if(filePath != null)  {
	                attachment.put("File_Name",soapAttachment.getProperty("Attachment_Name").toString());
	                attachment.put("File_Path",filePath);
	                db = dbAdapter.getDatabaseinstance(true);
		    		dbAdapter.updateAttachmentRecords(db, attachment, attachmentID, eventid);
  		   		}
  		   	}else{
  		   		
  		   		// This method runs inside doInBackground, so the dialog must be posted to the UI
  		   		// thread.
  		   		runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Utils.getOKDialog(ShowAttachments.this, "Failed", "Attachment is not available at the moment");
					}
				});
  		   	}
  	   } 	
    }
    
}
