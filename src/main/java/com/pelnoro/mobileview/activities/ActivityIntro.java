/*
 * Entry screen that goes straight to ActivityMain when a user ID is already stored, and otherwise
 * shows a four-page swipeable introduction with login and start buttons. Both buttons open their
 * screen for a result, and any RESULT_OK that comes back closes this screen and opens
 * ActivityMain. Each page is an AdapterItem pairing a text resource with a background resource.
 * Adapter builds each IntroView once and caches it by position, so returning to a page reuses its
 * view.
 */
package com.pelnoro.mobileview.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.cells.IntroView;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.shared.controls.ViewPagerDotsView;
import com.pelnoro.shared.objects.ActivityEx;

import java.util.ArrayList;
import java.util.List;

public class ActivityIntro extends ActivityEx {

    protected Button cmdLogin;
    protected Button cmdStart;
    protected ViewPager vwPager;
    protected ViewPagerDotsView vwPagerDots;

    /**
     * These request codes are passed to startActivityForResult, but onActivityResult never
     * compares them, so an OK from either child screen has the same effect.
     */
    private final int ACTIVITY_REQUEST_LOGIN = 1;
    private final int ACTIVITY_REQUEST_START = 2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled login or start leaves the intro showing.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);

            // Calling finish before starting ActivityMain removes this screen, so pressing back
            // from the main screen does not return to the intro.
            finish();

            Intent activityMain = new Intent(getActivity(), ActivityMain.class);
            startActivity(activityMain);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launcher: a logged-in user (pref UID) goes straight on to the main screen.
        if (ApplicationEx.getInstance().getCurrentUserID() != 0) {
            finish();
            startActivity(new Intent(getActivity(), ActivityMain.class));
            return;
        }

        setContentView(R.layout.activity_intro);

        cmdLogin = (Button) findViewById(R.id.cmdLogin);
        cmdStart = (Button) findViewById(R.id.cmdStart);
        vwPager = (ViewPager) findViewById(R.id.vwPager);
        vwPagerDots = (ViewPagerDotsView) findViewById(R.id.vwPagerDots);

        List<AdapterItem> items = new ArrayList<AdapterItem>();
        // The first page passes 0 as its background, and setBackgroundResource(0) removes any
        // background, so this page shows no image.
        items.add(new AdapterItem(R.string.intro1, 0));
        items.add(new AdapterItem(R.string.intro2, R.drawable.background11));
        items.add(new AdapterItem(R.string.intro3, R.drawable.background12));
        items.add(new AdapterItem(R.string.intro4, R.drawable.background13));

        // Pages up to two positions away from the current one stay attached, so with four pages at
        // most one page is detached at a time.
        vwPager.setOffscreenPageLimit(2);
        vwPager.setAdapter(new Adapter(vwPager.getContext(), items));
        // The dots view receives page-change callbacks and also holds a reference to the pager.
        vwPager.setOnPageChangeListener(vwPagerDots);
        vwPagerDots.setPager(vwPager);

        cmdLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent activityLogin = new Intent(getActivity(), ActivityLogin.class);
                startActivityForResult(activityLogin, ACTIVITY_REQUEST_LOGIN);
            }
        });

        cmdStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent activityStart = new Intent(getActivity(), ActivityStart.class);
                startActivityForResult(activityStart, ACTIVITY_REQUEST_START);
            }
        });
    }

    /**
     * Resource IDs for one page: a string for the text and a drawable for the background, where 0
     * means no background.
     */
    private class AdapterItem {
        public int text;
        public int background;

        public AdapterItem(int text, int background) {
            this.text = text;
            this.background = background;
        }
    }

    public class Adapter extends PagerAdapter {

        private List<AdapterItem> pages;
        private List<IntroView> views;

        public Adapter(Context context, List<AdapterItem> pages) {
            this.pages = pages;
            // One null slot is added per page, so instantiateItem can fill the cache with
            // views.set(position, ...) without an index error.
            this.views = new ArrayList<IntroView>();

            for (int i = 0; i < pages.size(); i++)
                views.add(null);
        }

        @Override
        public int getCount() {
            return pages != null ? pages.size() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // When the pager asks for a page again after destroyItem detached it, the cached view
            // is reused with its text and background already set, instead of a new view being
            // built.
            IntroView v = views.get(position);

            if (v == null) {
                AdapterItem page = pages.get(position);

                v = new IntroView(container.getContext());
                v.setText(page.text);
                v.setBackgroundResource(page.background);
                views.set(position, v);
            }

            // The view is added to the container every time, whether cached or new, because
            // destroyItem removed it from the container.
            container.addView(v);

            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // This works because instantiateItem returns the view itself as the page key.
            return view == object;
        }
    }
}
