/*
 * Shows a paged list of course notices fetched through HomeViewModel, with a back button whose
 * behaviour depends on the "ask" intent extra. The first page is requested in onCreate. The
 * ZrcListView footer, item animations, refresh and load-more listeners and the NoticeAdapter are
 * set up only when that page comes back as a non-empty SUCCESS. Later pages are appended to
 * noticeList, and nextPage tracks which page to request next.
 */
package com.velvatro.com.classnote.cnote;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvatro.com.classnote.ActivityHome;
import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.adapter.NoticeAdapter;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.entity.Notice;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.view.zrc.widget.SimpleFooter;
import com.velvatro.com.classnote.view.zrc.widget.ZrcListView;
import com.velvatro.com.classnote.viewmodel.HomeViewModel;

import java.util.ArrayList;
import java.util.List;

public class ActivityCourseNotice extends BaseActivity {
	
	public AppBarLayout tool;
	ZrcListView listView;
	ImageView imgBack;
	NoticeAdapter noticeAdapter;
	int nextPage = 1;
	private HomeViewModel homeViewModel;
	private List<Notice> noticeList = new ArrayList<Notice>();
	private boolean ask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_notice);
		// Defaults to false when the launching intent has no "ask" extra, which selects the branch
		// that restarts ActivityHome.
		ask = getIntent().getBooleanExtra("ask",false);
		homeViewModel = ViewModelProviders.of(this).get(HomeViewModel.class);
		tool = (AppBarLayout)this.findViewById(R.id.tool);
		imgBack = (ImageView)this.findViewById(R.id.img_back);
		imgBack.setOnClickListener(view->{
			// With ask set, back just closes this screen. Otherwise any existing ActivityHome is
			// finished and a new one is started, while this activity is not finished here.
			if(ask){
				finish();
			}else {
				if(ActivityHome.instance!=null){
					ActivityHome.instance.finish();
				}
				startActivity(new Intent(ActivityCourseNotice.this, ActivityHome.class));
			}
		});

		homeViewModel.getAllNotices(nextPage).observe(this, (courseResource) -> {
			if(courseResource.status== Status.SUCCESS){
				// A null or empty first page shows a toast and returns before the list view is
				// found, so no adapter or load-more listener is ever attached.
				if (courseResource.data==null||courseResource.data.size()==0){
					Toast.makeText(this,"加入的课程暂无通知",Toast.LENGTH_SHORT).show();
					return;
				}
				noticeList = courseResource.data;
				// nextPage starts at 1, so after a successful first page the next request asks for
				// page 2.
				nextPage++;
				listView = (ZrcListView) findViewById(R.id.noticesList);
				SimpleFooter footer = new SimpleFooter(ActivityCourseNotice.this);
				footer.setCircleColor(0xff33bbee);
				listView.setFootable(footer);
				listView.setItemAnimForTopIn(R.anim.topitem_in);
				listView.setItemAnimForBottomIn(R.anim.bottomitem_in);
				listView.setOnRefreshStartListener(() -> listView.setRefreshSuccess("刷新成功"));
				listView.startLoadMore();
				listView.setOnLoadMoreStartListener(() -> {
					// Each load-more start observes a fresh LiveData for the current nextPage. An
					// empty page shows a toast and leaves nextPage unchanged, so the same page is
					// requested again next time.
					homeViewModel.getAllNotices(nextPage).observe(this, response->{
						if (response.status==Status.SUCCESS){
							if (response.data==null ||response.data.size()==0){
								Toast.makeText(this,"已加载所有通知",Toast.LENGTH_SHORT).show();
							}else {
								noticeList.addAll(response.data);
								noticeAdapter.notifyDataSetChanged();
								nextPage++;
							}
						}else{
							Toast.makeText(this,"请求异常",Toast.LENGTH_SHORT).show();
						}
						// Runs on every outcome (new items, empty page or error), so the footer
						// always leaves its loading state.
						listView.setLoadMoreSuccess();
					});
				});
				// noticeAdapter is assigned after the load-more listener is registered. The
				// listener reads the field only when it runs, not when it is created.
				noticeAdapter = new NoticeAdapter(this,noticeList);
				listView.setAdapter(noticeAdapter);
				listView.setLoadMoreSuccess();
			}else {
				Toast.makeText(this,"请求异常",Toast.LENGTH_SHORT).show();
			}
		});
	}
}
