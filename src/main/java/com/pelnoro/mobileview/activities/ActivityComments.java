/*
 * Shows the comments for one item and lets the current user add, edit and delete their own
 * comments, with pull-to-refresh to sync new ones. The item is re-read from the database on every
 * getObject() call, using ids from the intent extras. New and edited comments are stored through
 * addOfflineComment, and reloadData then rebuilds the list from the database. The tag on txtNew
 * holds the comment being edited, and null means the next submit creates a new comment. A local
 * broadcast receiver is registered only between onResume and onPause, and leaving with back
 * records the last unread comment as viewed.
 */
package com.pelnoro.mobileview.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.InputFilter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Collections2;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.cells.MVCommentCell;
import com.pelnoro.mobileview.controls.ImageViewEx;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.objects.MVThumbnailLoader;
import com.pelnoro.mobileview.server.MVSyncFeedback;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVComment;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.mobileview.structure.MVItem;
import com.pelnoro.mobileview.structure.MVOfflineActionKeyConstants;
import com.pelnoro.shared.controls.ListViewEx;
import com.pelnoro.shared.objects.ActionBarActivityEx;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.DeviceEx;
import com.pelnoro.shared.objects.EditTextEx;
import com.pelnoro.shared.objects.ListViewOffsetPosition;
import com.pelnoro.shared.objects.ObjectViewAdapter;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.ToastEx;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ActivityComments extends ActionBarActivityEx
{
	// Extras
	public static final String EXTRA_ITEMID = "itemID";
	public static final String EXTRA_ENTRYID = "entryID";
	public static final String EXTRA_COMPANYID = "companyID";
	// Controls
	protected ListView lvwList;
	protected ImageViewEx imgThumbnail;
	protected TextView lblName;
	protected TextView lblDateTime;
	protected LinearLayout vwEmpty;
	protected EditText txtNew;
	protected ImageView cmdNew;
	protected Button cmdShow;
	protected SwipyRefreshLayout vwRefresh;
	// State
	protected boolean isRefreshingData = false;


	@Override
	public void onBackPressed()
	{
		// Back with text in the input only clears the text and the edit tag, which cancels an
		// edit. A second back press leaves the screen.
		if (!StringUtils.isEmpty(txtNew.getText()))
		{
			txtNew.setTag(null);
			txtNew.setText(null);

			return;
		}

		// Mark
		markPlaylistItems();

		// Go back
		super.onBackPressed();
	}

	/**
	 * Records a VIEWCOMMENTS offline action for the item, carrying the id of the last unread
	 * comment. When no comment is returned, nothing is recorded.
	 */
	private void markPlaylistItems()
	{
		// Last unread comment
		final MVComment comment = CollectionsEx.getLast(getObject().getUnreadComments());

		if (comment != null)
		{
			MVDatabase.getInstance().addOfflineItemAction( //
					getObject().itemID, //
					-1L, //
					getObject().companyID, //
					MVOfflineActionKeyConstants.VIEWCOMMENTS, //
					comment.commentID);
		}
	}


	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Layout
		setContentView(R.layout.activity_comments);

		getSupportActionBar().setTitle(R.string.comments);

		// Controls
		vwEmpty = (LinearLayout) findViewById(R.id.vwEmpty);
		txtNew = (EditText) findViewById(R.id.txtNew);
		lvwList = (ListView) findViewById(R.id.lvwList);
		lblName = (TextView) findViewById(R.id.lblName);
		lblDateTime = (TextView) findViewById(R.id.lblDateTime);
		imgThumbnail = (ImageViewEx) findViewById(R.id.imgThumbnail);
		cmdShow = (Button) findViewById(R.id.cmdShow);
		cmdNew = (ImageView) findViewById(R.id.cmdNew);
		vwRefresh = (SwipyRefreshLayout) findViewById(R.id.vwRefresh);

		// Init
		final OnClickListener openPlayerListener = new OnClickListener() {
			public void onClick(View v)
			{
				// Options
				final Intent intent = new Intent(ActivityComments.this.getActivity(), ActivityPlayer.class);

				intent.setAction("com.pelnoro.mobileview.player.show_item");
				intent.putExtra("playlistCompany", ActivityComments.this.getObject().companyID);
				intent.putExtra("playlistItem", ActivityComments.this.getObject().itemID);
				startActivity(intent);
			}
		};

		imgThumbnail.setOnClickListener(openPlayerListener);
		cmdShow.setOnClickListener(openPlayerListener);
		cmdNew.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				final InputMethodManager keyboard = (InputMethodManager) ActivityComments.this.getActivity() //
						.getSystemService(Context.INPUT_METHOD_SERVICE);

				// The first tap only brings up the keyboard. A tap while the keyboard is showing
				// submits the text.
				if (!DeviceEx.isSoftKeyboardShown(keyboard, txtNew))
					keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				else
				{
					// Has to be not empty...
					if (StringUtils.isEmpty(txtNew.getText()))
						ToastEx.showText(R.string.CommentEntryEmpty);
					else
					{
						// A non-null tag is the comment chosen through the long-press Edit option.
						// Its text is replaced and it is stored again rather than creating a
						// second comment.
						MVComment updateComment = (MVComment) txtNew.getTag();

						if (updateComment != null)
						{
							// Update
							updateComment.text = String.valueOf(txtNew.getText());
							MVDatabase.getInstance().addOfflineComment(updateComment);
						}
						else
						{
							// Create
							final MVComment comment = new MVComment();

							// A new comment takes its entryID from the item's itemID, and created
							// and lastModified share one SQL timestamp.
							comment.text = String.valueOf(txtNew.getText());
							comment.entryID = getObject().itemID;
							comment.companyID = getObject().companyID;
							comment.created = DateEx.dateToSQL(new Date());
							comment.lastModified = comment.created;
							comment.userID = ApplicationEx.getInstance().getCurrentUserID();

							MVDatabase.getInstance().addOfflineComment(comment);
						}

						// The tag is cleared along with the text so the next submit creates a new
						// comment. The list is then rebuilt and scrolled to its last row.
						txtNew.setText(null);
						txtNew.setTag(null);
						reloadData();

						lvwList.setSelection(lvwList.getCount() - 1);

						keyboard.hideSoftInputFromWindow(txtNew.getWindowToken(), 0);
					}
				}
			}
		});
		// ALWAYS_SCROLL makes the list jump to its bottom whenever its data changes.
		lvwList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		vwRefresh.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(final SwipyRefreshLayoutDirection direction)
			{
				refreshData();
			}
		});
		reloadData();
		lvwList.setSelection(lvwList.getCount() - 1);


		// Limit emoji inputs
		InputFilter[] filters = new InputFilter[] { EditTextEx.getEmojiExcludeFilter() };
		// setFilters replaces the field's whole filter array, so the emoji filter is the only one
		// afterwards.
		txtNew.setFilters(filters);
	}


	private void reloadList()
	{
		// Returns early if no adapter is set yet. It only redraws the existing adapter and does
		// not re-read the database.
		if ((lvwList == null) || (lvwList.getAdapter() == null))
			return;

		((Adapter) lvwList.getAdapter()).notifyDataSetChanged();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Registered only while the activity is resumed. Any "custom-event-name" broadcast in that
		// window redraws the list.
		LocalBroadcastManager //
				.getInstance(this) //
				.registerReceiver(mMessageReceiver, new IntentFilter("custom-event-name"));

		reloadList();
	}

	@Override
	protected void onPause()
	{
		LocalBroadcastManager //
				.getInstance(this) //
				.unregisterReceiver(mMessageReceiver);

		super.onPause();
	}


	// Listeners
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			reloadList();
		}
	};

	/**
	 * The flag drops refresh requests while a sync is running; it is cleared in the sync callback.
	 */
	protected void refreshData() {
		if (isRefreshingData) return;
		isRefreshingData = true;

		// Reset offline timer
		MVDatabase.getInstance().resetTimerForOfflineActions();

		// Captured before the sync. Afterwards a first visible index of 0 restores this offset,
		// while any other index, e.g. 5, jumps to the last row.
		final ListViewOffsetPosition position = ListViewEx.getOffset(lvwList);
		final MVSyncFeedback feedback = new MVSyncFeedback();

		feedback.isPendingOfflineActions = true;
		feedback.OnBusyListenersOnUI.add(new OnReadyListener<MVSyncFeedback>() {
			@Override
			public void onReady(MVSyncFeedback feedback) {
				reloadData();

				if (position.index == 0)
					ListViewEx.setOffset(lvwList, position);
				else
					lvwList.setSelection(lvwList.getCount() - 1);

				vwRefresh.setRefreshing(false);
				isRefreshingData = false;
			}
		});
		// The sync is limited to this item's company and entry.
		feedback.companyID = getObject().companyID;
		feedback.entryID = getObject().itemID;
		feedback.setMinimumDuration(1000);
		feedback.manual = true;
		feedback.go();
	}


	// Properties
	protected MVItem getObject()
	{
		// The larger of the two extras wins, so callers can pass either key. For example, an
		// itemID of 0 and an entryID of 42 give 42.
		final long itemID = Math.max(getIntent().getLongExtra(EXTRA_ITEMID, 0),
				getIntent().getLongExtra(EXTRA_ENTRYID, 0));
		final long companyID = getIntent().getLongExtra(EXTRA_COMPANYID, 0);

		return MVDatabase.getInstance().getItemForID(itemID, companyID);
	}


	// Theming
	public void reloadTheme()
	{
		// Theme
		final ActionBar actionBar = getSupportActionBar();
		// Uses the theme for this item, not MVCompanyTheme.getCurrent().
		final MVCompanyTheme theme = MVCompanyTheme.getFor(getObject());

		actionBar.setBackgroundDrawable(new ColorDrawable(theme.getColor1()));
		if (theme.getIconColor() == Color.BLACK)
			setStatusBarColor(Color.BLACK);
		else
			setStatusBarColor(theme.getColor1());
	}

	protected void reloadData()
	{
		// Data
		final MVItem object = getObject();
		final MVCompanyTheme theme = MVCompanyTheme.getFor(object);

		// Theme
		reloadTheme();

		// Controls
		lblName.setText(object.name);
		lblDateTime.setText(DateEx.dateToLocaleString(object.date));
		imgThumbnail.setAsyncImage(new MVThumbnailLoader(object, imgThumbnail.getWidth(), imgThumbnail.getHeight(), true));
		// A read item's thumbnail is drawn in greyscale (saturation 0). The filter is cleared for
		// unread items because this view is reused on every reload.
		if (object.isRead())
		{
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);
			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
			imgThumbnail.setColorFilter(filter);
		}
		else
		{
			imgThumbnail.setColorFilter(null);
		}

		// Theme
		cmdShow.setBackgroundColor(theme.getAccentColor());
		cmdNew.setBackgroundColor(theme.getAccentColor());
		cmdNew.setColorFilter(theme.getIconColor());
		cmdShow.setTextColor(theme.getIconColor());

		// List
		final ListViewOffsetPosition position = ListViewEx.getOffset(lvwList);
		// Collections2.filter returns a live filtered view, so it is copied into a fixed list
		// before it backs the adapter.
		final List<MVComment> items = new ArrayList<MVComment>(//
				Collections2.filter(//
						MVDatabase.getInstance().getCommentsForItemID(object.itemID, object.companyID), //
						MVComment.filterByVisible));

		ListViewEx.setOffset(lvwList, position);

		lvwList.setAdapter(new Adapter(items, MVCommentCell.class));
		ListViewEx.setEdgeEffectColor(lvwList, Color.LTGRAY);

		// The empty view shows exactly when no visible comment remains after filtering.
		vwEmpty.setVisibility((CollectionsEx.getFirst(items) == null) ? View.VISIBLE : View.GONE);

		// Task description
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// On API 21 and later, the recents entry gets the app name, icon and the item theme's
			// Color1, and this is set again on every reload.
			final Bitmap bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
			final ActivityManager.TaskDescription taskDescription //
					= new ActivityManager.TaskDescription( //
					getString(R.string.app_name), //
					bitmapIcon, //
					theme.getColor1());

			getActivity().setTaskDescription(taskDescription);
		}
	}


	// Adapter
	protected class Adapter extends ObjectViewAdapter<MVComment, MVCommentCell> {

		public Adapter(final List<MVComment> items, final Class<MVCommentCell> cellClass)
		{
			super(items, cellClass);
		}


		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			final MVComment item = getItem(position);
			final MVCommentCell cell = (MVCommentCell) super.getView(position, convertView, parent);

			// Only the current user's own comments, with a non-zero matching user id, get the
			// long-press menu. For other rows only the click listener is cleared.
			if ((item.userID != 0) && (item.userID == ApplicationEx.getInstance().getCurrentUserID()))
			{
				// Subscribe to long tap event
				cell.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(final View v)
					{
						// Get related item
						final MVComment item = ((MVCommentCell) v).getObject();

						// Only allow for valid user id
						if ((item.userID != 0) && (item.userID == ApplicationEx.getInstance().getCurrentUserID()))
						{
							// Persist state
							v.setSelected(true);

							// Actions
							final CharSequence[] actions = new CharSequence[] { //
									getString(R.string.CommentEntryActionsEdit), //
									getString(R.string.CommentEntryActionsDelete) //
							};
							final AlertDialog.Builder alert = new AlertDialog.Builder(lvwList.getContext());

							alert.setTitle(R.string.CommentEntryActionsTitle);
							alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog)
								{
									v.setSelected(false);
								}
							});
							alert.setItems(actions, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int option)
								{
									// Switch option
									v.setSelected(false);
									switch (option)
									{
										// Edit puts the text into the input with the cursor at the
										// end and tags the comment so the next submit updates it.
										// It then shows the keyboard and scrolls the row to the
										// top, with a smooth scroll after a 300 delay.
										case 0:
											// Edit comment
											txtNew.setText(item.text);
											txtNew.setSelection(txtNew.length());
											txtNew.setTag(item);
											txtNew.requestFocus();
											((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
													.toggleSoftInput(InputMethodManager.SHOW_FORCED,
															InputMethodManager.HIDE_IMPLICIT_ONLY);
											lvwList.setSelectionFromTop(position, 0);
											ApplicationEx.runOnUIThread(new Runnable() {
												public void run()
												{
													lvwList.smoothScrollToPosition(position);
												}
											}, 300);
											break;
										case 1:
											// Delete comment
											{
												final AlertDialog.Builder alert = new AlertDialog.Builder(lvwList.getContext());

												alert.setTitle(R.string.CommentEntryActionsDeleteConfirmTitle);
												alert.setMessage(R.string.CommentEntryActionsDeleteConfirmMessage);
												alert.setPositiveButton(R.string.yes,
														new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int which)
															{
																// The comment is flagged and passed to
																// deleteComment. Only a comment with commentID above
																// 0 is also queued through addOfflineComment.
																item.isDeleted = true;

																// Update database
																MVDatabase.getInstance().deleteComment(item);
																if (item.commentID > 0)
																	MVDatabase.getInstance().addOfflineComment(item);

																reloadData();
															}
														});
												alert.setNegativeButton(R.string.no, null);
												alert.show();
											}
											break;
										default:
											break;
									}
								}
							});
							alert.show();
						}

						// Returning false leaves the long click unconsumed.
						return false;
					}
				});
			}
			else
			{
				cell.setOnClickListener(null);
			}

			return cell;
		}
	}
}
