/*
 * Shows a ViewPager's pages as a row of bullet characters, with the current page's bullet colored
 * white. Every page change callback rebuilds the whole text through reloadData. setPager stores
 * the pager and draws once but does not register this view as the pager's listener.
 */
package com.pelnoro.shared.controls;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import org.apache.commons.lang3.StringUtils;

public class ViewPagerDotsView extends AppCompatTextView implements ViewPager.OnPageChangeListener {
    public ViewPager pager;

    public ViewPagerDotsView(Context context){
        super(context);
    }

    public ViewPagerDotsView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        reloadData();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        reloadData();
    }

    @Override
    public void onPageSelected(int position) {
        reloadData();
    }

    public void setPager(ViewPager pager){
        this.pager = pager;
        reloadData();
    }

    public void reloadData(){
        // Clears the text first, so any early return below leaves the view empty.
        setText(null);
        if(pager == null){ return; }
        if(pager.getAdapter() == null){ return; }
        if(pager.getAdapter().getCount() == 0){ return; }
        // Each page adds a bullet plus a six-per-em space, two chars per page; the delete drops
        // the trailing space, so 3 pages give 5 chars.
        SpannableStringBuilder s = new SpannableStringBuilder(StringUtils.repeat("\u2022\u2006", pager.getAdapter().getCount()));
        s.delete(s.length() - 1, s.length());
        // Page i's bullet sits at index 2i; with current item 2 the white span covers index 4
        // only.
        final int p = pager.getCurrentItem() * 2;
        s.setSpan(new ForegroundColorSpan(Color.WHITE), p, p + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(s);
    }
}
