/*
 * Serves a fixed list of fragments to a ViewPager and builds each tab title as an icon followed by
 * text. The titles and icons arrays run in parallel and hold two entries each, so only positions 0
 * and 1 have a title.
 */
package com.velvatro.com.classnote.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.velvatro.com.classnote.R;

import java.util.List;

public class PagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;
    Context context;
    private String[] titles = new String[]{"我的课程", "课程管理"};
    private int[] icons = new int[]{R.drawable.my_course,R.drawable.add_course};

    public PagerAdapter(Context context, FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.context = context;
        this.fragments = fragments;
    }
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }


    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Generate title based on item position
        float scale = context.getResources().getDisplayMetrics().density;
        // The density is truncated before scaling, so a density of 1.5 gives 18 px and 2.0 gives
        // 36 px.
        int size = 18 * (int) scale;
        Drawable image = ContextCompat.getDrawable(context, icons[position]);
        image.setBounds(0, 0, size, size);

        ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
        // The leading space is a placeholder character that the ImageSpan draws the icon over,
        // aligned to the text's bottom.
        SpannableString sb = new SpannableString(" "+ titles[position]);
        sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }
}
