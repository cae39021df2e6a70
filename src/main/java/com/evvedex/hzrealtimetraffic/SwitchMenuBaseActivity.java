/*
 * Turns the action bar's home button into Up navigation for every screen but the first menu entry,
 * and handles that button for all subclasses.
 */
package com.evvedex.hzrealtimetraffic;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

/**
 * The android.app.Activity twin of SwitchMenuBaseFragmentActivity. Position 0 gets no Up arrow;
 * every other position shows one.
 */
public abstract class SwitchMenuBaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ActionBar actionBar = getActionBar();
		// getCurrentMenuPos runs during onCreate, before the subclass's own onCreate body, so it
		// must not depend on fields that body sets.
		if(getCurrentMenuPos()!=0){
			actionBar.setDisplayHomeAsUpEnabled(true);
		}//return to parent activity
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected abstract int getCurrentMenuPos();

}
