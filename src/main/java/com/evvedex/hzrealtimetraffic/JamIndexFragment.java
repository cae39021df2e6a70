/*
 * Shows the day's congestion index trend as an AChartEngine time chart inside a fragment. onCreate
 * builds one shared renderer with two series styles and a fixed axis window, 04:00 to 22:00 on the
 * x axis and 0 to 10 on the y axis. onCreateView captures the chart container. refreshChart
 * notifies the host activity through the listener and starts a GET whose JSON callback first puts
 * a progress bar in the container, then on success replaces it with a chart built from the
 * response. onAttach must have run before refreshChart, because the callbacks call mListener;
 * onDetach clears the listener and cancels the pending request.
 */
package com.evvedex.hzrealtimetraffic;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link JamIndexFragment.OnJamIndexFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link JamIndexFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class JamIndexFragment extends Fragment {
	
	private static final String TAG = "JamIndexFragment";
	
    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment JamIndexFragment.
     */
    public static JamIndexFragment newInstance() {
        JamIndexFragment fragment = new JamIndexFragment();
        return fragment;
    }
    
    /**
     * Returns null until the first successful response has built a chart, and the chart is
     * replaced on every later success.
     */
    public GraphicalView getChart() {
    	return mChart;
    }
    
    /**
     * Built once in onCreate and reused for every chart that onSuccess creates, so axis bounds and
     * styles persist across refreshes.
     */
    private XYMultipleSeriesRenderer mRenderer;
    /**
     * view which able the chart to be displayed
     */
    private GraphicalView mChart;
    /**
     * Set in onCreateView; the request callbacks assume it is non-null, so refreshChart must not
     * run before the view exists.
     */
    private LinearLayout mContainer;
    /**
     * Only the most recent request handle is kept, so cancelAsync can cancel only that one.
     */
    private RequestHandle mAsyncHandler;
    private OnJamIndexFragmentInteractionListener mListener;
    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        // One colour and point style per series renderer; the series that onSuccess adds are
        // matched to these entries in order.
        int[] colors = new int[] { Color.rgb(100, 119, 143), Color.rgb(10, 255, 255)};
        PointStyle[] styles = new PointStyle[] {PointStyle.POINT, PointStyle.POINT};
        mRenderer = buildRenderer(colors, styles, true);
        
        Date curDate = new Date();
        GregorianCalendar gc1 = new GregorianCalendar();
        GregorianCalendar gc2 = new GregorianCalendar();
        gc1.setTime(curDate);
        gc2.setTime(curDate);
        // Pins both bounds to the same fixed calendar day that onSuccess uses for its points, so
        // only the time of day differs on the x axis; seconds and milliseconds are still taken
        // from the current time.
        gc1.set(2013, 1, 1);
        gc2.set(2013, 1, 1);
        
        gc1.set(Calendar.HOUR_OF_DAY, 4);
        gc1.set(Calendar.MINUTE, 0);
        gc2.set(Calendar.HOUR_OF_DAY, 22);
        gc2.set(Calendar.MINUTE, 0);
        // Epoch millis for 04:00 and 22:00 on that day, used as the visible x range.
        long xmin = gc1.getTimeInMillis();
        long xmax = gc2.getTimeInMillis();
        
        
        //setting the chart
        setChartSettings(mRenderer
        		, "交通拥堵指数走势图", "时间"
        		, "拥堵指数"
        		, xmin, xmax, 0, 10
        		, -1, -1);
        // Panning is off. Zooming stays on for the activity's zoom menu items.
        mRenderer.setPanEnabled(false, false);
        mRenderer.setZoomEnabled(true, true);
        
        
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        // Inflate the layout for this fragment
    	View rootView = inflater.inflate(R.layout.fragment_jam_index, container, false);
    	
    	// The layout must contain a LinearLayout with this id, or the cast fails.
    	mContainer = (LinearLayout) rootView.findViewById(R.id.jam_index_fragment_chart_container);
        
    	return rootView;
        
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host activity that does not implement the listener fails at attach time, with a
        // message naming it.
        try {
            mListener = (OnJamIndexFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnJamIndexFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Cancelling here stops callbacks from calling the listener after it has been set to null.
        cancelAsync();
    }
    
    /**
     * trigger the async action
     */
    public void refreshChart() {
    	// The listener is told before the request starts; onFinish sends the matching
    	// onAsyncFinished.
    	mListener.onAsyncStarted();
    	
    	String url = this.getString(R.string.jam_index_url);
    	// Each call overwrites the stored handle without cancelling an earlier request still in
    	// flight.
    	mAsyncHandler = JamRestClient.get(url, mCallback);
    	
    }
    
    public void cancelAsync() {
    	if (mAsyncHandler != null) {
    		// Passing true allows the running request thread to be interrupted.
    		mAsyncHandler.cancel(true);
    	}
    }
    

    /**
     * async callback
     */
    private AsyncHttpResponseHandler mCallback = new JsonHttpResponseHandler() {

        @Override
        public void onFinish() {
            // Runs after success or failure, so the activity always gets the finished signal for a
            // started request.
            mListener.onAsyncFinished();
        }

		@Override
		public void onStart() {
			super.onStart();
			
			// Removes any previous chart so that the spinner alone shows while loading.
			mContainer.removeAllViews();
			ProgressBar pb = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge);
			
			mContainer.addView(pb);
			
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject data) {
			XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
			// One calendar on the same fixed day as the axis bounds; only hour and minute are
			// changed per point, so all series share the same x scale.
			GregorianCalendar gc = new GregorianCalendar(2013, 1, 1);
			
			try {
				JSONArray dss = data.getJSONArray("dataset");
				
				for (int m = 0; m < dss.length(); m++) {
					JSONObject s = dss.getJSONObject(m);
					JSONArray ds = s.getJSONArray("data");
					
					String seriesName = s.getString("seriesName");
					// Only the second series gets the current date appended, in the form
					// "(yyyy-MM-dd)".
					if (m == 1) {
						//xianshi shijian
						SimpleDateFormat sdf = new SimpleDateFormat("(yyyy-MM-dd)");
						
						seriesName += sdf.format(new Date());
					}
					
					TimeSeries series = new TimeSeries(seriesName);
					
					for (int i = 0; i < ds.length(); i++) {
						// Null slots are skipped and leave a gap in the line.
						if (ds.isNull(i))
							continue;
						JSONObject o = ds.getJSONObject(i);
						int x = o.getInt("time_id");
						
						if (o.getString("value").length() <= 0) //空值不参与绘图
							continue;
						//每个time_id对应5分钟
						gc.set(GregorianCalendar.HOUR_OF_DAY, x / 12);
						// Each time_id is a 5-minute slot counted from midnight: for example
						// time_id 100 gives hour 100/12 = 8 and minute (100%12)*5 = 20, that is
						// 08:20. Value 288 gives hour 24, which the lenient calendar rolls to
						// 00:00 of the next day.
						gc.set(GregorianCalendar.MINUTE, x % 12 * 5);
						
						series.add(gc.getTimeInMillis(), o.getDouble("value"));
					}
					//将series包装为dataset
					dataset.addSeries(series);
				}
				
				
			} catch (JSONException e) {
				// A malformed response is only logged; series already added remain, and a chart is
				// still built from them.
				e.printStackTrace();
			}
			
			
			
			// The "HH:mm" pattern formats the x-axis time labels.
			mChart = ChartFactory.getTimeChartView(getActivity(), dataset, mRenderer, "HH:mm");
			
			
			mContainer.removeAllViews();
			mContainer.addView(mChart, 
        			new LinearLayout.LayoutParams(
        					ViewGroup.LayoutParams.WRAP_CONTENT
        							, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
    	
    };
    
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnJamIndexFragmentInteractionListener {
        /**
         * Called from refreshChart before the request is sent.
         */
        public void onAsyncStarted();
        /**
         * Called from the request's onFinish whether or not it succeeded.
         */
        public void onAsyncFinished();
    }
    
    
    /**
     * utility method
     * 设置renderer，多个时间序列对应多个渲染
     */
    protected XYMultipleSeriesRenderer buildRenderer(int[] colors,
    		PointStyle[] styles, boolean fill) {
    	// Creates one XYSeriesRenderer per colour, so styles must have at least as many entries as
    	// colors.
    	XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
    	int length = colors.length;
    	for (int i = 0; i < length; i++) {
    		XYSeriesRenderer r = new XYSeriesRenderer();
    		r.setColor(colors[i]);
    		r.setPointStyle(styles[i]);
    		r.setFillPoints(fill);
    		r.setLineWidth(4.0f);
    		renderer.addSeriesRenderer(r);
    	}
    	return renderer;
    }
    
    
  
    
    
    protected void setChartSettings(XYMultipleSeriesRenderer renderer, String title,
    		String xTitle, String yTitle, double xMin,
    		double xMax, double yMin, double yMax, int axesColor,
    		int labelsColor) {
    	
    	
    	// Legend text uses 40 and axis labels use 0.75 of it, which is 30.
    	int textSize = 40;
    	
    	
        renderer.setLegendTextSize(textSize);
        renderer.setFitLegend(true);
        renderer.setPointSize(6f);
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);
        renderer.setAxesColor(axesColor);
        renderer.setLabelsColor(labelsColor);
        renderer.setMargins(new int[]{25, 45, 60, 25});
        renderer.setGridColor(Color.DKGRAY);
        renderer.setShowGrid(true);
        
        
        renderer.setYLabels(8);
        // These are approximate label counts that the chart library aims for across each axis.
        renderer.setXLabels(16);
        
        
        
        renderer.setLabelsTextSize((float) (textSize * 0.75));
        
        renderer.setYLabelsPadding(20f);
        renderer.setXLabelsPadding(20f);
        // Tilts the x labels by -30 degrees so the 16 time labels do not overlap.
        renderer.setXLabelsAngle(-30);

    }
}
