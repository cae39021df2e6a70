/*
 * Shows the congestion index chart in a fragment, alongside today's weather and last week's. On
 * create it requests the weather for the current date and fills four text views, and on each start
 * it tells the chart fragment to refresh. The fragment's listener callbacks turn the title-bar
 * progress indicator on and off, and the options menu zooms the chart.
 */
package com.evvedex.hzrealtimetraffic;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import com.iflytek.sunflower.FlowerCollector;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拥堵指数图表Activity
 */
public class JamIndexActivity extends SwitchMenuBaseActivity implements JamIndexFragment.OnJamIndexFragmentInteractionListener {

    private static final String TAG = "JamIndexActivity";

    @Override
    protected void onStart() {
        super.onStart();
        JamIndexFragment chartFragment = (JamIndexFragment) getFragmentManager().findFragmentById(R.id.chart);
        chartFragment.refreshChart();
    }

    @Override
    protected int getCurrentMenuPos() {
        // Returns this screen's fixed position, 2, to the base class.
        return 2;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.jam_index, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean flag = true;
        JamIndexFragment chartFragment = (JamIndexFragment) getFragmentManager().findFragmentById(R.id.chart);

        // The chart is null until the first successful response, and zooming then does nothing.
        switch (item.getItemId()) {
            case R.id.m_jam_zoomin:
                if (chartFragment.getChart() != null)
                    chartFragment.getChart().zoomIn();
                break;
            case R.id.m_jam_zoomout:
                if (chartFragment.getChart() != null)
                    chartFragment.getChart().zoomOut();
                break;
            case R.id.m_jam_zoom:
                if (chartFragment.getChart() != null)
                    chartFragment.getChart().zoomReset();
                break;
            default:
                // Items other than the three zoom actions go to the base class, and its result is
                // returned; the zoom items return true.
                flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jam_index);
        // The indicator is indeterminate and is hidden again in onFinish of the weather request.
        setProgressBarIndeterminate(true);

        getWeatherInfomation();
    }

    private void getWeatherInfomation() {
        //获取UI控件引用
        final TextView tvTodayWatther = (TextView) findViewById(R.id.today_weather);
        final TextView tvTodayTempRange = (TextView) findViewById(R.id.today_temp_range);
        final TextView tvLastWatther = (TextView) findViewById(R.id.last_weather);
        final TextView tvLastTempRange = (TextView) findViewById(R.id.last_temp_range);

        // Non-letter characters are literal in SimpleDateFormat, so the date comes out wrapped in
        // parentheses before it is put into the URL template.
        SimpleDateFormat sdfGet = new SimpleDateFormat("(yyyy-MM-dd)");
        String curDate = sdfGet.format(new Date());
        String url = String.format(getString(R.string.get_weather_url), curDate);

        //发送后台请求
        JamRestClient.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                setProgressBarIndeterminateVisibility(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject msg) {
                try {
                    // Only a body whose code field is 200 is shown; any other code leaves the four
                    // views unchanged.
                    if (msg.getInt("code") == 200) {
                        String[] wi = getWeatherInformation(msg, 0);
                        // A null result means the section's info field is null or absent, and that
                        // pair of views then keeps its earlier text.
                        if (wi != null) {
                            tvTodayWatther.setText(wi[0]);
                            tvTodayTempRange.setText(wi[1]);
                        }

                        wi = getWeatherInformation(msg, 1);
                        if (wi != null) {
                            tvLastWatther.setText(wi[0]);
                            tvLastTempRange.setText(wi[1]);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A flag of 0 reads data.today and any other value reads data.last_week; the result
            // holds the weather text and then the temperature range.
            private String[] getWeatherInformation(JSONObject msg, int flag) throws JSONException {
                String[] rtn = new String[2];
                JSONObject data;
                if (flag == 0) {
                    data = msg.getJSONObject("data").getJSONObject("today");
                } else {
                    data = msg.getJSONObject("data").getJSONObject("last_week");
                }
                if (data.isNull("info")) {
                    rtn = null;
                } else {
                    JSONObject weatherInfo = data.getJSONObject("info");
                    rtn[0] = weatherInfo.getString("weather");
                    String tempRange;
                    // When ctime is "18:00" (ignoring case), temp1 and temp2 trade places: with
                    // temp1 "20" and temp2 "28" this gives "↑28   ↓20", and any other ctime gives
                    // "↑20   ↓28".
                    if (weatherInfo.getString("ctime").compareToIgnoreCase("18:00") == 0) {
                        tempRange = "↑" + weatherInfo.getString("temp2") + "   \u2193" + weatherInfo.getString("temp1");
                    } else {
                        tempRange = "↑" + weatherInfo.getString("temp1") + "   \u2193" + weatherInfo.getString("temp2");
                    }
                    rtn[1] = tempRange;
                }
                return rtn;
            }
        });
    }

    @Override
    public void onAsyncFinished() {
        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onAsyncStarted() {
        setProgressBarIndeterminateVisibility(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The "chart_jam_index" event is sent on every resume, including each return to this
        // screen from another one.
        FlowerCollector.onEvent(this, "chart_jam_index");
    }
}
