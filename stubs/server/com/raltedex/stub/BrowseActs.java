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
}
