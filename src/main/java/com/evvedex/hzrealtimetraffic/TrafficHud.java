/*
 * Runs the main traffic map screen: an offline tiled basemap under live traffic, expressway,
 * gas-station and detection-station map-service layers, plus the city traffic index, the index of
 * the district under the map centre, weather, location following, plate-based restriction alerts
 * spoken aloud, basemap download and app update checks. onCreate binds the views, starts
 * IndexService and registers for EventBus events. The map itself is built by initMap, which runs
 * from onCreateOptionsMenu along with the server basemap version query and the restriction
 * polling. Index and restriction results arrive through onEventMainThread, which updates the
 * header, reschedules the index alarm, refreshes the traffic layer and speaks restriction changes.
 * Once the map reports INITIALIZED it sets up location display and restores the centre and scale
 * that onPause saved, and a Timer refreshes the visible traffic layers about once a minute until
 * onDestroy cancels it.
 */
package com.evvedex.hzrealtimetraffic;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.afollestad.materialdialogs.MaterialDialog;
import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.runtime.ArcGISRuntime;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.LinearUnit;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Unit;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.iflytek.autoupdate.IFlytekUpdate;
import com.iflytek.autoupdate.IFlytekUpdateListener;
import com.iflytek.autoupdate.UpdateInfo;
import com.iflytek.autoupdate.UpdateType;
import com.iflytek.sunflower.FlowerCollector;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.laic.android.util.PollingUtils;
import com.laic.android.util.Utils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.pgyersdk.feedback.PgyFeedback;
import com.pgyersdk.feedback.PgyFeedbackShakeManager;
import com.evvedex.hzrealtimetraffic.integration.ApiRestClient;
import com.evvedex.hzrealtimetraffic.integration.RoadVoiceSearcher;
import com.evvedex.hzrealtimetraffic.integration.TextSpeaker;
import com.evvedex.hzrealtimetraffic.integration.TrafficControlService;
import com.evvedex.hzrealtimetraffic.model.SpeechMessage;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the JamIndexFragment listener, but both of its callbacks, onAsyncStarted and
 * onAsyncFinished, are empty, so the fragment's async progress changes nothing on this screen.
 */
public class TrafficHud extends SwitchMenuBaseActivity
        implements JamIndexFragment.OnJamIndexFragmentInteractionListener {

    private static final String             TAG = "TrafficHud";
    /**
     * Private preference file holding the last map position as three strings, center_x, center_y
     * and scale. onPause writes them and the map's INITIALIZED handler parses them back with
     * Double.parseDouble.
     */
    private static final String             SHAREDPREFERENCES_NAME = "map_position_on_last_exit";
    private static final String             BASEMAP_ZIP_PASSWORD = "<basemap-zip-password>";
    private static final String             BASEMAP_FILENAME = "basemap.tpk";
    private static final String             BASEMAP_EXPRESS_FILENAME = "basemap_for_express.tpk";
    /**
     * Stored basemap version. It is set to BASEMAP_IN_PACKAGE_VER after the bundled basemap is
     * copied, or to the server version after a successful download. It is compared both in
     * checkAndInitOfflineMapFile and in the menu's update check.
     */
    private static final String             BASEMAP_VERSION_KEY_IN_PREF = "basemapVer";
    /**
     * The four LAYER_TOGGLE_* keys are booleans read with a default of false, so every optional
     * layer starts hidden on a fresh install. The park key only changes its button's look; no
     * layer is attached to it.
     */
    private static final String             LAYER_TOGGLE_PARK = "layoutTogglePark";
    private static final String             LAYER_TOGGLE_GAS = "layoutToggleGas";
    private static final String             LAYER_TOGGLE_DETECT = "layoutToggleDetect";
    private static final String             LAYER_TOGGLE_EXPRESS = "layoutToggleExpress";
    /**
     * Public so other classes can read the stored plate. An empty value means no plate, which
     * makes the restriction button ask for one first and greys it out in startCheckTrafficControl.
     */
    public static final String              PREF_PLATE_NUM = "plateNumber";
    /**
     * Version of the basemap bundled as a raw resource. If the stored version is lower, the
     * bundled file is copied again. For example, a stored 5 is below 7, so it is recopied and 7 is
     * stored. A stored 9 from a download is not below 7, so the downloaded file is kept.
     */
    private static final int                BASEMAP_IN_PACKAGE_VER = 7;
    /**
     * Fallback scale and centre used when no position was saved yet. X is longitude and Y is
     * latitude, matching how location fixes are turned into Points.
     */
    private static final double             INITIAL_SCALE = 125000;
    private static final double             INITIAL_X = 120.163679;
    private static final double             INITIAL_Y = 30.271933;
    /**
     * Obtained from the map only once it reports INITIALIZED, so it is null before that. The null
     * checks in onPause and onResume cover that window.
     */
    private LocationDisplayManager          mLocService=null;
    /**
     * True only between a successful handleLocateButtonClick and the next exitFollowMode. Location
     * fixes recentre the map only while it is true.
     */
    private boolean                         mInFollowMode=false;
    private MapView                         mMap=null;
    private ArcGISDynamicMapServiceLayer    mTrafficLayer = null;
    private ArcGISDynamicMapServiceLayer    mLayerGas = null;
    private ArcGISDynamicMapServiceLayer    mLayerDetection = null;
    private ArcGISDynamicMapServiceLayer    mLayerExpress = null;
    private ArcGISLocalTiledLayer           mBaseLayer = null;
    private ArcGISLocalTiledLayer           mBaseLayerForExpress = null;
    /**
     * Start as files in the app's external files directory. initMap may repoint them at test files
     * in the public Downloads folder before the layers are created.
     */
    private String                          mBaseLayerFilename;
    private String                          mBaseLayerForExpressFilename;
    private Context                         mContext;
    private MenuItem                        mSwitchLocationMode, mSwitchGpsOff, mPlateNum;
    /**
     * Makes the first-fix or out-of-range tip show once per follow session. exitFollowMode clears
     * it so the next session shows it again.
     */
    private boolean                         mLocateMessageShowed;
    /**
     * One row per district definition, split on '|'. Index 1 is parsed as the region code and
     * indexes 2 to 5 as minX, minY, maxX and maxY in isPointInDistrict.
     */
    private String[][]                      mDistrictsWithDimension;
    private AlarmManager                    alarmManager;
    /**
     * Restarts IndexService with the same URL extra. It is scheduled only after an INDEX.UPDATE
     * FINISH event and cancelled in onDestroy.
     */
    private PendingIntent                   alarmIntent;
    /**
     * When a test basemap is found in Downloads, mUseDemoBasefile skips the server version query,
     * so the download menu item is never offered.
     */
    private boolean                         mUseDemoBasefile, mIsTabletSize;
    private IFlytekUpdate                   mUpdManager;
    private TimerTask                       mTrafficRefreshTask;
    private Timer                           mTrafficRefreshTimer;
    /**
     * Starts at -1, a level the restriction service never reports here, so the first SUCCESS after
     * start or after a plate change always differs and gets spoken.
     */
    private int                             mLastLimitedLevel = -1;
    private Toast                           mTip;
    private ProgressDialog                  pdDownload;
    /**
     * Both filled from the getMapInfo response in onCreateOptionsMenu. The download and the stored
     * version after unzip rely on them.
     */
    private int                             mMapServerVer;
    private String                          mMapDownloadUrl;
    private TextSpeaker                     mSpeaker;
    private RoadVoiceSearcher               mVoiceSearcher;
    /**
     * Loading dialog opened at the start of initMap and dismissed by the map's status listener.
     */
    private ProgressDialog                  pd;

    /**
     * View references bound in onCreate and updated by the weather, index and region callbacks.
     */
    ProgressBar         mProgress;
    TextView            mIndex = null;
    ViewGroup           mIndexContainer = null;
    ViewGroup           mAction = null;
    TextView            mFooter = null;
    TextView            mFooterLeft = null;
    ViewGroup           mRegion = null;
    TextView            mRegionName = null;
    TextView            mRegionIndex = null;
    /**
     * The region code currently shown. -1 means none yet, which forces the first lookup in
     * setRegionIndex.
     */
    private int         mRegionCode = -1;

    /**
     * Tells the base activity this screen is menu position 0.
     */
    @Override
    protected int getCurrentMenuPos() {
        return 0;
    }

    /**
     * Besides inflating the menu, this is where the map gets built. initMap and the location code
     * use mSwitchLocationMode and mSwitchGpsOff, so those must be looked up first.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.traffic_hud, menu);

        mSwitchLocationMode = menu.findItem(R.id.locate_switch);

        mSwitchGpsOff = menu.findItem(R.id.gps_off);

        initMap();

        // With a test basemap in use, the server version is not queried and the download item
        // keeps its state from the menu resource.
        if (!mUseDemoBasefile) {
            ApiRestClient.getMapInfo(new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                    try {
                        MenuItem menuDownload = menu.findItem(R.id.download_basemap);

                        // 需要更新的时候，菜单显示"更新离线地图"。
                        mMapServerVer = data.getInt("ver");
                        int currentVer = Utils.getIntFromSharedPrefs(BASEMAP_VERSION_KEY_IN_PREF, 0);
                        mMapDownloadUrl = data.getString("url");
                        // For example, a stored version of 7 and a server "ver" of 8 show "update
                        // offline map". Equal or newer stored versions keep the item hidden. A
                        // JSON error leaves the item as inflated.
                        if (currentVer < mMapServerVer) {
                            menuDownload.setTitle("更新离线地图");
                            menuDownload.setVisible(true);
                            Log.i(TAG, String.format("离线地图有更新，服务器版本v%d，本地版本v%d，下载地址是[%s]", mMapServerVer, currentVer, mMapDownloadUrl));
                        } else {
                            menuDownload.setTitle("重新下载离线地图");
                            menuDownload.setVisible(false);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        }

        // mPlateNum must be assigned before startCheckTrafficControl, which sets its title from
        // the stored plate.
        mPlateNum = menu.findItem(R.id.action_input_plate);
        startCheckTrafficControl();

        // 检查更新
        manualUpdateApp();
        
        // The update check here runs on every menu creation, so a "no update needed" tip can
        // appear at startup.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;
        // Any id not handled here goes to the base activity, whose result is returned.
        switch (item.getItemId()) {
            case R.id.gps_off:
                turnOffGps();
                break;
            case R.id.locate_switch:
                handleLocateButtonClick();
                break;
            case R.id.download_basemap:
                downloadMapPack();
                break;
            case R.id.action_input_plate:
                showPlateInputDialog();
                break;
            case R.id.action_about:
                // The about entry reuses SplashActivity with the help flag set, rather than a
                // separate screen.
                Intent about = new Intent( getApplicationContext(), SplashActivity.class );
                about.putExtra(GuideActivity.EXTRA_HELP_ACTION, true);
                startActivity( about );
                break;
            case R.id.action_legend:
                Intent legend = new Intent( getApplicationContext(), LegendActivity.class );
                startActivity( legend );
                break;
            case R.id.action_help:
                Intent guide = new Intent( getApplicationContext(), GuideActivity.class );
                guide.putExtra(GuideActivity.EXTRA_HELP_ACTION, true);
                startActivity( guide );
                break;
            case R.id.wechat_code:
                showWechatCode();
                break;
            case R.id.force_update:
                manualUpdateApp();
                break;
            case R.id.menu_feedback:
                handleFeedback();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traffic_hud);

        mContext = this;
        // One Toast is created once and reused by showTip, so a new tip replaces the text of the
        // one on screen instead of queuing another.
        mTip = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);

        //----------------------------------
        // 升级管理设置
        mUpdManager = IFlytekUpdate.getInstance(mContext);
        mUpdManager.setDebugMode(true);
        mUpdManager.setParameter("update_wifi", "false");
        mUpdManager.setParameter("update_icon", "true");
        mUpdManager.setParameter("update_style", "dialog");

        ArcGISRuntime.setClientId(getString(R.string.arcgis_client_id));

        mIsTabletSize = getResources().getBoolean(R.bool.isTablet);
        Log.d(TAG, String.format("当前设备是否Table: %b", mIsTabletSize));

        mMap = (MapView) findViewById(R.id.map);
        // The basemap paths point at the app-specific external directory.
        // checkAndInitOfflineMapFile copies the bundled files there and the download unzips there.
        mBaseLayerFilename = getExternalFilesDir(null) + "/" + BASEMAP_FILENAME;
        mBaseLayerForExpressFilename = getExternalFilesDir(null) + "/" + BASEMAP_EXPRESS_FILENAME;
        
        mProgress=(ProgressBar) findViewById(R.id.xPB_rest);
        mProgress.setVisibility(View.GONE);

        // 区县信息初始化
        String[] arrDimension;
        // Each definition string is split on '|'. For example, "X|3|120.0|30.2|120.2|30.4" gives
        // region code 3 and a box from (120.0, 30.2) to (120.2, 30.4).
        String[] distrcts = getResources().getStringArray(R.array.district_dimension_definitions);
        mDistrictsWithDimension = new String[distrcts.length][];
        for (int i = 0; i < distrcts.length; i++) {
            arrDimension = distrcts[i].split("\\|");
            mDistrictsWithDimension[i] = arrDimension;
        }

        // 界面相关控件的初始化
        mRegion = (ViewGroup) findViewById(R.id.region);
        mRegionName = (TextView) findViewById(R.id.region_name);
        mRegionIndex = (TextView) findViewById(R.id.region_index);
        mFooter = (TextView) findViewById(R.id.footer);
        mFooterLeft = (TextView) findViewById(R.id.footer_left);
        mAction = (ViewGroup) findViewById(R.id.main_action);
        mIndexContainer = (ViewGroup) findViewById(R.id.main_index_container);
        mIndex = (TextView) findViewById(R.id.main_index);
        initWeather();
        // Registration enables onEventMainThread. It is matched by the unregister in onDestroy.
        EventBus.getDefault().register(this);

        // 启动异步任务以获取交通指数
        Intent intent = new Intent(this, IndexService.class);
        intent.putExtra("url", getString(R.string.get_index_url));
        // The index is fetched once now. The same intent is wrapped in alarmIntent below, and the
        // repeating alarm is set only when a FINISH event arrives.
        startService(intent);

        // 设置定时刷新动作
        alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT with request code 0 means later calls reuse one PendingIntent, so
        // setRepeating replaces the alarm instead of adding another.
        alarmIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // 添加SlidingUpPanel的监听器
        SlidingUpPanelLayout slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            // The chart fragment is looked up once, when the listener is built during onCreate
            // after setContentView has created it.
            JamIndexFragment chartFragment =
                    (JamIndexFragment) getFragmentManager().findFragmentById(R.id.chart);

            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelExpanded(View panel) {
                // Expanding the panel reloads the chart data and records an analytics event.
                // Hiding it cancels the chart's pending request.
                chartFragment.refreshChart();
                FlowerCollector.onEvent(mContext, "quick_chart_on_map");
            }

            @Override
            public void onPanelCollapsed(View panel) {

            }

            @Override
            public void onPanelAnchored(View panel) {

            }

            @Override
            public void onPanelHidden(View panel) {
                chartFragment.cancelAsync();
            }
        });

        // 初始化快速按钮
        initQuickButtons();
        initChartButtons();
    }

    private void initQuickButtons() {
        FloatingActionButton quickChartButton = (FloatingActionButton) findViewById(R.id.quick_chart_button);
        quickChartButton.setIconDrawable(Utils.fixIconFontDrawable(
                new IconDrawable(this, Iconify.IconValue.fa_line_chart).colorRes(R.color.white).actionBarSize()
        ));

        // 初始化语音播报、语音搜索和停止播放的按钮
        mSpeaker = new TextSpeaker(this, (ViewGroup) findViewById(R.id.speech_banner_container));
        // The voice searcher shares the one TextSpeaker, so its results are spoken through the
        // same banner and stop button.
        mVoiceSearcher = new RoadVoiceSearcher(this, mSpeaker);
        FloatingActionButton voiceButton = (FloatingActionButton) findViewById(R.id.voice_search_button);
        voiceButton.setIconDrawable(Utils.fixIconFontDrawable(
                new IconDrawable(this, Iconify.IconValue.fa_microphone).colorRes(R.color.white).actionBarSize()
        ));
        FloatingActionButton stopSpeakButton = (FloatingActionButton) findViewById(R.id.button_stop_voice);
        stopSpeakButton.setIconDrawable(Utils.fixIconFontDrawable(
                new IconDrawable(this, Iconify.IconValue.fa_microphone_slash).colorRes(R.color.white).actionBarSize()
        ));
        stopSpeakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Stop only cancels the current speech. The stop button hides again through
                    // onSpeakEnd, and an IOException shows a tip instead.
                    mSpeaker.cancelSpeak();
                } catch (IOException e) {
                    showTip("无法停止播报：" + e.getMessage());
                    Log.e(TAG, "无法停止播报：" + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
        // The stop button is visible only from the start to the end of speech.
        mSpeaker.setSpeechListener(new TextSpeaker.SpeechListener() {
            @Override
            public void onSpeakStart() {
                findViewById(R.id.button_stop_voice).setVisibility(View.VISIBLE);
            }

            @Override
            public void onSpeakEnd() {
                findViewById(R.id.button_stop_voice).setVisibility(View.INVISIBLE);
            }
        });
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mVoiceSearcher.startSearch();
                } catch (IOException e) {
                    showTip("语音搜索出错：" + e.getMessage());
                    Log.e(TAG, "语音搜索出错：" + e.getMessage());
                    e.printStackTrace();
                }
            }
        });

        // 分享按钮
        FloatingActionButton quickShareButton = (FloatingActionButton) findViewById(R.id.quick_share_button);
        quickShareButton.setIconDrawable(Utils.fixIconFontDrawable(
                new IconDrawable(this, Iconify.IconValue.fa_share_alt).colorRes(R.color.white).actionBarSize()
        ));
        quickShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map picture is copied into the placeholder ImageView and the MapView hidden
                // only around setViewToShare. Both are put back before the share sheet opens.
                ShareSDK.initSDK(TrafficHud.this);
                OnekeyShare oks = new OnekeyShare();
                //关闭sso授权
                oks.disableSSOWhenAuthorize();
                oks.setTitle(getString(R.string.share));
                oks.setText("");
                View view = getWindow().getDecorView();
                ImageView fakeMapView = (ImageView) findViewById(R.id.fake_mapview_for_screenshot);
                fakeMapView.setImageBitmap(getMapviewBitmap(mMap));
                mMap.setVisibility(View.INVISIBLE);
                oks.setViewToShare(view);
                fakeMapView.setImageBitmap(null);
                mMap.setVisibility(View.VISIBLE);
                oks.show(TrafficHud.this);
            }
        });

        // 快速查看限行信息
        FloatingActionButton quickLimitInfoBtn = (FloatingActionButton) findViewById(R.id.quick_limitinfo_button);
        quickLimitInfoBtn.setIconDrawable(Utils.fixIconFontDrawable(
                new IconDrawable(this, Iconify.IconValue.fa_car).colorRes(R.color.white).actionBarSize()
        ));
        // The restriction drawable replaces the car icon set just above. The colour and icon are
        // later switched by restriction level in onEventMainThread.
        quickLimitInfoBtn.setIcon(R.drawable.ic_restriction_white);
        quickLimitInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no stored plate, the first tap asks for one instead of opening the
                // restriction screen.
                if (TextUtils.isEmpty(Utils.getStringFromSharedPrefs(PREF_PLATE_NUM, ""))) {
                    showPlateInputDialog();
                } else {
                    showRestrictsViewDialog(mContext);
                }
            }
        });

    }

    /**
     * Draws the whole window into a bitmap with the map swapped for its cached picture. It then
     * crops off the status bar, taken as the content view's top. For example, a 1080x1920 window
     * with content at y=75 gives a 1080x1845 bitmap starting at row 75.
     */
    private Bitmap takeSelfShot() {
        View view = this.getWindow().getDecorView();
        int statusBarHeight = getWindow().findViewById(android.R.id.content).getTop();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // 截图之前，使用一个ImageView临时填充地图的位置，防止看到一片空白
        ImageView fakeMapView = (ImageView) findViewById(R.id.fake_mapview_for_screenshot);
        fakeMapView.setImageBitmap(getMapviewBitmap(mMap));
        mMap.setVisibility(View.INVISIBLE);

        view.draw(canvas);

        // 截图之后，归还mapview位置
        fakeMapView.setImageBitmap(null);
        mMap.setVisibility(View.VISIBLE);

        return Bitmap.createBitmap(bitmap, 0, statusBarHeight,
                bitmap.getWidth(), bitmap.getHeight() - statusBarHeight, null, true);
    }

    /** 获取MapView的截屏图像
     *
     * @param v MapView对象
     * @return MapView的图像
     */
    private Bitmap getMapviewBitmap(MapView v) {
        v.clearFocus();
        v.setPressed(false);

        boolean willNotCache = v.willNotCacheDrawing();
        v.setWillNotCacheDrawing(false);

        // Reset the drawing cache background color to fully transparent
        // for the duration of this operation
        int color = v.getDrawingCacheBackgroundColor();
        v.setDrawingCacheBackgroundColor(0);

        // A non-zero background means the old cache was drawn with that colour, so it is thrown
        // away and rebuilt with the transparent one.
        if (color != 0) {
            v.destroyDrawingCache();
        }
        v.buildDrawingCache();
        // The map gives no cache before it has drawn, and the picture is then null (no image).
        Bitmap cacheBitmap = v.getDrawingMapCache(0, 0, v.getWidth(), v.getHeight());

        // A copy is needed because destroyDrawingCache on the next line releases the cache bitmap.
        Bitmap bitmap = cacheBitmap == null ? null : Bitmap.createBitmap(cacheBitmap);
        v.destroyDrawingCache();
        v.buildDrawingCache();
        v.setWillNotCacheDrawing(willNotCache);
        v.setDrawingCacheBackgroundColor(color);

        return bitmap;
    }

    private void initWeather() {
        // The date is formatted as yyyy-MM-dd inside parentheses and inserted through the %s in
        // the URL template.
        SimpleDateFormat sdf = new SimpleDateFormat("(yyyy-MM-dd)");
        String curDate = sdf.format(new Date());

        String url = String.format(getString(R.string.get_weather_url) , curDate);
        mProgress.setVisibility(View.VISIBLE);
        // 获取数据
        JamRestClient.get(url, new JsonHttpResponseHandler() {

            @Override
            public void onFinish() {
                mProgress.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject msg) {
                try {
                    // Checks the "code" field in the JSON body, not the HTTP status. A body code
                    // other than 200, or missing "info", leaves the footer text unchanged.
                    if (msg.getInt("code") == 200) {
                        JSONObject data = msg.getJSONObject("data").getJSONObject("today");
                        Log.d(TAG, String.format("======== %s", data.toString()));

                        if (!data.isNull("info")) {
                            JSONObject weatherInfo = data.getJSONObject("info");
                            // 发布时间为18:00时，temp1和temp2的高低顺序相反
                            String tempRange;
                            // For example, ctime "18:00" with temp1 "20" and temp2 "28" shows "↑28
                            // ↓20". Any other time with the same values shows "↑20 ↓28".
                            if (weatherInfo.getString("ctime").compareToIgnoreCase("18:00") == 0) {
                                tempRange = "↑" + weatherInfo.getString("temp2") + " ↓" + weatherInfo.getString("temp1");
                            } else {
                                tempRange = "↑" + weatherInfo.getString("temp1") + " ↓" + weatherInfo.getString("temp2");
                            }
                            String weather = weatherInfo.getString("weather");
                            mFooter.setText(String.format("天气:  [%s] %s", weather, tempRange));
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }

            }
        });
    }

    /**
     * Maps the four chart buttons to their screens. An id not listed leaves target null and
     * nothing starts.
     */
    public void onChart(View v) {
        Class target = null;
        switch (v.getId()) {
            case R.id.a_traffic_index:
                target = TrafficIndexActivity.class;
                break;
            case R.id.a_region_index:
                target = RegionJamIndexActivity.class;
                break;
            case R.id.a_road_speed:
                target = RoadSpeedActivity.class;
                break;
            case R.id.a_jam_index:
                target = JamIndexActivity.class;
                break;
        }
        if (target != null) {
            Intent intent = new Intent(this, target);
            startActivity(intent);
        }
    }

    /**
     * EventBus calls this on the main thread. Subjects are compared ignoring case. For both
     * subjects, BEGIN means started, SUCCESS carries data, FINISH means finished and FAILURE
     * carries an error text to show.
     */
    public void onEventMainThread(Event event) {
        // To process event
        if (event.getSubject().compareToIgnoreCase("INDEX.UPDATE") == 0) {
            switch (event.getStatus()) {
                case Event.BEGIN:
                    mProgress.setVisibility(View.VISIBLE);
                    break;
                case Event.SUCCESS:
                    // "default" holds a Double here, but on FAILURE the same key holds the error
                    // text.
                    Double index = ((Double)event.getValue("default"));
                    int color = Util.getJamIndexColor(index);
                    mIndexContainer.setBackgroundColor(color);
                    // Alpha 180 of 255 leaves the index colour about 70% opaque.
                    mIndexContainer.getBackground().setAlpha(180);
                    // Shown through Double.toString, so 3.2 displays as "3.2".
                    mIndex.setText( "" + index );
                    mFooterLeft.setText("更新于 " + event.getValue("updateTime"));
                    break;
                case Event.FINISH:
                    mProgress.setVisibility(View.GONE);

                    // 设置定时刷新动作，每2分钟刷新一次
                    long firstTime = SystemClock.elapsedRealtime();
                    firstTime += 2 * 60 * 1000;
                    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTime, 2 * 60 * 1000, alarmIntent);

                    // 同时刷新地图上的交通流量图层
                    if (mTrafficLayer != null) {
                        mTrafficLayer.refresh();
                    }
                    break;
                case Event.FAILURE:
                    showTip((String) event.getValue("default"));
                    break;
            }
        } else if (event.getSubject().compareToIgnoreCase("TRAFFIC_CONTROL.CHECK") == 0) {
            switch (event.getStatus()) {
                case Event.BEGIN:
                    mProgress.setVisibility(View.VISIBLE);
                    break;
                case Event.SUCCESS:
                    // "limited_level" is an Integer. Levels other than 0, 1 and 2 keep the blue
                    // background with the white icon.
                    int limitedLevel = (Integer) event.getValue("limited_level");
                    String limitMsg = (String) event.getValue("msg");
                    FloatingActionButton quickLimitInfoBtn = (FloatingActionButton) findViewById(R.id.quick_limitinfo_button);
                    int limitedColor = R.color.blue_A200;
                    int limitedIcon = R.drawable.ic_restriction_white;
                    switch (limitedLevel) {
                        case 0:
                            limitedColor = R.color.blue_A200;
                            limitedIcon = R.drawable.ic_restriction_white;
                            break;
                        case 1:
                            limitedColor = R.color.yellow_300;
                            limitedIcon = R.drawable.ic_restriction_black;
                            break;
                        case 2:
                            limitedColor = R.color.red_300;
                            limitedIcon = R.drawable.ic_restriction_white;
                            break;
                    }
                    quickLimitInfoBtn.setColorNormalResId(limitedColor);
                    quickLimitInfoBtn.setIcon(limitedIcon);
                    // 如果限行级别变化了，播报消息
                    if (mLastLimitedLevel != limitedLevel) {
                        SpeechMessage msg = new SpeechMessage(limitMsg, limitMsg, limitedColor, R.color.traffic_control_banner_text);
                        if (!StringUtils.isEmpty(msg.getSpeechText())) {
                            try {
                                mSpeaker.speak(msg);
                            } catch (IOException e) {
                                showTip("无法播报限行信息：" + e.getMessage());
                                Log.e(TAG, "无法播报限行信息：" + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                    mLastLimitedLevel = limitedLevel;
                    break;
                case Event.FINISH:
                    mProgress.setVisibility(View.GONE);
                    break;
                case Event.FAILURE:
                    showTip((String) event.getValue("msg"));
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The Timer is cancelled so no scheduled refresh runs after the map is recycled. The alarm
        // and the polling service are stopped so nothing restarts after the screen is gone.
        super.onDestroy();

        mTrafficRefreshTimer.cancel();

        // 回收MapView
        mMap.recycle();
        // Nulled after recycle so the released MapView is not reused through this field.
        mMap=null;

        // 取消定时刷新的任务
        alarmManager.cancel(alarmIntent);

        // 关闭轮询服务
        PollingUtils.stopPollingService(this, TrafficControlService.class, TrafficControlService.ACTION);

        // 解除Event服务
        EventBus.getDefault().unregister(this);

        // Terminate messages
        Crouton.cancelAllCroutons();

        // 取消检查限行状态
        stopCheckTrafficControl();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMap.pause();
        // The location display is paused only if it was ever started. Before INITIALIZED,
        // mLocService is still null.
        if (mLocService != null && mLocService.isStarted()) {
            mLocService.pause();
        }

        // 退出应用前，保存当前的地图位置和缩放比例
        if (mMap.getCenter() != null) {
            SharedPreferences pref = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("center_x", Double.toString(mMap.getCenter().getX()));
            editor.putString("center_y", Double.toString(mMap.getCenter().getY()));
            editor.putString("scale", Double.toString(mMap.getScale()));
            editor.apply();
        }

        // The shake-to-feedback listener is unregistered while the screen is paused.
        PgyFeedbackShakeManager.unregister();
    }


    @Override
    protected void onResume() {
        super.onResume();
        mMap.unpause();
        // Location updates resume only if they were started before the pause.
        if (mLocService!=null && mLocService.isStarted()) {
            mLocService.resume();
        }

        FlowerCollector.onEvent(this, "main_map");
    }

    /**
     * The expressway basemap is copied from raw resources only when its file is missing, with no
     * version check. The full basemap is copied when forced, when missing, or when the stored
     * version is below the bundled one. Tablets copy a different raw resource.
     */
    private void checkAndInitOfflineMapFile(boolean forceReinit) {
        // 如果底图文件不在，从自带资源中拷贝
        // 初始化分阶段判断版本决定是否升级老版本的地图
        File basemapFile = new File(mBaseLayerFilename);
        File basemapExpressFile = new File(mBaseLayerForExpressFilename);

        if (!basemapExpressFile.exists()) {
            try {
                InputStream is = getResources().openRawResource(R.raw.basemap_for_express);
                OutputStream os = new FileOutputStream(basemapExpressFile);
                byte[] data = new byte[is.available()];
                is.read(data);
                os.write(data);
                is.close();
                os.close();
                Log.i(TAG, "成功建立离线高架底图文件");
            } catch (IOException e) {
                Log.e(TAG, "无法读取初始离线高架底图文件");
                Log.e(TAG, e.getMessage());
            }
        }

        // Missing means 0, so a first install always falls into the copy branch.
        int currentVer = Utils.getIntFromSharedPrefs(BASEMAP_VERSION_KEY_IN_PREF, 0);

        if (!forceReinit && basemapFile.exists() && BASEMAP_IN_PACKAGE_VER <= currentVer) {
            Log.i(TAG, "离线全网底图文件已经存在");
        } else {
            try {
                InputStream is = getResources().openRawResource(mIsTabletSize ? R.raw.tablet_basemap : R.raw.basemap);
                OutputStream os = new FileOutputStream(basemapFile);
                byte[] data = new byte[is.available()];
                is.read(data);
                os.write(data);
                is.close();
                os.close();
                // The version is stored only after the copy succeeds. On IOException it stays as
                // it was, so the next start tries the copy again.
                Utils.putIntIntoSharedPrefs(BASEMAP_VERSION_KEY_IN_PREF, BASEMAP_IN_PACKAGE_VER);
                Log.i(TAG, String.format("成功更新离线全网底图文件到包中版本：%d", BASEMAP_IN_PACKAGE_VER));
            } catch (IOException e) {
                Log.e(TAG, "无法读取初始全网底图文件");
                Log.e(TAG, e.getMessage());
            }
        }

    }

    /**
     * Order matters: the dialog opens first, the bundled files are ensured, the listeners are set,
     * test files may override the paths, and then the layers are built, set visible or hidden, and
     * added. The first refresh ends this setup.
     */
    private void initMap() {
        // 显示进度对话框
        pd = ProgressDialog.show(this, "数据加载", getString(R.string.prompt_loading_map_data));

        // 如果底图文件不在，从自带资源中拷贝
        checkAndInitOfflineMapFile(false);

        // Add listener to detect any pan events and cancel following
        mMap.setOnPanListener(new OnPanListener() {
            @Override
            public void prePointerMove(float fromX, float fromY, float toX, float toY) {

            }

            @Override
            public void postPointerMove(float fromX, float fromY, float toX, float toY) {
                // Any drag ends follow mode and updates the district index for the new centre.
                exitFollowMode();
                showCenterTrafficIndex();
            }

            @Override
            public void prePointerUp(float fromX, float fromY, float toX, float toY) {

            }

            @Override
            public void postPointerUp(float fromX, float fromY, float toX, float toY) {

            }

        });

        // Set event listeners
        mMap.setOnStatusChangedListener(new OnStatusChangedListener() {
            private static final long serialVersionUID = 1L;

            public void onStatusChanged(Object source, STATUS status) {
                // This listener fires for status changes of the map and of its layers, not only
                // for initialization. The location setup and the traffic-layer check are guarded
                // to the map's INITIALIZED event, but the dialog dismissal below runs on every
                // event.
                if (source == mMap && status == STATUS.INITIALIZED) {
                    // Set up LocationDisplayManager and listeners
                    mLocService = mMap.getLocationDisplayManager();
                    // LOCATION auto-pan recentres on fixes. The listener below also recentres, but
                    // only while mInFollowMode is true.
                    mLocService.setAutoPanMode(LocationDisplayManager.AutoPanMode.LOCATION);
                    // Tablets replace the default, heading and course symbols. If building a
                    // symbol fails, the error is logged and the remaining symbols are not set.
                    if (mIsTabletSize) {
                        try {
                            mLocService.setDefaultSymbol(
                                    new PictureMarkerSymbol(ContextCompat.getDrawable(mContext, R.drawable.location_display)));
                            mLocService.setHeadingSymbol(
                                    new PictureMarkerSymbol(ContextCompat.getDrawable(mContext, R.drawable.location_display_heading)));
                            mLocService.setCourseSymbol(
                                    new PictureMarkerSymbol(ContextCompat.getDrawable(mContext, R.drawable.location_display_course)));
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                    mLocService.setLocationListener(new LocationListener() {

                        @Override
                        public void onLocationChanged(Location loc) {
                            if (mInFollowMode) {
                                Point p = new Point(loc.getLongitude(), loc.getLatitude());

                                // 仅在当前的地图范围内进行跟随式定位
                                if (mMap.getMaxExtent().contains(p)) {
                                    mMap.centerAt(p, true);
                                    showCenterTrafficIndex();

                                    if (!mLocateMessageShowed) {
                                        // The extent's geodesic length in kilometres is shown with
                                        // two decimals. For example, 12.3456 shows as "12.35".
                                        showTip(getString(R.string.msg_gps_turned_on) + "，显示范围大约为"
                                                + String.format("%1$.2f", GeometryEngine.geodesicLength(mMap.getExtent(), mMap.getSpatialReference(), (LinearUnit) Unit.create(LinearUnit.Code.KILOMETER)))
                                                + "公里");
                                        mLocateMessageShowed = true;
                                    }
                                } else if (!mLocateMessageShowed) {
                                    showTip(getResources().getString(R.string.msg_gps_out_of_range));
                                    mLocateMessageShowed = true;
                                }
                            }
                        }

                        @Override
                        public void onProviderDisabled(String provider) {
                            Log.i(TAG, String.format("位置服务提供者%s停止服务", provider));
                        }

                        @Override
                        public void onProviderEnabled(String provider) {
                            Log.i(TAG, String.format("位置服务提供者%s开启服务", provider));
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                            // Only OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE show a tip.
                            // AVAILABLE is ignored.
                            switch (status) {
                                case LocationProvider.OUT_OF_SERVICE:
                                    showTip(getResources().getString(R.string.msg_gps_out_of_service));
                                    break;
                                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                                    showTip(getResources().getString(R.string.msg_gps_not_available));
                                    break;
                            }
                        }
                    });

                    // The locate menu item appears only once the map is ready, because clicking it
                    // dereferences mLocService.
                    mSwitchLocationMode.setVisible(true);

                    // Zoom to where the map was left on the last exit, else to Hangzhou
                    SharedPreferences pref = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
                    // Each saved string falls back to its initial constant, so a first run opens
                    // at INITIAL_X, INITIAL_Y and INITIAL_SCALE.
                    mMap.zoomToScale(new Point(Double.parseDouble(pref.getString("center_x", Double.toString(INITIAL_X))),
                                    Double.parseDouble(pref.getString("center_y", Double.toString(INITIAL_Y)))),
                            Double.parseDouble(pref.getString("scale", Double.toString(INITIAL_SCALE))));
                }

                // Traffic Layer 打开，自动打开GPS
                if (source == mMap && status == STATUS.INITIALIZED && mTrafficLayer.isVisible()) {
                    handleLocateButtonClick();
                }

                // 关闭进度对话框
                pd.dismiss();
            }

        });

        /**
         * 测试用户程序，检查下载目录下是否有需要测试的文件，例如新的底图文件
         */
        File downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File basemapFileDemo = new File(downloadPath, "HzRealtimeTraffic/" + BASEMAP_FILENAME);
        if (basemapFileDemo.exists()) {
            // mBaseLayerFilename指向新的底图文件
            mUseDemoBasefile = true;
            mBaseLayerFilename = basemapFileDemo.toString();
            Log.i(TAG, String.format("----------> %s下存在测试用底图文件，忽略app自带底图和网络版本底图",downloadPath.toString()));
        }
        File basemapExpressFileDemo = new File(downloadPath, "HzRealtimeTraffic/" + BASEMAP_EXPRESS_FILENAME);
        if (basemapExpressFileDemo.exists()) {
            // mBaseLayerForExpressFilename指向新的底图文件
            mBaseLayerForExpressFilename = basemapExpressFileDemo.toString();
            Log.i(TAG, String.format("----------> %s下存在测试用高架底图文件，忽略app自带底图和网络版本底图",downloadPath.toString()));
        }

        // 首先显示本地的底图的缓存文件
        mBaseLayer = new ArcGISLocalTiledLayer(mBaseLayerFilename);
        mBaseLayerForExpress = new ArcGISLocalTiledLayer(mBaseLayerForExpressFilename);
        mTrafficLayer = new ArcGISDynamicMapServiceLayer(getString(R.string.map_traffic_url));

        mLayerExpress = new ArcGISDynamicMapServiceLayer(getString(R.string.layer_express));

        mLayerGas = new ArcGISDynamicMapServiceLayer(getString(R.string.layer_gas_station));
        // Gas and detection visibility come from the same preferences the toggles write,
        // defaulting to hidden.
        mLayerGas.setVisible(Utils.getBooleanFromSharedPrefs(LAYER_TOGGLE_GAS, false));

        mLayerDetection = new ArcGISDynamicMapServiceLayer(getString(R.string.layer_detect_station));
        mLayerDetection.setVisible(Utils.getBooleanFromSharedPrefs(LAYER_TOGGLE_DETECT, false));

        mMap.setMapBackground(ContextCompat.getColor(mContext, R.color.mapview_background),
                ContextCompat.getColor(mContext, R.color.mapview_background), 0f, 0f);

        // 高架图层切换按钮
        FloatingActionButton quickExpressSwitch = (FloatingActionButton) findViewById(R.id.express_layer_button);
        // Called with flagInitial true, so no refresh runs here. The layers are not yet added to
        // the map and the Timer does not exist yet.
        switchLayerExpress(quickExpressSwitch, Utils.getBooleanFromSharedPrefs(LAYER_TOGGLE_EXPRESS, false), true);
        quickExpressSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current state is read from the preference rather than the layer, then
                // inverted and passed on.
                boolean flagShowExpress = !Utils.getBooleanFromSharedPrefs(LAYER_TOGGLE_EXPRESS, false);
                switchLayerExpress(quickExpressSwitch, flagShowExpress, false);
            }
        });

        // Layers are added bottom to top: the two basemaps, then traffic, expressway, gas and
        // detection.
        mMap.addLayer(mBaseLayer);
        mMap.addLayer(mBaseLayerForExpress);
        mMap.addLayer(mTrafficLayer);
        mMap.addLayer(mLayerExpress);
        mMap.addLayer(mLayerGas);
        mMap.addLayer(mLayerDetection);

        // Sets the toggle buttons' look and listeners. The gas and detection layers above already
        // have their visibility.
        initLayerToggler();

        // The Timer must exist before refreshTrafficLayer. Passing false skips an immediate
        // refresh and only schedules one in 60 seconds.
        mTrafficRefreshTimer = new Timer();
        refreshTrafficLayer(false);
    }

    private void handleLocateButtonClick() {

        // Does nothing beyond showing the settings dialog when neither GPS nor network location is
        // enabled. The user has to tap locate again after enabling one.
        if (checkGpsSettings()) {
            mInFollowMode=true;
            mSwitchLocationMode.setIcon(R.drawable.device_access_location_on);
            mSwitchGpsOff.setVisible(true);

            // start is used the first time and resume after a pause from turnOffGps or onPause.
            if (!mLocService.isStarted()) {
                mLocService.start();
            }
            else {
                mLocService.resume();
            }
            // The screen is kept on only while following. exitFollowMode clears the flag.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void turnOffGps() {
        // Pauses the updates without stopping them, so a later locate click resumes instead of
        // starting again.
        mLocService.pause();
        mSwitchLocationMode.setIcon(R.drawable.device_access_location_off);
        mSwitchGpsOff.setVisible(false);
        exitFollowMode();
    }

    /**
     * Does nothing when not following, so panning an idle map shows no tip and leaves the window
     * flags alone.
     */
    private void exitFollowMode() {
        if (mInFollowMode) {
            mInFollowMode=false;
            mLocateMessageShowed=false;
            showTip(getResources().getString(R.string.msg_gps_out_of_follow));

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private boolean checkGpsSettings() {

        Context context = getApplicationContext();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled=false, network_enabled=false;

        if (lm==null) {
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        // A provider that throws is treated as disabled, so the result is true only if
        // isProviderEnabled returned true for GPS or network.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception e) {}

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception e) {}

        if(!gps_enabled && !network_enabled){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.gps_not_enabled);
            builder.setMessage(R.string.open_location_settings);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
            return false;
        }
        return true;
    }

    /**
     * Shows the index of the first district whose box holds the map centre.
     */
    private void showCenterTrafficIndex() {
        // The centre is null before the map has initialized, so a pan that early does nothing.
        Point center = mMap.getCenter();
        if (center == null) {
            return;
        }
        for (String[] district : mDistrictsWithDimension) {
            if (isPointInDistrict(center, district)) {
                setRegionIndex(Integer.parseInt(district[1]));
                break;
            }
        }
    }

    /**
     * All four bounds are inclusive. With box (120.0, 30.2) to (120.2, 30.4), the point (120.2,
     * 30.3) counts as inside. Every call parses the bounds from strings again.
     */
    private boolean isPointInDistrict(Point p, String[] dimensions) {
        boolean result = false;
        if (Double.parseDouble(dimensions[2]) <= p.getX() && Double.parseDouble(dimensions[4]) >= p.getX() &&
                Double.parseDouble(dimensions[3]) <= p.getY() && Double.parseDouble(dimensions[5]) >= p.getY())
            result = true;
        return result;
    }

    private void setRegionIndex(int regionCode) {
        // 当前区域代码无效，或者改变时，设置区域指数信息
        if (mRegionCode < 0 || (mRegionCode >= 0 && mRegionCode != regionCode)) {
            // The code is stored before the request, so if the request fails, the display keeps
            // the old district until the centre moves to another one.
            mRegionCode = regionCode;

            String url = getString(R.string.region_jam_index_url);
            mProgress.setVisibility(View.VISIBLE);

            // 获取数据
            JamRestClient.get(url, new JsonHttpResponseHandler() {

                @Override
                public void onFinish() {
                    mProgress.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray ds) {
                    // Formats to one decimal with a '.' separator regardless of device locale,
                    // then parses back. For example, 3.456 becomes "3.5" and then 3.5.
                    DecimalFormat df = new DecimalFormat("##.0", DecimalFormatSymbols.getInstance(Locale.US));
                    JSONObject o;
                    try {
                        for (int i = 0; i < ds.length(); i++) {
                            o = ds.getJSONObject(i);
                            int _regionCode = o.getInt("net_code");
                            // Compares against the field at response time, so a response that
                            // arrives after another district was chosen fills in that district's
                            // row.
                            if (_regionCode == mRegionCode) {
                                Double ci = o.getDouble("congest_index");
                                ci = Double.parseDouble(df.format(ci));
                                mRegionIndex.setText(ci.toString());
                                mRegion.setBackgroundColor(Util.getJamIndexColor(ci));
                                mRegion.getBackground().setAlpha(180);
                                mRegionName.setText(o.getString("net_name"));
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        }

    }

    /**
     * Set by the first back press and cleared 2000 ms later by the posted Runnable, so exit needs
     * a second press within two seconds.
     */
    boolean doubleBackToExitPressedOnce = false;
    @Override
    public void onBackPressed() {
        SlidingUpPanelLayout slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // An expanded chart panel is collapsed first, and the exit count is reset.
        if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            doubleBackToExitPressedOnce=false;
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
            } else {
                this.doubleBackToExitPressedOnce = true;
                showTip(getResources().getString(R.string.prompt_exit_application));
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce=false;
                    }
                }, 2000);
            }
        }
    }

    private void downloadMapPack() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(TrafficHud.this);
                builder.setTitle(R.string.update_data_usage_title);
                builder.setMessage(R.string.updatemap_data_usage_msg);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        pdDownload = new ProgressDialog(TrafficHud.this);
                        pdDownload.setTitle("离线地图更新");
                        pdDownload.setMessage("离线地图更新下载中...");
                        // A maximum of 1000 makes progress per mille. For example, 12,500,000 of
                        // 50,000,000 bytes gives 1000 * 12,500,000 / 50,000,000 = 250. The product
                        // is computed in long before the int cast.
                        pdDownload.setMax(1000);
                        pdDownload.setCancelable(true);
                        pdDownload.setCanceledOnTouchOutside(false);
                        pdDownload.setIndeterminate(false);
                        pdDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        pdDownload.setOwnerActivity(TrafficHud.this);

                        HttpUtils http = new HttpUtils();
                        // Downloads to the basemap path plus ".zip", so the current basemap file
                        // is untouched until extraction and rename succeed.
                        final HttpHandler handler = http.download(mMapDownloadUrl, mBaseLayerFilename + ".zip", new RequestCallBack<File>() {

                                    @Override
                                    public void onLoading(long total, long current, boolean isUploading) {
                                        LogUtils.e(String.format("离线地图下载中：%d/%d", total, current));
                                        pdDownload.setProgress((int) (pdDownload.getMax() * current / total));
                                    }

                                    @Override
                                    public void onSuccess(ResponseInfo<File> responseInfo) {
                                        pdDownload.setMessage("离线地图下载完成，解压中...");
                                        // Extraction cannot be cancelled. Cancelling is only wired
                                        // to aborting the HTTP download.
                                        pdDownload.setCancelable(false);

                                        String source = mBaseLayerFilename + ".zip";
                                        String destination = getExternalFilesDir(null) + "/";
                                        try {
                                            ZipFile zipFile = new ZipFile(source);
                                            // The password is set only for encrypted archives.
                                            // Plain archives extract without one.
                                            if (zipFile.isEncrypted()) {
                                                zipFile.setPassword(BASEMAP_ZIP_PASSWORD);
                                            }
                                            // Every entry is checked before anything is extracted,
                                            // so one bad entry aborts the whole unzip into the
                                            // fallback branch.
                                            checkZipEntries(zipFile, destination);
                                            zipFile.extractAll(destination);

                                            File zipSrc = new File(source);
                                            zipSrc.delete();

                                            // Assumes the archive holds one file named after the
                                            // last URL segment minus its four-character ".zip"
                                            // suffix. The leading slash is kept. Example:
                                            // ".../maps/basemap.tpk.zip" gives "/basemap.tpk", and
                                            // new File(destination, "/basemap.tpk") still resolves
                                            // inside destination. That file is then renamed onto
                                            // the basemap path. A failed rename takes the
                                            // ZipException branch below.
                                            String basemapName = mMapDownloadUrl.substring(mMapDownloadUrl.lastIndexOf("/"), mMapDownloadUrl.length()-4);
                                            File newBasemap = new File(destination, basemapName);
                                            if (!newBasemap.renameTo(new File(mBaseLayerFilename))) {
                                                throw new ZipException("无法用解压的文件替换底图：" + newBasemap);
                                            }

                                            // The server version is saved only after the rename,
                                            // so a failed unzip leaves the old stored version for
                                            // the fallback to overwrite.
                                            Utils.putIntIntoSharedPrefs(BASEMAP_VERSION_KEY_IN_PREF, mMapServerVer);

                                            // 重新装载离线地图
                                            reloadBaseLayer();

                                            pdDownload.dismiss();

                                            showTip(String.format("成功更新离线地图到版本v%d", mMapServerVer));

                                        } catch (ZipException e) {
                                            // 恢复到初始化的地图
                                            checkAndInitOfflineMapFile(true);
                                            reloadBaseLayer();

                                            LogUtils.e(String.format("离线地图解压失败，恢复到原始版本：\n%s", e.getMessage()));
                                            pdDownload.dismiss();
                                            showTip("地图解压失败");
                                        }

                                    }

                                    @Override
                                    public void onFailure(HttpException error, String msg) {
                                        // On a download failure the progress dialog closes and the
                                        // basemap and stored version are left as they were.
                                        pdDownload.dismiss();
                                        showTip("地图更新失败");
                                        LogUtils.e(String.format("离线地图更新失败：\n%s", msg));
                                    }
                                }
                        );

                        pdDownload.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the dialog, by back press only since outside touches
                                // are disabled, aborts the HTTP transfer.
                                handler.cancel();
                            }
                        });

                        pdDownload.show();
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.create().show();
            }
        });
    }

    /**
     * Rejects any archive entry whose canonical path escapes the destination. The separator is
     * appended so a sibling such as "files2" is not accepted as a prefix of "files". For example,
     * "../x" under "/a/files" becomes "/a/x", which fails the check.
     */
    private static void checkZipEntries(ZipFile zipFile, String destination) throws ZipException {
        try {
            String basePath = new File(destination).getCanonicalPath() + File.separator;
            for (Object header : zipFile.getFileHeaders()) {
                String name = ((FileHeader) header).getFileName();
                String entryPath = new File(destination, name).getCanonicalPath();
                if (!entryPath.startsWith(basePath)) {
                    throw new ZipException("压缩包中的条目超出解压目录：" + name);
                }
            }
        } catch (IOException e) {
            // Errors while resolving paths become ZipException so the caller's single fallback
            // branch handles them.
            throw new ZipException(e.getMessage());
        }
    }

    private void reloadBaseLayer() {
        mBaseLayer.reinitializeLayer(mBaseLayerFilename);
        // recreate rebuilds the activity, which runs onCreate and the menu setup again, and with
        // them initMap on the replaced file.
        recreate();
    }

    @Override
    public void onAsyncStarted() {
    }

    @Override
    public void onAsyncFinished() {

    }

    /**
     * On is a dark blue button with a white eye. Off is a white button with a blue slashed eye.
     */
    private void setTogglerState(FloatingActionButton toggler, boolean newState) {
        if (newState) {
            toggler.setColorNormal(ContextCompat.getColor(mContext, R.color.light_blue_800));
            toggler.setIconDrawable(Utils.fixIconFontDrawable(
                    new IconDrawable(this, Iconify.IconValue.fa_eye).colorRes(R.color.white).actionBarSize()
            ));
        } else {
            toggler.setColorNormal(ContextCompat.getColor(mContext, R.color.white));
            toggler.setIconDrawable(Utils.fixIconFontDrawable(
                    new IconDrawable(this, Iconify.IconValue.fa_eye_slash).colorRes(R.color.light_blue_800).actionBarSize()
            ));
        }
    }

    private void initLayerToggler() {
        // One listener serves all three toggles. The new state is the stored preference inverted,
        // written back, and shown. The park case has no map layer.
        View.OnClickListener toggleHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.layer_toggle_gas:
                        boolean currentState = Utils.getBooleanFromSharedPrefs(LAYER_TOGGLE_GAS, false);
                        mLayerGas.setVisible(!currentState);
                        Utils.putBooleanIntoSharedPrefs(LAYER_TOGGLE_GAS, !currentState);
                        setTogglerState((FloatingActionButton) v, !currentState);
                        break;
                    case R.id.layer_toggle_detect:
                        currentState = Utils.getBooleanFromSharedPrefs(LAYER_TOGGLE_DETECT, false);
                        mLayerDetection.setVisible(!currentState);
                        Utils.putBooleanIntoSharedPrefs(LAYER_TOGGLE_DETECT, !currentState);
                        setTogglerState((FloatingActionButton) v, !currentState);
                        break;
                    case R.id.layer_toggle_park:
                        currentState = Utils.getBooleanFromSharedPrefs(LAYER_TOGGLE_PARK, false);
                        Utils.putBooleanIntoSharedPrefs(LAYER_TOGGLE_PARK, !currentState);
                        setTogglerState((FloatingActionButton) v, !currentState);
                        break;
                }
            }
        };

        FloatingActionButton togglePark = (FloatingActionButton) findViewById(R.id.layer_toggle_park);
        FloatingActionButton toggleGas = (FloatingActionButton) findViewById(R.id.layer_toggle_gas);
        FloatingActionButton toggleDetect = (FloatingActionButton) findViewById(R.id.layer_toggle_detect);

        togglePark.setOnClickListener(toggleHandler);
        toggleGas.setOnClickListener(toggleHandler);
        toggleDetect.setOnClickListener(toggleHandler);

        // The buttons' initial look comes from the same preferences the layers' visibility came
        // from in initMap.
        setTogglerState(togglePark, Utils.getBooleanFromSharedPrefs(LAYER_TOGGLE_PARK, false));
        setTogglerState(toggleGas, Utils.getBooleanFromSharedPrefs(LAYER_TOGGLE_GAS, false));
        setTogglerState(toggleDetect, Utils.getBooleanFromSharedPrefs(LAYER_TOGGLE_DETECT, false));
    }

    /**
     * Only icons are set here. No click listeners are attached to these buttons in this method.
     */
    private void initChartButtons() {
        FloatingActionButton btnTrafficIndex = (FloatingActionButton) findViewById(R.id.a_traffic_index);
        FloatingActionButton btnJamIndex = (FloatingActionButton) findViewById(R.id.a_jam_index);
        FloatingActionButton btnRegionIndex = (FloatingActionButton) findViewById(R.id.a_region_index);
        FloatingActionButton btnRoadSpeed = (FloatingActionButton) findViewById(R.id.a_road_speed);

        btnTrafficIndex.setIconDrawable(Utils.fixIconFontDrawable(
                new IconDrawable(this, Iconify.IconValue.fa_pie_chart).colorRes(R.color.white).actionBarSize()
        ));
        btnJamIndex.setIconDrawable(Utils.fixIconFontDrawable(
                new IconDrawable(this, Iconify.IconValue.fa_area_chart).colorRes(R.color.white).actionBarSize()
        ));
        btnRegionIndex.setIconDrawable(Utils.fixIconFontDrawable(
                new IconDrawable(this, Iconify.IconValue.fa_th_large).colorRes(R.color.white).actionBarSize()
        ));
        btnRoadSpeed.setIconDrawable(Utils.fixIconFontDrawable(
                new IconDrawable(this, Iconify.IconValue.fa_list).colorRes(R.color.white).actionBarSize()
        ));
    }

    /**
     * Posts to the UI thread, so Timer, network and update callbacks can call it directly. The
     * shared Toast is updated and shown again.
     */
    public void showTip(final String tip) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTip.setText(tip);
                mTip.show();
            }
        });
    }

    private void showWechatCode() {
        WechatCodeDialogFragment wechatDialog = new WechatCodeDialogFragment();
        wechatDialog.show(getFragmentManager(), "wechat_dialog");
    }

    private void showPlateInputDialog() {

        String plateNum = Utils.getStringFromSharedPrefs(PREF_PLATE_NUM, "");

        // The stored plate is pre-filled so it can be edited or cleared.
        new MaterialDialog.Builder(this).title("输入车牌号码以获取限行通知")
                .content("请输入正确的车牌号码，以便我们为您提供准确的限行通知。")
                .input("车牌号码", plateNum, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        Log.d(TAG, "输入的车牌号码是：" + input.toString());
                        String plateNum = input.toString();
                        // An empty input skips validation and is saved, which clears the plate. A
                        // non-empty plate must be seven characters: one CJK character, then a
                        // letter or '_', then five letters, digits or '_'.
                        if (!TextUtils.isEmpty(plateNum)) {
                            String carnumRegex = "^[\\u4e00-\\u9fa5][A-Z_a-z][A-Z_a-z_0-9]{5}$";
                            if (!plateNum.matches(carnumRegex)) {
                                showTip("输入车牌号码格式有误,请重新输入");
                                return;
                            }
                        }

                        Utils.putStringIntoSharedPrefs(PREF_PLATE_NUM, input.toString());

                        // 复位最后一次的限行警告状态
                        mLastLimitedLevel = -1;

                        // 重启检查限行状态
                        stopCheckTrafficControl();
                        startCheckTrafficControl();
                    }
                }).show();
    }

    private void manualUpdateApp() {
        // Runs the update manager's check with updateListener. It is called from menu creation and
        // from the force-update item.
        mUpdManager.autoUpdate(this, updateListener);
    }

    private IFlytekUpdateListener updateListener = new IFlytekUpdateListener() {
        @Override
        public void onResult(int errorcode, final UpdateInfo result) {
            // Error code 0 with a result is success. Any other code, or a null result, shows the
            // code in a tip.
            if (errorcode == 0 && null != result) {
                if (result.getUpdateType() == UpdateType.NoNeed) { //无需更新
                    showTip("已经是最新版本！");
                    Log.i(TAG, "无需更新app版本");
                } else {
                    // On mobile data the user must confirm before the update dialog opens. On
                    // Wi-Fi it opens directly.
                    if (!isWifi(mContext)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(TrafficHud.this);
                                builder.setTitle(R.string.update_data_usage_title);
                                builder.setMessage(R.string.update_data_usage_msg);
                                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Log.i(TAG, "当前使用数据网络，用户确定更新至版本: " + result.getUpdateVersion());
                                        mUpdManager.showUpdateInfo(TrafficHud.this, result);
                                    }
                                });
                                builder.setNegativeButton(R.string.cancel, null);
                                builder.create().show();
                            }
                        });
                    } else {
                        Log.i(TAG, "当前使用WIFI网络，更新至版本: " + result.getUpdateVersion());
                        mUpdManager.showUpdateInfo(TrafficHud.this, result);
                    }
                }
            } else {
                // 返回错误码，表示出现错误
                Log.i(TAG, "无法更新版本: " + errorcode);
                showTip("请求更新失败！\n" + "更新错误码：" + errorcode);
            }
        }
    };

    private void handleFeedback() {
        // Uses the same placeholder swap as sharing, around opening the feedback screen, then
        // restores the live map.
        getWindow().getDecorView();
        ImageView fakeMapView = (ImageView) findViewById(R.id.fake_mapview_for_screenshot);
        fakeMapView.setImageBitmap(getMapviewBitmap(mMap));
        mMap.setVisibility(View.INVISIBLE);
        PgyFeedback.getInstance().showActivity(mContext);
        fakeMapView.setImageBitmap(null);
        mMap.setVisibility(View.VISIBLE);
    }

    private void showRestrictsViewDialog(Context context) {
        Intent intent = new Intent(context, RestrictInfoActivity.class);
        context.startActivity(intent);
    }

    /**
     * With no plate, the button turns grey and the menu shows the default title. Polling starts
     * either way with an interval argument of 300.
     */
    private void startCheckTrafficControl() {
        String plateNum = Utils.getStringFromSharedPrefs(PREF_PLATE_NUM, "");
        FloatingActionButton quickLimitInfoBtn = (FloatingActionButton) findViewById(R.id.quick_limitinfo_button);
        if (plateNum.isEmpty()) {
            mPlateNum.setTitle(R.string.action_input_plate);
            quickLimitInfoBtn.setColorNormalResId(R.color.blue_grey_300);
            quickLimitInfoBtn.setColorPressedResId(R.color.blue_grey_600);
            quickLimitInfoBtn.setIcon(R.drawable.ic_restriction_white);
        } else {
            mPlateNum.setTitle("车牌：" + plateNum);
        }

        // 启动定时服务，查看限行状态
        PollingUtils.startPollingService(this, 300, TrafficControlService.class, TrafficControlService.ACTION);
    }

    private void stopCheckTrafficControl() {
        // 关闭轮询服务
        PollingUtils.stopPollingService(this, TrafficControlService.class, TrafficControlService.ACTION);
    }

    private void switchLayerExpress(FloatingActionButton quickExpressSwitch, boolean flagShowExpress, boolean flagInitial) {
        // The preference is saved first, so the express button's next click reads this state.
        Utils.putBooleanIntoSharedPrefs(LAYER_TOGGLE_EXPRESS, flagShowExpress);
        quickExpressSwitch.setIcon(flagShowExpress ? R.drawable.ic_layer_allnet : R.drawable.ic_layer_express);

        Log.i(TAG, String.format(">>>> 高架图层显示状态 ==== %b", flagShowExpress));

        // Expressway mode shows the expressway basemap and traffic layer and hides the
        // full-network pair. The button icon shows the mode a tap switches to.
        mTrafficLayer.setVisible(!flagShowExpress);
        mBaseLayer.setVisible(!flagShowExpress);
        mLayerExpress.setVisible(flagShowExpress);
        mBaseLayerForExpress.setVisible(flagShowExpress);
        if (!flagInitial) {
            refreshTrafficLayer(true);
        }
    }

    /**
     * Refreshes only the visible traffic layers, then schedules itself again 60000 ms later on the
     * Timer thread, so the chain runs until the Timer is cancelled in onDestroy.
     */
    private void refreshTrafficLayer(boolean runNow) {
        if (runNow) {
            if(mTrafficLayer.isVisible()) {
                mTrafficLayer.refresh();
                Log.i(TAG, "全网流量图层刷新");
            }
            if (mLayerExpress.isVisible()) {
                mLayerExpress.refresh();
                Log.i(TAG, "快速路流量图层刷新");
            }
        }

        // 安排新的刷新任务
        mTrafficRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                refreshTrafficLayer(true);
            }
        }, 60000);
    }

    /**
     * True only when an active network exists and its type is Wi-Fi. No active network counts as
     * not Wi-Fi.
     */
    private static boolean isWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null
                && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }
}
