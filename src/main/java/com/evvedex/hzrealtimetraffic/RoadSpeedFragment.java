/*
 * A single pager page that lists road speeds for one level, read from its ARG_SECTION_NUMBER
 * argument when attached. The list stays empty until refresh hands it an adapter built elsewhere.
 * onCreateView must run before refresh, because refresh uses the ListView found there.
 */
package com.evvedex.hzrealtimetraffic;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

public class RoadSpeedFragment extends Fragment {

	/**
	 * The level values are 0, 2 and 3, not consecutive, so pager positions are mapped to them by
	 * RoadSpeedViewPagerAdapter.
	 */
	public static final int ROAD_NET_LEVEL_FAVORITE =0;
	public static final int ROAD_NET_LEVEL_BIG =2;
	public static final int ROAD_NET_LEVEL_SMALL =3;
	public static final String ARG_SECTION_NUMBER = "section_number";
	RoadSpeedAdapter mAdapter = null;
	String deviceId ;
	ListView lv;
	private int level;
	TextView footer;
	
	
	public RoadSpeedAdapter getAdapter(){
		return mAdapter;
	}
 
	/**
	 * Passing null reapplies the current adapter to the list.
	 */
	public void refresh(RoadSpeedAdapter adapter){		  
		if(adapter!=null)
			mAdapter = adapter;
		lv.setAdapter(mAdapter); 
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// deviceId holds the platform's ANDROID_ID for this device.
		deviceId = android.provider.Settings.Secure.getString(activity.getContentResolver(),    android.provider.Settings.Secure.ANDROID_ID);
		setLevel(getArguments().getInt(ARG_SECTION_NUMBER));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_roadspeed_dummy, container, false);
		lv = (ListView) rootView.findViewById(R.id.tlv);
		// footer is searched in the activity's layout, not in this fragment's own view.
		footer = (TextView) getActivity().findViewById(R.id.footer);
		lv.setTextFilterEnabled(true);
		return rootView;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

}
