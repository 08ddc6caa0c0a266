/*
 * Shows a Baidu map of nearby help requests as avatar markers, with buttons to sign in, publish,
 * open a list of the visible area, recenter, refresh and open rewards. onCreate asks the view
 * model for the user's unit location (kept in myll), then sets up the map and location client, the
 * buttons, and the screen corner points. getAreaLatLng turns the screen corners into two map
 * coordinates (llL, llR), and loadData sends them to getMatchUpNews and, when that returns
 * nothing, to the paged getMatchDownNews; results go to setInfoPoint, which draws each item as a
 * bitmap marker once its avatar loads. The fields markers, statusChanged, pageIndex,
 * historyStartId and mapFresh are shared by the refresh, map-move and paging paths, and
 * getAreaLatLng must run before loadData because loadData reads llL and llR.
 */
package com.velvatro.com.classnote.woke;

import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.GroundOverlayOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.velvatro.com.classnote.BuildConfig;
import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.data.auth.AuthRestInterceptor;
import com.velvatro.com.classnote.data.woke.auth.WokeTokenStore;
import com.velvatro.com.classnote.entity.Forbidden;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.woke.News;
import com.velvatro.com.classnote.entity.woke.NewsResponse;
import com.velvatro.com.classnote.entity.woke.UnitLocation;
import com.velvatro.com.classnote.picasso.PicassoRoundTransform;
import com.velvatro.com.classnote.utils.CommonUtils;
import com.velvatro.com.classnote.viewmodel.woke.NewsListViewModel;
import com.velvatro.com.classnote.adapter.woke.NewsDetailReplyAdapter;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.OkHttpClient;

import pl.droidsonroids.gif.GifImageView;

/**
 * Map screen for the social feature; the static instance field points at the live activity from
 * the end of onCreate until onDestroy.
 */
public class SocialHomeActivity extends BaseActivity {

    private Button tabActivity;
    private Button tabHelp;
    Button refresh;
    Button back;
    Button publish;
    Button list;
    Button self;
    Button sign;
    ImageView my_reward;
    GifImageView gifRefresh;
    public TextView btn_red;
    /**
     * Id of the last item of the most recently drawn page, sent to getMatchDownNews as the paging
     * cursor; loadData resets it to 0 together with pageIndex.
     */
    int historyStartId = 0;
    /**
     * Page number for getMatchDownNews; starts at 1 and goes up only after a non-empty down page
     * is drawn.
     */
    int pageIndex = 1;
    /**
     * Page size passed to both getMatchUpNews and getMatchDownNews.
     */
    int pageSize = 5;
    /**
     * Read from the "hasReply" intent extra; it decides whether the red badge shows, and becomes
     * false once the reward screen is opened.
     */
    public boolean hasReply;
    /**
     * Set by the map-move start callback so that the next loadData restarts paging from page 1.
     */
    private boolean statusChanged = false;
    /**
     * True while the refresh button is replaced by the animated gif; setInfoPoint or an empty down
     * page swaps them back and clears it.
     */
    private boolean mapFresh = false;
    /**
     * Holds the unit location from the view model first, then each non-505 location fix; the self
     * button, the render callback and the 505 fallback all read it, and it can be null until
     * either arrives.
     */
    private LatLng myll;
    private NewsListViewModel newsListViewModel;
    private ProgressDialog progressDialog;
    Picasso picasso;
    /**
     * Map coordinates of the top-left (llL) and bottom-right (llR) screen corners; llL stays null
     * until the first getAreaLatLng, and the render callback uses that to detect that no load has
     * happened yet.
     */
    private LatLng llL;
    private LatLng llR;
    /**
     * Screen pixel corners set by initPoint, projected to map coordinates by getAreaLatLng.
     */
    private Point ptL;
    private Point ptR;
    /**
     * News item passed in the "center" extra; the first location fix shows it through setNewsPoint
     * and then sets this field back to null.
     */
    private News center;
    private Target newsTarget;

    private BaiduMap mBaiduMap;

    /**
     * 定位相关
     */
    public LocationClient mLocationClient;
    /**
     * Markers added by either drawing path; loadData and setNewsPoint call remove on each entry
     * before drawing new ones.
     */
    private List<Marker> markers = new ArrayList<>();

    private MapView mMapView = null;
    public BDLocationListener myListener = new MyLocationListener();
    /**
     * Lets only the first ordinary location fix move the camera and show the status toast.
     */
    private boolean isFirstLoc = true;//第一次定位标记

    public static SocialHomeActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_home);

        AuthRestInterceptor authRestInterceptor = new AuthRestInterceptor(WokeTokenStore.getInstance().getUserToken().accessToken);
        OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(authRestInterceptor).build();
        // Picasso instance obtained from the adapter's helper; it loads every avatar on this
        // screen.
        picasso = NewsDetailReplyAdapter.obtainPicasso(this);

        newsListViewModel = ViewModelProviders.of(this).get(NewsListViewModel.class);
        // The badge state must be read before initView, which shows or hides btn_red from it.
        hasReply = getIntent().getBooleanExtra("hasReply",false);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            center = (News) bundle.get("center");
        }

        // Requests the location of the user's unit; on success with data it fills myll, which the
        // render callback waits for before the first automatic load.
        newsListViewModel.getUnitLocation(mTokenStore.getUserToken().user.unitId).observe(this, listResource -> {
            if (listResource.status == Status.SUCCESS) {
                if (listResource.data != null) {
                    myll = new LatLng(listResource.data.latitude, listResource.data.longitude);
                }
            }
        });
        // Map, views and corner points are set up in this order; the corner points from initPoint
        // are what getAreaLatLng projects.
        initMap();
        initView();
        initPoint();
        instance = this;
    }

    /**
     * Starts a background thread that waits 4000 ms and then, if no area has been loaded yet and
     * no center item is pending, computes the corners and loads the news itself.
     */
    private void initMark() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(4000);
                    if (llL == null && center == null) {
                        getAreaLatLng();
                        loadData();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The visible area runs from pixel (0,0) to (widthPixels,heightPixels); on a 1080×1920 display
     * ptR becomes (1080,1920).
     */
    private void initPoint() {
        //获取屏幕尺寸，确定可视范围的两个角
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;
        ptL = new Point();
        ptL.x = 0;
        ptL.y = 0;
        ptR = new Point();
        ptR.x = width;
        ptR.y = height;
    }

    private void initView() {
        tabActivity = findViewById(R.id.activity);
        tabHelp = findViewById(R.id.help);
        refresh = findViewById(R.id.refresh);
        back = findViewById(R.id.back);
        publish = findViewById(R.id.publish);
        list = findViewById(R.id.list);
        self = findViewById(R.id.self);
        sign = findViewById(R.id.sign);
        my_reward = findViewById(R.id.my_reward);
        gifRefresh = findViewById(R.id.refresh_gif);
        btn_red = findViewById(R.id.btn_at_red);
        if(hasReply){
            btn_red.setVisibility(View.VISIBLE);
        }else{
            btn_red.setVisibility(View.GONE);
        }
        // The sign-in state comes from the stored token: a signed-in user gets a grey,
        // non-clickable "已签到" button, otherwise a teal clickable "签到".
        if (wTokenStore.getUserToken().is_sign_in) {
            sign.setText("已签到");
            sign.setClickable(false);
            sign.setBackgroundColor(Color.parseColor("#FFBFBFBF"));
        } else {
            sign.setText("签到");
            sign.setClickable(true);
            sign.setBackgroundColor(Color.parseColor("#01A5A6"));
        }

        SocialHomeActivity activity = this;
        tabActivity.setOnClickListener((view) -> {
            startActivity(new Intent(activity, SocialHomeActivityActivity.class));
        });
        // Manual refresh recomputes the visible corners and reloads; the gif stays visible until
        // setInfoPoint runs or the down query returns an empty page.
        refresh.setOnClickListener((view) -> {
            mapFresh = true;
            refresh.setVisibility(View.GONE);
            gifRefresh.setVisibility(View.VISIBLE);
            getAreaLatLng();
            loadData();
        });

        back.setOnClickListener((view) -> {
            finish();
        });

        publish.setOnClickListener((view) -> {
            startActivity(new Intent(activity, SocialPublishAskHelpActivity.class));
        });

        // Recomputes the corners so the list screen gets the area currently on screen as the
        // "left" and "right" extras; overridePendingTransition(0, 0) turns off the transition
        // animation.
        list.setOnClickListener((view) -> {
            getAreaLatLng();
            Intent intent = new Intent(activity, SocialAskHelpActivity.class);
            intent.putExtra("left", llL);
            intent.putExtra("right", llR);
            startActivity(intent);
            overridePendingTransition(0, 0);
        });

        // On success the button takes the signed-in style; on failure the message is parsed as a
        // Forbidden JSON body to show its text, and any exception during that falls back to a
        // generic failure toast.
        sign.setOnClickListener((view) -> {
            newsListViewModel.sign().observe(activity, listResource -> {
                if (listResource.status == Status.SUCCESS) {
                    sign.setText("已签到");
                    sign.setClickable(false);
                    sign.setBackgroundColor(Color.parseColor("#FFBFBFBF"));
                    Toast.makeText(activity, "签到成功！", Toast.LENGTH_SHORT).show();
                } else {
                    String jsonString = listResource.message;
                    try {
                        Forbidden forbidden = new Gson().fromJson(jsonString, Forbidden.class);
                        Toast.makeText(activity, forbidden.message, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(activity, "签到失败！", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        });

        // Animates the camera to myll at zoom 18 and recomputes the corners, without reloading the
        // news.
        self.setOnClickListener((view) -> {
            MapStatus.Builder builder = new MapStatus.Builder();
            builder.target(myll).zoom(18.0f);
            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
            getAreaLatLng();
        });
        // Tells the reward screen whether replies are pending through "showRed" (1 or 0), then
        // hides the badge and clears hasReply.
        my_reward.setOnClickListener((view)->{
            Intent intent = new Intent(activity, SocialRewardActivity.class);
            intent.putExtra("showRed",hasReply?1:0);
            startActivity(intent);
            overridePendingTransition(0, 0);
            btn_red.setVisibility(View.GONE);
            hasReply = false;
        });
    }

    /**
     * Configures the map view, starts the location client, and registers the callbacks that drive
     * the first load and the marker taps.
     */
    private void initMap() {
        mMapView = (MapView) findViewById(R.id.bmapView);
        mMapView.showZoomControls(false);//隐藏缩放控件
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);//普通图层
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        mBaiduMap.setMyLocationEnabled(true);//允许显示定位图层
        /*
         * 定位
         */
        mLocationClient = new LocationClient(getApplicationContext());
        initLocation();
        mLocationClient.registerLocationListener(myListener);
        mLocationClient.start();
        // Once the map has loaded, the shadow ground overlay is added over the whole map.
        mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                setShadow();
            }
        });
        mBaiduMap.setOnMapRenderCallbadk(new BaiduMap.OnMapRenderCallback() {
            @Override
            public void onMapRenderFinished() {
                // The first automatic load waits for the unit location, a finished render, and no
                // earlier load (llL still null). It waits while a single news item passed in as
                // center has not been shown yet.
                if (myll != null && llL == null && center == null) {
                    getAreaLatLng();
                    loadData();
                }
            }
        });

        // Each marker carries its News item in the extra-info bundle under "news"; a tap opens the
        // detail screen for that id and returns true, so the map does no default handling of the
        // tap.
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                News news = (News) marker.getExtraInfo().get("news");
                Intent intent = new Intent(BMapManager.getContext(), SocialNewsDetailActivity.class);
                intent.putExtra("newsId", news.id);
                intent.putExtra("showNickname", true);
                startActivity(intent);
                return true;
            }
        });
        // Of the four callbacks, only the single-argument onMapStatusChangeStart does anything: it
        // marks the map as moved so that paging restarts.
        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
                statusChanged = true;
            }
        });
    }

    /**
     * Asks for high-accuracy fixes every 1000 ms in bd09ll coordinates, matching the map's
     * coordinate system, with address, description and POI data included.
     */
    private void initLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
//可选，设置定位模式，默认高精度
//LocationMode.Hight_Accuracy：高精度；
//LocationMode. Battery_Saving：低功耗；
//LocationMode. Device_Sensors：仅使用设备；
        option.setScanSpan(1000);
//可选，设置发起定位请求的间隔，int类型，单位ms
//如果设置为0，则代表单次定位，即仅定位一次，默认为0
//如果设置非0，需设置1000ms以上才有效
        option.setIsNeedAddress(true);
//可选，设置是否使用地址信息，默认不使用地址
        option.setOpenGps(true);
//可选，设置是否使用gps，默认false
//使用高精度和仅用设备两种定位模式的，参数必须设置为true
        option.setLocationNotify(true);
//可选，设置是否当卫星定位有效时按照1S/1次频率输出卫星定位结果，默认false
        option.setIsNeedLocationDescribe(true);
//可选，设置是否需要位置语义化结果
//可以在BDLocation.getLocationDescribe里得到，结果类似于“在北京天安门附近”
        option.setIsNeedLocationPoiList(true);
//可选，设置是否需要POI结果，可以在BDLocation.getPoiList里得到
        option.setIgnoreKillProcess(false);
//可选，默认false，设置定位SDK内部是否在杀死进程时停止一个线程
        option.setOpenGps(true);        //可选，设置是否使用gps，默认false
        option.setOpenAutoNotifyMode(5 * 1000, 0, 1);
        option.SetIgnoreCacheException(false);//可选，设置是否收集Crash信息，默认收集
        option.setEnableSimulateGps(false);
        mLocationClient.setLocOption(option);
    }

    /**
     * Projects the two screen corners through the current map projection; llL is the top-left
     * (north-west) point and llR the bottom-right (south-east) point of what is on screen.
     */
    private void getAreaLatLng() {
        llL = mBaiduMap.getProjection().fromScreenLocation(ptL);
        llR = mBaiduMap.getProjection().fromScreenLocation(ptR);
    }

    /**
     * Sorts the items from north to south, nudges near-equal latitudes apart, inflates one marker
     * layout per item, and adds a marker only when its avatar loads successfully, so markers show
     * up in load order and an item whose avatar fails gets none.
     */
    private void setInfoPoint(List<News> res) {
        Collections.sort(res, new Comparator<News>() {

            @Override
            public int compare(News news_1, News news_2) {
                if (news_1.latitude > (double) news_2.latitude) {
                    return -1;
                }
                return 1;
            }
        });
        for (int i = 0; i < res.size(); i++) {
            News news = res.get(i);
            // 纬度过近的标记向北错开，避免重叠
            if (i > 0) {
                News n = res.get(i - 1);
                // The nudge compares each item with the previous item after that one may already
                // have moved; for 30.00010, 30.00005 and 30.00000, the second becomes 30.00018,
                // and the third then differs by 0.00018, so it stays where it is.
                if (Math.abs(news.latitude - n.latitude) < 0.00008) {
                    // Push a marker that sits within 0.00008 degrees of latitude of the previous
                    // one to 0.00008 north of it. For example, 30.00000 after 30.00005 becomes
                    // 30.00013.
                    news.latitude = n.latitude + 0.00008;
                }
            }
            LatLng llContent = new LatLng(news.latitude, news.longitude);
            final View markerLayout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.social_map_marker, null);
            TextView mapMarker = markerLayout.findViewById(R.id.map_marker);
            TextView score = markerLayout.findViewById(R.id.score);
            TextView content = markerLayout.findViewById(R.id.content);

            ImageView avatar = markerLayout.findViewById(R.id.avatar);
            // Avatar URL is the API endpoint, then "api/", then the creator's photo path.
            final String photoUrl = BuildConfig.WOKE_API_ENDPOINT + "api/" + news.creator.photo;
            // Creators whose sex is "男" get the male marker background; any other value gets the
            // female one.
            if (news.creator.sex.equals("男")) {
                mapMarker.setBackgroundResource(R.drawable.map_marker_male);
            } else {
                mapMarker.setBackgroundResource(R.drawable.map_marker_female);
            }
            score.setText("+" + news.help_score);
            try {
                // Shows the score in white, padded with non-breaking spaces, followed by the
                // decoded content; if decoding throws, the text stays as inflated.
                content.setText(Html.fromHtml("<font color=#ffffff>&nbsp;+" + news.help_score + "&nbsp;</font>" + CommonUtils.emojiDecode(news.content)));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Loads the rounded avatar into the inflated view; only after that does the whole
            // layout get rendered to a bitmap, so the marker image includes the avatar.
            picasso.load(photoUrl)
                    .transform(new PicassoRoundTransform())
                    .into(avatar, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            avatar.setImageBitmap(((BitmapDrawable) avatar.getDrawable()).getBitmap());
                            BitmapDescriptor mPoint = BitmapDescriptorFactory.fromBitmap(getViewBitmap(markerLayout));
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("news", news);
                            // The anchor puts the marker's point 12.7% in from the left edge at
                            // the bottom of the image; the bundle is what the marker click
                            // listener reads back.
                            OverlayOptions mOption = new MarkerOptions().anchor(0.127f, 1.0f).position(llContent).icon(mPoint).zIndex(9).draggable(true).extraInfo(bundle);
                            Marker marker = (Marker) mBaiduMap.addOverlay(mOption);
                            markers.add(marker);
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
        }
        // Runs as soon as all avatar loads are queued, so the refresh button comes back before
        // every marker is on the map.
        if (mapFresh) {
            gifRefresh.setVisibility(View.GONE);
            refresh.setVisibility(View.VISIBLE);
            mapFresh = false;
        }
    }

    /**
     * Removes the current markers, animates to the given item at zoom 18, and draws that single
     * item with the same layout as setInfoPoint, adding its marker when the avatar bitmap arrives.
     */
    public void setNewsPoint(News news) {
        if (markers.size() > 0) {
            for (Marker mkr : markers) {
                mkr.remove();
            }
        }
        LatLng llContent = new LatLng(news.latitude, news.longitude);
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(llContent).zoom(18.0f);
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

        final View markerLayout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.social_map_marker, null);
        TextView mapMarker = markerLayout.findViewById(R.id.map_marker);
        TextView score = markerLayout.findViewById(R.id.score);
        TextView content = markerLayout.findViewById(R.id.content);

        final ImageView avatar = markerLayout.findViewById(R.id.avatar);
        final String photoUrl = BuildConfig.WOKE_API_ENDPOINT + "api/" + news.creator.photo;
        if (news.creator.sex.equals("男")) {
            mapMarker.setBackgroundResource(R.drawable.map_marker_male);
        } else {
            mapMarker.setBackgroundResource(R.drawable.map_marker_female);
        }
        score.setText("+" + news.help_score);
        try {
            content.setText(Html.fromHtml("<font color=#ffffff>&nbsp;+" + news.help_score + "&nbsp;</font>" + CommonUtils.emojiDecode(news.content)));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Picasso holds targets weakly, so the Target is also kept in a field until the load
        // completes.
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                avatar.setImageBitmap(bitmap);
                BitmapDescriptor mPoint = BitmapDescriptorFactory.fromBitmap(getViewBitmap(markerLayout));
                Bundle bundle = new Bundle();
                bundle.putSerializable("news", news);
                OverlayOptions mOption = new MarkerOptions().anchor(0.127f, 1.0f).position(llContent).icon(mPoint).zIndex(9).draggable(true).extraInfo(bundle);
                Marker marker = (Marker) mBaiduMap.addOverlay(mOption);
                markers.add(marker);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        // The field reference keeps the Target reachable until the bitmap is delivered.
        newsTarget = target;
        picasso.load(photoUrl)
                .transform(new PicassoRoundTransform())
                .into(target);

    }

    /**
     * Covers latitudes -90 to 90 and longitudes -240 to 240, wider than the -180 to 180 world, so
     * the map_shadow image is stretched over the entire map.
     */
    private void setShadow() {
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(new LatLng(90, -240))
                .include(new LatLng(-90, 240))
                .build();
        BitmapDescriptor bdA = BitmapDescriptorFactory.fromResource(R.drawable.map_shadow);
        GroundOverlayOptions ooA = new GroundOverlayOptions().
                positionFromBounds(bounds).
                image(bdA);
        mBaiduMap.addOverlay(ooA);
    }

    /**
     * Measures the detached view with UNSPECIFIED specs so it takes its natural size, lays it out
     * at the origin, and builds the bitmap from its drawing cache.
     */
    private Bitmap getViewBitmap(View view) {
        view.setDrawingCacheEnabled(true);
        view.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        return Bitmap.createBitmap(view.getDrawingCache());
    }

    /**
     * Needs llL and llR to be set. It first asks for up news in the current area; a non-empty
     * result replaces the markers, otherwise it pages through down news with pageIndex and
     * historyStartId. An empty down page shows "没有更多了！", and any failed or null response shows the
     * connection error toast.
     */
    private void loadData() {
        // Both corners go into comma-joined strings, longitude and latitude separately; corners
        // (120.1, 30.3) and (120.2, 30.2) give "120.1,120.2" and "30.3,30.2".
        String longtitude = llL.longitude + "," + llR.longitude;
        String latitude = llL.latitude + "," + llR.latitude;
        // After the map has moved, or while no markers are held, paging starts over at page 1 with
        // cursor 0.
        if (statusChanged || markers.size() == 0) {
            statusChanged = false;
            pageIndex = 1;
            historyStartId = 0;
        }
        SocialHomeActivity activity = this;
        newsListViewModel.getMatchUpNews(pageSize, 3, 0, longtitude, latitude).observe(this, listResource -> {
            if (listResource.status == Status.SUCCESS && listResource.data != null) {
                if (listResource.data.data.size() > 0) {
                    if (markers.size() > 0) {
                        for (Marker mkr : markers) {
                            mkr.remove();
                        }
                    }
                    setInfoPoint(listResource.data.data);
                    // The up path moves the cursor to the last drawn item's id but leaves
                    // pageIndex unchanged.
                    historyStartId = listResource.data.data.get(listResource.data.data.size()-1).id;
                } else {
                    newsListViewModel.getMatchDownNews(3, 0, pageIndex, pageSize, historyStartId, longtitude,latitude).observe(activity, listResource1 -> {
                        if (listResource1.status == Status.SUCCESS && listResource1.data != null) {
                            if (listResource1.data.size() > 0) {
                                if (markers.size() > 0) {
                                    for (Marker mkr : markers) {
                                        mkr.remove();
                                    }
                                }
                                Collections.sort(listResource.data.data, new Comparator<News>() {

                                    @Override
                                    public int compare(News news_1, News news_2) {
                                        if (news_1.latitude > (double) news_2.latitude) {
                                            return -1;
                                        }
                                        return 1;
                                    }
                                });
                                setInfoPoint(listResource1.data);
                                historyStartId = listResource1.data.get(listResource1.data.size()-1).id;
                                // Only a non-empty down page advances the page number, so the next
                                // call with an unchanged map asks for the following page.
                                pageIndex++;
                            } else {
                                // An empty down page also ends the refresh animation, because
                                // setInfoPoint is not called on this path.
                                if (mapFresh) {
                                    gifRefresh.setVisibility(View.GONE);
                                    refresh.setVisibility(View.VISIBLE);
                                    mapFresh = false;
                                }
                                Toast.makeText(activity, "没有更多了！", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(activity, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else {
                Toast.makeText(activity, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns the unit or device location, or null if neither has arrived yet.
     */
    public LatLng CurrentLocation() {
        return myll;
    }

    /*
     * 定位监听
     */
    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            /*
            Location type code(int)
                161	网络定位成功
                61	GPS 定位成功
                66	离线定位结果
                167	服务端定位失败
                63	网络不通
                62	无法获取有效定位
                505	GPS 未打开或未授权时，改用归属单位位置
            */
            if (location.getLocType() != 505) {
                // When a center news item was passed in, the first fix shows that item's marker
                // instead of the user's location; later fixes update the location as usual.
                if (center != null) {
                    setNewsPoint(center);
                    isFirstLoc = false;
                    center = null;
                    return;
                }

                // Draws the location dot with a fixed accuracy circle of 36 and a fixed direction
                // of 100 at the fix's coordinates.
                MyLocationData locData = new MyLocationData.Builder()
                        .accuracy(36.0f)//设置圆圈
                        .direction(100)
                        .latitude(location.getLatitude())
                        .longitude(location.getLongitude())
                        .build();
                // 设置定位数据
                mBaiduMap.setMyLocationData(locData);
                myll = new LatLng(location.getLatitude(), location.getLongitude());

                // Only the first ordinary fix moves the camera to zoom 18 and reports the result:
                // types 61, 161 and 66 show the address, and 167, 63 and 62 show an error hint;
                // other types show no toast.
                if (isFirstLoc) {
                    isFirstLoc = false;
                    MapStatus.Builder builder = new MapStatus.Builder();
                    builder.target(myll).zoom(18.0f);
                    mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                    if (location.getLocType() == 61) {
                        Toast.makeText(SocialHomeActivity.this, location.getAddrStr(), Toast.LENGTH_SHORT).show();
                    } else if (location.getLocType() == 161) {
                        Toast.makeText(SocialHomeActivity.this, location.getAddrStr(), Toast.LENGTH_SHORT).show();
                    } else if (location.getLocType() == 66) {
                        Toast.makeText(SocialHomeActivity.this, location.getAddrStr(), Toast.LENGTH_SHORT).show();
                    } else if (location.getLocType() == 167) {
                        Toast.makeText(SocialHomeActivity.this, "服务器错误，请检查", Toast.LENGTH_SHORT).show();
                    } else if (location.getLocType() == 63) {
                        Toast.makeText(SocialHomeActivity.this, "网络错误，请检查", Toast.LENGTH_SHORT).show();
                    } else if (location.getLocType() == 62) {
                        Toast.makeText(SocialHomeActivity.this, "手机模式错误，请检查是否开启定位", Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (myll != null) {
                // 505 falls back to the unit's place once it has arrived.
                MyLocationData locData = new MyLocationData.Builder()
                        .accuracy(27.0f)//设置圆圈
                        .direction(100)
                        .latitude(myll.latitude)
                        .longitude(myll.longitude)
                        .build();
                mBaiduMap.setMyLocationData(locData);
                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(myll).zoom(18.0f);
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                Toast.makeText(SocialHomeActivity.this, "GPS未打开或未授权，已定位到归属单位位置", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Clears the static reference, stops the location client, turns off the location layer, and
     * destroys the map view before dropping it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
        // 退出时销毁定位
        mLocationClient.stop();
        // 关闭定位图层
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        mMapView = null;
    }

    /**
     * The map view must get the activity's resume and pause calls so that it resumes and pauses
     * rendering with the screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }
}
