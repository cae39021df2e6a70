/*
 * Provides three pager pages, each a new RoadSpeedFragment for one level, and page titles taken
 * from string resources by level. Positions 0, 1 and 2 map to the favorite, big and small levels,
 * and the static helpers convert in both directions. Each fragment is registered with the owning
 * activity so the activity can later reach it by position.
 */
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

	@Override
	public Fragment getItem(int position) {
		RoadSpeedFragment fragment = new RoadSpeedFragment();
        Bundle args = new Bundle();
        args.putInt(RoadSpeedFragment.ARG_SECTION_NUMBER, getLevelForPosition(position));
        fragment.setArguments(args);
        // The fragment is handed to the activity before it is returned, so the activity can call
        // refresh on it once data arrives.
        context.addFragment(position, fragment);
        return fragment;
	}

	@Override
	public int getCount() {
		return 3;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// "Unknown" remains only for a level with no case, and getLevelForPosition never returns
		// such a level.
		String title = "Unknown";
		switch(getLevelForPosition(position)){
		case RoadSpeedFragment.ROAD_NET_LEVEL_FAVORITE:
			title = context.getString(R.string.rs_favorite);
			break;
		case RoadSpeedFragment.ROAD_NET_LEVEL_BIG:
			title = context.getString(R.string.road_rank_m);
			break;
		case RoadSpeedFragment.ROAD_NET_LEVEL_SMALL:
			title = context.getString(R.string.road_rank_s);
			break;
		}
		return title;
	}
	
	//level 0:favorite 2:city trunk 3:city branch
	public static int getLevelForPosition(int position){
		// Positions outside 0 to 2, for example 5, fall back to the favorite level.
		int level=RoadSpeedFragment.ROAD_NET_LEVEL_FAVORITE;
		switch(position){
			case 0:
				level=RoadSpeedFragment.ROAD_NET_LEVEL_FAVORITE;
				break;
			case 1:
				level=RoadSpeedFragment.ROAD_NET_LEVEL_BIG;
				break;
			case 2:
				level=RoadSpeedFragment.ROAD_NET_LEVEL_SMALL;
				break;
		}
		return level;
	}
	
	public static int getPositionForLevel(int level){
		// Levels without a case, such as 1, map to position 0.
		int position=0;
		switch(level){
			case RoadSpeedFragment.ROAD_NET_LEVEL_FAVORITE:
				position=0;
				break;
			case RoadSpeedFragment.ROAD_NET_LEVEL_BIG:
				position=1;
				break;
			case RoadSpeedFragment.ROAD_NET_LEVEL_SMALL:
				position=2;
				break;
		}
		return position;
	}
	
}
