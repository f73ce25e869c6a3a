package com.raltedex.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stub server's browsing acts: goods lists, categories, search, goods detail, news.
 */
class BrowseActs {
	private final StubServer server;

	BrowseActs(StubServer server) {
		this.server = server;
		server.acts.put("nearbygoodses", this::nearbygoodses);
		server.acts.put("cate_list", this::cateList);
		server.acts.put("searchcate", this::searchcate);
		server.acts.put("searchgoods", this::searchgoods);
		server.acts.put("goodsdetail", this::goodsdetail);
		server.acts.put("newslist", this::newslist);
	}

	/** Whether a category is cate_id or lies below it; 0 is every category. */
	private boolean inCategory(int cate, int cate_id) throws JSONException {
		JSONArray cates = server.data.getJSONArray("categories");
		while (cate != 0) {
			if (cate == cate_id) {
				return true;
			}
			int pid = 0;
			for (int i = 0; i < cates.length(); i++) {
				if (cates.getJSONObject(i).getInt("id") == cate) {
					pid = cates.getJSONObject(i).getInt("pid");
				}
			}
			cate = pid;
		}
		return cate_id == 0;
	}

	/** The goods of a city (and category), a page of them. */
	private JSONObject nearbygoodses(JSONObject req) throws JSONException {
		JSONArray all = server.data.getJSONArray("goods");
		JSONArray found = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject g = all.getJSONObject(i);
			if (g.getInt("city_id") == req.optInt("city_id") && inCategory(g.getInt("cate_id"), req.optInt("catalog_id"))) {
				found.put(server.goodsOut(g));
			}
		}
		return server.page(found, req.optInt("page", 1));
	}

	/** The categories whose parent is pid (0: the top ones). */
	private JSONObject cateList(JSONObject req) throws JSONException {
		JSONArray cates = server.data.getJSONArray("categories");
		JSONArray found = new JSONArray();
		for (int i = 0; i < cates.length(); i++) {
			if (cates.getJSONObject(i).getInt("pid") == req.optInt("pid")) {
				found.put(server.withUrls(cates.getJSONObject(i)));
			}
		}
		return new JSONObject().put("item", found);
	}

	/** The search screen's groups of tags. */
	private JSONObject searchcate(JSONObject req) throws JSONException {
		JSONArray groups = server.data.getJSONArray("searchcate");
		JSONArray out = new JSONArray();
		for (int i = 0; i < groups.length(); i++) {
			out.put(server.withUrls(groups.getJSONObject(i)));
		}
		return new JSONObject().put("item", out);
	}

	/** The goods of a city whose title or brief holds the keyword, a page of them. */
	private JSONObject searchgoods(JSONObject req) throws JSONException {
		JSONArray all = server.data.getJSONArray("goods");
		JSONArray found = new JSONArray();
		String keyword = req.optString("keyword").trim();
		for (int i = 0; i < all.length(); i++) {
			JSONObject g = all.getJSONObject(i);
			if (g.getInt("city_id") == req.optInt("city_id")
					&& (g.optString("title").contains(keyword) || g.optString("brief").contains(keyword))) {
				found.put(server.goodsOut(g));
			}
		}
		return server.page(found, req.optInt("page", 1));
	}

	/** One goods: {return 1, item}; an unknown goods_id gives return 0 and info. */
	private JSONObject goodsdetail(JSONObject req) throws JSONException {
		JSONObject g = server.goods(req.optString("goods_id"));
		if (g == null) {
			return new JSONObject().put("return", 0).put("info", "商品不存在");
		}
		return new JSONObject().put("return", 1).put("item", server.goodsOut(g));
	}

	/** The site news. */
	private JSONObject newslist(JSONObject req) throws JSONException {
		return new JSONObject().put("newslist", server.data.getJSONArray("news"));
	}
}
