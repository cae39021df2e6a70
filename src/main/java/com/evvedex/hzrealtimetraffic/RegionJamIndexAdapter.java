/*
 * Binds a list of RegionJamIndex values to grid cells, each showing name, index and rank on a
 * background coloured by Util.getJamIndexColor. Views are recycled through convertView, with a
 * ViewHolder stored as the tag. The context must be an Activity, because it is cast to one to get
 * the inflater.
 */
package com.evvedex.hzrealtimetraffic;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvedex.hzrealtimetraffic.model.RegionJamIndex;

import java.util.List;

public class RegionJamIndexAdapter extends BaseAdapter {
	
	private Context mContext;
	private List<RegionJamIndex> mValues;
	
	public RegionJamIndexAdapter(Context c, List<RegionJamIndex> values) {
		mContext = c;
		mValues = values;
	}
	
	@Override
	public int getCount() {
		return mValues.size();
	}

	@Override
	public Object getItem(int position) {
		return mValues.get(position);
	}

	@Override
	public long getItemId(int position) {
		// All items report id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		
		if (view == null) {
        	// Inflated without a parent, so the grid supplies the layout parameters.
        	view = ((Activity) mContext).
        			getLayoutInflater().
        			inflate(R.layout.region_jam_index_body_ext, null);

        	ViewHolder vh = new ViewHolder();
        	
        	vh.name = (TextView) view.findViewById(R.id.rj_net_name);
        	vh.index = (TextView) view.findViewById(R.id.rj_index);
        	vh.rank = (TextView) view.findViewById(R.id.rj_rank);
      		view.setTag(vh);
        }
		
		RegionJamIndex r = (RegionJamIndex) getItem(position);
		
		// The tag is always a ViewHolder, because every view is either created above or recycled
		// from this adapter.
		ViewHolder h = (ViewHolder) view.getTag();
		
		h.name.setText(r.getNetName());
		h.index.setText(r.getIndex().toString());
		h.rank.setText(r.getRank());
		
		int color = Util.getJamIndexColor(r.getIndex().doubleValue());
		// Set on every bind so that a recycled cell does not keep the colour of its previous item.
		view.setBackgroundColor(color);
		
		return view;
	}
	
	static class ViewHolder {
		protected TextView name;
		protected TextView index;
		protected TextView rank;
	}



}
