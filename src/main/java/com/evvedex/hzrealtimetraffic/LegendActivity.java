/*
 * Shows the legend layout with the action bar hidden; onClickLegend, which takes a View as a click
 * handler does, closes the screen.
 */
package com.evvedex.hzrealtimetraffic;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class LegendActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_legend);
		
		ActionBar ab = getActionBar();
		ab.hide();
		
		
	}
	
	public void onClickLegend(View v) {
		this.finish();
	}
}
