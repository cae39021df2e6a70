/*
 * Fetches region congestion indices once in onCreate and shows them in a grid. The request runs
 * with the title-bar progress spinner, which onFinish hides. onSuccess turns each JSON object into
 * a RegionJamIndex with its index rounded to one decimal and a rank text, puts the update time
 * from the first element in the footer, and binds the list through RegionJamIndexAdapter. onResume
 * logs an analytics event.
 */
package com.evvedex.hzrealtimetraffic;

import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;

import com.iflytek.sunflower.FlowerCollector;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.evvedex.hzrealtimetraffic.model.RegionJamIndex;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionJamIndexActivity extends SwitchMenuBaseActivity {
	private static final String TAG = "RegionJamIndexActivity";
    
	
    @Override
    protected int getCurrentMenuPos() {
    	// Position of this screen in the switch menu of the base activity.
    	return 3;
    }
    
	/**
	 * 生命周期
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Window features must be requested before content is set, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); //系统自带加载
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_region_jam_index);
		
		setProgressBarIndeterminate(true);


		String url = getString(R.string.region_jam_index_url);
		
		setProgressBarIndeterminateVisibility(true);
		JamRestClient.get(url, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				// On failure only the log records it; the grid stays empty and the footer stays
				// unchanged.
				Log.e(TAG, responseString);
			}

			@Override
			public void onFinish() {
				setProgressBarIndeterminateVisibility(false);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONArray ds) {
				

				String record_date = null;
				//保留一位小数
				DecimalFormat df = new DecimalFormat("##.0", DecimalFormatSymbols.getInstance(Locale.US));
				ArrayList<RegionJamIndex> mylist = new ArrayList<RegionJamIndex>(); 

				try {
					for (int i=0; i < ds.length(); i++) {
						JSONObject o = ds.getJSONObject(i);
						RegionJamIndex r = new RegionJamIndex();
						r.setNetName(o.getString("net_name"));
						Double ci = o.getDouble("congest_index");
						
						ci = Double.parseDouble(df.format(ci));
						r.setIndex(ci);
						r.setRank(Util.getJamIndexDesc(ci));	
						
						mylist.add(r);
						
						// The footer time is taken from the first element only.
						if (i == 0)
							record_date = o.getString("record_date");
					}
					
				} catch (JSONException e) {
					// Rows parsed before a JSON error are still shown.
					e.printStackTrace();
				}
				
				try {
					// Passed through Util.addFewMinutes with zero minutes; a ParseException is
					// logged and the footer keeps its previous text.
					record_date = Util.addFewMinutes(record_date, 0);
					record_date = "更新于 " + record_date;
					TextView tv = (TextView) RegionJamIndexActivity.this.findViewById(R.id.footer);
					tv.setText(record_date);
				} catch (ParseException e) {
					Log.e(TAG, e.getMessage());
				}

				
				RegionJamIndexAdapter adapter = new RegionJamIndexAdapter(RegionJamIndexActivity.this
						, mylist);
				
				GridView gv = (GridView) findViewById(R.id.rj_overview);
				gv.setAdapter(adapter);
				
			}
        });
	}
  
	
    @Override
    protected void onResume() {
        super.onResume();
        //移动数据统计分析
        FlowerCollector.onEvent(this, "chart_region_index");
    }
}
