/*
 * Binds a list of RoadSpeed items to list rows, one row per road, showing its name, its speed and
 * a background colour taken from Util.getJamIndexColor. The level passed to the constructor
 * decides the row layout. Favorite and big levels keep a favorite toggle whose tag holds the row's
 * item. The small level removes the toggle and splits the road name into name, section and
 * direction. Toggling posts an Event named "ROADSPEED.FAVORITE.CHECK" on the default EventBus, so
 * a subscriber elsewhere must act on the change.
 */
package com.evvedex.hzrealtimetraffic;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evvedex.hzrealtimetraffic.model.RoadSpeed;

import de.greenrobot.event.EventBus;

import java.util.List;

public class RoadSpeedAdapter extends ArrayAdapter<RoadSpeed> {
	private int level=0;
	String deviceId ;
	private CompoundButton.OnCheckedChangeListener favoriteChangeListener;
	
	public RoadSpeedAdapter(Activity context, String deviceId, List<RoadSpeed> objects, int level) {
		super(context, R.layout.road_speed_body_ext, objects);
		this.deviceId = deviceId;
		this.level = level;
		
		// One listener serves every row's toggle and finds its item through the button's tag, so
		// the tag must be set before the listener is attached. The event also carries the listener
		// itself, so a subscriber can detach and reattach it around its own setChecked calls.
		favoriteChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton v, boolean isChecked) {
				RoadSpeed rs = (RoadSpeed) v.getTag();
	            Event event = new Event("ROADSPEED.FAVORITE.CHECK");
	            event.addValue("checked", isChecked);
	            event.addValue("rs", rs);
	            event.addValue("view", v);
	            event.addValue("listener", favoriteChangeListener);
	            event.addValue("level", level);
	            EventBus.getDefault().post(event);				
			}
		};		
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			LayoutInflater inflator = ((Activity) getContext()).getLayoutInflater();
			view = inflator.inflate(R.layout.road_speed_body_ext, null);
			final ViewHolder vh = new ViewHolder(position);
			vh.txRoadName = (TextView) view.findViewById(R.id.rs_road_name);
			vh.vLegend = (TextView) view.findViewById(R.id.rs_legend);
			vh.tbFavorite = (ToggleButton) view.findViewById(R.id.rs_favorite);
			// The toggle's tag is set here for new rows and again for recycled rows, because a
			// reused row now shows a different item.
			if(level==RoadSpeedFragment.ROAD_NET_LEVEL_FAVORITE ||level==RoadSpeedFragment.ROAD_NET_LEVEL_BIG){
				vh.tbFavorite.setTag(getItem(position));
			}else{
				((ViewGroup) view).removeView(vh.tbFavorite);
			}
			vh.txRoadSection = (TextView) view.findViewById(R.id.road_section);
			vh.txRoadDirection = (TextView) view.findViewById(R.id.road_direction);
			// Section and direction are filled only at the small level; INVISIBLE hides them but
			// keeps their space in the layout.
			if(level != RoadSpeedFragment.ROAD_NET_LEVEL_SMALL){
				vh.txRoadSection.setVisibility(View.INVISIBLE);
				vh.txRoadDirection.setVisibility(View.INVISIBLE);
			}

			view.setTag(vh);
		} else {
			if(level==RoadSpeedFragment.ROAD_NET_LEVEL_FAVORITE ||level==RoadSpeedFragment.ROAD_NET_LEVEL_BIG){
				((ViewHolder) view.getTag()).tbFavorite.setTag(getItem(position));
			}
		}
		RoadSpeed rs = getItem(position);
		ViewHolder h = (ViewHolder) view.getTag();
		h.txRoadName.setText(rs.getRoadName());
		h.vLegend.setText(rs.getSpeed().toString());
		int color = Util.getJamIndexColor(rs.getRoadClass(), rs.getSpeed().doubleValue());
		h.vLegend.setBackgroundColor(color);
		
		if(level==RoadSpeedFragment.ROAD_NET_LEVEL_FAVORITE ||level==RoadSpeedFragment.ROAD_NET_LEVEL_BIG){
			// The listener is removed before setChecked, so restoring a recycled row's state does
			// not post a favorite event for that row's new item.
			h.tbFavorite.setOnCheckedChangeListener(null);
			h.tbFavorite.setChecked(rs.isFavorite());
			h.tbFavorite.setOnCheckedChangeListener(favoriteChangeListener);
			if(rs.isFavorite())
				view.setBackgroundColor(getContext().getResources().getColor(R.color.listview_selected_background));
			else
				view.setBackgroundColor(Color.WHITE);			
		}
		if(level==RoadSpeedFragment.ROAD_NET_LEVEL_SMALL){
			// Splits at an ASCII or a full-width opening parenthesis, and substring then drops
			// each part's last character. For example "X(Y)(Z)" splits into "X", "Y)" and "Z)",
			// which gives name X, section Y and direction Z.
			String rd[] = rs.getRoadName().split("\\(|\uff08"); //rd is like "*(*--*)-Dir"
			h.txRoadName.setText(rd[0]);
			// A name with fewer parts clears the fields that a recycled row still holds.
			if(rd.length>1)
				h.txRoadSection.setText(rd[1].substring(0, rd[1].length()-1));
			else
				h.txRoadSection.setText("");
			if(rd.length>2)
				h.txRoadDirection.setText(rd[2].substring(0, rd[2].length()-1));
			else
				h.txRoadDirection.setText("");
		}
		return view;
	}

	/**
	 * Caches a row's child views so recycled rows skip findViewById; position is set only when the
	 * row is first inflated.
	 */
	static class ViewHolder {
		protected TextView txRoadName;
		protected TextView vLegend;
		protected ToggleButton tbFavorite;
		protected int position;
		protected TextView txRoadSection;
		protected TextView txRoadDirection;

		public ViewHolder(int position) {
			this.position = position;
		}

	}

}
