/*
 * Tests the search screen against the stub server: tag groups for the current city, searching by a
 * tag and returning to the groups, keyword checks, paging by scroll and reloading, a search with
 * no results, recovering after the server is down, and the news list refresh. groups() sets the
 * city, starts the screen, fills the shared search, list and rows fields and waits for both
 * groups. title() and the other tests read those fields, so groups() or equivalent setup must run
 * first.
 */
package com.raltedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltedex.activity.ListNewsActivity;
import com.raltedex.activity.NewsShowActivity;
import com.raltedex.activity.SearchActivity;
import com.raltedex.entity.FHashMap;
import com.raltedex.stub.StubServer;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class BrowseSearchTest extends StubTestBase {

	private SearchActivity search;
	private PullToRefreshListView list;
	/**
	 * The wrapped adapter, without the pull header, so an index here is a data row.
	 */
	private ListAdapter rows;

	private LinearLayout groups() throws Exception {
		// The city id is set before start because the screen loads its tag groups for it.
		app().setCurCityId(1);
		search = start(SearchActivity.class);
		list = search.findViewById(R.id.list);
		rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		LinearLayout groups = search.findViewById(R.id.LinearDataAdd);
		waitFor(() -> groups.getChildCount() == 2);
		return groups;
	}

	private String title(int i) {
		return ((TextView) rows.getView(i, null, list).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void aTagSearchesItsGoodsAndReturnBackShowsTheGroups() throws Exception {
		LinearLayout groups = groups();
		View group = groups.getChildAt(0);
		assertEquals("热门", ((TextView) group.findViewById(R.id.textViewTop)).getText().toString());
		// The first tag is the first button of the first row inside the group's LinearLayout_Two.
		Button tag = (Button) ((LinearLayout) ((LinearLayout) group.findViewById(R.id.LinearLayout_Two)).getChildAt(0)).getChildAt(0);
		assertEquals("火锅", tag.getText().toString());
		assertEquals(Color.parseColor("#D32F2F"), tag.getCurrentTextColor());

		tag.performClick();
		// Searching by "火锅" gives two goods in the stub data.
		waitFor(() -> rows.getCount() == 2);
		assertEquals("麻辣火锅双人餐", title(0));
		// Showing results hides the tag groups and shows the list; return_back swaps them back,
		// shows map_btn and clears the keyword.
		assertEquals(View.GONE, search.findViewById(R.id.LinearDataAdd_scr).getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());

		search.findViewById(R.id.return_back).performClick();
		assertEquals(View.VISIBLE, search.findViewById(R.id.LinearDataAdd_scr).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, search.findViewById(R.id.map_btn).getVisibility());
		assertEquals("", ((EditText) search.findViewById(R.id.search_keyword)).getText().toString());
	}

	@Test
	public void keywordSearchPagesAndRefusesEmptyOrFindsNothing() throws Exception {
		groups();
		EditText keyword = search.findViewById(R.id.search_keyword);
		// An empty keyword is refused with a toast and the result list stays hidden.
		search.findViewById(R.id.ok).performClick();
		assertEquals("请输入关键词", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, list.getVisibility());

		keyword.setText("团购");
		search.findViewById(R.id.ok).performClick();
		waitFor(() -> rows.getCount() >= 5);
		// The visible count is made equal to the total count, so the last row counts as visible
		// and the next page loads: 5 rows grow to 9.
		list.onScroll(list, 0, list.getCount(), list.getCount());
		waitFor(() -> rows.getCount() == 9);
		// reLoad goes back to the first page only, so the count drops from 9 to 5.
		list.reLoad();
		waitFor(() -> rows.getCount() == 5);
		assertEquals("麻辣火锅双人餐", title(0));

		keyword.setText("海鲜");
		search.findViewById(R.id.ok).performClick();
		// A keyword with no hits empties the rows and hides the list.
		waitFor(() -> "没有相关的产品".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows.getCount());
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void serverDownSaysSoAndAPullSearchesAgain() throws Exception {
		server.stop();
		app().setCurCityId(1);
		search = start(SearchActivity.class);
		waitFor(() -> "处理过程发生错误!".equals(ShadowToast.getTextOfLatestToast()));
		// The loading dialog must be dismissed even though the request failed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Cleared so the next wait passes only on a new error toast, not on the one just shown.
		ShadowToast.reset();
		list = search.findViewById(R.id.list);
		rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		((EditText) search.findViewById(R.id.search_keyword)).setText("团购");
		search.findViewById(R.id.ok).performClick();
		waitFor(() -> "处理过程发生错误!".equals(ShadowToast.getTextOfLatestToast()));
		server = new StubServer(server.port());
		// The pull repeats the "团购" search against the new stub on the same port.
		pull(list);
		waitFor(() -> rows.getCount() == 5);
	}

	@Test
	public void newsRefreshReplacesThemKeepsThemOnFailureAndARowOpensIt() throws Exception {
		FHashMap old = new FHashMap();
		old.put("title", "旧公告");
		old.put("content", "<p>旧</p>");
		// An entry placed in the app's own news list beforehand, so the screen shows one row
		// before any refresh.
		app().getRaltedexNewsList().add(old);
		ListNewsActivity news = start(ListNewsActivity.class);
		ListView list = news.findViewById(R.id.news_list);
		assertEquals(1, list.getAdapter().getCount());

		// AsyncTask background work now runs inline, yet the count right after the click is still
		// 1; the list updates only when waitFor lets the posted result through.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		news.findViewById(R.id.refresh_news).performClick();
		assertEquals(1, list.getAdapter().getCount());
		waitFor(() -> "更新完成!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, list.getAdapter().getCount());
		// The app's list also holds 2, not 1 + 2, so a refresh replaces the shared list's contents
		// instead of appending to them.
		assertEquals(2, app().getRaltedexNewsList().size());

		server.stop();
		news.findViewById(R.id.refresh_news).performClick();
		waitFor(() -> "更新出错!".equals(ShadowToast.getTextOfLatestToast()));
		// A failed refresh leaves the two earlier entries in place.
		assertEquals(2, list.getAdapter().getCount());

		// Tapping row 1's layout opens the news screen with that entry's title and raw HTML
		// content as extras.
		list.getAdapter().getView(1, null, list).findViewById(R.id.layout).performClick();
		Intent started = shadowOf(news).getNextStartedActivity();
		assertEquals(NewsShowActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("配送时间调整", started.getStringExtra("title"));
		assertEquals("<p>春节期间暂停配送。</p>", started.getStringExtra("content"));
	}
}
