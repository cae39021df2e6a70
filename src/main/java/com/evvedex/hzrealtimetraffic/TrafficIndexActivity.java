/*
 * Shows the city traffic index screen. onCreate starts two requests through JamRestClient and
 * fills the screen when they return. The first reads dataset.data and dataset.section and passes
 * them to the pie view. The second returns an array of index records; each record's display_order
 * selects one of four name/value rows, and order 0 also sets the background colour, the
 * description and the footer time.
 */
package com.evvedex.hzrealtimetraffic;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.iflytek.sunflower.FlowerCollector;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.ParseException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrafficIndexActivity extends SwitchMenuBaseActivity {
	private static final String TAG = "TrafficIndexActivity";
	TextView tvn1,tvv1;
	TextView tvn2,tvv2;
	TextView tvn3,tvv3;
	TextView tvn4,tvv4;
	View indexLayout;
	JamPieView pieView;

	/**
	 * Position 1 makes the base class show the up arrow.
	 */
	@Override
	protected int getCurrentMenuPos(){return 1;}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_traffic_index);
		setProgressBarIndeterminate(true);
		pieView = (JamPieView) findViewById(R.id.jamindex);
		
		tvn1 = (TextView) findViewById(R.id.ti_name1);
		tvv1 = (TextView) findViewById(R.id.ti_value1);
		tvn2 = (TextView) findViewById(R.id.ti_name2);
		tvv2 = (TextView) findViewById(R.id.ti_value2);
		tvn3 = (TextView) findViewById(R.id.ti_name3);
		tvv3 = (TextView) findViewById(R.id.ti_value3);
		tvn4 = (TextView) findViewById(R.id.ti_name4);
		tvv4 = (TextView) findViewById(R.id.ti_value4);
		indexLayout = findViewById(R.id.ti_index);
	
		setProgressBarIndeterminateVisibility(true);
		String url = getString(R.string.traffic_index_url_1);
		JamRestClient.get(url, new JsonHttpResponseHandler() {
		    @Override
		    public void onFinish() {
		    	setProgressBarIndeterminateVisibility(false);
		    }
		    
		    @Override 
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonData) {
		        try{ 
		        	JSONArray datas = jsonData.getJSONObject("dataset").getJSONArray("data");
		        	// A missing key raises JSONException, which is logged, and the pie view keeps
		        	// its previous state.
		        	int dayOrNight = jsonData.getJSONObject("dataset").getInt("section");
		        	pieView.refresh(datas, dayOrNight);
		        }catch(JSONException e){
		    		Log.e(TAG, e.getMessage());
		        }
		    } 
		});
		
		
		setProgressBarIndeterminateVisibility(true);
		url = getString(R.string.traffic_index_url_2);
		JamRestClient.get(url, new JsonHttpResponseHandler() {
		    @Override
		    public void onFinish() {
		    	setProgressBarIndeterminateVisibility(false);
		    }
		    
		    @Override 
			public void onSuccess(int statusCode, Header[] headers, JSONArray data) {
		        try{ 
		        	JSONObject o;
		        	String name, value;
		        	// A JSONException on any record ends the loop, so rows for later records keep
		        	// their old text.
		        	for(int i=0;i<data.length();i++){
		        		o = data.getJSONObject(i);
			        	name = o.getString("index_name");
			        	value = o.getString("index_value");		    		
		        		// display_order picks the row, in order. Order 0 is the headline: its value sets the colour, the
		        		// description and the footer time. Any other order is ignored.
		        		switch(o.getInt("display_order")){
		        		case 0:
		        			tvn1.setText(name);
		        			// The headline value drives both the text and the colour; for example
		        			// 5.3 gives "5.3 [轻度拥堵]" on a yellow background.
		        			double _value = Double.valueOf(value);
		        			tvv1.setText(value+" ["+Util.getJamIndexDesc(_value)+"]");
		        			indexLayout.setBackgroundColor(Util.getJamIndexColor(_value));
		        			
		        			String recordDate = o.getString("record_date");
		        			try{
		        				// An increment of 0 only reformats the record time to HH:mm in the
		        				// device zone, and the prefix reads "updated at".
		        				String _recordDate = Util.addFewMinutes(recordDate,0);
		        				_recordDate = "更新于 "+_recordDate;
			        			TextView tv = (TextView) findViewById(R.id.footer);
			        			tv.setText(_recordDate);
		        			}catch(ParseException e){
		        	    		Log.e(TAG, e.getMessage());	
		        			}
            			break;
		        		case 1:
		        			tvn2.setText(name);
		        			tvv2.setText(value);
		        			break;
		        		case 2:
		        			tvn3.setText(name);
		        			tvv3.setText(value);
		        			break;
		        		case 3:
		        			tvn4.setText(name);
		        			tvv4.setText(value);
		        			break;
		        		}
		        	}
		        } catch (JSONException e) {
					e.printStackTrace();
				} 
		    } 
		});		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Logs a named analytics event through FlowerCollector every time the screen resumes.
		FlowerCollector.onEvent(this, "chart_main_index");		
	}

}
