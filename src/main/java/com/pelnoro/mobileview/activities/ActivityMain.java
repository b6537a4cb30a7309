/*
 * Runs the main screen: three lists (front tiles, feed playlist and actions) that a tab bar
 * switches between, plus two drawers. The start drawer holds a task panel with tab switching,
 * publish, about, settings and logout; the end drawer holds a filter panel that sets the shared
 * list filter. The selected tab is stored in shared preferences and read back through getTab, so
 * every method that touches the lists acts on whichever tab was last stored. setTab persists the
 * tab and then rebuilds the tabs, theme, panels, visible list and unread counters. The activity is
 * the listener for all three lists, and pull-to-refresh runs a user sync while touches are
 * blocked. Intents from notifications are kept in onCreate or onNewIntent and consumed in onResume
 * by handleIntent, which checks user, company and item before opening the player, comments or
 * actions screen.
 */
package com.pelnoro.mobileview.activities;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.common.collect.Collections2;
import com.google.common.primitives.Longs;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.controls.ImageViewEx;
import com.pelnoro.mobileview.controls.MVActionsListView;
import com.pelnoro.mobileview.controls.MVFrontListView;
import com.pelnoro.mobileview.controls.MVFrontTileView;
import com.pelnoro.mobileview.controls.MVListView;
import com.pelnoro.mobileview.controls.MVPanelFilters;
import com.pelnoro.mobileview.controls.MVPanelTasks;
import com.pelnoro.mobileview.controls.MVPlayListView;
import com.pelnoro.mobileview.controls.MVTaskCell;
import com.pelnoro.mobileview.controls.MVUnreadCountLabel;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.objects.MVActionsSearcher;
import com.pelnoro.mobileview.objects.MVFeedSearcher;
import com.pelnoro.mobileview.objects.MVFilter;
import com.pelnoro.mobileview.objects.MVFilterCompany;
import com.pelnoro.mobileview.objects.MVFilterDirect;
import com.pelnoro.mobileview.objects.MVFilterFollow;
import com.pelnoro.mobileview.objects.MVFilterGroup;
import com.pelnoro.mobileview.objects.MVTabKeyConstants;
import com.pelnoro.mobileview.objects.MVTask;
import com.pelnoro.mobileview.objects.MVTaskKeyConstants;
import com.pelnoro.mobileview.server.MVDownloader;
import com.pelnoro.mobileview.server.MVServerStatusConstants;
import com.pelnoro.mobileview.server.MVUserLogout;
import com.pelnoro.mobileview.server.MVUserPushKey;
import com.pelnoro.mobileview.server.MVUserSync;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVAction;
import com.pelnoro.mobileview.structure.MVCompany;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.mobileview.structure.MVFile;
import com.pelnoro.mobileview.structure.MVGroup;
import com.pelnoro.mobileview.structure.MVItem;
import com.pelnoro.shared.objects.ActivityEx;
import com.pelnoro.shared.objects.DisplayEx;
import com.pelnoro.shared.objects.IObjectView;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.SharedPreferencesEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.ToastEx;
import com.pelnoro.shared.objects.ViewEx;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Registered as the MVListView listener of all three lists, so their load, refresh, change and
 * read-more events all land in the callbacks at the bottom of this class.
 */
public class ActivityMain extends ActivityEx implements MVListView.OnMVListViewListener
{
	/**
	 * The only intent actions handleIntent acts on; an intent with any other action returns false
	 * there after the drawers are closed.
	 */
	public static final String INTENT_ACTION_SHOW_PLAYLISTITEM = "com.pelnoro.mobileview.show_playlistitem";
	public static final String INTENT_ACTION_SHOW_COMMENTS = "com.pelnoro.mobileview.show_comments";
	public static final String INTENT_ACTION_SHOW_ACTIONITEM = "com.pelnoro.mobileview.show_actionitem";
	/**
	 * Extra keys that handleIntent reads as longs; a missing extra reads as 0, which turns off the
	 * check that uses it.
	 */
	public static final String INTENT_KEY_COMPANYID = "companyID";
	public static final String INTENT_KEY_USERID = "userID";
	public static final String INTENT_KEY_ITEMID = "itemID";
	public static final String INTENT_KEY_ACTIONID = "actionID";
	protected LinearLayout vwTabs;
	protected LinearLayout vwTabFeed;
	protected LinearLayout vwTabActions;
	protected LinearLayout vwTabFront;
	/**
	 * Unread counters that reloadTabsNumbers fills with searchers built from the current company
	 * and filter.
	 */
	protected MVUnreadCountLabel lblTabFrontUnreadCount;
	protected MVUnreadCountLabel lblTabFeedUnreadCount;
	protected MVUnreadCountLabel lblTabActionsUnreadCount;
	protected ImageView cmdSearchClose;
	protected ImageView cmdSearchOpen;
	protected ProgressBar vwBusy;

	/**
	 * Holds the account task panel at START gravity and the filter panel at END gravity; every
	 * open, close and toggle helper returns early when it is null.
	 */
	protected DrawerLayout mDrawer;
	protected MVPanelFilters vwPanelFilters;
	protected MVPanelTasks vwPanelActions;
	protected MenuItem mnuSearch;
	protected MVFrontListView lvwFront;
	protected MVActionsListView lvwActions;
	protected MVPlayListView lvwItems;
	protected SearchView.SearchAutoComplete txtSearch;
	private SearchView mSearchView;
	/**
	 * Filter shared by all three lists and the unread counters. It stays null until a drawer
	 * filter or a search query sets it, and setFilter is the path that also reloads the list.
	 */
	protected MVListView.Filter filter;

	/**
	 * Request codes passed to startActivityForResult; onActivityResult branches only on the result
	 * code, so these values do not change what happens on return.
	 */
	public static final int ACTIVITY_REQUEST_SETTINGS = 1;
	public static final int ACTIVITY_REQUEST_PUBLISH = 2;
	public static final int ACTIVITY_REQUEST_ABOUT = 3;
	public static final int ACTIVITY_REQUEST_FRONT = 4;
	public static final int ACTIVITY_REQUEST_PLAYER = 5;

	/**
	 * Falls back to FEED's code when nothing has been stored yet, and MVTabKeyConstants.get maps
	 * the stored int back to a constant.
	 */
	public MVTabKeyConstants getTab()
	{
		int res = SharedPreferencesEx.getInt("LATEST_PAGE_ID", MVTabKeyConstants.FEED.getCode());
		return MVTabKeyConstants.get(res);
	}

	/**
	 * A null tab is treated as FEED. Only the list for the chosen tab stays visible; the other two
	 * are set to GONE.
	 */
	public void setTab(MVTabKeyConstants value)
	{
		if (value == null)
			value = MVTabKeyConstants.FEED;

		lvwActions.setVisibility((value == MVTabKeyConstants.ACTIONS) ? View.VISIBLE : View.GONE);
		lvwItems.setVisibility((value == MVTabKeyConstants.FEED) ? View.VISIBLE : View.GONE);
		lvwFront.setVisibility((value == MVTabKeyConstants.FRONT) ? View.VISIBLE : View.GONE);

		// Assumes vwTabs has at least three children whose indexes match the tab codes. Their
		// selected state must be set before reloadTabs, which tints each icon from it.
		for (int i = 0; i < 3; ++i)
		{
			vwTabs.getChildAt(i).setSelected(value.getCode() == i);
		}

		if (vwPanelActions != null)
		{
			// Keeps the highlighted entry in the account panel matching the tab.
			vwPanelActions.setSelected2(MVTaskKeyConstants.get(value));
		}

		// Stored before the reloads below because reloadList, isSearchAvailable and isBusy read
		// the tab back through getTab rather than taking it as a parameter.
		SharedPreferencesEx.putInt("LATEST_PAGE_ID", value.getCode(), MVTabKeyConstants.FEED.getCode());
		reloadTabs();
		reloadData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A child that returns RESULT_OK has just synced, so the visible list reloads; any other
		// returning child causes the visible list to redraw its rows.
		if (resultCode == RESULT_OK) reloadList(); else reloadViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		lblTabFrontUnreadCount = (MVUnreadCountLabel) findViewById(R.id.lblTabFrontUnreadCount);
		lblTabFeedUnreadCount = (MVUnreadCountLabel) findViewById(R.id.lblTabFeedUnreadCount);
		lblTabActionsUnreadCount = (MVUnreadCountLabel) findViewById(R.id.lblTabActionsUnreadCount);
		vwBusy = (ProgressBar) findViewById(R.id.vwBusy);
		vwTabs = (LinearLayout) findViewById(R.id.vwTabs);
		vwTabFeed = (LinearLayout) findViewById(R.id.vwTabFeed);
		vwTabActions = (LinearLayout) findViewById(R.id.vwTabActions);
		vwTabFront = (LinearLayout) findViewById(R.id.vwTabFront);
		lvwFront = (MVFrontListView) findViewById(R.id.lvwFront);
		lvwActions = (MVActionsListView) findViewById(R.id.lvwActions);
		lvwItems = (MVPlayListView) findViewById(R.id.lvwItems);
		mDrawer = (DrawerLayout) findViewById(R.id.vwDrawer);

		vwPanelActions = (MVPanelTasks) findViewById(R.id.vwPanelActions);
		vwPanelFilters = (MVPanelFilters) findViewById(R.id.vwPanelFilters);

		// Each tab click goes through setTab, so the choice is persisted and the screen is
		// reloaded.
		vwTabFeed.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				setTab(MVTabKeyConstants.FEED);
			}
		});
		vwTabActions.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				setTab(MVTabKeyConstants.ACTIONS);
			}
		});
		vwTabFront.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				setTab(MVTabKeyConstants.FRONT);
			}
		});

		lvwFront.setOnMVListViewListener(this);
		// Tiles without a target item do nothing; any other tile opens the player on a one-item
		// playlist.
		lvwFront.setOnTileClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MVFrontTileView tile = (MVFrontTileView) v;
				MVItem item = tile.getObject().getTargetItem();
				if (item == null)
					return;

				doShowPlaylistItem(item);
			}
		});

		// Notification channels exist only on API 26 and above, so older devices skip this block.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final String CHANNEL_ID = "ch12865";
			// Create channel to show notifications.
			String channelName = "Messages for company";
			NotificationManager notificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
																			  channelName, NotificationManager.IMPORTANCE_DEFAULT);

			// Configure the notification channel.
			notificationChannel.setLightColor(Color.BLUE);

			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Actions Click
		lvwActions.setOnMVListViewListener(this);
		// A finished (read) action only shows a toast. Any other action opens ActivityActions with
		// the lowercase extras "entryid" and "companyid", which differ from the keys the comments
		// screen uses.
		lvwActions.setOnItemClickListener(new MVActionsListView.OnItemClickListener()
		{
			public void onItemClick(MVActionsListView sender, View view, int position, MVAction object)
			{
				if (object.isRead())
				{
					ToastEx.showText(ApplicationEx.getInstance().getString(R.string.ActionsListFormFinished));
					return;
				}

				Intent intent = new Intent(getActivity(), ActivityActions.class);
				intent.putExtra("entryid", object.actionID);
				intent.putExtra("companyid", object.companyID);
				startActivityForResult(intent, ACTIVITY_REQUEST_PLAYER);
			}
		});

		// Items
		lvwItems.setOnMVListViewListener(this);

		lvwItems.setOnItemClickListener(new MVPlayListView.OnItemClickListener()
		{
			@Override
			public void onItemClick(MVPlayListView sender, View view, int position, MVItem object)
			{
				// Passes the sender's whole item list so the player can move through the feed from
				// the tapped row.
				doShowPlaylistItem(position, sender.getItems());
			}

			@Override
			public void onItemCommentClick(MVPlayListView sender, View view, int position, MVItem object)
			{
				Intent intent = new Intent(getActivity(), ActivityComments.class);
				intent.putExtra("entryID", object.itemID);
				intent.putExtra("companyID", object.companyID);
				startActivityForResult(intent, ACTIVITY_REQUEST_PLAYER);
			}
		});

		mDrawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener()
		{
			@Override
			public void onDrawerStateChanged(int newState)
			{
				// Both panels reload as soon as the user starts pulling a drawer, so the content is
				// current while it slides in.
				if (newState == DrawerLayout.STATE_DRAGGING)
				{
					vwPanelFilters.reloadData();
					vwPanelActions.reloadData();
				}
			}
		});

		if (vwPanelFilters != null)
		{
			// Closes the drawer, then maps the tapped filter's class to a list filter. A filter of
			// any other class leaves newFilter null, and that null is stored by setFilter as is.
			// reloadCompanyTheme then refreshes the colors, tab bar and action bar.
			vwPanelFilters.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
				{
					closeMvGroupDrawer();

					// Relies on every cell in the filter panel implementing IObjectView and
					// carrying an MVFilter.
					MVFilter filter = (MVFilter) ((IObjectView) view).getObject();

					MVListView.Filter newFilter = null;

					if (filter instanceof MVFilterCompany)
					{
						newFilter = new MVListView.Filter(MVListView.FilterKindConstants.ALL);
					}
					else if (filter instanceof MVFilterFollow)
					{
						newFilter = new MVListView.Filter(MVListView.FilterKindConstants.FOLLOWING);
					}
					else if (filter instanceof MVFilterDirect)
					{
						newFilter = new MVListView.Filter(MVListView.FilterKindConstants.DIRECT);
					}
					else if (filter instanceof MVFilterGroup)
					{
						newFilter = new MVListView.Filter((MVGroup) ((MVFilterGroup) filter).object);
					}

					setFilter(newFilter);
					reloadCompanyTheme();
				}
			});
		}


		// A failed token request is only logged. A token is sent to the server only when a user is
		// logged in (ID not 0) and StringEx.isValidPushKey accepts it.
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
		{
			@Override
			public void onComplete(@NonNull Task<InstanceIdResult> task)
			{
				if (!task.isSuccessful())
				{
					Log.w(TAG, "getInstanceId failed", task.getException());
					return;
				}

				// Get new Instance ID token
				String instanceID = task.getResult().getToken();
				Log.i(TAG, "instanceID received");

				if (ApplicationEx.getInstance().getCurrentUserID() == 0)
					return;

				if (!StringEx.isValidPushKey(instanceID))
					return;

				MVUserPushKey instance = new MVUserPushKey();
				instance.pushKey = instanceID;
				instance.go();
			}
		});

		if (vwPanelActions != null)
		{
			vwPanelActions.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
				{
					// Cells that are not MVTaskCell are ignored. Tab tasks switch the tab and then
					// close the drawer; screen tasks close the drawer first and then start the
					// screen with their request code.
					if (view instanceof MVTaskCell)
					{
						MVTask task = ((MVTaskCell) view).getObject();
						switch (task.key)
						{
							case FRONT:
								setTab(MVTabKeyConstants.FRONT);
								closeAccountDrawer();
								break;
							case ACTIONS:
								setTab(MVTabKeyConstants.ACTIONS);
								closeAccountDrawer();
								break;
							case FEED:
								setTab(MVTabKeyConstants.FEED);
								closeAccountDrawer();
								break;
							case PUBLISH:
							{
								closeAccountDrawer();
								Intent intent = new Intent(getActivity(), ActivityPublishGroups.class);
								startActivityForResult(intent, ACTIVITY_REQUEST_PUBLISH);
								break;
							}
							case ABOUT:
							{
								closeAccountDrawer();
								Intent intent = new Intent(getActivity(), ActivityAbout.class);
								startActivityForResult(intent, ACTIVITY_REQUEST_ABOUT);
								break;
							}
							case SETTINGS:
							{
								closeAccountDrawer();
								Intent intent = new Intent(getActivity(), ActivitySettings.class);
								startActivityForResult(intent, ACTIVITY_REQUEST_SETTINGS);
								break;
							}
							// Logout asks for confirmation first, and the drawer stays open while
							// the dialog shows.
							case LOGOUT:
								AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this);
								builder.setTitle(R.string.logout_dialog_title);
								builder.setMessage(R.string.logout_dialog_text);
								builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										MVUserLogout action = new MVUserLogout();
										// The listener runs on the UI thread when the logout
										// request reports back. It finishes this screen and starts
										// the intro screen with FLAG_ACTIVITY_CLEAR_TOP.
										action.OnBusyListenersOnUI.add(new OnReadyListener<MVUserLogout>()
										{
											@Override
											public void onReady(MVUserLogout sender)
											{
												getActivity().finish();

												// show intro
												Intent intent = new Intent(getActivity(), ActivityIntro.class);
												intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(intent);
											}
										});
										// The panel highlight is reset to the feed entry before
										// the logout request starts.
										vwPanelActions.setSelected2(MVTaskKeyConstants.FEED);
										action.go();
										dialog.dismiss();
									}
								});

								builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
									}
								});

								builder.show();
								break;
						}
					}
				}
			});
		}

		// At startup, FRONT wins whenever it is enabled for the current company; otherwise the
		// last stored tab is restored.
		if (MVDatabase.getInstance().isFrontEnabledForCompanyID(MVCompany.getCurrentID()))
		{
			setTab(MVTabKeyConstants.FRONT);
		}
		else
		{
			setTab(MVTabKeyConstants.get(SharedPreferencesEx.getInt("LATEST_PAGE_ID", MVTabKeyConstants.FEED.getCode())));
		}

		reloadData();
		// Shows the spinner if the visible list is already searching by this point.
		reloadBusy();


		// The launch intent is only stored here. It is consumed in onResume, after the views,
		// listeners and tab are in place.
		pendingIntent = getIntent();
	}

	/**
	 * The View parameter matches the signature of a layout click handler.
	 */
	public void doShowPublish(View v)
	{
		Intent intent = new Intent(getActivity(), ActivityPublishGroups.class);
		startActivityForResult(intent, ACTIVITY_REQUEST_PUBLISH);
	}

	public void doShowSettings(View v)
	{
		Intent intent = new Intent(getActivity(), ActivitySettings.class);
		startActivityForResult(intent, ACTIVITY_REQUEST_SETTINGS);
	}

	/**
	 * Wraps one item into a one-element playlist opened at position 0.
	 */
	public void doShowPlaylistItem(MVItem item)
	{
		List<MVItem> items = new ArrayList<>();
		items.add(item);
		doShowPlaylistItem(0, items);
	}

	/**
	 * Sends the player the current company, the chosen item's ID and the IDs of all items in order
	 * as a long array. position must be a valid index into items. For example, items with IDs 7, 9
	 * and 12 at position 1 send playlistItem 9 and playlistItems [7, 9, 12].
	 */
	public void doShowPlaylistItem(int position, List<MVItem> items)
	{
		Intent intent = new Intent(this, ActivityPlayer.class);
		intent.setAction("com.pelnoro.mobileview.player.show_item");
		intent.putExtra("playlistCompany", ApplicationEx.getInstance().getCurrentCompanyID());
		intent.putExtra("playlistItem", items.get(position).itemID);
		intent.putExtra("playlistItems", Longs.toArray(Collections2.transform(items, MVItem.transformToIdentifier)));
		startActivityForResult(intent, ACTIVITY_REQUEST_PLAYER);
	}


	public static final int ACTIONBAR_STYLE_DEFAULT = 1;
	public static final int ACTIONBAR_STYLE_PLAYLIST_FRAGMENT = 2;
	public static final int ACTIONBAR_STYLE_PLAYER_OVERLAY = 3;

	/**
	 * Picks the dark or light menu variant from the company theme, or the empty variant when no
	 * company is current (ID 0). The search item is shown only on tabs where isSearchAvailable is
	 * true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MVCompanyTheme theme = getCompanyTheme();
		MenuInflater inflater = getMenuInflater();

		if (MVCompany.getCurrentID() != 0)
		{
			if (theme.isDark())
				inflater.inflate(R.menu.actionbar_style_playlist_fragment_dark, menu);
			else
				inflater.inflate(R.menu.actionbar_style_playlist_fragment_light, menu);
		}
		else
		{
			inflater.inflate(R.menu.actionbar_style_playlist_fragment_empty, menu);
		}

		if (menu != null)
		{
			mnuSearch = menu.findItem(R.id.action_search);
			if (mnuSearch != null)
			{
				mnuSearch.setVisible(isSearchAvailable());

				SearchView mSearchView = (SearchView) mnuSearch.getActionView();
				if (mSearchView != null)
				{
					txtSearch = mSearchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
					txtSearch.setHint(R.string.search_hint);
					cmdSearchOpen = mSearchView.findViewById(android.support.v7.appcompat.R.id.search_button);
					cmdSearchClose = mSearchView.findViewById(android.support.v7.appcompat.R.id.search_close_btn);

					// A dark theme gets black search text and icons and a light one gets white,
					// matching the black or white home indicator and title set in
					// reloadCompanyTheme.
					if (theme.isDark())
					{
						txtSearch.setTextColor(getResources().getColor(R.color.blackish));
						cmdSearchOpen.setImageResource(R.drawable.ic_search_black_24dp);
						cmdSearchClose.setImageResource(R.drawable.ic_close_black_24dp);
					}
					else
					{
						txtSearch.setTextColor(getResources().getColor(R.color.whiteish));
						cmdSearchOpen.setImageResource(R.drawable.ic_search_white_24dp);
						cmdSearchClose.setImageResource(R.drawable.ic_close_white_24dp);
					}

					// Every text change is handled like a submit, so the list refilters as the
					// user types. The new filter is built from the current filter plus the query
					// text and stored through setFilter, which reloads the visible list and the
					// counters.
					mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
					{
						public boolean onQueryTextSubmit(String newText)
						{
							filter = new MVListView.Filter(filter, newText);
							setFilter(filter);
							return true;
						}

						public boolean onQueryTextChange(String newText)
						{
							return onQueryTextSubmit(newText);
						}
					});
					mSearchView.setFocusable(true);
					// Keeps the search view in the field so hideActiveKeyboard can clear its focus
					// later; the local variable above shadows this field.
					this.mSearchView = mSearchView;
				}

			}
		}

		return true;
	}


	/**
	 * Both drawer items hide the keyboard first. The home button toggles the account drawer and
	 * returns false, while the filter item toggles the filter drawer and reports the event as
	 * handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case android.R.id.home:
				hideActiveKeyboard();
				toggleAccountDrawer();
				return false;
			case R.id.menu_filter_mvgroups:
				hideActiveKeyboard();
				toggleMvGroupDrawer();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Hides the soft keyboard for whatever view has focus, then takes focus away from the search
	 * view if it holds it.
	 */
	public void hideActiveKeyboard()
	{
		if (getCurrentFocus() != null)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}

		if (this.mSearchView != null)
		{
			if (this.mSearchView.hasFocus())
			{
				this.mSearchView.clearFocus();
			}
		}

	}

	/**
	 * New searchers are built on every call from the current company and filter, so the counts
	 * follow the same filter as the lists. The front counter is not updated here.
	 */
	public void reloadTabsNumbers()
	{
		lblTabFeedUnreadCount.setObject(new MVFeedSearcher(ApplicationEx.getInstance().getCurrentCompanyID(), this.filter));
		lblTabActionsUnreadCount.setObject(new MVActionsSearcher(ApplicationEx.getInstance().getCurrentCompanyID(), this.filter));
	}

	/**
	 * Collects the tabs enabled for the current company, and shows the tab bar only when more than
	 * one is enabled. For example, with only the feed enabled the bar is hidden. With front and
	 * feed enabled, the bar shows those two and the actions tab is GONE.
	 */
	public void reloadTabs()
	{
		List<MVTabKeyConstants> tabs = new ArrayList<>();

		if (MVDatabase.getInstance().isFrontEnabledForCompanyID(MVCompany.getCurrentID()))
		{
			tabs.add(MVTabKeyConstants.FRONT);
		}

		if (MVDatabase.getInstance().isFeedEnabledForCompanyID(MVCompany.getCurrentID()))
		{
			tabs.add(MVTabKeyConstants.FEED);
		}

		if (MVDatabase.getInstance().isActionsEnabledForCompanyID(MVCompany.getCurrentID()))
		{
			tabs.add(MVTabKeyConstants.ACTIONS);
		}

		if (tabs.size() > 1)
		{
			vwTabFeed.setVisibility(tabs.contains(MVTabKeyConstants.FEED) ? View.VISIBLE : View.GONE);
			vwTabFront.setVisibility(tabs.contains(MVTabKeyConstants.FRONT) ? View.VISIBLE : View.GONE);
			vwTabActions.setVisibility(tabs.contains(MVTabKeyConstants.ACTIONS) ? View.VISIBLE : View.GONE);

			vwTabs.setVisibility(View.VISIBLE);
		}
		else
		{
			vwTabs.setVisibility(View.GONE);
		}

		// Tab color
		for (int i = 0; i < vwTabs.getChildCount(); ++i)
		{
			LinearLayout tab = (LinearLayout) vwTabs.getChildAt(i);
			FrameLayout framelayout = (FrameLayout) tab.getChildAt(0);
			ImageView imageview = (ImageView) framelayout.getChildAt(0);

			Drawable drawable = imageview.getDrawable().mutate();
			if (tab.isSelected())
				drawable.setColorFilter(getColorA(R.color.white), PorterDuff.Mode.SRC_IN);
			else
				drawable.setColorFilter(getColorA(R.color.gray), PorterDuff.Mode.SRC_IN);

			imageview.setImageDrawable(drawable);
		}

		// Search visibility follows the selected tab, so it is refreshed whenever the tabs are.
		reloadSearch();
	}

	/**
	 * Stores the filter and reloads only the visible list plus the counters.
	 */
	public void setFilter(MVListView.Filter value)
	{
		this.filter = value;
		reloadList();
	}

	/**
	 * Applies the current company theme to the tab labels, tab bar, status bar and action bar,
	 * then rebuilds the tabs after their text colors are set.
	 */
	public void reloadCompanyTheme()
	{
		MVCompanyTheme theme = MVCompanyTheme.getCurrent();
		MVCompany company = MVCompany.getCurrent();

		lblTabFrontUnreadCount.setTextColor(theme.getIconColor());
		lblTabFeedUnreadCount.setTextColor(theme.getIconColor());
		lblTabActionsUnreadCount.setTextColor(theme.getIconColor());

		lblTabFrontUnreadCount.setCircleColor(theme.getAccentColor());
		lblTabFeedUnreadCount.setCircleColor(theme.getAccentColor());
		lblTabActionsUnreadCount.setCircleColor(theme.getAccentColor());

		vwTabs.setBackgroundColor(ApplicationEx.getInstance().getResources().getColor(R.color.blackish));

		for (View view : ViewEx.getChildren(vwTabs))
		{
			((TextView) ((LinearLayout) view).getChildAt(1)).setTextColor(ApplicationEx.getInstance().getResources().getColorStateList(R.color.tab_text_colors_dark));
		}

		reloadTabs();

		// The translucent status flag is cleared so that the status bar color set further down
		// takes effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		if (!actionbar.isShowing())
			actionbar.show();

		actionbar.setBackgroundDrawable(new ColorDrawable(theme.getColor1()));

		// A theme logo replaces the title with a padded, centered image that loads asynchronously;
		// without a logo the plain title is shown.
		MVFile file = theme.getLogo();
		if (file != null)
		{
			actionbar.setDisplayShowCustomEnabled(true);
			actionbar.setDisplayShowTitleEnabled(false);

			ImageViewEx logoView = new ImageViewEx(this);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			logoView.setLayoutParams(params);
			int padding = DisplayEx.convertDpToPx(15);
			logoView.setPadding(padding, padding, padding, padding);
			logoView.setAsyncImage(file);

			actionbar.setCustomView(logoView);
		}
		else
		{
			actionbar.setDisplayShowCustomEnabled(false);
			actionbar.setDisplayShowTitleEnabled(true);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// The status bar uses the theme's first color, except that black icons force a black
			// bar. For example, a white color1 with black icons gives a black status bar.
			int x = theme.getColor1();
			if (theme.getIconColor() == Color.BLACK)
				x = Color.BLACK;

			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(x);
		}

		actionbar.setHomeAsUpIndicator(theme.isDark() ? R.drawable.ic_menu_black_24dp : R.drawable.ic_menu_white_24dp);

		// The company name is colored black on a dark theme and white on a light one; with no
		// company or an empty name the title is cleared.
		if (company != null && !StringUtils.isEmpty(company.name))
		{
			Spannable text = new SpannableString(company.name);
			if (theme.isDark())
				text.setSpan(new ForegroundColorSpan(Color.BLACK), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			else
				text.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			actionbar.setTitle(text);
		}
		else
		{
			actionbar.setTitle(null);
		}
	}

	/**
	 * Every resume tries the pending intent. A rejected intent keeps its reference but has a null
	 * action, so later resumes return early.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		handleIntent();
	}

	private Intent pendingIntent;

	/**
	 * Only stores the intent; it is processed by handleIntent at the next onResume.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		pendingIntent = intent;
	}

	/**
	 * Returns true when the intent was consumed, either by opening a screen or by rejecting it
	 * with a toast, and false when there was nothing to do. Intents relaunched from history are
	 * skipped so that reopening the app does not replay a notification.
	 */
	protected boolean handleIntent()
	{
		Intent intent = pendingIntent;
		if (intent == null)
			return false;

		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
			return false; // not from history

		Bundle args = intent.getExtras();
		String action = intent.getAction();

		if (action == null)
			return false;

		// Both drawers are closed for any intent that has an action, before the action itself is
		// checked.
		closeAccountDrawer();
		closeMvGroupDrawer();

		switch (action)
		{
			case INTENT_ACTION_SHOW_PLAYLISTITEM:
			case INTENT_ACTION_SHOW_COMMENTS:
			case INTENT_ACTION_SHOW_ACTIONITEM:
				break;
			default:
				return false;
		}

		// Assumes the intent carries extras. Each missing ID reads as 0.
		long userID = args.getLong(INTENT_KEY_USERID, 0);
		long itemID = args.getLong(INTENT_KEY_ITEMID, 0);
		long actionID = args.getLong(INTENT_KEY_ACTIONID, 0);
		long companyID = args.getLong(INTENT_KEY_COMPANYID, 0);

		// A userID of 0 skips the user check. A mismatching user clears the action so the intent
		// is not tried again.
		if (userID != 0)
		{
			if (ApplicationEx.getInstance().getCurrentUserID() != userID)
			{
				ToastEx.showText(R.string.PushInvalidUser, Toast.LENGTH_LONG);
				intent.setAction(null);
				return true;
			}
		}

		// The company must be one of the current user's companies in the local database. A missing
		// company ID is 0, which fails unless such a company exists.
		if (!Collections2.transform(MVDatabase.getInstance().getCompaniesForUserID(ApplicationEx.getInstance().getCurrentUserID()), MVCompany.transformToIdentifier).contains(companyID))
		{
			ToastEx.showText(R.string.PushInvalidCompany, Toast.LENGTH_LONG);
			intent.setAction(null);
			return true;
		}

		// Stays 0 when neither ID is positive, and the action screen is then opened with actionID
		// 0.
		int position = 0;
		if (itemID > 0)
		{
			position = new ArrayList<Long>(Collections2.transform(MVDatabase.getInstance().getItemsForCompanyID(companyID), MVItem.transformToIdentifier)).indexOf(itemID);
		}
		else if (actionID > 0)
		{
			position = new ArrayList<Long>(Collections2.transform(MVDatabase.getInstance().getActionsForCompanyID(companyID), MVAction.transformToIdentifier)).indexOf(actionID);
		}

		// indexOf returns -1 when the id is not in the company's local list. When both ids are
		// present the item is shown, so the position comes from the items list.
		if (position == -1)
		{
			ToastEx.showText(R.string.PushInvalidItem, Toast.LENGTH_LONG);
			intent.setAction(null);
			return true;
		}

		// For comments, the item is loaded by ID and opened with request code 0; position is only
		// used to check that the item exists.
		if (INTENT_ACTION_SHOW_COMMENTS.equals(action))
		{
			MVItem item = MVDatabase.getInstance().getItemForID(itemID, companyID);
			Intent tmpintent = new Intent(getActivity(), ActivityComments.class);
			tmpintent.putExtra("entryID", item.itemID);
			tmpintent.putExtra("companyID", item.companyID);
			startActivityForResult(tmpintent, 0);
		}
		else if (itemID > 0)
		{
			// For example, itemID 42 found at index 3 in the company's items opens the player on
			// that item with the company's whole item list.
			doShowPlaylistItem(position, MVDatabase.getInstance().getItemsForCompanyID(companyID));
		}
		else
		{
			Intent tmpintent = new Intent(getActivity(), ActivityActions.class);
			tmpintent.putExtra("companyid", companyID);
			tmpintent.putExtra("entryid", actionID);
			startActivityForResult(tmpintent, 0);
		}

		// After a screen is launched, the intent is emptied and set back as the activity's intent,
		// and pendingIntent is cleared. Neither a later onResume nor getIntent can then replay it.
		intent.replaceExtras(new Bundle());
		intent.setAction("");
		intent.setData(null);
		intent.setFlags(0);
		setIntent(intent);
		pendingIntent = null;

		return true;
	}

	/**
	 * END gravity is the filter drawer; the toggle opens it when closed and closes it when open.
	 */
	public void toggleMvGroupDrawer()
	{
		if (mDrawer == null)
			return;

		if (mDrawer.isDrawerOpen(GravityCompat.END))
		{
			closeMvGroupDrawer();
		}
		else
		{
			openMvGroupDrawer();
		}
	}

	/**
	 * Does nothing when the drawer is missing or already closed.
	 */
	public void closeMvGroupDrawer()
	{
		if (mDrawer == null)
			return;

		if (!mDrawer.isDrawerOpen(GravityCompat.END))
			return;

		mDrawer.closeDrawer(GravityCompat.END);
	}

	/**
	 * Closes the account drawer first so only one drawer is open, and reloads the filter panel
	 * before it slides in.
	 */
	public void openMvGroupDrawer()
	{
		if (mDrawer == null)
			return;

		closeAccountDrawer();

		if (vwPanelFilters != null)
			vwPanelFilters.reloadData();

		mDrawer.openDrawer(GravityCompat.END);
	}

	public void toggleAccountDrawer()
	{
		if (mDrawer == null)
			return;

		if (mDrawer.isDrawerOpen(GravityCompat.START))
		{
			closeAccountDrawer();
		}
		else
		{
			openAccountDrawer();
		}
	}

	public void closeAccountDrawer()
	{
		if (mDrawer == null)
			return;

		if (!mDrawer.isDrawerOpen(GravityCompat.START))
			return;

		mDrawer.closeDrawer(GravityCompat.START);
	}

	/**
	 * Closes the filter drawer and reloads the task panel before opening the account drawer.
	 */
	public void openAccountDrawer()
	{
		if (mDrawer == null)
			return;

		closeMvGroupDrawer();
		vwPanelActions.reloadData();
		mDrawer.openDrawer(GravityCompat.START);
	}

	private static final String TAG = "ActivityMain";

	/**
	 * Resets the offline-action timer and runs a user sync that also sends pending offline
	 * actions. When the sync reports no locks, auth errors show a toast and log out, returning
	 * before onSync is scheduled; network errors show a toast and continue. An OK status reloads
	 * the screen. onSync is delayed so that it runs at least minimalTime after the request
	 * started. For example, with 500 ms and a sync of 180 ms it runs after 320 ms more, and a 700
	 * ms sync gives max(0, -200) = 0.
	 */
	private void refreshData(final OnReadyListener<MVUserSync> onSync, final int minimalTime)
	{
		MVDatabase.getInstance().resetTimerForOfflineActions();

		final MVUserSync request = new MVUserSync();
		request.isPendingOfflineActions = true;

		request.OnBusyListenersOnUI.add(new OnReadyListener<MVUserSync>()
		{
			@Override
			public void onReady(MVUserSync sync)
			{
				if (sync.locks == null || sync.locks.size() <= 0)
				{
					switch (sync.status)
					{
						case AUTH_LOGIN:
						case AUTH_RIGHTS:
							ToastEx.showText(getActivity().getString(R.string.error_playlist_auth_rights), Toast.LENGTH_LONG);
							MVUserLogout.execute(getActivity());
							return;
						case NETWORK:
							ToastEx.showText(getActivity().getString(R.string.error_login_no_network), Toast.LENGTH_LONG);
							break;
						default:
					}
				}

				if (sync.status == MVServerStatusConstants.OK)
					reloadData();

				ApplicationEx.runOnUIThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (onSync != null)
							onSync.onReady(request);
					}
				}, (int) Math.max(0, minimalTime - request.getDurationSinceStart()));
			}
		});

		request.go();
	}

	/**
	 * Invalidating the menu rebuilds the themed menu and the search item. The theme, panels,
	 * visible list and title are then refreshed in that order.
	 */
	private void reloadData()
	{
		invalidateOptionsMenu();
		reloadCompanyTheme();

		if (vwPanelActions != null)
		{
			vwPanelActions.reloadData();
		}

		if (vwPanelFilters != null)
		{
			vwPanelFilters.reloadData();
		}

		reloadList();

		reloadTitle();
	}

	/**
	 * Only the visible list receives the current filter and reloads. A hidden list catches up when
	 * setTab makes it visible, because setTab calls reloadData.
	 */
	private void reloadList()
	{
		switch (getTab())
		{
			case FRONT:
				lvwFront.setFilter(filter);
				lvwFront.reloadData();
				break;
			case ACTIONS:
				lvwActions.setFilter(filter);
				lvwActions.reloadData();
				break;
			case FEED:
				lvwItems.setFilter(filter);
				lvwItems.reloadData();
				break;
		}

		reloadTabsNumbers();
	}

	/**
	 * Back closes any open drawer first and only leaves the screen when both are closed.
	 */
	public void onBackPressed()
	{
		if (mDrawer.isDrawerOpen(GravityCompat.START) || mDrawer.isDrawerOpen(GravityCompat.END))
		{
			mDrawer.closeDrawers();
		}
		else
		{
			super.onBackPressed();
		}
	}

	public void onLoadStart(MVListView sender)
	{
		reloadBusy();
	}

	/**
	 * After each load the spinner and counters are updated. Once the visible list is idle, a tab
	 * that has become disabled for the company falls back to FEED. For example, finishing a load
	 * on ACTIONS for a company without actions switches to the feed.
	 */
	public void onLoadEnd(MVListView sender)
	{
		reloadBusy();
		reloadTabsNumbers();

		if (!isBusy())
		{
			if (getTab() == MVTabKeyConstants.ACTIONS && !MVDatabase.getInstance().isActionsEnabledForCompanyID(ApplicationEx.getInstance().getCurrentCompanyID()))
			{
				setTab(MVTabKeyConstants.FEED);
			}
			else if (getTab() == MVTabKeyConstants.FRONT && !MVDatabase.getInstance().isFrontEnabledForCompanyID(ApplicationEx.getInstance().getCurrentCompanyID()))
			{
				setTab(MVTabKeyConstants.FEED);
			}
		}
	}

	/**
	 * Search is offered only on the feed and actions tabs; the front tab hides it.
	 */
	private boolean isSearchAvailable()
	{
		switch (getTab())
		{
			case ACTIONS:
			case FEED:
				return true;
			default:
				return false;
		}
	}

	private void reloadSearch()
	{
		if (mnuSearch != null)
			mnuSearch.setVisible(isSearchAvailable());

		if (cmdSearchOpen != null)
			cmdSearchOpen.setVisibility(isSearchAvailable() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Only the visible tab's list counts, so a hidden list that is still loading does not show the
	 * spinner.
	 */
	private boolean isBusy()
	{
		return ((getTab() == MVTabKeyConstants.FRONT && lvwFront.isSearching())
				|| (getTab() == MVTabKeyConstants.FEED && lvwItems.isSearching())
				|| (getTab() == MVTabKeyConstants.ACTIONS && lvwActions.isSearching()));
	}

	/**
	 * isRefreshing counts refreshes in progress: onRefresh increments it and a delayed task
	 * decrements it. While it is above 0 and allowsTouchDuringRefresh is false, touches are
	 * swallowed.
	 */
	private int isRefreshing = 0;
	private boolean allowsTouchDuringRefresh = false;

	private void reloadBusy()
	{
		vwBusy.setVisibility(isBusy() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returning true consumes the event without passing it to any view, which blocks all touches
	 * during a refresh.
	 */
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		if (isRefreshing != 0 && !allowsTouchDuringRefresh)
			return true;

		return super.dispatchTouchEvent(event);
	}

	/**
	 * Runs a sync with a 500 ms minimum, then prefetches downloads and ends the list's refresh
	 * animation. The counter is lowered 500 ms after that, so touches stay blocked for at least
	 * about a second. Because auth failures never call onSync, the counter is not lowered in that
	 * case.
	 */
	public void onRefresh(MVListView sender)
	{
		this.isRefreshing++;

		final int minimalTime = 500;

		final MVListView sender2 = sender;
		refreshData(new OnReadyListener<MVUserSync>()
		{
			@Override
			public void onReady(MVUserSync sender)
			{
				MVDownloader.prefetch();

				sender2.endRefreshing();
				ApplicationEx.runOnUIThread(new Runnable()
				{
					@Override
					public void run()
					{
						ActivityMain.this.isRefreshing--;
					}
				}, minimalTime);
			}
		}, minimalTime);
	}

	/**
	 * Opens the About screen with plain startActivity, so onActivityResult is not called when it
	 * returns.
	 */
	public void onReadMore(MVListView sender)
	{
		Intent intent = new Intent(getActivity(), ActivityAbout.class);
		getActivity().startActivity(intent);
	}

	/**
	 * A change in a list's data only refreshes the unread counters.
	 */
	public void onChanged(MVListView sender)
	{
		reloadTabsNumbers();
	}

	/**
	 * Redraws the rows of the visible list without changing its filter, then refreshes the
	 * counters.
	 */
	public void reloadViews()
	{
		switch (getTab())
		{
			case FRONT:
				lvwFront.reloadViews();
				break;
			case ACTIONS:
				lvwActions.reloadViews();
				break;
			case FEED:
				lvwItems.reloadViews();
				break;
		}

		reloadTabsNumbers();
	}
}
