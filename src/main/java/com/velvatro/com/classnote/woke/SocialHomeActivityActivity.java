/*
 * Shows a map of nearby posts, each drawn as a marker built from an inflated layout rendered to a
 * bitmap, and keeps the camera on the user's position, the unit location or a post passed in the
 * launch extras. onCreate reads the extras, requests the unit location, wires the buttons, then
 * starts the map and the location client; initView must run before initMap, because initMap reads
 * mMapView. The first map render turns the screen corners into llL/llR bounds through
 * getAreaLatLng, and loadData then fetches posts inside that box, falling back to a paged query
 * when the first query is empty. Map gestures, the markers list and the paging fields are shared
 * between loadData and the listeners, and decide whether paging restarts.
 */
package com.velvatro.com.classnote.woke;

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
import com.velvatro.com.classnote.entity.Forbidden;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.woke.News;
import com.velvatro.com.classnote.picasso.PicassoRoundTransform;
import com.velvatro.com.classnote.utils.CommonUtils;
import com.velvatro.com.classnote.viewmodel.woke.NewsListViewModel;
import com.velvatro.com.classnote.adapter.woke.NewsDetailReplyAdapter;
import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class SocialHomeActivityActivity  extends BaseActivity{


    /**
     * Assigned the current activity at the end of onCreate, so it refers to the most recently
     * created screen.
     */
    public static SocialHomeActivityActivity instance;
    private Picasso picasso;

    /**
     * Id of the last post in the latest non-empty batch, sent as the starting id of the paged
     * query; reset to 0 whenever paging restarts.
     */
    private int historyStartId=0;

    /**
     * Page number for the paged query; starts at 1 and goes up by one after each non-empty paged
     * batch.
     */
    private int pageIndex=1;

    /**
     * Number of posts asked for per request, passed to both queries.
     */
    private int pageSize=5;

    /**
     * Set when a map gesture starts; loadData reads and clears it to restart paging from page 1.
     */
    private boolean statusChanged=false;

    private NewsListViewModel newsListViewModel;

    /**
     * True while a load started by the refresh button is pending; the code that finishes the load
     * uses it to swap the animated GIF back to the button.
     */
    private boolean mapFresh=false;

    /**
     * Comes from the "hasReply" extra and drives the red dot; cleared once the reward screen is
     * opened.
     */
    public boolean hasReply;

    /**
     * Markers added by setInfoPoint and setNewsPoint; existing entries are removed from the map
     * before a new batch is drawn.
     */
    private List<Marker> markers=new ArrayList<>();

    private GifImageView gifRefresh;

    private TextView btn_red;

    /**
     * Top-left screen pixel (0,0); getAreaLatLng projects it to the north-west corner of the
     * visible area.
     */
    private Point ptL;

    private Button self;

    /**
     * Bottom-right screen pixel (width, height) from the display metrics, e.g. (1080,1920); it
     * projects to the south-east corner.
     */
    private Point ptR;

    /**
     * Stays null until getAreaLatLng first runs; the render callback checks for null so that only
     * the first render triggers the initial load.
     */
    private LatLng llL;

    private LatLng llR;
    /**
     * Position used by the locate-me button; written by the unit-location response and by each
     * normal location result, and whichever arrives last wins.
     */
    private LatLng myll;

    private ImageView my_reward;

    private Button tabActivity;

    private Button tabHelp;

    private Button refresh;

    private Button back;

    private Button publish;

    private Button list;

    private Button sign;

    private MapView mMapView = null;

    private BaiduMap mBaiduMap;

    /**
     * Optional post from the "center" extra; the location listener shows it on the first normal
     * location result and then sets it to null.
     */
    private News center;

    /**
     * Held so onDestroy can cancel the avatar load of setNewsPoint.
     */
    private Target centerTarget;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // hasReply is read before initView, because initView uses it to set the red dot's
        // visibility.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_home_activity);
        picasso = NewsDetailReplyAdapter.obtainPicasso(this);
        newsListViewModel = ViewModelProviders.of(this).get(NewsListViewModel.class);
        hasReply=getIntent().getBooleanExtra("hasReply",false);
        Bundle b = getIntent().getExtras();
        if(b!=null){
            // The extra is cast straight to News, so any other type stored under "center" throws
            // here.
            center=(News) b.get("center");
        }
        // Runs asynchronously with the user's unit id; on success it sets myll, which the location
        // listener falls back to for result type 505.
        newsListViewModel.getUnitLocation(mTokenStore.getUserToken().user.unitId).observe(this,usersResource -> {
            if(usersResource.status== Status.SUCCESS&&usersResource.data!=null){
                myll=new LatLng(usersResource.data.latitude,usersResource.data.longitude);
            }
        });
        // initView must come first because initMap reads mMapView; initPoint reads the display
        // size that getAreaLatLng projects later.
        initView();
        initMap();
        initPoint();
        // The shadow overlay is added only once the map has loaded.
        mBaiduMap.setOnMapLoadedCallback(() -> {
            setShadow();
        });
        // Fires on every render; since getAreaLatLng sets llL, the bounds are computed and data is
        // loaded only on the first render.
        mBaiduMap.setOnMapRenderCallbadk(() -> {
            if(llL==null){
                getAreaLatLng();

                loadData();
            }
        });
        mBaiduMap.setOnMarkerClickListener(marker -> {
            // The "news" entry is put in each marker's extra bundle when the marker is built;
            // returning true marks the click as handled.
            News news=(News) marker.getExtraInfo().get("news");
            Intent detailIntent = new Intent(BMapManager.getContext(), SocialNewsDetailActivity.class);
            detailIntent.putExtra("newsId",news.id);
            detailIntent.putExtra("showNickname",true);
            startActivity(detailIntent);
            return true;
        });
        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
                // Only the start of a gesture matters; the flag makes the next loadData reset
                // pageIndex and historyStartId.
                statusChanged=true;
            }

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {

            }
        });
        instance=this;
    }


    /**
     * Animates the camera to the post at zoom 18 and builds the same marker view as setInfoPoint;
     * the marker is added only after the avatar loads, so a failed avatar load leaves no marker
     * for the post.
     */
    public void setNewsPoint(News news){
        if(markers.size() > 0){
            for (Marker marker : markers) {
                marker.remove();
            }
        }
        LatLng llContent = new LatLng(news.latitude,news.longitude);
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(llContent).zoom(18.0f);
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
        View view=mInflater.inflate(R.layout.social_map_marker, null);
        TextView markerTv=(TextView) view.findViewById(R.id.map_marker);
        TextView score=(TextView) view.findViewById(R.id.score);
        TextView text=(TextView)view.findViewById(R.id.content);
        final ImageView marker_dp=(ImageView)view.findViewById(R.id.avatar);
        // The avatar URL is the API endpoint, then "api/", then the creator's photo path.
        final String photoUrl=BuildConfig.WOKE_API_ENDPOINT + "api/"+news.creator.photo;
        // "男" selects the male marker background; any other value selects the female one.
        if(news.creator.sex.equals("男")){
            markerTv.setBackgroundResource(R.drawable.map_marker_male);
        }else{
            markerTv.setBackgroundResource(R.drawable.map_marker_female);
        }
        score.setText("+"+news.help_score);
        try {
            // Puts a white "+score" with non-breaking spaces in front of the decoded content; if
            // decoding throws, the text is left empty and the marker is still built.
            text.setText(Html.fromHtml("<font color=#ffffff>&nbsp;+"+news.help_score+"&nbsp;</font>"+CommonUtils.emojiDecode(news.content)));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Unlike setInfoPoint, this loads into a Target and draws the bitmap itself. Picasso holds
        // Targets weakly, so the target is kept in a field until the load finishes.
        centerTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                marker_dp.setImageBitmap(bitmap);
                BitmapDescriptor bitMapDescriptor = BitmapDescriptorFactory.fromBitmap(getViewBitmap(view));
                Bundle bundle = new Bundle();
                bundle.putSerializable("news",news);
                // With anchor (0.127, 1.0), the point 12.7% across the bitmap on its bottom edge
                // sits on the post's position.
                MarkerOptions option = new MarkerOptions().anchor(0.127f,1.0f).position(llContent)
                        .icon(bitMapDescriptor).zIndex(9).draggable(true).extraInfo(bundle);
                Marker mMarker = (Marker) mBaiduMap.addOverlay(option);
                markers.add(mMarker);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        // The avatar is cropped by the round transform before it reaches the target.
        picasso.load(photoUrl).transform(new PicassoRoundTransform()).into(centerTarget);
    }

    /**
     * The inflated view is never attached to a window, so it is measured with UNSPECIFIED specs to
     * get its natural size and laid out at the origin; without this, the drawing cache would have
     * no size to draw into.
     */
    private Bitmap getViewBitmap(View addViewContent) {
        addViewContent.setDrawingCacheEnabled(true);
        addViewContent.measure(View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
        addViewContent.layout(0, 0,
                addViewContent.getMeasuredWidth(),
                addViewContent.getMeasuredHeight());
        addViewContent.buildDrawingCache();
        Bitmap cacheBitmap = addViewContent.getDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
        return bitmap;
    }

    private void initPoint(){
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // Metrics are in pixels, the same unit that fromScreenLocation expects.
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;
        ptL = new Point();
        ptL.x = 0;
        ptL.y = 0;

        ptR = new Point();
        ptR.x = width;
        ptR.y = height;
    }

    private void initView(){
        mMapView = (MapView) findViewById(R.id.bmapView);
        mMapView.showZoomControls(false);
        tabActivity=(Button)findViewById(R.id.activity);
        tabHelp=(Button)findViewById(R.id.help);
        refresh=(Button)findViewById(R.id.refresh);
        back=(Button)findViewById(R.id.back);
        publish=(Button)findViewById(R.id.publish);
        list=(Button)findViewById(R.id.list);
        self=(Button)findViewById(R.id.self);
        sign=(Button)findViewById(R.id.sign);
        my_reward=(ImageView)findViewById(R.id.my_reward);
        gifRefresh=(GifImageView)findViewById(R.id.refresh_gif);
        btn_red=(TextView)findViewById(R.id.btn_at_red);
        // The red dot shows whether the launch intent reported a reply.
        if(hasReply){
            btn_red.setVisibility(View.VISIBLE);
        }else{
            btn_red.setVisibility(View.GONE);
        }
        // The signed-in state from the user token decides whether the sign button starts grey and
        // disabled.
        if(wTokenStore.getUserToken().is_sign_in){
            sign.setText("已签到");
            sign.setClickable(false);
            sign.setBackgroundColor(Color.parseColor("#FFBFBFBF"));
        }else{
            sign.setText("签到");
            sign.setClickable(true);
            sign.setBackgroundColor(Color.parseColor("#01A5A6"));
        }
        tabHelp.setOnClickListener(v -> startActivity(new Intent(SocialHomeActivityActivity.this,SocialHomeActivity.class)));
        // The GIF stays visible until setInfoPoint or an empty paged result resets it; the bounds
        // are recomputed from the current camera before loading.
        refresh.setOnClickListener(v -> {
            mapFresh=true;
            refresh.setVisibility(View.GONE);
            gifRefresh.setVisibility(View.VISIBLE);
            getAreaLatLng();
            loadData();
        });
        back.setOnClickListener(v -> finish());
        publish.setOnClickListener(v -> {
            Intent publishIntent = new Intent(SocialHomeActivityActivity.this, WokePublishSubmitActivity.class);
            startActivity(publishIntent);
        });
        list.setOnClickListener(v -> {
            // The bounds are refreshed so the list screen receives the area currently shown, as
            // "left" (north-west) and "right" (south-east).
            getAreaLatLng();
            Intent listIntent=new Intent(SocialHomeActivityActivity.this, SocialActivityListActivity.class);
            listIntent.putExtra("left", llL);
            listIntent.putExtra("right", llR);
            startActivity(listIntent);
            // A transition of (0,0) turns off the activity animation.
            overridePendingTransition(0,0);
        });
        // Each click observes a new request. On failure the message is parsed as a JSON Forbidden
        // body; any exception while parsing or reading it, including a null result, falls back to
        // the generic failure toast.
        sign.setOnClickListener(v -> newsListViewModel.sign().observe(SocialHomeActivityActivity.this,resource -> {
            if(resource.status==Status.SUCCESS){
                sign.setText("已签到");
                sign.setClickable(false);
                sign.setBackgroundColor(Color.parseColor("#FFBFBFBF"));
                Toast.makeText(SocialHomeActivityActivity.this,"签到成功！",Toast.LENGTH_SHORT).show();
            }else{
                try{
                    Forbidden message=new Gson().fromJson(resource.message,Forbidden.class);
                    Toast.makeText(SocialHomeActivityActivity.this,message.message,Toast.LENGTH_SHORT).show();
                }catch(Exception e){
                    Toast.makeText(SocialHomeActivityActivity.this,"签到失败！",Toast.LENGTH_SHORT).show();
                }
            }
        }));
        // Recentres on myll at zoom 18 and recomputes the bounds without loading data.
        self.setOnClickListener(v -> {
            MapStatus.Builder builder = new MapStatus.Builder();
            builder.target(myll).zoom(18.0f);
            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
            getAreaLatLng();

        });
        my_reward.setOnClickListener(v -> {
            Intent detailIntent = new Intent(SocialHomeActivityActivity.this, SocialRewardActivity.class);
            // Passes the red-dot state as 1 or 0, then hides the dot and clears hasReply, so the
            // dot does not come back while this activity lives.
            detailIntent.putExtra("showRed",hasReply?1:0);
            startActivity(detailIntent);
            overridePendingTransition(0,0);
            btn_red.setVisibility(View.GONE);
            hasReply=false;
        });
    }

    private void initMap(){
        // The my-location layer is enabled before the client starts, so the location data set by
        // the listener is shown.
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        mBaiduMap.setMyLocationEnabled(true);
        // 开启定位
        mLocationClient = new LocationClient(getApplicationContext());
        // Options are applied before the listener is registered and the client is started.
        initLocation();
        //注册监听函数
        mLocationClient.registerLocationListener(myListener);
        mLocationClient.start();
    }

    private void initLocation(){
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.
                Hight_Accuracy);//可选，设置定位模式，默认高精度
        //LocationMode.Hight_Accuracy：高精度；
        //LocationMode. Battery_Saving：低功耗；
        //LocationMode. Device_Sensors：仅使用设备；

        option.setCoorType("bd09ll");//可选，设置返回经纬度坐标类型，默认gcj02
        //gcj02：国测局坐标；
        //bd09ll：百度经纬度坐标；
        //bd09：百度墨卡托坐标；
        //海外地区定位，无需设置坐标类型，统一返回wgs84类型坐标

        option.setScanSpan(1000);//可选，设置发起定位请求的间隔，int类型，单位ms
        //如果设置为0，则代表单次定位，即仅定位一次，默认为0
        //如果设置非0，需设置1000ms以上才有效

        option.setIsNeedAddress(true);//可选，设置是否使用地址信息，默认不使用

        option.setOpenGps(true);//可选，设置是否使用gps，默认false
        //使用高精度和仅用设备两种定位模式的，参数必须设置为true

        option.setLocationNotify(true);//可选，设置是否当GPS有效时按照1S/1次频率输出GPS结果，默认false

        option.setIsNeedLocationDescribe(true);//可选，设置是否需要地址描述

        option.setIsNeedLocationPoiList(true);//可选，设置是否需要POI结果

        option.setIgnoreKillProcess(false);//可选，定位SDK内部是一个service，并放到了独立进程。
        //设置是否在stop的时候杀死这个进程，默认（建议）不杀死，即setIgnoreKillProcess(true)

        option.setOpenGps(true); // 打开gps

        option.setOpenAutoNotifyMode(5000,0,LocationClientOption.LOC_SENSITIVITY_HIGHT);

        option.SetIgnoreCacheException(false);//可选，设置是否收集Crash信息，默认收集

        option.setEnableSimulateGps(false);//可选，设置是否需要过滤GPS仿真结果，默认需要
        // Takes effect because initMap calls start only after this.
        mLocationClient.setLocOption(option);
    }

    /**
     * Projects the screen corners to map coordinates; for an unrotated map llL gets the larger
     * latitude and the smaller longitude, and llR the opposite.
     */
    private void getAreaLatLng(){
        LatLng tmpl = mBaiduMap.getProjection().fromScreenLocation(ptL);
        llL = tmpl;
        LatLng tmpr = mBaiduMap.getProjection().fromScreenLocation(ptR);
        llR = tmpr;
    }

    private void setInfoPoint(List<News> result){
        // Sorts in place with the northernmost post first, so the spacing loop below compares each
        // post with its northern neighbour.
        Collections.sort(result, (o1, o2) -> {
            if(o1.latitude>o2.latitude){
                return -1;
            }else{
                return 1;
            }
        });

        for(int i=0;i<result.size();i++){
            News news=result.get(i);
            // 与上一个标记纬度过近时错开
            if(i>0){
                News previous=result.get(i-1);
                // A marker within 0.00008 degrees of latitude of the previous one is moved to
                // 0.00008 north of it.
                if(Math.abs(news.latitude-previous.latitude)<0.00008){
                    news.latitude=previous.latitude+0.00008;
                }
            }
            LatLng llContent = new LatLng(news.latitude,news.longitude);
            LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
            View view=mInflater.inflate(R.layout.social_map_marker, null);
            TextView markerTv=(TextView) view.findViewById(R.id.map_marker);
            TextView score=(TextView) view.findViewById(R.id.score);
            TextView text=(TextView)view.findViewById(R.id.content);
            final ImageView marker_dp=(ImageView)view.findViewById(R.id.avatar);
            final String photoUrl=BuildConfig.WOKE_API_ENDPOINT + "api/"+news.creator.photo;
            if(news.creator.sex.equals("男")){
                markerTv.setBackgroundResource(R.drawable.map_marker_male);
            }else{
                markerTv.setBackgroundResource(R.drawable.map_marker_female);
            }
            score.setText("+"+news.help_score);
            try {
                text.setText(Html.fromHtml("<font color=#ffffff>&nbsp;+"+news.help_score+"&nbsp;</font>"+CommonUtils.emojiDecode(news.content)));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Markers are added only in onSuccess, so they appear in the order their avatars
            // finish loading, and a post whose avatar fails gets no marker.
            picasso.load(photoUrl).transform(new PicassoRoundTransform()).into(marker_dp, new Callback() {
                @Override
                public void onSuccess() {
                    // With the round transform the loaded drawable is a BitmapDrawable; its bitmap
                    // is set back on the view before the view is rendered into the marker icon.
                    marker_dp.setImageBitmap(((BitmapDrawable)marker_dp.getDrawable()).getBitmap());

                    BitmapDescriptor bitMapDescriptor = BitmapDescriptorFactory.fromBitmap(getViewBitmap(view));
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("news",news);
                    MarkerOptions option = new MarkerOptions().anchor(0.127f,1.0f).position(llContent)
                            .icon(bitMapDescriptor).zIndex(9).draggable(true).extraInfo(bundle);
                    Marker mMarker = (Marker) mBaiduMap.addOverlay(option);
                    markers.add(mMarker);
                }

                @Override
                public void onError(Exception e) {

                }
            });
        }
        // Resets the refresh button as soon as the avatar loads are queued, not when the markers
        // actually appear.
        if(mapFresh){
            gifRefresh.setVisibility(View.GONE);
            refresh.setVisibility(View.VISIBLE);
            mapFresh=false;
        }
    }

    // 在整个地图上覆盖一层阴影
    private void setShadow(){
        // Latitude ±90 and longitude −240 to 240 cover more than the whole globe, so the shadow
        // stays under every pan; the builder derives the corners from both points, whatever their
        // names.
        LatLng neBounds = new LatLng(90,-240);
        LatLng swBounds = new LatLng(-90,240);
        LatLngBounds mapRange = new LatLngBounds.Builder().include(neBounds).include(swBounds).build();
        BitmapDescriptor bdGround = BitmapDescriptorFactory.fromResource(R.drawable.map_shadow);
        OverlayOptions ooGround = new GroundOverlayOptions().positionFromBounds(mapRange).image(bdGround);
        mBaiduMap.addOverlay(ooGround);
    }


    /**
     * Needs llL and llR to be set. Builds "west,east" and "north,south" strings; e.g. llL
     * (30.01,120.00) and llR (29.99,120.02) give lng "120.0,120.02" and lat "30.01,29.99".
     */
    private void loadData(){
        String lng=llL.longitude+","+llR.longitude;
        String lat=llL.latitude+","+llR.latitude;
        // Paging restarts after a map gesture, or when the markers list is empty.
        if(statusChanged||markers.size()==0){
            statusChanged=false;
            pageIndex=1;
            historyStartId=0;
        }

        // The first query gets posts in the box; only when it returns an empty list does the paged
        // query run with pageIndex and historyStartId.
        newsListViewModel.getMatchUpNews(pageSize,4,0,lng,lat).observe(SocialHomeActivityActivity.this,resource -> {
            if(resource.status==Status.SUCCESS&&resource.data!=null){
                if(resource.data.data.size()>0){
                    if(markers.size()>0){
                        for (Marker marker : markers) {
                            marker.remove();
                        }
                    }
                    setInfoPoint(resource.data.data);
                    // setInfoPoint has already sorted this list in place, so this is the id of the
                    // southernmost post, not the server's last item.
                    historyStartId=resource.data.data.get(resource.data.data.size()-1).id;
                }else{
                    // Observes a new paged query each time; a non-empty page replaces the markers
                    // and moves paging forward.
                    newsListViewModel.getMatchDownNews(4,0,SocialHomeActivityActivity.this.pageIndex,SocialHomeActivityActivity.this.pageSize,historyStartId,lng,lat).observe(SocialHomeActivityActivity.this,listResource -> {
                        if(listResource.status==Status.SUCCESS&&listResource.data!=null){
                            if(listResource.data.size()>0){
                                if(markers.size()>0){
                                    for (Marker marker : markers) {
                                        marker.remove();
                                    }
                                }
                                Collections.sort(resource.data.data, (o1, o2) -> {
                                    if(o1.latitude>o2.latitude){
                                        return -1;
                                    }else{
                                        return 1;
                                    }
                                });
                                setInfoPoint(listResource.data);
                                historyStartId=listResource.data.get(listResource.data.size()-1).id;
                                pageIndex++;
                            }else{
                                // An empty page ends any refresh animation and shows the "no more"
                                // toast; paging state is left unchanged.
                                if(mapFresh){
                                    gifRefresh.setVisibility(View.GONE);
                                    refresh.setVisibility(View.VISIBLE);
                                    mapFresh=false;
                                }
                                Toast.makeText(SocialHomeActivityActivity.this,"没有更多了！",Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            // A failed paged request shows the connection-error toast but does not
                            // reset the refresh button.
                            Toast.makeText(SocialHomeActivityActivity.this,"连接服务器失败，请稍后重试",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }else{
                Toast.makeText(SocialHomeActivityActivity.this,"连接服务器失败，请稍后重试",Toast.LENGTH_SHORT).show();
            }
        });
    }

    //定位
    public LocationClient mLocationClient;
    /**
     * Registered with the location client in initMap; with the scan span set in initLocation it is
     * called repeatedly, not just once.
     */
    public BDLocationListener myListener = new MyLocationListener();
    /**
     * Cleared on the first normal location result that centres the camera, and also when the
     * center post is shown, so later results don't move the camera.
     */
    private boolean isFirstLoc = true; // 是否首次定位
    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // For type 505 the map centres on the stored unit location instead of the device fix,
            // once that has arrived. This runs on every callback of that type, not only the first.
            if(location.getLocType() == 505){
                // Until the unit location arrives there is nothing to show, so those callbacks are
                // dropped.
                if(myll == null) return;
                MyLocationData locData = new MyLocationData.Builder()
                        .accuracy(27)
                        // 此处设置开发者获取到的方向信息，顺时针0-360
                        .direction(100).latitude(myll.latitude)
                        .longitude(myll.longitude).build();
                mBaiduMap.setMyLocationData(locData);
                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(myll).zoom(18.0f);
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                Toast.makeText(SocialHomeActivityActivity.this,"GPS未打开或未授权，已定位到归属单位位置", Toast.LENGTH_SHORT).show();

            }else{
                // The passed-in post takes priority on the first normal location result: the
                // camera goes to it, and the method returns before updating the location layer or
                // myll for that callback.
                if(center!=null){
                    setNewsPoint(center);
                    isFirstLoc=false;
                    center=null;
                    return;
                }
                MyLocationData locData = new MyLocationData.Builder()
                        .accuracy(36)
                        // 此处设置开发者获取到的方向信息，顺时针0-360
                        .direction(100).latitude(location.getLatitude())
                        .longitude(location.getLongitude()).build();
                mBaiduMap.setMyLocationData(locData);
                // myll is overwritten on every normal result, so the locate-me button goes to the
                // latest position.
                myll=new LatLng(location.getLatitude(), location.getLongitude());
                // Only the first normal result moves the camera and shows a toast that depends on
                // the result type.
                if (isFirstLoc) {
                    isFirstLoc = false;
                    LatLng ll = myll;
                    MapStatus.Builder builder = new MapStatus.Builder();
                    builder.target(ll).zoom(18.0f);
                    mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                    if(location.getLocType() == 61){ // GPS定位结果
                        Toast.makeText(SocialHomeActivityActivity.this,location.getAddrStr(), Toast.LENGTH_SHORT).show();
                    }else if (location.getLocType() == 161){ // 网络定位结果
                        Toast.makeText(SocialHomeActivityActivity.this,location.getAddrStr(), Toast.LENGTH_SHORT).show();
                    }else if (location.getLocType() == 66){ // 离线定位结果
                        Toast.makeText(SocialHomeActivityActivity.this,location.getAddrStr(), Toast.LENGTH_SHORT).show();
                    }else if (location.getLocType() == 167){ // 服务端网络定位失败
                        Toast.makeText(SocialHomeActivityActivity.this,"服务器错误，请检查", Toast.LENGTH_SHORT).show();
                    }else if (location.getLocType() == 63){ // 网络不同导致定位失败，请检查网络是否通畅
                        Toast.makeText(SocialHomeActivityActivity.this,"网络错误，请检查", Toast.LENGTH_SHORT).show();
                    }else if (location.getLocType() == 62){ // 无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机
                        Toast.makeText(SocialHomeActivityActivity.this,"手机模式错误，请检查是否飞行", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

    }
    /**
     * Returns null until either the unit location or a normal location result has arrived.
     */
    public LatLng CurrentLocation()
    {
        return myll;
    }

    @Override
    protected void onDestroy() {
        // Cancelling the pending target stops its callback from adding a marker to a map that is
        // being destroyed.
        if(centerTarget!=null){
            picasso.cancelRequest(centerTarget);
        }
        // The location client is stopped and the location layer turned off before the MapView is
        // destroyed, and all of this happens before super.onDestroy.
        mLocationClient.stop();
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        super.onDestroy();
    }
}
