/*
 * Base for fragment activities reached from a menu. A subclass reports its menu position, and any
 * position other than 0 shows the action bar's up arrow. Pressing the arrow navigates to the
 * declared parent activity in the same task.
 */
package com.evvedex.hzrealtimetraffic;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

public abstract class SwitchMenuBaseFragmentActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ActionBar actionBar = getActionBar();
		if(getCurrentMenuPos()!=0){
			actionBar.setDisplayHomeAsUpEnabled(true);
		}//return to parent activity
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret= false;
		switch (item.getItemId()) {
		// The up arrow arrives as the home item id; every other item is passed to the superclass.
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			ret=true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	protected abstract int getCurrentMenuPos();

}
