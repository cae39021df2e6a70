/*
 * Shows road speeds in a ViewPager of RoadSpeedFragments, one per road-net level. A page's data is
 * fetched when it is first selected or refreshed: the favourite level through JamRestClient with
 * the device id, and other levels through ApiRestClient. Each response goes to a handler from
 * newCallback(position), which parses a JSON array into RoadSpeed rows, marks favourites against
 * the cached favoriteRoad list, builds an adapter for that page and sets the shared footer.
 * Favourite toggles arrive as EventBus events; adding sends a request at once, while removing
 * first asks for confirmation in UnfavoriteDialogFragment. mAdapter follows the page on screen so
 * the search box filters it.
 */
package com.evvedex.hzrealtimetraffic;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.iflytek.sunflower.FlowerCollector;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evvedex.hzrealtimetraffic.integration.ApiRestClient;
import com.evvedex.hzrealtimetraffic.model.RoadSpeed;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows road speeds on pages keyed by level. Level 0 is the device's favourites list, and other
 * levels come from ApiRestClient. Each load's JSON handler fills the page that asked for it.
 */
public class RoadSpeedActivity extends SwitchMenuBaseFragmentActivity implements
        SearchView.OnQueryTextListener {

    private static final String TAG = "RoadSpeedActivity";
    /**
     * Adapter the search box filters; set from the selected page's fragment or from a response for
     * the current page, and null until one of those supplies it.
     */
    private RoadSpeedAdapter mAdapter = null;

    /**
     * Cache of the favourite roads. It is replaced whenever the favourite page loads (an empty
     * list on failure), grows when a road is added and shrinks on removal; other levels read it to
     * mark their rows.
     */
    private ArrayList<RoadSpeed> favoriteRoad = new ArrayList<RoadSpeed>();
    public ArrayList<RoadSpeed> getFavoriteRoad()
    {
        return favoriteRoad;
    }

    Activity ctx;
    /**
     * Android ID of the device, inserted into every favourite URL so the server keeps favourites
     * per device.
     */
    String deviceId;
    @Override
    protected int getCurrentMenuPos() {
        return 4;
    }

    /**
     * Page position to fragment; looking up a position that has not been registered through
     * addFragment gives null.
     */
    Map<Integer, RoadSpeedFragment> mFragements = new HashMap<Integer, RoadSpeedFragment>();
    public void addFragment(int position, RoadSpeedFragment fragment) {
        mFragements.put(position, fragment);
    }
    public RoadSpeedFragment getFragment(int position) {
        return mFragements.get(position);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so events stop reaching a destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    RoadSpeedViewPagerAdapter mSectionsPagerAdapter;
    ViewPager mPager;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before content is set; it enables the title-bar spinner that sendRequest and
        // the onFinish handlers switch on and off.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_road_speed);

        setProgressBarIndeterminate(true);
        EventBus.getDefault().register(this);
        ctx = this;
        deviceId = android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        mPager = (ViewPager) findViewById(R.id.pager);
        mSectionsPagerAdapter = new RoadSpeedViewPagerAdapter(this, getSupportFragmentManager());
        mPager.setAdapter(mSectionsPagerAdapter);
        PagerTabStrip pagerTabStrip = (PagerTabStrip)findViewById(R.id.pagetab);
        ViewPager.LayoutParams layoutParams = (ViewPager.LayoutParams) pagerTabStrip
                .getLayoutParams();
        // Marks the tab strip as decor, so the ViewPager lays it out as a fixed header rather than
        // as a page.
        layoutParams.isDecor = true;

        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager
                .SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mPager.setCurrentItem(position);
                int level = RoadSpeedViewPagerAdapter.getLevelForPosition(position);
                // mAdapter is replaced only when this position has a registered fragment, so
                // otherwise it keeps the adapter it already held.
                RoadSpeedFragment fragment = mFragements.get(position);
                if (fragment != null) {
                    mAdapter = fragment.getAdapter();
                }
                // A request goes out only when no adapter is held, so pages that already have data
                // are not fetched again when selected.
                if (mAdapter == null) {
                    if (level == RoadSpeedFragment.ROAD_NET_LEVEL_FAVORITE) {
                        String url = String.format(getString(R.string.get_favorite_url), deviceId);
                        sendRequest (url, newCallback(position));
                    } else {
                        requestForSpeedByLevel(level, newCallback(position));
                    }
                } else {
                    // With an adapter already held, the fragment is only asked to refresh and no
                    // request is sent.
                    if (fragment != null) {
                        fragment.refresh (null);
                    }
                }
                // Logs an analytics event named after the level; other levels log nothing.
                switch (level) {
                    case RoadSpeedFragment.ROAD_NET_LEVEL_FAVORITE:
                        FlowerCollector.onEvent(RoadSpeedActivity.this, "speed_my_favorite_roads");
                        break;
                    case RoadSpeedFragment.ROAD_NET_LEVEL_BIG:
                        FlowerCollector.onEvent(RoadSpeedActivity.this, "speed_mid_level_road");
                        break;
                    case RoadSpeedFragment.ROAD_NET_LEVEL_SMALL:
                        FlowerCollector.onEvent(RoadSpeedActivity.this, "speed_fine_level_road");
                        break;
                    default:
                        break;
                }
            }
        };

        mPager.setOnPageChangeListener(pageChangeListener);
        // ViewPager does not report the first page as selected, so the listener is called by hand
        // to load page 0.
        pageChangeListener.onPageSelected(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.road_speed, menu);

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        // The action view can be null if the menu item defines none, hence the check before
        // configuring it.
        SearchView searchView = (SearchView) searchItem.getActionView();


        if (searchView != null) {
            searchView.setQueryHint("搜索道路");
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(getComponentName()));
            // Keeps the search field expanded instead of collapsing it to an icon.
            searchView.setIconifiedByDefault(false);
            searchView.setOnQueryTextListener(this);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // Refresh always sends a new request for the current page, even when it already
                // has an adapter.
                RoadSpeedFragment currentFragment = mFragements.get(mPager.getCurrentItem());
                if (currentFragment.getLevel() == RoadSpeedFragment.ROAD_NET_LEVEL_FAVORITE) {
                    String url = String.format(getString (R.string.get_favorite_url), deviceId);
                    sendRequest(url, newCallback(mPager.getCurrentItem()));
                } else {
                    requestForSpeedByLevel(currentFragment.getLevel(), newCallback(mPager.getCurrentItem()));
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * One handler per page load. Results go to the fragment at the page position that asked,
     * whichever page is current when the response arrives.
     */
    private AsyncHttpResponseHandler newCallback(final int position) {
        return new JsonHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray records) {
            // Taken from the first record only; it stays null when the array is empty or the first
            // record fails to parse, and the footer then shows no data.
            String record_date = null;
            RoadSpeedFragment currentFragment = mFragements.get(position);
            // Uses US symbols so the formatted text has a '.' that Double.parseDouble can read on
            // any device locale; for example 42.37 becomes "42.4" and then 42.4, and 0.04 becomes
            // ".0" and then 0.0.
            DecimalFormat df = new DecimalFormat( "##.0", DecimalFormatSymbols.getInstance(Locale.US) );
            ArrayList<RoadSpeed> myList = new ArrayList<RoadSpeed>();
            // A JSONException ends the loop, but rows added before it stay in myList and are still
            // shown.
            try {
                for (int i = 0; i < records.length(); i++) {
                    JSONObject o = records.getJSONObject(i);
                    RoadSpeed rs = new RoadSpeed();
                    rs.setRoadName(o.getString("road_name"));
                    Double speed = o.getDouble("speed");
                    speed = Double.parseDouble(df.format(speed));
                    rs.setSpeed(speed);
                    rs.setRoadClass(o.getInt("road_class"));
                    // Rows on levels above the favourite level are marked by a case-insensitive
                    // name match against the cache; every row on the favourite page is a favourite
                    // by definition.
                    if (currentFragment.getLevel() > RoadSpeedFragment.ROAD_NET_LEVEL_FAVORITE) {
                        // 用缓存的收藏列表判断该路段是否已收藏
                        boolean favorite = false;
                        // Scans the whole cache for each row, so the cost is rows times
                        // favourites.
                        for (RoadSpeed _rs : favoriteRoad) {
                            if (rs.getRoadName().compareToIgnoreCase(_rs.getRoadName()) == 0) {
                                favorite = true;
                                break;
                            }
                        }
                        rs.setFavorite(favorite);
                    } else {
                        rs.setFavorite(true);
                    }
                    myList.add(rs);
                    if (i == 0)
                        record_date = o.getString("record_date");
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
            String status = "";
            if (record_date == null) {
                status = "没有数据";
            } else {
                try {
                    // Called with an offset of 0; on ParseException the status stays empty, so the
                    // footer is blanked.
                    String _recordDate = Util.addFewMinutes(record_date, 0);
                    status = "更新于 " + _recordDate;
                } catch (ParseException e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            // One footer serves the whole activity, so the latest response for any page sets its
            // text.
            TextView text = ((TextView) findViewById(R.id.footer));
            text.setText(status);
            // Loading the favourite page replaces the cache that other levels use to mark their
            // rows.
            if (currentFragment.getLevel() == RoadSpeedFragment.ROAD_NET_LEVEL_FAVORITE)
                favoriteRoad = myList;
            RoadSpeedAdapter adapter = new RoadSpeedAdapter(ctx, deviceId, myList, currentFragment.getLevel() );
            // Search filters the list of the page on screen.
            if (position == mPager.getCurrentItem())
                mAdapter = adapter;
            currentFragment.refresh(adapter);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable
                throwable) {
            // Failure shows the page as empty rather than keeping the old rows.
            ArrayList<RoadSpeed> myList = new ArrayList<RoadSpeed>();
            RoadSpeedFragment currentFragment = mFragements.get(position);
            // For the favourite level a failure is treated as having no favourites, which also
            // empties the cache.
            if (currentFragment.getLevel() == RoadSpeedFragment.ROAD_NET_LEVEL_FAVORITE) {
                favoriteRoad = myList;
                Toast toast = Toast.makeText(ctx, "暂无你关注的路段", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                (( TextView ) findViewById(R.id.footer)).setText("没有数据");
            } else {
                (( TextView ) findViewById(R.id.footer)).setText(throwable.getMessage());
            }
            RoadSpeedAdapter adapter = new RoadSpeedAdapter(ctx, deviceId, myList, currentFragment.getLevel() );
            if (position == mPager.getCurrentItem())
                mAdapter = adapter;
            if (currentFragment != null)
                currentFragment.refresh(adapter);
        }

        // A network error comes to this form and is shown the same way.
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                              JSONObject errorResponse) {
            // Sends the JSON-error form to the string form with a null body, so both are shown the
            // same way.
            onFailure(statusCode, headers, (String) null, throwable);
        }

        @Override
        public void onFinish() {
            // Runs after both success and failure, so the spinner started by sendRequest or
            // requestForSpeedByLevel is always hidden.
            setProgressBarIndeterminateVisibility(false);
        }
    };
    }

    /**
     * Shows the title spinner; the handler's onFinish hides it again.
     */
    private void sendRequest (String url, AsyncHttpResponseHandler callback) {
        setProgressBarIndeterminateVisibility(true);
        JamRestClient.get(url, callback);
    }

    private void requestForSpeedByLevel(int level, AsyncHttpResponseHandler callback) {
        setProgressBarIndeterminateVisibility(true);
        ApiRestClient.getRoadSpeedsByLevel(level, callback);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The query is lower-cased before filtering; while no adapter is held it is ignored.
        if (mAdapter != null)
            mAdapter.getFilter().filter(query.toLowerCase());
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (mAdapter != null)
            mAdapter.getFilter().filter(newText.toLowerCase());
        return true;
    }

    /**
     * EventBus calls this on the main thread because of the method name, so views can be changed
     * directly. Subjects are compared ignoring case, and a subject matching none of the three is
     * ignored.
     */
    public void onEventMainThread(Event event) {
        if (event.getSubject().compareToIgnoreCase("ROADSPEED.FAVORITE.CHECK") == 0) {
            boolean checked = (Boolean) event.getValue("checked");
            if (checked) {
                final RoadSpeed rs = (RoadSpeed) event.getValue("rs");
                // The row is marked before the request returns; onSuccess sets it again and
                // highlights the row.
                rs.setFavorite(true);
                final View row = (View) event.getValue("view");
                onFavorite(rs, row);
            } else {
                Bundle args = new Bundle();
                // The whole event goes to the dialog as "cause", so its confirm or cancel event
                // can carry the road, view, level and listener back here.
                args.putSerializable("cause", event);
                DialogFragment dialog = new UnfavoriteDialogFragment();
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), "NoticeDialogFragment"); //确认是否取消收藏
            }
        } else if (event.getSubject().compareToIgnoreCase("ROADSPEED.UNFAVORITE.CONFIRM") == 0){
            Event cause = event.getCause();
            final RoadSpeed rs = (RoadSpeed) cause.getValue("rs");
            rs.setFavorite(false);
            final View row = (View) cause.getValue("view");
            onUnfavorite (rs, row, (Integer)cause.getValue("level"));
        } else if (event.getSubject().compareToIgnoreCase("ROADSPEED.UNFAVORITE.CANCEL") == 0) {
            Event cause = event.getCause();
            final RoadSpeed rs = (RoadSpeed) cause.getValue("rs");
            rs.setFavorite(true);
            final ToggleButton v = (ToggleButton) cause.getValue("view");
            // The listener is detached while the toggle is checked again, so restoring it does not
            // post another CHECK event; the original listener is then put back from the cause.
            v.setOnCheckedChangeListener(null);
            v.setChecked(true);
            v.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) cause
                    .getValue("listener"));
        }
    }

    private void onFavorite(final RoadSpeed rs, final View row) {
        // This format takes the road name first and the device id second, while the delete format
        // takes them in the opposite order.
        String url = String.format(getString(R.string.add_favorite_url), rs.getRoadName(), deviceId);
        sendRequest(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Toast.makeText(RoadSpeedActivity.this, rs.getRoadName() + " 加入收藏",
                        Toast.LENGTH_SHORT).show();
                // Adding to the cache lets later loads of other levels mark this road as a
                // favourite.
                getFavoriteRoad().add( (RoadSpeed) rs.clone() );
                rs.setFavorite(true);
                ((View) row.getParent()).setBackgroundColor(getResources().getColor(R.color
                        .listview_selected_background));

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                // Shows the server's response text as the error message.
                Toast.makeText(RoadSpeedActivity.this, responseString, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                setProgressBarIndeterminateVisibility(false);
            }
        });
    }

    private void onUnfavorite(final RoadSpeed rs, final View row, final int level) {
        String url = String.format(getString(R.string.delete_favorite_url), deviceId, rs
                .getRoadName());
        sendRequest(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Toast.makeText(RoadSpeedActivity.this, rs.getRoadName() + " 取消收藏",
                        Toast.LENGTH_SHORT).show();
                // List.remove(Object) matches the cached entry with equals.
                getFavoriteRoad().remove(rs);
                // Unfavouriting on the favourite page also clears the mark on the matching row of
                // the ROAD_NET_LEVEL_BIG page, if that page and its adapter exist.
                if (level == RoadSpeedFragment.ROAD_NET_LEVEL_FAVORITE) {
                    // 有带“*”的item被取消，那么在其他列表中也要取消该item的收藏，刷新显示。
                    RoadSpeedFragment rdf = getFragment(RoadSpeedViewPagerAdapter
                            .getPositionForLevel(RoadSpeedFragment.ROAD_NET_LEVEL_BIG));
                    if (rdf != null) {
                        RoadSpeedAdapter rsa = rdf.getAdapter();
                        if (rsa != null) {
                            int pos = rsa.getPosition (rs);
                            if (pos >= 0) {
                                rsa.getItem (pos).setFavorite (false);
                                rsa.notifyDataSetChanged ();
                            }
                        }
                    }
                } else {
                    // From any other level, the row on that page is simply unmarked and its
                    // background reset to white.
                    rs.setFavorite(false);
                    ((View) row.getParent()).setBackgroundColor(Color.WHITE);
                }
                // The favourite page's adapter is told to redraw whichever page the removal came
                // from.
                getFragment(RoadSpeedViewPagerAdapter.getPositionForLevel(RoadSpeedFragment.ROAD_NET_LEVEL_FAVORITE)).getAdapter()
                        .notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                Toast.makeText(RoadSpeedActivity.this, responseString, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                setProgressBarIndeterminateVisibility(false);
            }
        });
    }
}
