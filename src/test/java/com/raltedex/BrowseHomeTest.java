/*
 * Robolectric tests of the home screen against the stub server. They tap each of the seven index
 * rows and check the screen and extras of the intent each tap starts, then open two of those
 * intents in their own screens. They also swipe the banner flipper and watch the selected dot,
 * double-tap a banner, survive a failed first load and recover with a pull, and check that a
 * recycled row drops its picture. tapRow starts HomeActivity only on its first call in a test, so
 * later taps, swipe and selectedDot all work on that one shared activity; swipe and selectedDot
 * need tapRow or a direct start to have run first.
 */
package com.raltedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.raltedex.activity.GoodsDetailActivity;
import com.raltedex.activity.GoodsListActivity;
import com.raltedex.activity.HomeActivity;
import com.raltedex.activity.HomeHeadURLActivity;
import com.raltedex.activity.ListNewsActivity;
import com.raltedex.activity.NewsShowActivity;
import com.raltedex.activity.SearchActivity;
import com.raltedex.stub.StubServer;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BrowseHomeTest extends StubTestBase {

	/**
	 * Null until tapRow or a test starts the screen; kept so repeated taps reuse one loaded
	 * activity instead of reloading from the server.
	 */
	private HomeActivity home;

	/** The home screen with its rows loaded; the intent that tapping row i starts. */
	private Intent tapRow(int i) throws Exception {
		if (home == null) {
			// This HTML is what newsShowShowsTitleAndHtmlContent later expects to read back as the
			// plain text "关于随州团购".
			app().setAboutInfo("<p>关于<b>随州团购</b></p>");
			home = start(HomeActivity.class);
		}
		PullToRefreshListView list = home.findViewById(R.id.list);
		// The list wraps its adapter in a HeaderViewListAdapter for the pull header, so rows come
		// from the wrapped adapter, where index 0 is the first data row.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Loading is asynchronous; 7 is the number of index rows the stub serves.
		waitFor(() -> rows.getCount() == 7);
		rows.getView(i, null, list).performClick();
		// getNextStartedActivity consumes the intent, so each tap returns only what that click
		// started, or null if nothing was started.
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void rowsOpenByTheirType() throws Exception {
		Class<?>[] screens = { HomeHeadURLActivity.class, SearchActivity.class, GoodsListActivity.class,
				GoodsListActivity.class, GoodsDetailActivity.class, NewsShowActivity.class, ListNewsActivity.class };
		for (int i = 0; i < screens.length; i++) {
			Intent started = tapRow(i);
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			// Rows 2 and 3 open the same list screen and differ only in their extras: row 2
			// carries cate_id 1 and "美食", row 3 carries 4 and "服装".
			if (i == 2 || i == 3) {
				assertEquals(i == 2 ? 1 : 4, started.getIntExtra("cate_id", 0));
				assertEquals(i == 2 ? "美食" : "服装", started.getStringExtra("cate_name"));
			}
		}
		assertEquals("1", tapRow(4).getStringExtra("goods_id"));
	}

	@Test
	public void headUrlShowsItsPageAndBackFinishes() throws Exception {
		// The intent row 0 started is handed to start, so the page opens with the same extras the
		// home screen put in it.
		HomeHeadURLActivity page = start(HomeHeadURLActivity.class, tapRow(0));
		assertEquals(server.url("/img/banner.png"),
				shadowOf((WebView) page.findViewById(R.id.head_url)).getLastLoadedUrl());
		page.findViewById(R.id.back_btn).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void newsShowShowsTitleAndHtmlContent() throws Exception {
		NewsShowActivity news = start(NewsShowActivity.class, tapRow(5));
		assertEquals("关于我们", ((TextView) news.findViewById(R.id.news_title)).getText().toString());
		assertEquals("关于随州团购", ((TextView) news.findViewById(R.id.news_content)).getText().toString().trim());
		news.findViewById(R.id.ok).performClick();
		assertTrue(news.isFinishing());
	}

	/**
	 * A down event at fromX and an up event at toX, 10 ms apart, on the same row. From child 0,
	 * swipe(200, 50) shows child 1; from 1, two swipe(50, 200) calls give 0 and then wrap to 2.
	 */
	private void swipe(float fromX, float toX) {
		home.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 50, 0));
		home.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 50, 0));
	}

	/**
	 * Finds the one dot drawn from R.drawable.select and returns -1 if there is none; the inner
	 * assertion fails as soon as a second selected dot turns up.
	 */
	private int selectedDot() {
		LinearLayout dots = home.findViewById(R.id.head_image_selected);
		int selected = -1;
		for (int i = 0; i < dots.getChildCount(); i++) {
			if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.select) {
				assertEquals(-1, selected);
				selected = i;
			}
		}
		return selected;
	}

	@Test
	public void bannersSwipeAndOpenOnDoubleTap() throws Exception {
		// Used only to start the screen and wait for its data; the intent this tap starts is
		// ignored.
		tapRow(6);
		ViewFlipper flipper = home.findViewById(R.id.viewFlipper);
		assertEquals(3, flipper.getChildCount());
		assertEquals(0, selectedDot());
		swipe(200, 50);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(1, selectedDot());
		swipe(50, 200);
		swipe(50, 200);
		assertEquals(2, flipper.getDisplayedChild());
		assertEquals(2, selectedDot());
		swipe(50, 200);
		assertEquals(1, flipper.getDisplayedChild());

		// The same down event is sent twice. The first alone starts nothing, and the second, as a
		// double tap, opens the banner's category 1 list.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
		flipper.getCurrentView().dispatchTouchEvent(down);
		assertNull(shadowOf(home).getNextStartedActivity());
		flipper.getCurrentView().dispatchTouchEvent(down);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(GoodsListActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(1, started.getIntExtra("cate_id", 0));

		// Index 2 is removed before index 1 so the removal does not shift the entry still to be
		// removed, which leaves only the first banner.
		server.data.getJSONArray("advs").remove(2);
		server.data.getJSONArray("advs").remove(1);
		((PullToRefreshListView) home.findViewById(R.id.list)).reLoad();
		waitFor(() -> flipper.getChildCount() == 1);
		// With a single banner, a swipe must keep dot 0 selected.
		swipe(200, 50);
		assertEquals(0, selectedDot());
	}

	@Test
	public void serverDownSaysSoSwipesSafelyAndAPullLoadsAgain() throws Exception {
		server.stop();
		home = start(HomeActivity.class);
		waitFor(() -> "处理过程发生错误!".equals(ShadowToast.getTextOfLatestToast()));
		// Swipes with no banners loaded must not throw.
		swipe(50, 200);
		swipe(200, 50);
		// The new stub reuses the old port because the app still requests that address.
		server = new StubServer(server.port());
		PullToRefreshListView list = home.findViewById(R.id.list);
		pull(list);
		// 1 + 7 counts the pull header plus the seven rows, since this is the unwrapped adapter.
		waitFor(() -> list.getAdapter().getCount() == 1 + 7);
	}

	private static int resId(ImageView image) {
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aRecycledRowShowsNoPicUntilItsOwnImageArrives() throws Exception {
		// Row 1 gets its own image path, different from row 0's, so a view recycled from row 0
		// must not keep row 0's picture.
		server.data.getJSONArray("indexs").getJSONObject(1).put("img", "/img/missing.png");
		tapRow(0);
		PullToRefreshListView list = home.findViewById(R.id.list);
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Waits until row 0's real image has replaced the nopic placeholder.
		waitFor(() -> resId(rows.getView(0, null, list).findViewById(R.id.icon_img)) != R.drawable.nopic);
		View row = rows.getView(0, null, list);
		// Passing row 0's view as convertView mimics recycling; the icon must be reset to nopic
		// rather than keep row 0's image.
		assertEquals(R.drawable.nopic, resId(rows.getView(1, row, list).findViewById(R.id.icon_img)));
	}
}
