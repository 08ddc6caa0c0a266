/*
 * Shows questions as rows with author, compact publish time, support and answer counts, course
 * name and an optional thumbnail. Tapping the thumbnail opens VideoDetailActivity for a video
 * question. For an image question it instead loads the full image into a zoomable dialog built
 * once in the constructor. _questions is the list handed to ArrayAdapter, so getCount and getItem
 * read the same data the superclass methods change. All images load through the ImageLoader
 * singleton with one set of cache options.
 */
package com.velvatro.com.classnote.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvatro.com.classnote.BuildConfig;
import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.VideoDetailActivity;
import com.velvatro.com.classnote.entity.chapter.AskQuestion;
import com.velvatro.com.classnote.utils.CommonUtils;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.List;

public class AskQuestionAdapter extends ArrayAdapter<AskQuestion> {
	private Context _context;
	private int _resource;
	private LayoutInflater _inflater;
	private List<AskQuestion> _questions;
	protected Drawable drawable_account;
	protected Drawable drawable_teacher;
	protected Drawable drawable_comment_count_q;
	protected Drawable drawable_fav;
	private DisplayImageOptions options;
	/**
	 * HTML prefix put before unread content; Html.fromHtml later renders it in red.
	 */
	String news = "<font color='red'>New! </font>";
	/**
	 * One dialog and one zoomable image view serve all rows; each tap replaces the image shown.
	 */
	Dialog imageDialog;
	 SubsamplingScaleImageView largeImageView;


	public AskQuestionAdapter(Context context, int textViewResourceId,
			List<AskQuestion> objects) {
		super(context, textViewResourceId, objects);
		_context = context;
		_resource = textViewResourceId;
		_questions = objects;
		_inflater = LayoutInflater.from(_context);

		// Icons are sized to 10dp in pixels, for example 30px at density 3.0. Bounds must be set
		// because setCompoundDrawables draws with the bounds as given.
		float dip = context.getResources().getDisplayMetrics().density;
		int wh = (int)(10*dip);
		drawable_fav = context.getResources().getDrawable(R.drawable.fave);
		drawable_fav.setBounds(0, 0, wh, wh);
		drawable_comment_count_q = context.getResources().getDrawable(R.drawable.comment_count);
		drawable_comment_count_q.setBounds(0, 0, wh, wh);
		drawable_account = context.getResources().getDrawable(R.drawable.account);
		drawable_account.setBounds(0, 0, wh, wh);
		drawable_teacher = context.getResources().getDrawable(R.drawable.avstar);
		drawable_teacher.setBounds(0, 0, wh, wh);

		// RGB_565 stores no alpha and uses two bytes per pixel. EXIF orientation is applied when
		// decoding, and results are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

		imageDialog = new Dialog(_context,R.style.TANCStyle);
		// The no-title feature has to be requested before setContentView, otherwise the window
		// rejects the request.
		imageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		imageDialog.setContentView(_inflater.inflate(R.layout.dialog_image, null));
		largeImageView = (SubsamplingScaleImageView)imageDialog.findViewById(R.id.limage);

	}
	  
    @Override  
    public void add(AskQuestion str) {  
        // Appends straight to the list without notifying, so callers must call
        // notifyDataSetChanged themselves.
        _questions.add(str);  
    }  
  
    @Override  
    public int getCount() {  
        return _questions.size();
    }  
  
    @Override  
    public AskQuestion getItem(int position) {  
        return _questions.get(position);
    }  
  
    @Override  
    public void addAll(Collection<? extends AskQuestion> collection) {
        // super holds the same list as _questions, so super.addAll adds each item once. clear
        // empties that shared list the same way.
        super.addAll(collection);
    }  
  
    @Override  
    public void clear() {  
        super.clear();  
        _questions.clear();  
    }  
    
    @Override 
    public long getItemId(int position) { 
        // Uses the question's own id, so ids stay tied to questions rather than positions.
        return _questions.get(position).id; 
    } 

	@NonNull
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = _inflater.inflate(_resource, null);
			holder.imageView = convertView.findViewById(R.id.imageView);
			holder.id = (TextView) convertView.findViewById(R.id.id);
			holder.content = (TextView) convertView
					.findViewById(R.id.content);
			holder.author = (TextView) convertView
					.findViewById(R.id.author);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.agreeCount = (TextView) convertView
					.findViewById(R.id.agreeCount);
			holder.commentCount = (TextView) convertView.findViewById(R.id.commentCount);

			holder.course = (TextView) convertView.findViewById(R.id.course);
			holder.videoBox = (RelativeLayout) convertView.findViewById(R.id.start_video_box);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		//对出现间隔背景设计
		if(position%2==0) {
			convertView.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		else{
			convertView.setBackgroundColor(Color.parseColor("#e5ffff"));
		}

		holder.id.setText(String.valueOf(_questions.get(position).id));

		String myContent;

	    if(_questions.get(position).unread){
	    	myContent = news+_questions.get(position).content;
	    }
	    else{
	    	myContent = _questions.get(position).content;
	    }

		try {
			// Emoji escapes are decoded first, then the text is parsed as HTML so markup,
			// including the unread prefix, is rendered.
			holder.content.setText(Html.fromHtml(CommonUtils.emojiDecode(myContent)), TextView.BufferType.SPANNABLE);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// first part of author's name
		String authorName = _questions.get(position).author;

		// Cuts the name at the first opening bracket when it carries the "预科生" tag, in half- or
		// full-width brackets, so "AB(预科生)" becomes "AB".
		if (authorName.contains("(预科生)")){
			authorName = authorName.substring(0, authorName.indexOf("("));
		}
		else if(authorName.contains("（预科生）")){
			authorName = authorName.substring(0, authorName.indexOf("（"));
		}

		holder.author.setText(authorName);
		// Role 3 gets the teacher icon; every other role gets the account icon.
		if (_questions.get(position).author_role == 3){
			holder.author.setCompoundDrawables(drawable_teacher, null, null, null);
		} else {
			holder.author.setCompoundDrawables(drawable_account, null, null, null);
		}

		//date & time
		String datetime = _questions.get(position).pubdate;
		// pubdate is expected as "yyyy-MM-dd HH:mm…". It becomes "yy.M.d  H:mm", with leading
		// zeros dropped from month, day and hour.
		String date = datetime.split(" ")[0].substring(5, 10);
		String time = datetime.split(" ")[1];
		String hour = String.valueOf(Integer.parseInt(time.split(":")[0]));
		// The minute is parsed and then padded back to two digits, so 5 shows as "05".
		String minute = Integer.parseInt(time.split(":")[1]) < 10 ?
				"0" + String.valueOf(Integer.parseInt(time.split(":")[1])) :
				String.valueOf(Integer.parseInt(time.split(":")[1]));
		String year = datetime.split(" ")[0].substring(2, 4);
		String month = date.split("-")[0];
		month = String.valueOf(Integer.parseInt(month));
		String day = date.split("-")[1];
		day = String.valueOf(Integer.parseInt(day));
		datetime = year + "." + month + "." + day + "  " + hour + ":" + minute;
		holder.time.setText(datetime);

		//Upcount
		String upcount = String.valueOf(_questions.get(position).upcount);
		upcount = upcount.isEmpty() ? "0" : upcount;
		holder.agreeCount.setText("/" + upcount + " 支持");


		// course
		holder.course.setText(_questions.get(position).course_name);

		//Comment count
		String commentCount = String.valueOf(_questions.get(position).commentcount);
		commentCount = commentCount.isEmpty() ? "0" : commentCount;
		holder.commentCount.setText(commentCount + " 回答");
		// The video marker is hidden first because rows are recycled; it is shown only once a
		// video thumbnail URL is built.
		holder.videoBox.setVisibility(View.GONE);

		// With neither image nor video, the image is hidden and the method returns before
		// attaching a click listener.
		if (_questions.get(position).imageurl==null||"".equals(_questions.get(position).imageurl)){
			if (_questions.get(position).video_url==null||"".equals(_questions.get(position).video_url)){
				if (holder.imageView.getVisibility()==View.VISIBLE) {
					holder.imageView.setVisibility(View.GONE);
				}
				return convertView;
			}
		}
			if (holder.imageView.getVisibility()==View.GONE){
				holder.imageView.setVisibility(View.VISIBLE);
			}
			// Clears the recycled row's old picture before the asynchronous load starts.
			holder.imageView.setImageResource(0);

			// load a thumbnail of the image
			if (_questions.get(position).video_url == null || "".equals(_questions.get(position).video_url)) {
				ImageLoader.getInstance().displayImage(
						_questions.get(position).getImageurl(),
						holder.imageView, options);
			} else {
				try {
					// The thumbnail URL is WOKE_URL, then courseid and "/", then the video path
					// with its extension replaced by ".jpg", so "a/b.mp4" gives
					// ".../<courseid>/a/b.jpg". Without a dot no thumbnail loads and the video
					// marker stays hidden.
					int dotIndex = _questions.get(position).video_url.lastIndexOf(".");
					if (dotIndex!=-1){
						String videoUrl = BuildConfig.WOKE_URL + _questions.get(position).courseid+"/"+_questions.get(position).video_url.substring(0,_questions.get(position).video_url.lastIndexOf("."))+".jpg";
						ImageLoader.getInstance().displayImage(videoUrl, holder.imageView, options);
						holder.videoBox.setVisibility(View.VISIBLE);
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		holder.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A video takes priority over an image on tap.
				if (_questions.get(position).video_url != null && !"".equals(_questions.get(position).video_url)) {
					// 点击图片开始播放视频
					Intent intent = new Intent(_context, VideoDetailActivity.class);
					Bundle bundle = new Bundle();
					// The question is passed whole, so AskQuestion must be Serializable.
					bundle.putSerializable("askQuestion", (Serializable) _questions.get(position));
					bundle.putBoolean("startVideoFlag", true);
					intent.putExtras(bundle);
					_context.startActivity(intent);
					return;
				}
				// The dialog is shown at once; onLoadingStarted clears the previous picture, and
				// the bitmap is set when loading completes.
				String imageurl = _questions.get(position).getImageurl();
				// load the full image and show it in the dialog
				ImageLoader.getInstance().loadImage(
						imageurl, options,
						new SimpleImageLoadingListener() {

							@Override
							public void onLoadingComplete(String imageUri,
														  View view, Bitmap loadedImage) {
								if(loadedImage!=null)
									largeImageView.setImage(ImageSource.bitmap(loadedImage));
							}

							public void onLoadingStarted(String arg0, View arg1) {
								largeImageView.setImage(ImageSource.resource(0));
							};
						});
				imageDialog.show();

			}
		});

		return convertView;
	}
	

	/**
	 * Caches the views of one inflated row so recycled rows skip lookups.
	 */
	static class ViewHolder {
		ImageView imageView;
		TextView id;
		TextView time;
		TextView author;
		TextView course;
		TextView content;
		TextView commentCount;
		TextView agreeCount;

		TextView newques;
		RelativeLayout videoBox;
	}

}
