package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.google.common.collect.Collections2;
import com.pelnoro.mobileview.objects.MVFeedSearcher;
import com.pelnoro.mobileview.objects.MVFilterCompany;
import com.pelnoro.mobileview.objects.MVFilterDirect;
import com.pelnoro.mobileview.objects.MVFilterFollow;
import com.pelnoro.mobileview.objects.MVFilterGroup;
import com.pelnoro.mobileview.objects.MVSearcher;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVGroup;
import com.pelnoro.mobileview.structure.MVItem;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.OnReadyListener;

import java.util.ArrayList;

/**
 * Badge with the number of unread entries of a searcher or a filter, on a circle of the circle
 * colour (transparent until setCircleColor). The count is made in the background and the badge is
 * hidden while it is 0.
 */
public class MVUnreadCountLabel extends AppCompatTextView {
	/**
	 * The searcher or filter being counted. A result for any other object is stale and dropped.
	 */
	protected Object object;
	protected GradientDrawable circle;

	public MVUnreadCountLabel(Context context) {
		super(context);
		onInflate();
	}

	public MVUnreadCountLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		onInflate();
	}

	protected void onInflate() {
		circle = new GradientDrawable();
		circle.setShape(GradientDrawable.OVAL);
		circle.setColor(Color.TRANSPARENT);
		setBackground(circle);
		setGravity(Gravity.CENTER);

		reset();
	}

	public void setCircleColor(int color) {
		circle.setColor(color);
	}

	/**
	 * Clears and hides the badge and drops any count still running.
	 */
	public void reset() {
		object = null;
		setText(null);
		setVisibility(View.GONE);
	}

	/**
	 * Accepts an MVSearcher (unread items of its company, whatever its filter) or an MVFilter
	 * (company, group, direct or follow). Anything else shows nothing.
	 */
	public void setObject(final Object object) {
		this.object = object;

		if (object instanceof MVSearcher) {
			MVSearcher<?> searcher = (MVSearcher<?>) object;
			searcher.OnBusyListenersOnUI.add(new OnReadyListener<MVSearcher>() {
				@Override
				public void onReady(MVSearcher sender) {
					if (MVUnreadCountLabel.this.object != object)
						return;

					setCount(sender.allUnreadItems != null ? sender.allUnreadItems.size() : 0);
				}
			});
			searcher.go();
		}
		else if (object instanceof MVFilterFollow) {
			// Followed items are only known to the feed searcher.
			MVFeedSearcher searcher = new MVFeedSearcher(((MVFilterFollow) object).companyID, new MVListView.Filter(MVListView.FilterKindConstants.FOLLOWING));
			searcher.OnBusyListenersOnUI.add(new OnReadyListener<MVSearcher>() {
				@Override
				public void onReady(MVSearcher sender) {
					if (MVUnreadCountLabel.this.object != object)
						return;

					setCount(CollectionsEx.getFilterCount(((MVFeedSearcher) sender).items, MVItem.filterByNotRead));
				}
			});
			searcher.go();
		}
		else if (object != null) {
			CountJob job = new CountJob(object);
			job.OnBusyListenersOnUI.add(new OnReadyListener<CountJob>() {
				@Override
				public void onReady(CountJob sender) {
					if (MVUnreadCountLabel.this.object != object)
						return;

					setCount(sender.count);
				}
			});
			job.go();
		}
	}

	protected void setCount(long count) {
		setText(String.valueOf(count));
		setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Keeps the badge round: it is as high as it is wide, and its text is laid out again for that
	 * square so the number stays centred.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int size = MeasureSpec.makeMeasureSpec(Math.max(getMeasuredWidth(), getMeasuredHeight()), MeasureSpec.EXACTLY);
		super.onMeasure(size, size);
	}

	/**
	 * Counts the unread items of a company, group or direct filter from the database, on the job
	 * thread the searchers use.
	 */
	private static class CountJob extends Job<CountJob> {
		private final Object object;
		private long count;

		CountJob(Object object) {
			this.object = object;
		}

		@Override
		protected void go1() {
			if (object instanceof MVFilterCompany) {
				count = ((MVFilterCompany) object).getObject().getUnreadCount();
			}
			else if (object instanceof MVFilterGroup) {
				count = ((MVGroup) ((MVFilterGroup) object).object).getUnreadCount();
			}
			else if (object instanceof MVFilterDirect) {
				MVFilterDirect filter = (MVFilterDirect) object;
				ArrayList<Long> groupIDs = new ArrayList<>(Collections2.transform(filter.getObject(), MVGroup.transformToIdentifier));
				count = groupIDs.isEmpty() ? 0 : MVDatabase.getInstance().getNumberUnreadItemsForGroupIDs(groupIDs, filter.companyID);
			}

			onReadyPending();
		}
	}
}
