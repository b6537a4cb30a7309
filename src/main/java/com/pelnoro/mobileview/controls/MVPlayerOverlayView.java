package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnoro.mobileview.MVEnabledFeedbackConstants;
import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.activities.ActivityComments;
import com.pelnoro.mobileview.cells.FeedbackBarView;
import com.pelnoro.mobileview.cells.FeedbackPreviewView;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.structure.MVItem;
import com.pelnoro.shared.objects.ObjectView;

/**
 * Overlay above the player. In LARGE it shows the current item (info, feedback bar and comment
 * preview) and its page "n / count"; in NONE only a flash of the page counter.
 */
public class MVPlayerOverlayView extends ObjectView<MVItem> {

	public enum MVPlayerOverlayStateConstants {
		NONE, LARGE
	}

	protected TextView lblPage;
	protected LinearLayout vwItem;
	protected MVItemInfoView vwInfo;
	protected FeedbackBarView vwFeedbackBar;
	protected FeedbackPreviewView vwFeedbackPreview;

	protected MVPlayerOverlayStateConstants state;
	protected int pageIndex;
	protected int pageCount;
	/**
	 * Counts pending flashes. The page counter stays visible while it is above zero.
	 */
	protected int mFlashPageNumber;

	public MVPlayerOverlayView(Context context) {
		super(context);
	}

	public MVPlayerOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MVPlayerOverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onInflate(Context context) {
		setContentView(R.layout.player_overlay);

		lblPage = (TextView) findViewById(R.id.lblPage);
		vwItem = (LinearLayout) findViewById(R.id.vwItem);
		vwInfo = (MVItemInfoView) findViewById(R.id.vwInfo);
		vwFeedbackBar = (FeedbackBarView) findViewById(R.id.vwFeedbackBar);
		vwFeedbackPreview = (FeedbackPreviewView) findViewById(R.id.vwFeedbackPreview);

		// As a feed row's comment button, the bar's opens the shown item's comments.
		vwFeedbackBar.setOnCommentClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getContext(), ActivityComments.class);
				intent.putExtra(ActivityComments.EXTRA_ENTRYID, object.itemID);
				intent.putExtra(ActivityComments.EXTRA_COMPANYID, object.companyID);
				getContext().startActivity(intent);
			}
		});
	}

	/**
	 * Null counts as NONE.
	 */
	public void setState(MVPlayerOverlayStateConstants state) {
		this.state = state;
		reloadState();
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
		reloadPage();
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
		reloadPage();
	}

	/**
	 * Shows the page counter for 1000 ms; overlapping calls extend it, as in
	 * MVViewerImages.flashPageNumber.
	 */
	public void flash() {
		mFlashPageNumber++;
		reloadPage();
		ApplicationEx.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				mFlashPageNumber--;
				if (mFlashPageNumber == 0) {
					reloadPage();
				}
			}
		}, 1000);
	}

	@Override
	public void reloadData() {
		if (object == null) {
			reloadState();
			return;
		}

		vwInfo.setObject(object);

		// As in MVCellItem, the bar shows when any feedback is enabled; the preview lists comments.
		boolean hasFeedback = object.enabledFeedback.contains(MVEnabledFeedbackConstants.COMMENT)
				|| object.enabledFeedback.contains(MVEnabledFeedbackConstants.THUMB_UP)
				|| object.enabledFeedback.contains(MVEnabledFeedbackConstants.THUMB_DOWN);
		boolean hasComments = object.enabledFeedback.contains(MVEnabledFeedbackConstants.COMMENT);
		vwFeedbackBar.setVisibility(hasFeedback ? View.VISIBLE : View.GONE);
		vwFeedbackPreview.setVisibility(hasComments ? View.VISIBLE : View.GONE);
		if (hasFeedback)
			vwFeedbackBar.setObject(object);
		if (hasComments)
			vwFeedbackPreview.setObject(object);

		reloadState();
	}

	protected void reloadState() {
		boolean isLarge = state == MVPlayerOverlayStateConstants.LARGE && object != null;
		vwItem.setVisibility(isLarge ? View.VISIBLE : View.GONE);

		reloadPage();
	}

	protected void reloadPage() {
		lblPage.setText(getResources().getString(R.string.PlayerPageNumber, pageIndex + 1, pageCount));

		boolean isVisible = pageCount > 0 && (mFlashPageNumber != 0 || state == MVPlayerOverlayStateConstants.LARGE);
		lblPage.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}
}
