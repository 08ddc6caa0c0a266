/*
 * Shows one course's header and chapter list inside ActivityHome, and runs a student's attendance
 * sign-in from the activity's search button. The hosting code calls showCourse before the view is
 * created; onCreateView then looks that id up in the activity-scoped HomeViewModel's course list
 * and loads chapters through CourseInfoViewModel into a list shared with ChapterAdapter. A click
 * on the search button fetches the latest sign-in and its record from SignInRepository, checks
 * location providers and Wi-Fi, and scans access points. When a scan matches one of the sign-in's
 * BSSIDs, or the sign-in needs no Wi-Fi, it stores the request in CnoteApplication.signRequest and
 * broadcasts "class-sign-in". The activity's isSigning flag blocks overlapping clicks, and the
 * Wi-Fi and location receivers repeat the click once the user turns those services on.
 */
package com.velvatro.com.classnote;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.data.SignInRepository;
import com.velvatro.com.classnote.entity.Forbidden;
import com.velvatro.com.classnote.entity.SignInStudent;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.chapter.Chapter;
import com.velvatro.com.classnote.entity.course.Course;
import com.velvatro.com.classnote.services.MessagingService;
import com.velvatro.com.classnote.view.zrc.widget.ZrcListView;
import com.velvatro.com.classnote.viewmodel.CourseInfoViewModel;
import com.velvatro.com.classnote.viewmodel.HomeViewModel;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every access to the host casts getActivity() to ActivityHome and reads or writes its public
 * fields wifiManager, locationManager, imgSearch, isSigning and mTokenStore, so this fragment
 * works only when attached to that activity and shares its sign-in state with it.
 */
public class CourseInfoFragment extends Fragment {
    /**
     * Inflated once in onCreate and returned unchanged by onCreateView, so the view tree and the
     * widget fields bound by initView outlive a destroyed view; the same instance comes back when
     * the fragment's view is recreated.
     */
    private View contentVIew;
    /**
     * Looked up by courseid in onCreateView. The chapter adapter replaces its current_chapter
     * whenever a chapter with slides is opened, so the header shows the last chapter opened here.
     */
    private Course the_course;
    /**
     * Stays 0 until showCourse is called, and onCreateView skips the course lookup while it is 0.
     * It is also the map key in the history message and the course_id extra passed to the question
     * screen.
     */
    private int courseid;
    private ChapterAdapter chapterAdapter;
    private HomeViewModel homeViewModel;
    private CourseInfoViewModel courseInfoViewModel;
    private LinearLayout layoutCourseInfo;
    private TextView textCourseName;
    private TextView textCourseState;
    private TextView textCourseTeacher;
    private ZrcListView chapterList;
    /**
     * The same list instance is handed to ChapterAdapter, so clearing and refilling it in
     * onCreateView, followed by notifyDataSetChanged, updates the list view without a new adapter.
     */
    private List<Chapter> chapters = new ArrayList<>();
    private ImageView imgCourse;
    private TextView textCurrentChapter;
    private TextView weekly;
    private ProgressBar progressBar;
    /**
     * Sign-in data kept from the start of a Wi-Fi scan until the scan-result receiver reads it. It
     * is set to null once it has been handed to CnoteApplication.signRequest, but it keeps its
     * value when no access point matched.
     */
    MessagingService.SignRequest request;
    /**
     * Registered only right after the sign-in flow has switched Wi-Fi on. Once the state reaches
     * enabled it clicks the search button again, so the whole sign-in check reruns.
     */
    BroadcastReceiver wifiListenerReceiver;
    /**
     * Registered when neither GPS nor network location is on, just before the user is sent to the
     * location settings. It reruns the sign-in click after GPS comes on.
     */
    BroadcastReceiver gpsListenerReceiver;
    ContentObserver mGpsMonitor;
    /**
     * Holds the one scan-result receiver that is currently registered, or null.
     * releaseScanResultReceiver unregisters it and clears the field, and a receiver ignores
     * broadcasts once it is no longer the value held here.
     */
    BroadcastReceiver scanResultReceiver;

    /**
     * Builds everything that does not depend on the course: the view, both view models, the
     * adapter and widget bindings, and the receivers and observer used by the sign-in flow. The
     * widgets are created here rather than in onCreateView, so they survive view recreation.
     */
    @Override
    @SuppressLint("RestrictedApi")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating with a null parent applies none of the root's layout parameters. The view is
        // attached later, when onCreateView returns it.
        contentVIew = getLayoutInflater().inflate(R.layout.layout_course_content_view, null);
        // Scoped to the activity, so it sees the course list the activity already holds;
        // CourseInfoViewModel below is scoped to this fragment only.
        homeViewModel = ViewModelProviders.of(getActivity()).get(HomeViewModel.class);
        courseInfoViewModel = ViewModelProviders.of(this).get(CourseInfoViewModel.class);
        // Must exist before initView runs, because initView attaches it to the chapter list view.
        chapterAdapter = new ChapterAdapter(chapters,getContext());
        this.initView();
        wifiListenerReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context arg0, Intent intent) {
                // Only Wi-Fi state changes are handled. A null wifiManager on the activity means
                // no sign-in attempt has fetched the service yet, so there is nothing to check.
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    // 判断wifi是否已开启
                    if (((ActivityHome)getActivity()).wifiManager==null){
                        return;
                    }
                    if (((ActivityHome)getActivity()).wifiManager.getWifiState()==WifiManager.WIFI_STATE_ENABLED){
                        // Unregistering before the retry click makes this a one-shot: later Wi-Fi
                        // toggles start no further attempts, and the retried flow can register the
                        // receiver again if Wi-Fi is found off once more.
                        getActivity().unregisterReceiver(wifiListenerReceiver);
                        ((ActivityHome)getActivity()).imgSearch.performClick();
                    }
                }
            }
        };
        gpsListenerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only GPS turning on triggers the retry. The network provider alone, which the
                // sign-in check also accepts, does not. Like the Wi-Fi receiver, it unregisters
                // itself before clicking.
                if(intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)){
                    //GPS已打开
                    if(((ActivityHome)getActivity()).locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                        getActivity().unregisterReceiver(gpsListenerReceiver);
                        ((ActivityHome)getActivity()).imgSearch.performClick();
                    }
                }
            }
        };
        // Performs the same retry as gpsListenerReceiver, but it is driven by a content change. It
        // returns early while the activity has no locationManager, and it removes itself before
        // clicking.
        mGpsMonitor = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if (((ActivityHome)getActivity()).locationManager==null){
                    return;
                }
                if (((ActivityHome)getActivity()).locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                    getActivity().getContentResolver().unregisterContentObserver(mGpsMonitor);
                    ((ActivityHome)getActivity()).imgSearch.performClick();
                }
            }
        };
    }

    /**
     * Each time a view is created, the activity's search button gets this fragment's image and
     * click handler, replacing any earlier handler; onDestroyView calls resetSearch on the
     * activity afterwards.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ActivityHome)getActivity()).imgSearch.setImageResource(R.drawable.attendance_stop);
        ((ActivityHome)getActivity()).imgSearch.setOnClickListener(clickView -> {
            {
                // A click made during an attempt is dropped. The flag is set just below, and the
                // branches that follow clear it when the attempt ends or waits on the user.
                if (((ActivityHome)getActivity()).isSigning){
                    return;
                }
                ((ActivityHome)getActivity()).isSigning = true;
                // Nothing happens unless the permissions checked with code 20 are already held.
                if(((ActivityHome)getActivity()).checkPermissionsNeeded(ActivityHome.REQ_LOCATION_PERMISSION_CODE)){
                    // A new repository is made for each click. Its LiveData is observed with the
                    // fragment as lifecycle owner, so the observer is removed when the fragment is
                    // destroyed.
                    SignInRepository repository = new SignInRepository();
                    repository.getLast(courseid).observe(this, resource -> {
                        // Only SUCCESS and ERROR are handled; any other status leaves isSigning
                        // set until a later emission. is_wifi is read once here and captured by
                        // every callback below.
                        if(resource.status == Status.SUCCESS){
                            int is_wifi = resource.data != null ? resource.data.is_wifi : 0;
                            // Three outcomes. Data with an open sign-in goes on to fetch the
                            // record. No data but a pending CnoteApplication.signRequest
                            // rebroadcasts that request. No data and nothing pending shows the
                            // dialog saying no roll call is open.
                            if(resource.data != null) {
                                // An id of 0 means no open sign-in. The dialog is shown and no
                                // record is requested.
                                if(resource.data.id == 0){
                                    ((ActivityHome)getActivity()).isSigning = false;
                                    // A two-button dialog: the positive button opens the history
                                    // and the negative one only closes it. isSigning was cleared
                                    // before it is shown, so dismissing it with back needs no
                                    // cancel listener.
                                    AlertDialog.Builder myDiaLog = new AlertDialog.Builder(getActivity());
                                    myDiaLog.setMessage("当前没有教师发起点名或点名已结束");
                                    myDiaLog.setTitle("提示");
                                    myDiaLog.setPositiveButton("查看历史", (dialog, which) -> {
                                        dialog.dismiss();

                                        // History request: a SignInStudent built from the
                                        // logged-in user's token (id, realName, photo, salaryNo)
                                        // goes into a map keyed by this course's id. The map is
                                        // sent as message 3 to the activity's handler, followed by
                                        // empty message 1, both queued in that order on the same
                                        // handler.
                                        Handler handler = ((ActivityHome)getActivity()).getHandler();
                                        Message message = handler.obtainMessage(3);
                                        SignInStudent signInStudent = new SignInStudent();
                                        signInStudent.id = ((ActivityHome)getActivity()).mTokenStore.getUserToken().user.id;
                                        signInStudent.realName = ((ActivityHome)getActivity()).mTokenStore.getUserToken().user.realName;
                                        signInStudent.photo = ((ActivityHome)getActivity()).mTokenStore.getUserToken().user.photo;
                                        signInStudent.salaryNo = ((ActivityHome)getActivity()).mTokenStore.getUserToken().user.salaryNo;
                                        Map<Integer, SignInStudent> signInStudentMap = new HashMap<>();
                                        signInStudentMap.put(courseid,
                                                signInStudent);
                                        message.obj = signInStudentMap;
                                        handler.sendMessage(message);
                                        handler.sendEmptyMessage(1);
                                    }).setNegativeButton("取消", (dialog, which) -> {
                                        dialog.dismiss();
                                    }).create().show();
                                    return;
                                }
                                // The record tells whether this user has already signed in to this
                                // sign-in id, which decides between the re-sign prompt and the
                                // direct path.
                                repository.getSignInRecord(resource.data.id)
                                        .observe(this, res -> {
                                            // Without usable data the attempt stops here. SUCCESS
                                            // with null data, or ERROR, clears isSigning; any
                                            // other status returns and waits for the next emission
                                            // of the same LiveData.
                                            if (res.status != Status.SUCCESS || res.data == null) {
                                                if (res.status == Status.SUCCESS || res.status == Status.ERROR) {
                                                    ((ActivityHome)getActivity()).isSigning = false;
                                                }
                                                return;
                                            }
                                            // have_signed_in with sign_in_type 1 leads to a prompt
                                            // offering to sign in again. Every other record,
                                            // including one signed in with another type, takes the
                                            // direct path in the else branch.
                                            if (res.data.have_signed_in && res.data.sign_in_info!=null
                                                    && res.data.sign_in_info.sign_in_type == 1){
                                                // A three-button prompt: the positive button repeats
                                                // the location and Wi-Fi checks and the scan, the
                                                // neutral one opens history, and the negative one
                                                // cancels. A cancel listener also clears isSigning,
                                                // because backing out presses none of the three.
                                                AlertDialog.Builder myDiaLog = new AlertDialog.Builder(getActivity());
                                                myDiaLog.setMessage("您已上传拍照完成点名签到，是否再次拍照更新头像？");
                                                myDiaLog.setTitle("提示");
                                                myDiaLog.setPositiveButton("更新", (dialog, which) -> {
                                                    dialog.dismiss();
                                                    // A Wi-Fi sign-in with no BSSID list can never match
                                                    // a scan, so the attempt ends before location or
                                                    // Wi-Fi is touched. Example: is_wifi 1 with an empty
                                                    // bssids list shows the out-of-range toast, while
                                                    // is_wifi 0 with no list continues.
                                                    if((resource.data.location_info == null ||
                                                            resource.data.location_info.bssids == null ||
                                                            resource.data.location_info.bssids.size() == 0) &&
                                                            is_wifi == 1) {
                                                        Toast.makeText(getContext(), "当前不在签到范围！", Toast.LENGTH_SHORT).show();
                                                        ((ActivityHome)getActivity()).isSigning = false;
                                                        return;
                                                    }

                                                    ((ActivityHome)getActivity()).locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                                                    // Either provider being on is enough to continue.
                                                    // locationManager is fetched again on each attempt
                                                    // and stored on the activity, where the GPS receiver
                                                    // and observer read it.
                                                    boolean gps = ((ActivityHome)getActivity()).locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);// gps定位
                                                    boolean network = ((ActivityHome)getActivity()).locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);// 网络定位
                                                    // isSigning is cleared before the receiver is
                                                    // registered; otherwise the guard at the top of the
                                                    // click handler would drop the receiver's retry
                                                    // click.
                                                    if (!gps && !network){
                                                        ((ActivityHome)getActivity()).isSigning = false;
                                                        IntentFilter gpsFilter = new IntentFilter();
                                                        gpsFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
                                                        getActivity().registerReceiver(gpsListenerReceiver, gpsFilter);

                                                        AlertDialog.Builder locationDiaLog = new AlertDialog.Builder(getActivity());
                                                        locationDiaLog.setMessage("当前无法签到，现在打开系统定位功能。");
                                                        locationDiaLog.setTitle("提示");
                                                        locationDiaLog.setPositiveButton("确定", (dialog1, which1) -> {
                                                            //转到手机设置界面，用户设置GPS
                                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                            // Opens the system location settings; the
                                                            // gpsListenerReceiver registered above picks up the
                                                            // provider change.
                                                            startActivity(intent);
                                                        }).create().show();
                                                    }else {
                                                        // Fetched from the application context and kept on
                                                        // the activity, where wifiListenerReceiver and the
                                                        // scan receivers read it.
                                                        if (((ActivityHome)getActivity()).wifiManager == null){
                                                            ((ActivityHome)getActivity()).wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                                        }
                                                        ((ActivityHome)getActivity()).showWaitingDialog();
                                                        // Any earlier scan receiver is removed first, so at
                                                        // most one is registered at a time.
                                                        releaseScanResultReceiver();
                                                        scanResultReceiver = new BroadcastReceiver(){
                                                            @Override
                                                            public void onReceive(Context arg0, Intent intent) {
                                                                // Drops a broadcast that is still queued for a
                                                                // receiver that has since been replaced or released.
                                                                if (scanResultReceiver != this) {
                                                                    return;
                                                                }
                                                                // The receiver is released before it handles
                                                                // anything, so one scan result is processed per
                                                                // attempt.
                                                                releaseScanResultReceiver();

                                                                // is_wifi 1 means the device must see one of the
                                                                // sign-in's access points; any other value signs in
                                                                // without a BSSID.
                                                                if (is_wifi == 1){
                                                                    if (((ActivityHome)getActivity()).wifiManager==null){
                                                                        return;
                                                                    }
                                                                    // This flag stays true unless an access point
                                                                    // matched, so an empty scan list is also reported
                                                                    // as out of range.
                                                                    boolean notcontains = true;
                                                                    // Results come from the last completed scan. The
                                                                    // first matching result wins and ends the loop.
                                                                    for (ScanResult scanResult : ((ActivityHome)getActivity()).wifiManager.getScanResults()){
                                                                        // Scan BSSIDs are lowercased before the lookup, so
                                                                        // matching relies on bssids holding lowercase
                                                                        // addresses; a BSSID reported in upper case still
                                                                        // matches its lowercase form in the list.
                                                                        if (request.location_info.bssids.contains(scanResult.BSSID.toLowerCase())){
                                                                            // CnoteApplication.signRequest carries the request
                                                                            // and the matched BSSID to the handler of the
                                                                            // "class-sign-in" broadcast sent next. The waiting
                                                                            // dialog is left up on this path.
                                                                            CnoteApplication.signRequest = request;
                                                                            CnoteApplication.signRequest.checkedBssid = scanResult.BSSID.toLowerCase();
                                                                            Intent localIntent = new Intent("class-sign-in");
                                                                            getActivity().sendBroadcast(localIntent);
                                                                            notcontains = false;
                                                                            break;
                                                                        }
                                                                        notcontains = true;
                                                                    }
                                                                    // Reached when nothing matched or the scan list was
                                                                    // empty. The waiting dialog closes, the out-of-range
                                                                    // toast shows, and request keeps its value.
                                                                    if (notcontains){
                                                                        ((ActivityHome)getActivity()).dismissWaitingDialog();
                                                                        Toast.makeText(getContext(), "当前不在签到范围！", Toast.LENGTH_SHORT).show();
                                                                        return;
                                                                    }
                                                                }else {
                                                                    // Without the Wi-Fi requirement, the request goes
                                                                    // out right away with an empty checkedBssid.
                                                                    CnoteApplication.signRequest = request;
                                                                    CnoteApplication.signRequest.checkedBssid = "";
                                                                    Intent localIntent = new Intent("class-sign-in");
                                                                    getActivity().sendBroadcast(localIntent);
                                                                }

                                                                // Cleared only after the hand-off;
                                                                // CnoteApplication.signRequest still holds the same
                                                                // object.
                                                                request = null;
                                                            }
                                                        };
                                                        // The receiver is registered before request is
                                                        // assigned. Both steps run on the main thread during
                                                        // this click, so onReceive cannot run before the
                                                        // assignment. In this branch the receiver is
                                                        // registered even when Wi-Fi is off, and the retry
                                                        // click from wifiListenerReceiver then releases it
                                                        // and registers a new one.
                                                        getActivity().registerReceiver(scanResultReceiver,
                                                                new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                                                        // isSigning is cleared just after this. If Wi-Fi is
                                                        // disabled, the code turns it on and waits on
                                                        // wifiListenerReceiver; otherwise it starts a scan
                                                        // whose result reaches scanResultReceiver.
                                                        request = resource.data;
                                                        ((ActivityHome)getActivity()).showWaitingDialog();
                                                        ((ActivityHome)getActivity()).isSigning = false;
                                                        //判断wifi是否开启
                                                        if (((ActivityHome)getActivity()).wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED){
                                                            ((ActivityHome)getActivity()).wifiManager.setWifiEnabled(true);
                                                            //注册广播接收器
                                                            getActivity().registerReceiver(wifiListenerReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
                                                        }else {
                                                            ((ActivityHome)getActivity()).wifiManager.startScan();
                                                        }
                                                    }
                                                }).setNeutralButton("查看历史", (dialog, which) -> {
                                                    ((ActivityHome)getActivity()).isSigning = false;
                                                    // Sends the same history messages as the
                                                    // no-roll-call dialog. Pressing an AlertDialog
                                                    // button closes the dialog by itself.
                                                    Handler handler = ((ActivityHome)getActivity()).getHandler();
                                                    Message message = handler.obtainMessage(3);
                                                    SignInStudent signInStudent = new SignInStudent();
                                                    signInStudent.id = ((ActivityHome)getActivity()).mTokenStore.getUserToken().user.id;
                                                    signInStudent.realName = ((ActivityHome)getActivity()).mTokenStore.getUserToken().user.realName;
                                                    signInStudent.photo = ((ActivityHome)getActivity()).mTokenStore.getUserToken().user.photo;
                                                    signInStudent.salaryNo = ((ActivityHome)getActivity()).mTokenStore.getUserToken().user.salaryNo;
                                                    Map<Integer, SignInStudent> signInStudentMap = new HashMap<>();
                                                    signInStudentMap.put(courseid,
                                                            signInStudent);
                                                    message.obj = signInStudentMap;
                                                    handler.sendMessage(message);
                                                    handler.sendEmptyMessage(1);
                                                }).setNegativeButton("取消", (dialog, which) -> {
                                                    ((ActivityHome)getActivity()).isSigning = false;
                                                    // Cancel ends the attempt and closes the prompt.
                                                    dialog.dismiss();
                                                }).setOnCancelListener(dialog -> ((ActivityHome)getActivity()).isSigning = false).create().show();
                                            }else {
                                                // First sign-in for this record runs the same checks
                                                // as the re-sign path, but here the scan receiver is
                                                // set up only when Wi-Fi is already on. When Wi-Fi
                                                // is off, the code enables it, and the retry click
                                                // from wifiListenerReceiver reruns this whole flow.
                                                if((resource.data.location_info == null ||
                                                        resource.data.location_info.bssids == null ||
                                                        resource.data.location_info.bssids.size() == 0) &&
                                                        is_wifi == 1) {
                                                    Toast.makeText(getContext(), "当前不在签到范围！", Toast.LENGTH_SHORT).show();
                                                    ((ActivityHome)getActivity()).isSigning = false;
                                                    return;
                                                }
                                                ((ActivityHome)getActivity()).locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                                                // Uses the same provider test as the re-sign path:
                                                // either GPS or network location lets the attempt
                                                // continue.
                                                boolean gps = ((ActivityHome)getActivity()).locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);// gps定位
                                                boolean network = ((ActivityHome)getActivity()).locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);// 网络定位
                                                if (!gps && !network){
                                                    ((ActivityHome)getActivity()).isSigning = false;
                                                    IntentFilter gpsFilter = new IntentFilter();
                                                    gpsFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
                                                    // Registered while isSigning is already cleared, so
                                                    // the retry click it sends passes the guard. The
                                                    // return after the dialog ends this attempt until
                                                    // that retry.
                                                    getActivity().registerReceiver(gpsListenerReceiver, gpsFilter);
                                                    AlertDialog.Builder myDiaLog = new AlertDialog.Builder(getActivity());
                                                    myDiaLog.setMessage("当前无法签到，现在打开系统定位功能。");
                                                    myDiaLog.setTitle("提示");
                                                    myDiaLog.setPositiveButton("确定", (dialog1, which) -> {
                                                        //转到手机设置界面，用户设置GPS
                                                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                        startActivity(intent);
                                                    }).create().show();
                                                    return;
                                                }
                                                // Fetched once per activity and shared with the
                                                // receivers. isSigning is cleared right after, since
                                                // the rest waits either on a broadcast or on the
                                                // scan result.
                                                if (((ActivityHome)getActivity()).wifiManager == null){
                                                    ((ActivityHome)getActivity()).wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                                }
                                                ((ActivityHome)getActivity()).isSigning = false;
                                                //判断wifi是否开启
                                                if (((ActivityHome)getActivity()).wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED){
                                                    ((ActivityHome)getActivity()).wifiManager.setWifiEnabled(true);
                                                    //注册广播接收器
                                                    getActivity().registerReceiver(wifiListenerReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
                                                }else {
                                                    ((ActivityHome)getActivity()).showWaitingDialog();
                                                    // Same single-receiver handling as the re-sign path;
                                                    // the receiver body below matches that one step for
                                                    // step.
                                                    releaseScanResultReceiver();
                                                    scanResultReceiver = new BroadcastReceiver(){
                                                        @Override
                                                        public void onReceive(Context arg0, Intent intent) {
                                                            if (scanResultReceiver != this) {
                                                                return;
                                                            }
                                                            releaseScanResultReceiver();

                                                            if (is_wifi == 1){
                                                                if (((ActivityHome)getActivity()).wifiManager==null){
                                                                    return;
                                                                }
                                                                boolean notcontains = true;
                                                                // Any scan BSSID found in the sign-in's list ends
                                                                // the loop. An empty scan or no match leaves
                                                                // notcontains true.
                                                                for (ScanResult scanResult : ((ActivityHome)getActivity()).wifiManager.getScanResults()){
                                                                    // Lowercased before the lookup, as in the re-sign
                                                                    // path.
                                                                    if (request.location_info.bssids.contains(scanResult.BSSID.toLowerCase())){
                                                                        CnoteApplication.signRequest = request;
                                                                        CnoteApplication.signRequest.checkedBssid = scanResult.BSSID.toLowerCase();
                                                                        Intent localIntent = new Intent("class-sign-in");
                                                                        getActivity().sendBroadcast(localIntent);
                                                                        notcontains = false;
                                                                        break;
                                                                    }
                                                                    notcontains = true;
                                                                }
                                                                // No match: the waiting dialog closes, the
                                                                // out-of-range toast shows, and request stays set.
                                                                if (notcontains){
                                                                    ((ActivityHome)getActivity()).dismissWaitingDialog();
                                                                    Toast.makeText(getContext(), "当前不在签到范围！", Toast.LENGTH_SHORT).show();
                                                                    return;
                                                                }
                                                            }else {
                                                                // Wi-Fi is not required, so the request is handed
                                                                // over with an empty checkedBssid.
                                                                CnoteApplication.signRequest = request;
                                                                CnoteApplication.signRequest.checkedBssid = "";
                                                                Intent localIntent = new Intent("class-sign-in");
                                                                getActivity().sendBroadcast(localIntent);
                                                            }

                                                            // Dropped after the hand-off; the global signRequest
                                                            // keeps the reference.
                                                            request = null;
                                                        }
                                                    };
                                                    // Registered ahead of the request assignment and
                                                    // startScan, all on the main thread, so the result
                                                    // is handled only after request is set.
                                                    getActivity().registerReceiver(scanResultReceiver,
                                                            new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                                                    // Kept for the receiver. The scan started next
                                                    // delivers SCAN_RESULTS_AVAILABLE_ACTION, which the
                                                    // receiver above handles once.
                                                    request = resource.data;
                                                    ((ActivityHome)getActivity()).wifiManager.startScan();
                                                }
                                            }
                                        });

                            }else if(CnoteApplication.signRequest != null){
                                // There is no open sign-in data, but a request from an earlier
                                // attempt is still pending, so it is broadcast again instead of
                                // showing the dialog.
                                Intent localIntent = new Intent("class-sign-in");
                                getActivity().sendBroadcast(localIntent);
                                ((ActivityHome)getActivity()).isSigning = false;
                            }else {
                                ((ActivityHome)getActivity()).isSigning = false;
                                // No data and nothing pending: shows the same no-roll-call dialog
                                // and history option as for an id of 0.
                                AlertDialog.Builder myDiaLog = new AlertDialog.Builder(getActivity());
                                myDiaLog.setMessage("当前没有教师发起点名或点名已结束");
                                myDiaLog.setTitle("提示");
                                myDiaLog.setPositiveButton("查看历史", (dialog, which) -> {
                                    dialog.dismiss();

                                    // Sends history message 3 with the course-keyed SignInStudent,
                                    // then empty message 1, as the other history buttons do.
                                    Handler handler = ((ActivityHome)getActivity()).getHandler();
                                    Message message = handler.obtainMessage(3);
                                    SignInStudent signInStudent = new SignInStudent();
                                    signInStudent.id = ((ActivityHome)getActivity()).mTokenStore.getUserToken().user.id;
                                    signInStudent.realName = ((ActivityHome)getActivity()).mTokenStore.getUserToken().user.realName;
                                    signInStudent.photo = ((ActivityHome)getActivity()).mTokenStore.getUserToken().user.photo;
                                    signInStudent.salaryNo = ((ActivityHome)getActivity()).mTokenStore.getUserToken().user.salaryNo;
                                    Map<Integer, SignInStudent> signInStudentMap = new HashMap<>();
                                    signInStudentMap.put(courseid,
                                            signInStudent);
                                    message.obj = signInStudentMap;
                                    handler.sendMessage(message);
                                    handler.sendEmptyMessage(1);
                                }).setNegativeButton("取消", (dialog, which) -> {
                                    dialog.dismiss();
                                }).create().show();
                            }
                        }else if(resource.status == Status.ERROR) {
                            ((ActivityHome)getActivity()).isSigning = false;
                            // ERROR splits on whether resource.message parses as Forbidden JSON. A
                            // parse exception is taken as a network failure and gets the
                            // connection dialog; a parsed body leads to the no-roll-call dialog.
                            // The parsed value itself is never read, and Gson returns null for a
                            // null message without throwing, so that case also leads to the
                            // no-roll-call dialog.
                            boolean netwrokproblem = false;
                            Gson gson = new Gson();
                            try {
                                Forbidden forbidden = gson.fromJson(resource.message, Forbidden.class);
                            } catch (Exception e) {
                                netwrokproblem = true;
                            }
                            if (netwrokproblem){
                                // The single button only closes the dialog. The message tells the
                                // user to check the network and then tap the sign-in radar to
                                // retry.
                                AlertDialog.Builder myDiaLog = new AlertDialog.Builder(getActivity());
                                myDiaLog.setMessage("无法连接服务器，当前网络可能为内网WIFI，请检查网络，确认网络一切正常后，点击课程右上角签到雷达进行签到！");
                                myDiaLog.setTitle("提示");
                                myDiaLog.setPositiveButton("知道了", (dialog, which) -> {

                                }).create().show();
                            }else {
                                // The same two-button dialog as when no sign-in is open.
                                AlertDialog.Builder myDiaLog = new AlertDialog.Builder(getActivity());
                                myDiaLog.setMessage("当前没有教师发起点名或点名已结束");
                                myDiaLog.setTitle("提示");
                                myDiaLog.setPositiveButton("查看历史", (dialog, which) -> {
                                    dialog.dismiss();

                                    Handler handler = ((ActivityHome)getActivity()).getHandler();
                                    Message message = handler.obtainMessage(3);
                                    SignInStudent signInStudent = new SignInStudent();
                                    signInStudent.id = ((ActivityHome)getActivity()).mTokenStore.getUserToken().user.id;
                                    signInStudent.realName = ((ActivityHome)getActivity()).mTokenStore.getUserToken().user.realName;
                                    signInStudent.photo = ((ActivityHome)getActivity()).mTokenStore.getUserToken().user.photo;
                                    signInStudent.salaryNo = ((ActivityHome)getActivity()).mTokenStore.getUserToken().user.salaryNo;
                                    Map<Integer, SignInStudent> signInStudentMap = new HashMap<>();
                                    signInStudentMap.put(courseid,
                                            signInStudent);
                                    message.obj = signInStudentMap;
                                    handler.sendMessage(message);
                                    handler.sendEmptyMessage(1);
                                }).setNegativeButton("取消", (dialog, which) -> {
                                    dialog.dismiss();
                                }).create().show();
                            }
                        }
                    });
                } else {
                    ((ActivityHome)getActivity()).isSigning = false;
                }
            }
        });

    }

    /**
     * Sends an explicit broadcast to the Settings app's widget provider class, with the
     * ALTERNATIVE category and a fixed data URI. The broadcast is wrapped in a PendingIntent with
     * request code 0 and no flags. A CanceledException is only printed.
     */
    public static final void openGPS(Context context) {
        Intent intent = new Intent();

        intent.setClassName("com.android.settings",
                "com.android.settings.widget.SettingsAppWidgetProvider");
        intent.addCategory("android.intent.category.ALTERNATIVE");
        intent.setData(Uri.parse("custom:3"));
        try {
            PendingIntent.getBroadcast(context, 0, intent, 0).send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tears down the sign-in listeners with the view. The scan receiver goes through its null
     * check, and the two retry receivers go through unregisterQuietly, since either may be
     * unregistered at this point. The activity's resetSearch is called after the receivers are
     * gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseScanResultReceiver();
        unregisterQuietly(wifiListenerReceiver);
        unregisterQuietly(gpsListenerReceiver);
        ((ActivityHome)getActivity()).resetSearch();
    }

    /**
     * The field is non-null only between registration and release, so the null check is enough to
     * avoid unregistering twice. Clearing it also makes any queued onReceive of the old receiver
     * ignore itself.
     */
    private void releaseScanResultReceiver() {
        if (scanResultReceiver != null) {
            getActivity().unregisterReceiver(scanResultReceiver);
            scanResultReceiver = null;
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * The retry receivers are registered only on some paths and unregister themselves, so either
     * state is possible when this is called.
     */
    private void unregisterQuietly(BroadcastReceiver receiver) {
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // The receiver was not registered.
        }
    }

    /**
     * Runs after showCourse has set courseid. Because the same contentVIew is returned each time,
     * widget state from an earlier pass stays until it is overwritten here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A clickable root consumes touches, so taps on empty space are not passed on to whatever
        // lies beneath this fragment.
        contentVIew.setClickable(true);

        if(courseid != 0 ){
        // Reads the cached value of the course list without observing it, and uses the first
        // course whose id matches. If none matches, the_course keeps its previous value.
        List<Course> courseList = homeViewModel.getMyCoursesLiveData().getValue().data;
            for (Course course : courseList) {
                if (course.id == courseid) {
                    the_course = course;
                    textCourseName.setText(the_course.name);
                    break;
                }
            }
        }
        // The header shows the current chapter's name, teacher and first slide image. With no
        // current chapter, the texts are blanked and the upload placeholder is shown.
        if(the_course.current_chapter != null){
            textCurrentChapter.setText(the_course.current_chapter.name);
            textCourseTeacher.setText(the_course.current_chapter.teacher);
            if(the_course.current_chapter.first_image_id == null) {
                imgCourse.setImageResource(R.drawable.img_upload_ppt);
            }else {
                // The image URL is API_ENDPOINT followed by the download path and the id; for
                // example, id 7 gives API_ENDPOINT + "v1/file/download-ppt-image?id=7".
                ImageLoader.getInstance().displayImage(BuildConfig.API_ENDPOINT + "v1/file/download-ppt-image?id="
                        + the_course.current_chapter.first_image_id,imgCourse);
            }
        }else{
            textCurrentChapter.setText("");
            textCourseTeacher.setText("");
            imgCourse.setImageResource(R.drawable.img_upload_ppt);
        }
        weekly.setText(the_course.schedule);
        // The unread badge is hidden at 0 and otherwise shows the count; for example, 3 unread
        // topics show "3".
        if(the_course.unread_topic_count == 0){
            textCourseState.setVisibility(View.GONE);
        }else {
            if (textCourseState.getVisibility() == View.GONE){
                textCourseState.setVisibility(View.VISIBLE);
            }
            textCourseState.setText(String.valueOf(the_course.unread_topic_count));
        }
        // The chapter list is replaced by each successful result, so a recreated view does not
        // repeat entries.
        courseInfoViewModel.loadChapters(the_course.id).observe(this, result -> {
            // The progress bar hides on the first result of any status. A non-success result keeps
            // the old chapters and shows a load-failure toast.
            progressBar.setVisibility(View.GONE);
            if (result.status == Status.SUCCESS){
                chapters.clear();
                chapters.addAll(result.data);
                chapterAdapter.notifyDataSetChanged();
            }else {
                Toast.makeText(getContext(), "加载失败", Toast.LENGTH_SHORT).show();
            }
        });
        return contentVIew;
    }


    /**
     * Binds widgets from the content view and the included course header, attaches the adapter and
     * sets the click handlers. The handlers read the_course when clicked, not now, so they see the
     * course that onCreateView looks up later.
     */
    private void initView() {
        layoutCourseInfo = contentVIew.findViewById(R.id.include_course_info);
        textCourseName = layoutCourseInfo.findViewById(R.id.text_home_my_course_name);
        textCourseState = layoutCourseInfo.findViewById(R.id.my_course_question_count);
        textCourseTeacher = layoutCourseInfo.findViewById(R.id.text_home_my_course_teacher);
        chapterList = contentVIew.findViewById(R.id.list_course_info_chapters);
        chapterList.setAdapter(chapterAdapter);
        imgCourse = layoutCourseInfo.findViewById(R.id.img_home_my_course_course);
        textCurrentChapter = layoutCourseInfo.findViewById(R.id.text_home_my_course_chapter);
        weekly = layoutCourseInfo.findViewById(R.id.time);
        progressBar = contentVIew.findViewById(R.id.progressBar);

        // The result for request code 2 goes to the activity, because the activity starts the
        // screen rather than this fragment.
        textCourseState.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), ActivityMyAskQuestion.class);
            intent.putExtra("course_id", courseid);
            getActivity().startActivityForResult(intent,2);

        });

        // Builds a detail dialog from the_course at click time: code, teacher, unit, term, student
        // count, week range and schedule. A new dialog view is inflated on every click. For
        // example, start_week 1 and end_week 16 show "1-16" after the prefix.
        weekly.setOnClickListener(view -> {
            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_my_course_item, null);
            TextView courseName = (TextView)dialogView.findViewById(R.id.course_name);
            TextView unitCode = (TextView)dialogView.findViewById(R.id.unit_code);
            TextView teacher = (TextView)dialogView.findViewById(R.id.teacher);
            TextView uName = (TextView)dialogView.findViewById(R.id.unit_name);
            TextView term = (TextView) dialogView.findViewById(R.id.term);
            TextView Weekly = (TextView) dialogView.findViewById(R.id.weekly);
            TextView Weeklyday = (TextView) dialogView.findViewById(R.id.weeklyday);
            TextView stu_counts = (TextView) dialogView.findViewById(R.id.students);

            courseName.setText(the_course.name);
            unitCode.setText("编号:" +  the_course.ustc_id);
            teacher.setText("主讲:" + the_course.teacher);
            uName.setText("开课单位:" + the_course.unit.name);
            term.setText(the_course.term.name);
            stu_counts.setText("选课人数:" + String.valueOf(the_course.student_count));
            Weekly.setText("起止周:" + String.valueOf(the_course.start_week) + "-" + String.valueOf(the_course.end_week));
            Weeklyday.setText(the_course.schedule);

            Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(dialogView);
            dialog.show();
        });
        // Nothing below runs until a course has been looked up; onCreateView sets the schedule and
        // the badge itself afterwards.
        if(the_course==null){
            return;
        }
        weekly.setText(the_course.schedule);
        if(the_course.unread_topic_count == 0){
            textCourseState.setVisibility(View.GONE);
        }else {
            if (textCourseState.getVisibility() == View.GONE){
                textCourseState.setVisibility(View.VISIBLE);
            }
            textCourseState.setText(String.valueOf(the_course.unread_topic_count));
        }
    }

    /**
     * Only stores the id. It takes effect on the next onCreateView, so it has to be called before
     * the view is created for that course to be shown.
     */
    public void showCourse(int id) {
        courseid=id;
    }

    /**
     * Binds chapter rows and handles taps on each row's slide icon and video icon.
     */
    private class ChapterAdapter extends BaseAdapter {
        private List<Chapter> chapterList;
        /**
         * Private preferences that map a chapter id, as a string, to the saved page index. A
         * chapter with no entry reads as page 0.
         */
        SharedPreferences spChapterReading;

        /**
         * The list is kept by reference, so changes the fragment makes to chapters appear after
         * notifyDataSetChanged.
         */
        public ChapterAdapter(List<Chapter> chapterList,Context context) {
            this.chapterList = chapterList;
            spChapterReading = context.getSharedPreferences("chapter_reading_page_num", Context.MODE_PRIVATE);
        }

        @Override
        public int getCount() {
            return chapterList.size();
        }

        @Override
        public Chapter getItem(int i) {
            return chapterList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position is used as the row id.
            return i;
        }

        /**
         * Row views are recycled through ViewHolder tags. The click listeners are set again on
         * every bind, so a reused row acts on its current position i.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_course_chapter_item_new, null);
                viewHolder.textChapterName = ((TextView) view.findViewById(R.id.text_course_chapter_item_chapter_name));
                viewHolder.textTeacher = ((TextView) view.findViewById(R.id.text_course_chapter_item_teacher));
                viewHolder.textIndex = ((TextView) view.findViewById(R.id.text_course_chapter_item_index));
                viewHolder.imgChapterHaveClass = ((ImageView) view.findViewById(R.id.img_course_chapter_item_have_class));
                viewHolder.chapterVideo = ((ImageView) view.findViewById(R.id.img_chapter_video));
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // The slide icon shows whether the chapter has slides; the video icon turns green when
            // video_num is not 0.
            if (chapterList.get(i).has_ppt){
                viewHolder.imgChapterHaveClass.setImageResource(R.drawable.img_chapter_item_have_class);
            }else {
                viewHolder.imgChapterHaveClass.setImageResource(R.drawable.img_upload_ppt);
            }

            if (chapterList.get(i).video_num == 0){
                viewHolder.chapterVideo.setImageResource(R.drawable.start_video);
            }else {
                viewHolder.chapterVideo.setImageResource(R.drawable.start_video_green);
            }

            // Checks video_num at click time, so a chapter with no videos only gets a toast. The
            // id is converted to an int extra through its string form.
            viewHolder.chapterVideo.setOnClickListener(v -> {
                if (chapterList.get(i).video_num == 0){
                    Toast.makeText(getActivity(),"该章节无学习视频",Toast.LENGTH_SHORT).show();
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putInt("chapter_id", Integer.valueOf(String.valueOf(chapterList.get(i).id)));
                Intent intent = new Intent(getActivity(), ChapterVideoActivity.class);
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            });

            // With slides: copies the chapter's id, name, teacher and thumbnail into
            // the_course.current_chapter, redraws the header from it, then opens
            // ActivityHavingClass with the chapter and its last saved page.
            viewHolder.imgChapterHaveClass.setOnClickListener(v -> {
                if (chapterList.get(i).has_ppt){
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("chapter_name",
                            chapterList.get(i));
                    bundle.putInt("page_index", spChapterReading.getInt(
                            String.valueOf(chapterList.get(i).id),0));
                    Intent intent = new Intent(getActivity(), ActivityHavingClass.class);
                    intent.putExtras(bundle);
                    the_course.current_chapter = new Course.TheChapter();
                    the_course.current_chapter.id = chapterList.get(i).id;
                    the_course.current_chapter.name = chapterList.get(i).name;
                    the_course.current_chapter.teacher = chapterList.get(i).teacher;
                    // thumbnail becomes first_image_id, so a chapter without a thumbnail shows the
                    // upload placeholder.
                    the_course.current_chapter.first_image_id = chapterList.get(i).thumbnail;
                    textCurrentChapter.setText(the_course.current_chapter.name);
                    textCourseTeacher.setText(the_course.current_chapter.teacher);
                    if (the_course.current_chapter.first_image_id == null){
                        imgCourse.setImageResource(R.drawable.img_upload_ppt);
                    }else {
                        ImageLoader.getInstance().displayImage(BuildConfig.API_ENDPOINT + "v1/file/download-ppt-image?id="
                                + the_course.current_chapter.first_image_id,imgCourse);
                    }
                    getActivity().startActivity(intent);
                }else{
                  // Without slides: fetches the chapter's reminder state and shows a dialog
                  // offering to remind the teacher. chapterid is kept in the adapter field because
                  // the positive button reads it after this method returns.
                  chapterid = chapterList.get(i).id;
                  courseInfoViewModel.getMyRemind(chapterid).observe(CourseInfoFragment.this, res ->{
                      // Only the presence of data is checked; the status is not read.
                      if (res.data == null) {
                          return;
                      }
                      // A new dialog view is inflated for each response, and its widgets are
                      // stored in adapter fields that the button callback reads.
                      for_teacher_view = View.inflate(getActivity(), R.layout.dialog_remind_ppt, null);
                      for_teacher = (TextView) for_teacher_view.findViewById(R.id.index);
                      need1 = (TextView) for_teacher_view.findViewById(R.id.need1);
                      need2 = (TextView) for_teacher_view.findViewById(R.id.need2);
                      rg = (RadioGroup) for_teacher_view.findViewById(R.id.radio_group);
                      unavailable = for_teacher_view.findViewById(R.id.unavailable);
                      available = for_teacher_view.findViewById(R.id.available);

                      // seq 0 means this user has not reminded yet, and the position shown is
                      // count + 1: with count 4, the text says 5. A non-zero seq marks an earlier
                      // reminder, and the radio buttons show its anonymous choice, with available
                      // as the non-anonymous option.
                      int times = res.data.seq;
                      if(times == 0){
                           times = res.data.count + 1;
                           reminded = false;
                      }else{
                           reminded = true;
                           available.setChecked(!res.data.anonymous);
                           unavailable.setChecked(res.data.anonymous);
                      }
                      // After a reminder, both options are locked; otherwise the user can choose
                      // before confirming.
                      if(reminded){
                          for_teacher.setText("您已经提醒过");
                          available.setClickable(false);
                          unavailable.setClickable(false);
                      }else {
                          for_teacher.setText(String.format("您是第%s位提醒老师的学生哦～在提醒人数足够多时，系统会自动发邮件提醒该章节任课教师上传课件", String.valueOf(times)));
                          available.setClickable(true);
                          unavailable.setClickable(true);
                      }

                      new AlertDialog.Builder(getActivity())
                              .setView(for_teacher_view)
                              .setPositiveButton("确定", (dialog, which) -> {
                                  // If already reminded, confirming only shows a toast. Otherwise
                                  // remind is sent with the string "False" when available is
                                  // checked and "True" when it is not.
                                  if(reminded){
                                      Toast.makeText(getActivity(), "你已提醒上传", Toast.LENGTH_SHORT).show();
                                  }else{
                                       courseInfoViewModel.remind(chapterid, available.isChecked() ? "False" : "True").observe(CourseInfoFragment.this, result ->{
                                           if (result.data == null) {
                                               return;
                                           }
                                           // A returned seq of 0 is raised to 1, so the text never
                                           // names position 0; for example, seq 0 shows 1 and seq
                                           // 6 shows 6.
                                           if(result.data.seq == 0){
                                               result.data.seq ++;
                                           }
                                          for_teacher.setText(String.format("您是第%s位提醒老师的学生哦～在提醒人数足够多时，系统会自动发邮件提醒该章节任课教师上传课件", String.valueOf(result.data.seq)));
                                          available.setChecked(!res.data.anonymous);
                                          Toast.makeText(getActivity(), "您是第" + String.valueOf(result.data.seq) + "位提醒老师的同学", Toast.LENGTH_SHORT).show();
                                      });
                                  }
                                  // The dialog closes right away. The remind result arrives later
                                  // and reports the position in a toast.
                                  dialog.dismiss();
                              })
                              .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                              .create()
                              .show();
                      });

                }
            });

            // Row numbers start at 1 for position 0.
            viewHolder.textIndex.setText(String.valueOf(i+1));
            viewHolder.textChapterName.setText(chapterList.get(i).name);
            viewHolder.textTeacher.setText(chapterList.get(i).teacher);
            return view;
        }

        /**
         * This replaces only the adapter's reference. The fragment's chapters list, which
         * onCreateView fills, is not changed.
         */
        public void setData(List<Chapter> chapterList) {
            this.chapterList = chapterList;
        }


        /**
         * Dialog state shared by all rows. Each reminder dialog overwrites these fields, so a
         * callback reads whichever dialog was opened last.
         */
        boolean reminded = false;
        int chapterid;
        RadioGroup rg;
        TextView for_teacher;
        TextView need1;
        TextView need2;
        RadioButton unavailable;
        RadioButton available;
        View for_teacher_view;
        /**
         * The same text as the format strings used for the reminder position, with %s standing for
         * the position.
         */
        private static final String for_teacher_info = "您是第%s位提醒老师的学生哦～在提醒人数足够多时，系统会自动发邮件提醒该章节任课教师上传课件";

        /**
         * Per-row widget cache stored with setTag, so the findViewById lookups run only when a row
         * view is first inflated.
         */
        class ViewHolder {
            TextView textIndex;
            TextView textChapterName;
            TextView textTeacher;
            ImageView imgChapterHaveClass;
            ImageView chapterVideo;
        }
    }
}
