/*
 * Lets the user choose where and when a social activity post takes place, then sends it. The
 * post's text, categories, flags and kind arrive as extras on the launching Intent, and its images
 * arrive through CommonUtils.IMAGE_LIST. Three check boxes pick the coordinates: current_location,
 * department_location (the unit location loaded through NewsListViewModel) or choose_self (a point
 * long-pressed on the Baidu map). Each box's listener unchecks the other two and writes the shared
 * longitude and latitude fields. The date and time pickers write the mStart and mEnd fields.
 * Submit reads all of these, sends a SocialNewsPost through WokePostViewModel.createHelp and
 * closes the screen once that succeeds.
 */
package com.velvatro.com.classnote.woke;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.PermissionChecker;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.woke.ImagePost;
import com.velvatro.com.classnote.entity.woke.SocialNewsPost;
import com.velvatro.com.classnote.entity.woke.UnitLocation;
import com.velvatro.com.classnote.utils.CommonUtils;
import com.velvatro.com.classnote.utils.ParaUtils;
import com.velvatro.com.classnote.viewmodel.woke.NewsListViewModel;
import com.velvatro.com.classnote.viewmodel.woke.WokePostViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The screen owns the Baidu LocationClient and MapView, so onDestroy must stop and destroy them.
 */
public class SocialPostActivityActivity extends BaseActivity {

    NewsListViewModel newsListViewModel;
    WokePostViewModel wokePostViewModel;

    /**
     * Date parts follow Calendar rules: the month is zero-based (0 to 11), the hour uses 0 to 23,
     * and seconds are always sent as 0.
     */
    int mStartYear;
    int mStartMonth;
    int mStartDay;
    int mStartHour;
    int mStartMinute;
    int mEndYear;
    int mEndMonth;
    int mEndDay;
    int mEndHour;
    int mEndMinute;

    Button prePage;
    Button submit;
    TextView startDate;
    TextView startTime;
    TextView endDate;
    TextView endTime;
    RadioButton current_location;
    RadioButton department_location;
    RadioButton choose_self;

    LocationManager locationManager;

    /**
     * Unit coordinates from the unit-location request. They stay null until that request succeeds,
     * so any option that copies them before then leaves longitude and latitude null.
     */
    Double depart_long;
    Double depart_lat;
    MapView mMapView;
    AppBarLayout tool;

    public LocationClient mLocationClient = null;
    public BDLocationListener myListener = new MyLocationListener();

    /**
     * Coordinates that submit sends. The most recent radio listener or map long press sets them,
     * and submit sends 0 for either one while it is null.
     */
    Double longitude;
    Double latitude;
    /**
     * Last successful fix from MyLocationListener. The listener's type-505 branch falls back to it
     * while the unit location is unknown.
     */
    private LatLng myll;
    /**
     * Point from the last map long press. choose_self's listener only tests it for null and does
     * not copy it back into longitude and latitude.
     */
    private LatLng choose;
    /**
     * Cleared after the first fix that is not type 505, so the map is centred automatically only
     * once.
     */
    private boolean isFirstLoc = true;
    private BaiduMap mBaiduMap;

    private ProgressDialog progressDialog;
    /**
     * Encoded images for the post, filled once by initValue from CommonUtils.IMAGE_LIST.
     */
    private ArrayList<ImagePost> imageList = new ArrayList<>();

    /**
     * Used by every String.format here, so the digits in the labels follow the device locale.
     */
    Locale locale = Locale.getDefault();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_post_activity);

        wokePostViewModel = ViewModelProviders.of(this).get(WokePostViewModel.class);
        newsListViewModel = ViewModelProviders.of(this).get(NewsListViewModel.class);


        locationManager = (LocationManager) this
                .getSystemService(Context.LOCATION_SERVICE);
        // GPS state is read once here, so the current_location listener checks the provider state
        // from when the screen was created.
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        prePage = findViewById(R.id.prePage);
        submit = findViewById(R.id.submit);
        startDate = findViewById(R.id.start_date);
        startTime = findViewById(R.id.start_time);
        endDate = findViewById(R.id.end_date);
        endTime = findViewById(R.id.end_time);

        current_location = findViewById(R.id.current_location);
        department_location = findViewById(R.id.department_location);
        choose_self = findViewById(R.id.choose_self);

        mMapView = findViewById(R.id.map);
        Activity activity = this;
        // The observer only stores depart_long and depart_lat and relabels the option. longitude
        // and latitude change only when a box listener runs after the data has arrived.
        newsListViewModel.getUnitLocation(mTokenStore.getUserToken().user.unitId)
                .observe(this, unitLocationResource -> {
                    if ((unitLocationResource.status == Status.SUCCESS) && (unitLocationResource.data != null)) {
                        UnitLocation unitLocation = (UnitLocation) unitLocationResource.data;
                        depart_long = unitLocation.longitude;
                        depart_lat = unitLocation.latitude;
                        department_location.setText("归属单位位置 " +
                                "[" + mTokenStore.getUserToken().user.unitName + "]");
                    } else {
                        department_location.setText("归属单位位置 [未能获取到归属单位位置]");
                    }
                });


        department_location.setChecked(false);
        // Calling setChecked inside these listeners fires the listeners of the other boxes, so
        // checking one box makes it the only checked one and leaves its coordinates in longitude
        // and latitude.
        current_location.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Location is treated as denied only when both fine and coarse permission are
                // missing. Either one alone is enough to go on.
                if ((PermissionChecker.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)
                        && (PermissionChecker.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)
                ) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("请在设置中授权定位显示您的位置，" +
                            "否则按身份归属单位显示位置。");
                    builder.setTitle("提示");
                    builder.setPositiveButton("知道了", (dialog, which) -> {
                        current_location.setChecked(false);
                        department_location.setChecked(true);
                        choose_self.setChecked(false);
                    }).setOnCancelListener(dialog -> {
                        current_location.setChecked(false);
                        department_location.setChecked(true);
                        choose_self.setChecked(false);
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // These copies run when the dialog appears, before the user closes it. If the
                    // unit location has not arrived yet, both stay null and submit sends 0.
                    longitude = depart_long;
                    latitude = depart_lat;
                } else if (!gps) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("请打开GPS显示您的位置，" +
                            "否则按身份归属单位显示位置。");
                    builder.setTitle("提示");
                    builder.setPositiveButton("知道了", (dialog, which) -> {
                        current_location.setChecked(false);
                        department_location.setChecked(true);
                        choose_self.setChecked(false);
                    }).setOnCancelListener(dialog -> {
                        current_location.setChecked(false);
                        department_location.setChecked(true);
                        choose_self.setChecked(false);
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    longitude = depart_long;
                    latitude = depart_lat;
                } else {
                    current_location.setChecked(true);
                    department_location.setChecked(false);
                    choose_self.setChecked(false);
                    // The coordinates come from SocialHomeActivity's static instance, which is
                    // read every time current_location is checked.
                    LatLng position = SocialHomeActivity.instance.CurrentLocation();
                    longitude = position.longitude;
                    latitude = position.latitude;
                }
            }
        });
        // Once the user checks it, it copies the unit coordinates at that moment, which may still
        // be null.
        department_location.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                current_location.setChecked(false);
                department_location.setChecked(true);
                choose_self.setChecked(false);
                longitude = depart_long;
                latitude = depart_lat;
            }
        });
        // It only switches the check marks. The coordinates come from onMapLongClick, and the
        // toast asks for a point when none has been picked yet.
        choose_self.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                current_location.setChecked(false);
                department_location.setChecked(false);
                choose_self.setChecked(true);
                if (choose == null) {
                    Toast.makeText(activity, "请在地图中选择一个位置，进行发布"
                            , Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Checking current_location here runs its listener at start-up if the box was unchecked,
        // so the permission and GPS checks run before the map starts.
        current_location.setChecked(true);
        initMap();
        initValue();

        // Only this button closes the screen without submitting, because onBackPressed is
        // overridden.
        prePage.setOnClickListener(v -> {
            activity.finish();
        });


        startDate.setOnClickListener(v -> {
            //实例化一个日期弹出框
            DatePickerDialog.OnDateSetListener listener = (view, year, monthOfYear, dayOfMonth) -> {
                mStartYear = year;
                mStartMonth = monthOfYear;
                mStartDay = dayOfMonth;
                // monthOfYear is zero-based, so it is printed plus one. Picking month index 2, day
                // 5 of year 2000 gives the label 2000年03月05日.
                final String sdate = new StringBuffer().append(String.format(locale, "%04d", mStartYear)).append("年")
                        .append(String.format(locale, "%02d", (mStartMonth + 1))).append("月")
                        .append(String.format(locale, "%02d", mStartDay)).append("日").toString();
                startDate.setText(sdate);

            };
            // The picker opens at the stored start day, which the label shows.
            DatePickerDialog dp = new DatePickerDialog(activity, listener, mStartYear,
                    mStartMonth, mStartDay);
            dp.show();
        });

        startTime.setOnClickListener(v -> {
            //实例化一个时间弹出框
            TimePickerDialog.OnTimeSetListener listener = (view, hourOfDay, minute) -> {
                mStartHour = hourOfDay;
                mStartMinute = minute;
                String btime = new StringBuffer().append(String.format(locale, "%02d", mStartHour)).append(":")
                        .append(String.format(locale, "%02d", mStartMinute)).append(":00").toString();
                startTime.setText(btime);
            };
            // The last argument requests a 24-hour picker, which matches the 0 to 23 hour that the
            // label and submit use.
            TimePickerDialog tp = new TimePickerDialog(activity, listener, mStartHour, mStartMinute, true);
            tp.show();
        });

        endDate.setOnClickListener(v -> {
            //实例化一个日期弹出框
            DatePickerDialog.OnDateSetListener listener = (view, year, monthOfYear, dayOfMonth) -> {
                mEndYear = year;
                mEndMonth = monthOfYear;
                mEndDay = dayOfMonth;
                final String edate = new StringBuffer().append(String.format(locale, "%04d", mEndYear)).append("年")
                        .append(String.format(locale, "%02d", (mEndMonth + 1))).append("月")
                        .append(String.format(locale, "%02d", mEndDay)).append("日").toString();
                endDate.setText(edate);

            };
            // The end picker opens at the stored end day, which the end label shows.
            DatePickerDialog dp = new DatePickerDialog(activity, listener, mEndYear, mEndMonth,
                    mEndDay);
            dp.show();
        });

        endTime.setOnClickListener(v -> {
            //实例化一个时间弹出框
            TimePickerDialog.OnTimeSetListener listener = (view, hourOfDay, minute) -> {
                mEndHour = hourOfDay;
                mEndMinute = minute;
                String btime = new StringBuffer().append(String.format(locale, "%02d", mEndHour)).append(":")
                        .append(String.format(locale, "%02d", mEndMinute)).append(":00").toString();
                endTime.setText(btime);
            };
            TimePickerDialog tp = new TimePickerDialog(activity, listener, mEndHour, mEndMinute, true);
            tp.show();
        });

        // Any tap builds a new post. showDialog keeps at most one progress dialog on screen while
        // the request runs.
        submit.setOnClickListener(v -> {
            SocialNewsPost newsPost = new SocialNewsPost();
            Intent intent = getIntent();
            newsPost.image_list = imageList;
            newsPost.title = intent.getStringExtra("title");
            newsPost.content = intent.getStringExtra("content");
            newsPost.source = intent.getStringExtra("source");
            newsPost.first_cid = intent.getStringExtra("first_cid");
            newsPost.second_cid = intent.getStringExtra("second_cid");
            // Numeric extras that are absent become 0.
            newsPost.kind = intent.getIntExtra("kind", 0);
            newsPost.is_limit = intent.getIntExtra("is_limit", 0);
            newsPost.is_category = intent.getIntExtra("is_category", 0);
            newsPost.publish_type = intent.getIntExtra("publish_type", 0);
            // This value is replaced further down by the end time, so the deadline extra never
            // reaches the server.
            newsPost.deadline = intent.getLongExtra("deadline", 0);
            System.out.println(longitude);
            System.out.println(latitude);

            Calendar startCalendar = Calendar.getInstance();
            startCalendar.set(mStartYear, mStartMonth, mStartDay, mStartHour, mStartMinute, 0);
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.set(mEndYear, mEndMonth, mEndDay, mEndHour, mEndMinute, 0);
            System.out.println(startCalendar.toString());
            System.out.println(endCalendar.toString());

            // first_cid is split on commas and duplicates are dropped, so "a,b,a" stores the set
            // {a, b} as the latest classes before the post is sent.
            List<String> ls = Arrays.asList(newsPost.first_cid.split(","));
            Set<String> set = new HashSet<>(ls);
            ParaUtils.getInstance().setLatestClasses(set);

            // The activity goes out with the place chosen above and its end as the deadline.
            newsPost.latitude = latitude == null ? 0 : latitude;
            newsPost.longitude = longitude == null ? 0 : longitude;
            // Calendar.set leaves the current milliseconds in place, but dividing by 1000 drops
            // them. The deadline is whole epoch seconds at the end minute with 0 seconds.
            newsPost.deadline = endCalendar.getTimeInMillis() / 1000;
            showDialog();
            // The observer can fire more than once. Only a SUCCESS status returns RESULT_OK and
            // finishes, and other statuses show an error toast while the screen stays open.
            wokePostViewModel.createHelp(newsPost).observe(this, resource -> {
                dismissDialog();
                if (resource.status == Status.SUCCESS) {
                    Toast.makeText(this, "发布成功", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // The server message is shown when CommonUtils.errorMessage returns it, and
                    // otherwise the fixed fallback text is shown.
                    Toast.makeText(this, CommonUtils.errorMessage(resource.message, "发布失败，请稍后重试"), Toast.LENGTH_SHORT).show();
                }
            });
        });

    }

    /**
     * Sets the default time window, writes it to the four labels and takes the images handed over
     * from the previous screen. onCreate calls it after the views are bound.
     */
    private void initValue() {
        // The default window starts tomorrow and ends three days from now.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        mStartYear = day.get(Calendar.YEAR);
        mStartMonth = day.get(Calendar.MONTH);
        mStartDay = day.get(Calendar.DAY_OF_MONTH);
        // The second step adds two more days, so the end date is three days from now. Calendar
        // rolls months and years: on the 30th of a 31-day month, the start is the 31st and the end
        // is the 2nd of the next month.
        day.add(Calendar.DAY_OF_MONTH, 2);
        mEndYear = day.get(Calendar.YEAR);
        mEndMonth = day.get(Calendar.MONTH);
        mEndDay = day.get(Calendar.DAY_OF_MONTH);
        // The default hours are 08:00 at the start and 18:00 at the end, both at minute 0.
        mStartHour = 8;
        mEndHour = 18;
        mStartMinute = mEndMinute = 0;
        // The labels show the stored dates, which submit sends.
        startDate.setText(String.format(locale,"%04d年%02d月%02d日", mStartYear, mStartMonth + 1, mStartDay));
        endDate.setText(String.format(locale,"%04d年%02d月%02d日", mEndYear, mEndMonth + 1, mEndDay));
        startTime.setText(String.format(locale,"%02d:%02d:00", mStartHour, mStartMinute));
        endTime.setText(String.format(locale,"%02d:%02d:00", mEndHour, mEndMinute));

        // Images are taken only when the list holds more than one entry. Entry 0 is always
        // skipped, and each later entry keeps its list position as its index, so three entries
        // give images with index 1 and 2.
        if (CommonUtils.IMAGE_LIST != null && CommonUtils.IMAGE_LIST.size() > 1) {
            for (int size = 0; size < CommonUtils.IMAGE_LIST.size(); size++) {
                if (size > 0) {
                    String base64 = CommonUtils.bitmapToBase64((Bitmap) CommonUtils.IMAGE_LIST.get(size).get("itemImage"));
                    ImagePost imagePost = new ImagePost();
                    imagePost.index = size;
                    imagePost.data = base64;
                    imageList.add(imagePost);
                }
            }
            // Clearing the shared static list means the images are taken only once, and a later
            // call finds nothing to add.
            CommonUtils.IMAGE_LIST = null;
        }

    }

    /**
     * Turns on the my-location layer, starts location updates that go to MyLocationListener, and
     * lets a long press choose a custom point.
     */
    private void initMap() {

        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // 开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
        // 定位初始化
        mLocationClient = new LocationClient(getApplicationContext());
        // The options must be set and the listener registered before start, so the first result
        // already uses them and is delivered.
        initLocation();
        mLocationClient.registerLocationListener(myListener);
        mLocationClient.start();
        // A long press writes longitude and latitude directly, so choosing on the map replaces
        // whatever the checked box had set.
        mBaiduMap.setOnMapLongClickListener(new BaiduMap.OnMapLongClickListener() {
                                                @Override
                                                public void onMapLongClick(LatLng latLng) {
                                                    if (latLng != null) {
                                                        latitude = latLng.latitude;
                                                        longitude = latLng.longitude;
                                                        choose = latLng;
                                                        // clear removes every overlay, so only the newest
                                                        // chosen marker is left on the map.
                                                        mBaiduMap.clear();
                                                        MarkerOptions ooA2 = new MarkerOptions().position(latLng)
                                                                .icon(BitmapDescriptorFactory
                                                                        .fromResource(R.drawable.get_position))
                                                                .scaleX(0.2f).scaleY(0.2f).zIndex(5);
                                                        mBaiduMap.addOverlay(ooA2);
                                                        // Checking choose_self runs its listener, which
                                                        // unchecks the other two boxes. Those listeners act
                                                        // only when checked, so they do not overwrite the
                                                        // new point.
                                                        if (!choose_self.isChecked()) {
                                                            choose_self.setChecked(true);
                                                            Toast.makeText(SocialPostActivityActivity.this, "已在地图中选择位置，自动帮您切换到自定义位置", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                }
                                            }
        );
    }

    /**
     * Configures the Baidu location client: high accuracy with GPS, address and place details, and
     * automatic notification.
     */
    private void initLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // bd09ll is Baidu's latitude and longitude coordinate type. It is the same type the map
        // and LatLng values use, so the fixes can be drawn without conversion.
        option.setCoorType("bd09ll");
        // The client asks for a fix every 1000 ms, so MyLocationListener keeps being called while
        // the screen is open.
        option.setScanSpan(1000);
        option.setIsNeedAddress(true); //可选，设置是否需要地址信息
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIsNeedLocationDescribe(true);
        option.setIsNeedLocationPoiList(true);
        option.setIgnoreKillProcess(false); //可选，设置是否在stop的时候杀死定位进程
        option.setOpenGps(true);//可选，设置是否使用gps
        option.setOpenAutoNotifyMode(5000, 0, 1);
        //可选开启auto_notify模式后，设置自动触发回调的模式。
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);
        mLocationClient.setLocOption(option);
    }

    /**
     * The back key is consumed without any action. The screen closes only through prePage or a
     * successful submit.
     */
    @Override
    public void onBackPressed() {
        // do nothing.
    }

    /**
     * One ProgressDialog is created lazily and reused. The isShowing check keeps a second tap from
     * showing it twice.
     */
    private void showDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("请稍后");
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Safe to call before any dialog exists, because it does nothing then.
     */
    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The location client is stopped and the map layer is turned off before the MapView is
     * destroyed. mMapView is nulled afterwards, so it must not be used after this.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLocationClient.stop();
        //关闭定位图层
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        mMapView = null;
    }

    /**
     * Receives each fix from LocationClient, updates the my-location dot and centres the map on
     * the first usable fix.
     */
    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // For this location type the map is centred on the unit location, or on myll, the
            // last successful fix, while the unit location is unknown. With neither, it is skipped.
            if (location.getLocType() == 505){
                LatLng target = (depart_lat != null && depart_long != null)
                        ? new LatLng(depart_lat, depart_long) : myll;
                if (target == null) {
                    return;
                }
                MyLocationData locData = new MyLocationData.Builder().accuracy(27.0f)
                        .direction(100).latitude(target.latitude)
                        .longitude(target.longitude).build();
                mBaiduMap.setMyLocationData(locData);
                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(target).zoom(18.0f);
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                Toast.makeText(SocialPostActivityActivity.this, "GPS未打开或未授权，已定位到归属单位位置", Toast.LENGTH_SHORT).show();
            }
            else {

                // For every other type, the fix is drawn and stored as myll, even when the type is
                // an error code.
                MyLocationData locData = new MyLocationData.Builder().accuracy(36.0f)
                        .direction(100).latitude(location.getLatitude())
                        .longitude(location.getLongitude()).build();
                mBaiduMap.setMyLocationData(locData);
                myll = new LatLng(location.getLatitude(),location.getLongitude());

                // Only the first such fix moves the camera and shows a toast. Later fixes just
                // move the dot, so the user can pan the map freely.
                if (isFirstLoc) {
                    isFirstLoc = false;
                    MapStatus.Builder builder = new MapStatus.Builder();

                    builder.target(myll).zoom(18.0f);
                    mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                    // Successful GPS, network and offline fixes show the resolved address. The
                    // other types matched here show a fixed error toast, and any type not listed
                    // shows nothing.
                    if (location.getLocType() == BDLocation.TypeGpsLocation){
                        Toast.makeText(SocialPostActivityActivity.this, location.getAddrStr(),
                                Toast.LENGTH_SHORT).show();

                    }else if (location.getLocType() == BDLocation.TypeNetWorkLocation){
                        Toast.makeText(SocialPostActivityActivity.this, location.getAddrStr(),
                                Toast.LENGTH_SHORT).show();
                    }else if (location.getLocType() == BDLocation.TypeOffLineLocation ){//离线定位结果

                        Toast.makeText(SocialPostActivityActivity.this, location.getAddrStr(), Toast.LENGTH_SHORT).show();
                    } else if (location.getLocType() == BDLocation.TypeServerError){
                        Toast.makeText(SocialPostActivityActivity.this, "服务器错误，请检查", Toast.LENGTH_SHORT).show();
                    } else if (location.getLocType() == BDLocation.TypeNetWorkException ){
                        Toast.makeText(SocialPostActivityActivity.this, "网络错误，请检查", Toast.LENGTH_SHORT).show();
                    } else if (location.getLocType() == BDLocation.TypeCriteriaException  ){
                        Toast.makeText(SocialPostActivityActivity.this, "手机模式错误，请检查是否飞行", Toast.LENGTH_SHORT).show();
                    }
                }
            }

        }
    }
}
