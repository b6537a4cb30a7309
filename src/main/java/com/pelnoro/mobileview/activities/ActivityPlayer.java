/*
 * Shows a company's items one per page in a swipeable player, with an overlay and action bar that
 * a tap toggles. onCreate first reads the launch Intent through handleIntent, which loads the
 * items from MVDatabase, sorts them and finds the starting index. A saved page number from a
 * recreated activity then replaces that index before the list goes to vwPlayer. Each page change
 * reruns reloadOverlay, reloadTitle and reloadActions. The shared overlayState field sets the
 * overlay view, the current viewer and whether the action bar container is shown. Pressing back
 * marks the current item read, asking first for some items.
 */
package com.pelnoro.mobileview.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.google.common.collect.Collections2;
import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.controls.MVPlayerOverlayView;
import com.pelnoro.mobileview.controls.MVPlayerView;
import com.pelnoro.mobileview.controls.MVViewerBase;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVCompany;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.mobileview.structure.MVItem;
import com.pelnoro.shared.objects.ActivityEx;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.DisplayEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ActivityPlayer extends ActivityEx
{
    /**
     * Database ID of the company whose items are played. It is read from the Intent extras and
     * also passed to the item queries.
     */
    protected long mPlaylistCompany;
    /**
     * Item ID the player should open on. It is matched against the sorted list to find
     * mPlaylistPosition.
     */
    protected long mPlaylistItem;
    protected List<MVItem> mPlaylistItems;
    /**
     * Index into the sorted mPlaylistItems, not an item ID. It is narrowed to int when handed to
     * vwPlayer.
     */
    protected long mPlaylistPosition;

    protected MVPlayerView vwPlayer;
    protected MVPlayerOverlayView vwOverlay;
    protected View vwActionBarDummy;
    /**
     * Menu entry for toggling unread. It stays null until onCreateOptionsMenu runs, which is why
     * reloadActions checks it.
     */
    protected MenuItem menuUnread;
	
	public static final String INTENT_ACTION_SHOW_PLAYLISTITEM = "com.pelnoro.mobileview.player.show_item";
	public static final String INTENT_EXTRAS_PLAYLIST_COMPANY = "playlistCompany";
	public static final String INTENT_EXTRAS_PLAYLIST_ITEM = "playlistItem";
	public static final String INTENT_EXTRAS_PLAYLIST_LIST = "playlistItems";

    /**
     * Bundle key holding the pager's current page as an int, written in onSaveInstanceState.
     */
    public static final String SAVED_INSTANCE_KEY_CURRENT_ITEM = "saved_instance_key_current_item";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.player_activity);

        this.vwActionBarDummy = this.findViewById(R.id.vwActionBarDummy);
        this.vwPlayer = (MVPlayerView)this.findViewById(R.id.vwPlayer);
        this.vwOverlay = (MVPlayerOverlayView)this.findViewById(R.id.vwOverlay);

        // Every page change flashes the overlay and then refreshes the overlay, title and unread
        // action for the newly shown item.
        this.vwPlayer.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position)
            {
                vwOverlay.flash();
                reloadOverlay();
                reloadTitle();
                reloadActions();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

        // handleIntent must run before the saved state is read, so that a restored page number
        // replaces the Intent's starting position rather than being overwritten by it.
        this.handleIntent();

        if (savedInstanceState != null)
        {
            mPlaylistPosition = savedInstanceState.getInt(SAVED_INSTANCE_KEY_CURRENT_ITEM);
        }

        // mPlaylistItems stays null when the Intent was missing, had no action, had another action
        // or had no extras. In that case the pager gets no data.
        if (mPlaylistItems != null)
        {
            this.vwPlayer.setObject(mPlaylistItems);
            this.vwPlayer.setCurrentPage((int)mPlaylistPosition);
        }

        // Only taps below the action-bar-height band at the top toggle the overlay. A tap in that
        // band, for example on the visible action bar, leaves the overlay as it is. Both paths
        // return false, so the tap is never consumed.
        gestureDetector = new GestureDetectorCompat(this.getActivity().getApplicationContext(),
                                                    new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e)
                {
                    if (e.getY() < DisplayEx.getActionBarSize())
                    {
                        return false;
                    }

                    toggleOverlay();

                    return false;
                }


            });

        ActionBar supportActionBar = this.getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        // The action bar starts hidden. Afterwards, setActionBarVisible switches the visibility of
        // its container view directly instead of using the ActionBar API.
        supportActionBar.hide();

        this.reloadData();
    }

    /**
     * Applies the current company theme to the pager's edge glow and to the action bar, then
     * refreshes the title and overlay. With black icons, the back arrow is black and the title
     * shows the company name (or the app name when there is no current company) in black.
     * Otherwise only a white arrow is set. reloadTitle then replaces that title whenever there is
     * a current item.
     */
    public void reloadData()
    {
        MVCompanyTheme theme = MVCompanyTheme.getCurrent();

        this.vwPlayer.setEdgeGlowColor(theme.getColor1());

        ActionBar supportActionBar = this.getSupportActionBar();
        supportActionBar.setBackgroundDrawable(new ColorDrawable(theme.getColor1()));

        if (theme.getIconColor() == Color.BLACK)
        {
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
            
            String name = MVCompany.getCurrent() != null ? MVCompany.getCurrent().name : this.getString(R.string.app_name);
            Spannable colorText = new SpannableString(name);
            colorText.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.black)), 0, colorText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
           
            supportActionBar.setTitle(colorText);
        }
        else
        {
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }

        this.reloadTitle();
        this.reloadOverlay();
    }

    /**
     * The unread action is shown only when there is a current item and it is not a front item. The
     * menu may be created after onCreate, so both references are checked.
     */
    public void reloadActions()
    {
        if (this.menuUnread != null && this.vwPlayer != null)
        {
            MVItem item = this.vwPlayer.getCurrentItem();
            this.menuUnread.setVisible(item != null && !item.isFront());
        }
    }

    /**
     * Replaces the base title with the current item's name, falling back to the app name when the
     * name is null. The text is black on a dark theme and white otherwise. It does nothing when
     * vwPlayer is not yet assigned or has no current item, leaving the base title in place.
     */
    @Override
    public void reloadTitle()
    {
        super.reloadTitle();
        
        if (this.vwPlayer != null)
        {
            MVItem item = this.vwPlayer.getCurrentItem();
            if (item != null)
            {
                ActionBar supportActionBar = this.getSupportActionBar();
                MVCompanyTheme theme = MVCompanyTheme.getCurrent();
                Spannable colorText = new SpannableString(item.name != null ? item.name : this.getString(R.string.app_name));
                colorText.setSpan(new ForegroundColorSpan(theme.isDark() ? Color.BLACK : Color.WHITE), 0, colorText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                supportActionBar.setTitle(colorText);
            }
        }
    }

    /**
     * Any action other than INTENT_ACTION_SHOW_PLAYLISTITEM falls out of the switch without
     * loading anything.
     */
    public void handleIntent()
    {
        Intent intent = this.getIntent();
        if (intent == null)
        {
            return;
        }

        if (StringUtils.isEmpty(intent.getAction()))
        {
            return;
        }
		
        switch (intent.getAction())
        {
			case INTENT_ACTION_SHOW_PLAYLISTITEM:
                Bundle extras = intent.getExtras();
                if (extras == null)
                {
                    return;
                }

                // Bundle.getLong returns 0 for a missing key, so absent item or company extras
                // become ID 0.
                mPlaylistItem = extras.getLong(INTENT_EXTRAS_PLAYLIST_ITEM);
                mPlaylistCompany = extras.getLong(INTENT_EXTRAS_PLAYLIST_COMPANY);

                // When an explicit ID array is given, only those items are loaded. Otherwise every
                // item of the company is played.
                if (extras.containsKey(INTENT_EXTRAS_PLAYLIST_LIST))
                {
                    mPlaylistItems = MVDatabase.getInstance().getItemsForIDs(CollectionsEx.newLongArray(extras.getLongArray(INTENT_EXTRAS_PLAYLIST_LIST)),
                                                                             mPlaylistCompany);
                }
                else
                {
                    mPlaylistItems = MVDatabase.getInstance().getItemsForCompanyID(mPlaylistCompany);
                }

                Collections.sort(mPlaylistItems, MVItem.comparator);
                mPlaylistPosition = extras.getLong(INTENT_EXTRAS_PLAYLIST_ITEM);

                // The starting index is found in the sorted order by matching IDs. Example: sorted
                // IDs [3, 9, 5] with mPlaylistItem 9 give position 1. If the item is not present,
                // or the list is empty, indexOf returns -1 and playback starts at 0.
                List<Long> itemIDs = new ArrayList<>(Collections2.transform(mPlaylistItems, MVItem.transformToIdentifier));
                mPlaylistPosition = itemIDs.indexOf(mPlaylistItem);
                if (mPlaylistPosition == -1)
                {
                    mPlaylistPosition = 0;
                }
                break;
        }

        // Clearing the intent makes later calls return early, so the intent is handled only once.
        // The early returns above skip this clearing. The Intent itself keeps its action, because
        // a recreated player (e.g. on rotation) is given the same Intent again.
        this.setIntent(null);
    }

    /**
     * Stores the page index so that onCreate can restore it after the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVED_INSTANCE_KEY_CURRENT_ITEM, this.vwPlayer.getCurrentPage());
    }

    /**
     * Leaving marks the current item, if any, read unless the pager ignores it. An unread
     * isForceAcc item first asks for confirmation: yes marks it read and finishes, no finishes
     * without marking. Either way the activity closes, and the default back handling is skipped
     * while the dialog is open.
     */
    @Override
    public void onBackPressed()
    {
        final MVItem item = this.vwPlayer.getCurrentItem();

        if (item != null && !this.vwPlayer.isUnreadPlaylistItemIgnored(item))
        {
            if (item.isForceAcc() && !item.isRead())
            {
                new AlertDialog.Builder(this)
                .setTitle(this.getString(R.string.playlist_confirm_read_title))
                .setMessage(R.string.playlist_confirm_read_message)
                .setPositiveButton(android.R.string.yes,	new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            item.setRead(true);
                            finish();
                        }
                    })
                .setNegativeButton(android.R.string.no,	new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                        }
                    })
                .show();

                return;
            }

            item.setRead(true);
        }

        super.onBackPressed();
    }

    /**
     * Inflates the player menu and tints the unread icon with the theme's icon color.
     * reloadActions runs here because the menu may be built after a page was already selected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MVCompanyTheme theme = MVCompanyTheme.getCurrent();

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.actionbar_player, menu);

        this.menuUnread = menu.findItem(R.id.action_bar_player_unread);
        if (this.menuUnread != null)
        {
            this.menuUnread.getIcon().setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_ATOP);

            this.reloadActions();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The up button goes through onBackPressed, so the read-marking and confirmation rules
            // also apply when leaving by the toolbar.
            case android.R.id.home:
                this.onBackPressed();
                return true;

            case R.id.action_bar_player_unread:
                // After the player toggles the item's unread state, the overlay is reloaded so
                // that it shows the change.
                vwPlayer.toggleUnread();
                vwOverlay.reloadData();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }	
    }

    /**
     * Cached action bar container view, found on first use. It stays null when neither lookup
     * succeeds, so the lookup is tried again on every call.
     */
    private View actionBarView = null;
    public void setActionBarVisible(boolean visible)
    {
        if (this.actionBarView == null)
        {
            View decorView = this.getWindow().getDecorView();

            // try application
            if (this.actionBarView == null)
            {
                // getIdentifier returns 0 when no resource has that name. The app's own
                // "action_bar_container" is tried first, then the framework's under "android".
                int id = this.getResources().getIdentifier("action_bar_container", "id", this.getPackageName());
                if (id != 0)
                {
                    this.actionBarView = decorView.findViewById(id);
                }
            }

            // try system
            if (this.actionBarView == null)
            {
                int id = Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
                if (id != 0)
                {
                    this.actionBarView = decorView.findViewById(id);
                }
            }
        }

        // When no container was found, the call has no effect.
        if (this.actionBarView != null)
        {
            this.actionBarView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

	private GestureDetectorCompat gestureDetector;

    /**
     * Every touch event is fed to the gesture detector before normal dispatch, and the detector's
     * result is ignored. Child views such as the pager therefore still receive every touch. The
     * detector is null until onCreate creates it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        if (gestureDetector != null)
        {
            gestureDetector.onTouchEvent(event);
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Starts as null. A null state is treated as "not LARGE", so the action bar stays hidden and
     * the first toggle switches the overlay to LARGE.
     */
    protected MVPlayerOverlayView.MVPlayerOverlayStateConstants overlayState;
    /**
     * Pushes overlayState to the current viewer and the overlay, along with the page count, the
     * page index and the current item. A front item hides the overlay even in LARGE, but the
     * action bar and its dummy view still follow overlayState. For example, LARGE on a front item
     * gives overlay NONE while the action bar remains visible.
     */
    public void reloadOverlay()
    {
        MVViewerBase view = this.vwPlayer.getCurrentView();

        if (view != null)
        {
            view.setOverlayState(this.overlayState);
        }

        this.vwOverlay.setPageCount(this.vwPlayer.getNumberOfPages());
        this.vwOverlay.setPageIndex(this.vwPlayer.getCurrentPage());
        this.vwOverlay.setObject(this.vwPlayer.getCurrentItem());

        MVItem item = this.vwPlayer.getCurrentItem();

        if (overlayState == MVPlayerOverlayView.MVPlayerOverlayStateConstants.LARGE && item != null && item.isFront())
        {
            this.vwOverlay.setState(MVPlayerOverlayView.MVPlayerOverlayStateConstants.NONE);
        }
        else
        {
            this.vwOverlay.setState(this.overlayState);
        }

        this.setActionBarVisible(overlayState == MVPlayerOverlayView.MVPlayerOverlayStateConstants.LARGE);
        this.vwActionBarDummy.setVisibility(overlayState != MVPlayerOverlayView.MVPlayerOverlayStateConstants.LARGE ? View.GONE : View.VISIBLE);

    }

    /**
     * Switches between LARGE and NONE. Any other state, including null, goes to LARGE.
     */
    public void toggleOverlay()
    {
        if (overlayState == MVPlayerOverlayView.MVPlayerOverlayStateConstants.LARGE)
        {
            this.setOverlayState(MVPlayerOverlayView.MVPlayerOverlayStateConstants.NONE);
            return;
        }

        this.setOverlayState(MVPlayerOverlayView.MVPlayerOverlayStateConstants.LARGE);
    }

    /**
     * Every state change goes through here, so the views are always reloaded right after
     * overlayState is set.
     */
    public void setOverlayState(MVPlayerOverlayView.MVPlayerOverlayStateConstants state)
    {
        this.overlayState = state;
        this.reloadOverlay();
    }
}
