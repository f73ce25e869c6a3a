/*
 * Browses the goods screens against a StubServer: the paged goods list, categories, cities, goods
 * detail with its gallery, and the nearby map list. Lists are read through their adapters; for
 * PullToRefreshListView, rows() unwraps the header adapter, so counts and positions cover goods
 * rows only. Some tests stop the server to get the error toast, then start a new StubServer on the
 * same port and load again to show that the screens recover. init() runs the start-up screen first
 * for tests that need what it sets up.
 */
package com.raltedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltedex.activity.CateListActivity;
import com.raltedex.activity.CityListActivity;
import com.raltedex.activity.GoodsDetailActivity;
import com.raltedex.activity.GoodsListActivity;
import com.raltedex.activity.InitActivity;
import com.raltedex.activity.NearbyGoodsMapActivity;
import com.raltedex.activity.SearchActivity;
import com.raltedex.activity.ZoomGalleryActivity;
import com.raltedex.stub.StubServer;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BrowseGoodsTest extends StubTestBase {

	/**
	 * Waits until the start-up screen has started its next screen.
	 */
	private void init() throws Exception {
		InitActivity init = start(InitActivity.class);
		waitFor(() -> shadowOf(init).peekNextStartedActivity() != null);
	}

	/**
	 * The pull list adds a header, so its adapter is a HeaderViewListAdapter; the wrapped adapter
	 * holds only the goods, so the first page counts 5 here while the list itself counts one more.
	 */
	private static ListAdapter rows(ListView list) {
		return list instanceof PullToRefreshListView ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()
				: list.getAdapter();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void goodsListShowsRowsAppendsNextPageAndRefreshStartsAgain() throws Exception {
		// Selects city 1 and a banner image served by the stub before the list screen starts.
		app().setCurCityId(1);
		app().setRaltedexAdv(server.url("/img/banner.png"));
		GoodsListActivity goods = start(GoodsListActivity.class);
		PullToRefreshListView list = goods.findViewById(R.id.list);
		ListAdapter rows = rows(list);
		waitFor(() -> rows.getCount() >= 5);
		View row = rows.getView(0, null, list);
		assertEquals("麻辣火锅双人餐", text(row, R.id.title));
		assertEquals("¥72.00", text(row, R.id.price));
		assertEquals("¥120.00", text(row, R.id.value));
		assertEquals("6.0", text(row, R.id.discount));
		assertEquals("10", text(row, R.id.bought));
		// The first row shows title, price, original value, discount, number bought and shop
		// address as formatted text.
		assertEquals("随州市曾都区解放路1号", text(row, R.id.sp_address));

		// Calls onScroll directly with every row visible, which passes the end-of-list test and
		// requests page 2; its 4 rows bring the count to 9.
		list.onScroll(list, 0, list.getCount(), list.getCount());
		waitFor(() -> rows.getCount() == 9);
		assertEquals("烤鱼套餐", text(rows.getView(8, null, list), R.id.title));
		assertEquals(2, list.getCurrentPageIndex());

		// The count reads 0 straight after reLoad, so onRefresh clears the rows at once; the first
		// page then comes back with the page index at 1.
		list.reLoad();
		assertEquals(0, rows.getCount());
		waitFor(() -> rows.getCount() == 5);
		assertEquals(1, list.getCurrentPageIndex());
		assertEquals("麻辣火锅双人餐", text(rows.getView(0, null, list), R.id.title));
		// The ad area still holds exactly one child after the second load.
		assertEquals(1, ((LinearLayout) goods.findViewById(R.id.adView)).getChildCount());
	}

	@Test
	public void serverDownSaysSoAndAPullLoadsAgain() throws Exception {
		// With the server down, both screens show the same error toast, and the category screen
		// has closed its loading dialog.
		server.stop();
		CateListActivity cates = start(CateListActivity.class);
		waitFor(() -> "处理过程发生错误!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		ShadowToast.reset();
		app().setCurCityId(1);
		GoodsListActivity goods = start(GoodsListActivity.class);
		waitFor(() -> "处理过程发生错误!".equals(ShadowToast.getTextOfLatestToast()));
		// A new StubServer on the same port lets the next request succeed without changing any
		// URL.
		server = new StubServer(server.port());
		PullToRefreshListView list = goods.findViewById(R.id.list);
		// The pull reloads the list, which now gets the 5 first-page rows.
		pull(list);
		waitFor(() -> rows(list).getCount() == 5);
	}

	@Test
	public void categoriesDrillDownGoBackUpAndReturnALeaf() throws Exception {
		CateListActivity cates = start(CateListActivity.class);
		ListView list = cates.findViewById(R.id.list);
		// The top level has 3 categories, and the up button is hidden.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		View upcate = cates.findViewById(R.id.upcate);
		assertEquals(View.GONE, upcate.getVisibility());
		// Tapping a category with children replaces the list with its 2 children and shows the up
		// button.
		list.getAdapter().getView(0, null, list).findViewById(R.id.cate_item).performClick();
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("火锅", text(list.getAdapter().getView(0, null, list), R.id.textView));
		assertEquals(View.VISIBLE, upcate.getVisibility());

		// Going up brings back the 3 top categories and hides the button before any wait, so no
		// request is needed.
		upcate.performClick();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("服装", text(list.getAdapter().getView(1, null, list), R.id.textView));
		assertEquals(View.GONE, upcate.getVisibility());

		list.getAdapter().getView(0, null, list).findViewById(R.id.cate_item).performClick();
		waitFor(() -> list.getAdapter().getCount() == 2);
		// Tapping a leaf, the second child, finishes with result 2 and that category's name, and
		// stores its id 3 in the system config.
		list.getAdapter().getView(1, null, list).findViewById(R.id.cate_item).performClick();
		assertTrue(cates.isFinishing());
		assertEquals(2, shadowOf(cates).getResultCode());
		assertEquals("小吃", shadowOf(cates).getResultIntent().getStringExtra("cate_name"));
		assertEquals(3, app().getSysCfg().getNewcatalog_id());
	}

	@Test
	public void cityListReturnsTheTappedCity() throws Exception {
		init();
		CityListActivity cities = start(CityListActivity.class);
		ListView list = cities.findViewById(R.id.list);
		// There is no wait here, so after init() the 2 cities are listed as soon as the screen
		// starts.
		assertEquals(2, list.getAdapter().getCount());
		list.getAdapter().getView(1, null, list).findViewById(R.id.textView).performClick();
		assertTrue(cities.isFinishing());
		// The result is 1, with the city's id and name as string extras.
		assertEquals(1, shadowOf(cities).getResultCode());
		assertEquals("2", shadowOf(cities).getResultIntent().getStringExtra("city_id"));
		assertEquals("武汉", shadowOf(cities).getResultIntent().getStringExtra("city_name"));

		CityListActivity again = start(CityListActivity.class);
		again.findViewById(R.id.back).performClick();
		assertTrue(again.isFinishing());
	}

	@Test
	public void goodsListOfACategoryThenPickedCategoryAndCityReloadIt() throws Exception {
		init();
		// The category id is passed as an int; the title shows the name prefixed with *.
		Intent intent = new Intent(app(), GoodsListActivity.class).putExtra("cate_id", 1).putExtra("cate_name", "美食");
		GoodsListActivity goods = start(GoodsListActivity.class, intent);
		PullToRefreshListView list = goods.findViewById(R.id.list);
		ListAdapter rows = rows(list);
		waitFor(() -> rows.getCount() == 5);
		assertEquals("*美食", text(goods.getWindow().getDecorView(), R.id.cate_title));

		goods.findViewById(R.id.classify_button).performClick();
		// The category screen is started for a result; the test runs it itself and hands its
		// result back with receiveResult.
		Intent toCates = shadowOf(goods).getNextStartedActivityForResult().intent;
		CateListActivity cates = start(CateListActivity.class, toCates);
		ListView cateList = cates.findViewById(R.id.list);
		waitFor(() -> cateList.getAdapter() != null && cateList.getAdapter().getCount() == 3);
		cateList.getAdapter().getView(1, null, cateList).findViewById(R.id.cate_item).performClick();
		shadowOf(goods).receiveResult(toCates, shadowOf(cates).getResultCode(), shadowOf(cates).getResultIntent());
		// The second top category has 2 goods, and the title switches to its name.
		waitFor(() -> rows.getCount() == 2);
		assertEquals("纯棉T恤", text(rows.getView(0, null, list), R.id.title));
		assertEquals("*服装", text(goods.getWindow().getDecorView(), R.id.cate_title));

		goods.findViewById(R.id.city_button).performClick();
		Intent toCities = shadowOf(goods).getNextStartedActivityForResult().intent;
		CityListActivity cities = start(CityListActivity.class, toCities);
		ListView cityList = cities.findViewById(R.id.list);
		cityList.getAdapter().getView(1, null, cityList).findViewById(R.id.textView).performClick();
		shadowOf(goods).receiveResult(toCities, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		// The second city has no goods in that category, so the list is hidden, the empty text and
		// picture show, and the title joins the city and the category.
		waitFor(() -> goods.findViewById(R.id.goods_empty_txt).getVisibility() == View.VISIBLE);
		assertEquals(0, rows.getCount());
		assertEquals(View.VISIBLE, goods.findViewById(R.id.goods_empty_pic).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		assertEquals("武汉*服装", text(goods.getWindow().getDecorView(), R.id.cate_title));
	}

	@Test
	public void goodsDetailShowsTheGoodsAndOpensTheZoomedGallery() throws Exception {
		// The first load fails with the server stopped; refresh_goods retries once a new server is
		// running.
		server.stop();
		GoodsDetailActivity detail = start(GoodsDetailActivity.class,
				new Intent(app(), GoodsDetailActivity.class).putExtra("goods_id", "1"));
		waitFor(() -> "处理过程发生错误!".equals(ShadowToast.getTextOfLatestToast()));
		server = new StubServer(server.port());
		detail.findViewById(R.id.refresh_goods).performClick();
		waitFor(() -> text(detail.getWindow().getDecorView(), R.id.title).length() > 0);
		View v = detail.getWindow().getDecorView();
		assertEquals("麻辣火锅双人餐", text(v, R.id.title));
		assertEquals("¥72.00", text(v, R.id.current_price));
		assertEquals("¥120.00", text(v, R.id.origin_price));
		assertEquals("6.0", text(v, R.id.discount));
		assertEquals("10", text(v, R.id.bought));
		assertEquals("麻辣火锅双人餐，超值团购", text(v, R.id.goods_brief));
		assertEquals("随州市曾都区解放路1号", text(v, R.id.sp_address));
		// The countdown is checked only by its pattern, because its numbers depend on the current
		// time.
		assertTrue(text(v, R.id.time_down).matches("剩余\\d+天\\d+小时\\d+分"));

		// The detail button opens a dialog whose WebView holds the description; its ok button
		// closes it.
		detail.findViewById(R.id.detail_btn).performClick();
		WebView desc = ShadowDialog.getLatestDialog().findViewById(R.id.goods_desc_box);
		assertTrue(shadowOf(desc).getLastLoadDataWithBaseURL().data.contains("本单详情"));
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());

		Gallery gallery = detail.findViewById(R.id.goods_gallery);
		// Two gallery images, with the pager showing the position over the total.
		assertEquals(2, gallery.getAdapter().getCount());
		assertEquals("1/2", text(v, R.id.gallery_pager));
		// Clicking the second image starts the zoomed gallery at that image, which shows 2/2 along
		// with the goods name and price.
		gallery.performItemClick(gallery.getAdapter().getView(1, null, gallery), 1, 1);
		ZoomGalleryActivity zoom = start(ZoomGalleryActivity.class, shadowOf(detail).getNextStartedActivity());
		waitFor(() -> text(zoom.getWindow().getDecorView(), R.id.page_idx).endsWith("2/2"));
		assertEquals("麻辣火锅双人餐", text(zoom.getWindow().getDecorView(), R.id.goods_name));
		assertEquals("¥72.00", text(zoom.getWindow().getDecorView(), R.id.goods_price));
	}

	@Test
	public void nearbyMapListsTheCityGoodsThatOpenTheirDetail() throws Exception {
		// The map is reached through the search screen's map button, and the test starts it with
		// the intent that button sent.
		app().setCurCityId(1);
		SearchActivity search = start(SearchActivity.class);
		search.findViewById(R.id.map_btn).performClick();
		NearbyGoodsMapActivity map = start(NearbyGoodsMapActivity.class, shadowOf(search).getNextStartedActivity());
		LinearLayout layout2 = map.findViewById(R.id.layout2);
		// Waits until layout2 holds 9 children.
		waitFor(() -> layout2.getChildCount() == 9);
		assertEquals("特色小吃拼盘", text(layout2.getChildAt(2), R.id.title));
		// Tapping the third child opens its goods detail, passing goods_id 3 as a string.
		layout2.getChildAt(2).performClick();
		Intent started = shadowOf(map).getNextStartedActivity();
		assertEquals(GoodsDetailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("3", started.getStringExtra("goods_id"));
	}
}
