package com.evvedex.hzrealtimetraffic;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class RoadSpeedViewPagerAdapter extends FragmentPagerAdapter {
	RoadSpeedActivity context;
	
	public RoadSpeedViewPagerAdapter(RoadSpeedActivity context, FragmentManager fm) {
		super(fm);
		this.context = context;
	}

	/**
	 * FragmentPagerAdapter calls this only when it holds no fragment for the position. Each new
	 * fragment is also registered with the activity under that position.
	 */
	@Override
	public Fragment getItem(int position) {
		Fragment fragment = new RoadSpeedFragment();
        Bundle args = new Bundle();
        args.putInt(RoadSpeedFragment.ARG_SECTION_NUMBER, getLevelForPosition(position));
        fragment.setArguments(args);
        context.addFragment(position, (RoadSpeedFragment) fragment);
        return fragment;
	}

	@Override
	public int getCount() {
		// Must match the positions handled in getLevelForPosition and getPositionForLevel.
		return 3;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		String title = "Unknown";
		switch(getLevelForPosition(position)){
		case 0:
			title = context.getString(R.string.rs_favorite);
			break;
		case 2:
			title = context.getString(R.string.road_rank_m);
			break;
		case 3:
			title = context.getString(R.string.road_rank_s);
			break;
		}
		return title;
	}
	
	//level 0:favorite 2:city trunk 3:city branch
	public static int getLevelForPosition(int position){
		int level=0;
		switch(position){
			case 0:
				level=0; //favorite
				break;
			case 1:
				level=2; //big
				break;
			case 2:
				level=3; //small
				break;
		}
		return level;
	}
	
	public static int getPositionForLevel(int level){
		int position=0;
		switch(level){
			case 0:
				position=0; //favorite
				break;
			case 2:
				position=1; //big
				break;
			case 3:
				position=2; //small
				break;
		}
		return position;
	}
	
}
