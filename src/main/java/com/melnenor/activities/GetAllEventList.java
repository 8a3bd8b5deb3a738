/*
 * Requests all events for the app id from the SOAP service in an AsyncTask and writes the string
 * form of the reply to a text file on external storage. Nothing from the reply is shown on screen.
 * onPreExecute builds the request on the UI thread. doInBackground then sends it through the
 * shared envelope field and reads bodyIn back from that same object. The show-all button is hidden
 * before the task starts and is not shown again here.
 */
package com.melnenor.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import com.melnenor.utils.StaticDataHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class GetAllEventList extends Activity {

	String resultString;
	/**
	 * Filled in onPreExecute and then sent and read in doInBackground. AsyncTask always runs the
	 * first before the second, so the envelope is ready when the call is made.
	 */
	SoapSerializationEnvelope envelope;
	
	private Button showAllEvents;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		initComponents();
		prepareViews();
		setOnClickListeners();
	}

	private void initComponents() {

		showAllEvents = (Button) findViewById(R.id.btnShowAllEvents);

	}

	private void prepareViews() {

		// INVISIBLE keeps the button's space in the main layout, which this screen shares with the
		// event list screen.
		showAllEvents.setVisibility(View.INVISIBLE);

		new AsyncTask<String, String, String>() {
			
			@Override
			protected void onPreExecute() {
				String METHOD_NAME = "GetAllEvents";

				SoapObject request = new SoapObject(
						"http://soap-service.example/KidsStories/GetAllEvents", METHOD_NAME);
				request.addProperty("AppId", StaticDataHolder.APP_ID);

				envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.setOutputSoapObject(request);
				
				// Set before the call so ksoap2 serializes the request in the style expected by
				// the .asmx endpoint.
				envelope.dotNet = true;
				
			}

			@Override
			protected String doInBackground(String... urls) {
				
				try {
					String SOAP_ACTION = "http://soap-service.example/KidsStories/GetAllEvents";
					//URL of the request without the methodname
					HttpTransportSE androidHttpTransport = new HttpTransportSE("http://soap-service.example/KidsStories/Service1.asmx?WSDL");
					// The network call runs off the UI thread. Any exception from the call or from
					// the cast below is only printed, and resultString keeps its earlier value.
					androidHttpTransport.call(SOAP_ACTION, envelope);
					SoapObject result = (SoapObject)envelope.bodyIn;
					if (result != null) {
						resultString = result.toString();
						// Only a non-null body is written to the file. The "error" marker is kept
						// in the field but is never stored.
						storeOnfile(resultString);
					} else {
						resultString = "error";
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}
			
			private void storeOnfile(String resultString){
				// Writes the result to a file on external storage
				try { // catch may be exception if no sdcard
			        File myFile = new File(Environment.getExternalStorageDirectory().getPath()+"/Panchtantra.txt ");
		        	myFile.createNewFile();
		        	// FileOutputStream opens the file truncated, so each run replaces the previous
		        	// reply even though the writer uses append.
		        	FileOutputStream fOut = new FileOutputStream(myFile);
					OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			        myOutWriter.append(resultString);
			        myOutWriter.close();
			        fOut.close();
		        }
		        catch(Exception e) {
		        }
			}
			
			@Override
			protected void onPostExecute(String result) {
				
			}
		}.execute();

	}

	private void setOnClickListeners() {

	}
}
