/*
 * A ListView with a fixed header holding a progress bar, a label and a last-updated time, which
 * turns two gestures into calls on one OnRefreshListener. A drag that starts while the first
 * position is visible and ends more than PULL_DISTANCE pixels lower calls reLoad, and reLoad calls
 * onRefresh. Reaching the last row while currentPageIndex is below totalPage increments the index
 * and calls onPageChanging. Both paths share the refreshing flag, which stays set until the owner
 * calls onRefreshComplete, so only one load runs at a time. A listener must be set before either
 * path can fire.
 */
package com.raltedex.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raltedex.tuan.suizhoutg.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新列表: a pull down past the header, or reLoad, starts again at page 1 (onRefresh);
 * scrolling to the end loads the next page while there is one (onPageChanging).
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * Pixels the finger must travel below its down point before the label switches to release and
	 * lifting the finger reloads; a touch down at y=100 must lift past y=180.
	 */
	private static final int PULL_DISTANCE = 80;
	private OnRefreshListener onRefreshListener;
	private View header;
	private ProgressBar progress;
	private TextView text;
	private TextView updatedAt;
	/**
	 * One-based index of the last page requested; onScroll advances it, and setCurrentPageIndex
	 * lets the owner set it back.
	 */
	private int currentPageIndex = 1;
	/**
	 * With the default 0, the test currentPageIndex < totalPage fails, so no next page is
	 * requested until the owner sets a page count.
	 */
	private int totalPage = 0;
	/**
	 * Set when a pull or a next-page load starts and cleared only in onRefreshComplete; while it
	 * is set, no gesture or scroll starts another load.
	 */
	private boolean refreshing = false;
	/**
	 * The y of the current touch down if the gesture began with position 0 visible; -1 means this
	 * gesture cannot pull to refresh.
	 */
	private float downY = -1;

	public interface OnRefreshListener {
		public void onRefresh();

		public void onPageChanging(Integer pageIndex);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		progress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		text = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		updatedAt = (TextView) header.findViewById(R.id.pull_to_refresh_updated_at);
		// The header is not selectable and is wrapped around the adapter, so adapter position 0 is
		// the header rather than a data row.
		addHeaderView(header, null, false);
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public int getCurrentPageIndex() {
		return currentPageIndex;
	}

	public void setCurrentPageIndex(int currentPageIndex) {
		this.currentPageIndex = currentPageIndex;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	/**
	 * Loads the list again from page 1.
	 */
	public void reLoad() {
		// The flag is set before the callback, so a scroll to the end during the reload cannot
		// also request a page; a null listener here throws.
		refreshing = true;
		progress.setVisibility(View.VISIBLE);
		text.setText(R.string.pull_to_refresh_refreshing_label);
		onRefreshListener.onRefresh();
	}

	public void onRefreshComplete(boolean updated) {
		// Clears the busy flag for both the pull path and the page path; the time label changes
		// only when updated is true, so passing false keeps the old time.
		refreshing = false;
		progress.setVisibility(View.GONE);
		text.setText(R.string.pull_to_refresh_pull_label);
		if (updated) {
			updatedAt.setText(new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A drag that begins lower in the list records -1 and is ignored by the move and up
			// cases.
			downY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (downY >= 0 && !refreshing) {
				text.setText(event.getY() - downY > PULL_DISTANCE ? R.string.pull_to_refresh_release_label
						: R.string.pull_to_refresh_pull_label);
			}
			break;
		case MotionEvent.ACTION_UP:
			// A touch down at 40 and up at 130 gives 90 > 80 and reloads; an up at 120 gives
			// exactly 80 and does not.
			if (downY >= 0 && !refreshing && event.getY() - downY > PULL_DISTANCE) {
				reLoad();
			}
			downY = -1;
			break;
		}
		// The event is always passed on, so normal scrolling and clicks keep working during a
		// pull.
		return super.onTouchEvent(event);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// totalItemCount includes the header, so > 1 skips a list holding only the header; first
		// 3, 6 visible and total 9 gives 9 >= 9 and loads page 2 if totalPage is 2.
		if (!refreshing && totalItemCount > 1 && firstVisibleItem + visibleItemCount >= totalItemCount
				&& currentPageIndex < totalPage) {
			refreshing = true;
			currentPageIndex++;
			progress.setVisibility(View.VISIBLE);
			onRefreshListener.onPageChanging(currentPageIndex);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
