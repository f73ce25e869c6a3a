package com.raltedex.stub;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stub server's acts of the user's orders and coupons: my_order_list, my_order_detail,
 * del_order, couponlist. Orders are the user's records {id, sn, status (0 unpaid, 1 paid),
 * create_time, address_id, delivery_time_id, payment_id, content, lines, kd}, newest first.
 */
class OrderActs {
	private final StubServer server;

	OrderActs(StubServer server) {
		this.server = server;
		server.acts.put("my_order_list", this::myOrderList);
		server.acts.put("my_order_detail", this::myOrderDetail);
		server.acts.put("del_order", this::delOrder);
		server.acts.put("couponlist", this::couponList);
	}

	/** A page of the user's orders, newest first, with totalRows and totalPages (0 for a failed login). */
	private JSONObject myOrderList(JSONObject req) throws JSONException {
		JSONObject user = server.user(req);
		if (user == null) {
			return StubServer.notLoggedIn().put("totalRows", 0).put("totalPages", 0);
		}
		JSONArray orders = user.getJSONArray("orders");
		JSONArray all = new JSONArray();
		for (int i = orders.length() - 1; i >= 0; i--) {
			all.put(orderOut(orders.getJSONObject(i)));
		}
		JSONObject page = server.page(all, req.optInt("page", 1));
		return new JSONObject().put("return", 1).put("item", page.getJSONArray("item")).put("totalRows", all.length())
				.put("totalPages", page.getJSONObject("page").getInt("page_total"));
	}

	/** One order of the user by id: the list's fields and its address, delivery time, payment,
	 * message, fee lines, tracking and whether it is paid. */
	private JSONObject myOrderDetail(JSONObject req) throws JSONException {
		JSONObject user = server.user(req);
		if (user == null) {
			return StubServer.notLoggedIn();
		}
		int i = find(user, req.optString("id"));
		if (i < 0) {
			return new JSONObject().put("return", 0).put("info", "订单不存在");
		}
		JSONObject o = user.getJSONArray("orders").getJSONObject(i);
		JSONObject out = orderOut(o).put("return", 1);
		out.put("pay_status", o.getInt("status"));
		out.put("delivery_address", address(user, o.optString("address_id")));
		out.put("delivery_time", name("delivery_times", o.optInt("delivery_time_id")));
		out.put("payment", name("payments", o.optInt("payment_id")));
		out.put("content", o.optString("content"));
		out.put("feeinfo", server.fees(o.getJSONArray("lines")));
		out.put("kd", o.optJSONArray("kd") == null ? new JSONArray() : o.getJSONArray("kd"));
		return out;
	}

	/** Deletes an unpaid order of the user; a paid one is refused. */
	private JSONObject delOrder(JSONObject req) throws JSONException {
		JSONObject user = server.user(req);
		if (user == null) {
			return StubServer.notLoggedIn();
		}
		int i = find(user, req.optString("id"));
		if (i < 0) {
			return new JSONObject().put("return", 0).put("info", "订单不存在");
		}
		if (user.getJSONArray("orders").getJSONObject(i).getInt("status") != 0) {
			return new JSONObject().put("return", 0).put("info", "已支付的订单不能删除");
		}
		user.getJSONArray("orders").remove(i);
		return new JSONObject().put("return", 1).put("info", "订单已删除");
	}

	/** A page of the user's coupons of a tab: 1 usable, 2 used, 3 expired, 4 all. */
	private JSONObject couponList(JSONObject req) throws JSONException {
		JSONObject user = server.user(req);
		if (user == null) {
			return StubServer.notLoggedIn();
		}
		JSONArray coupons = user.getJSONArray("coupons");
		JSONArray found = new JSONArray();
		long now = System.currentTimeMillis() / 1000;
		for (int i = 0; i < coupons.length(); i++) {
			JSONObject c = coupons.getJSONObject(i);
			boolean used = !c.optString("use_time").isEmpty();
			long less = seconds(c.getString("end_time")) - now;
			int tag = req.optInt("tag");
			if (tag == 4 || (tag == 1 && !used && less > 0) || (tag == 2 && used) || (tag == 3 && !used && less <= 0)) {
				JSONObject g = server.goods(c.getString("goods_id"));
				JSONObject sp = supplier(c.getString("goods_id"));
				found.put(new JSONObject().put("dealName", g.getString("title")).put("dealIcon", server.url(g.getString("image")))
						.put("couponSn", c.getString("sn")).put("couponPw", c.getString("pwd"))
						.put("useTime", c.optString("use_time")).put("endTime", c.getString("end_time")).put("lessTime", less)
						.put("spName", sp.optString("name")).put("spTel", sp.optString("tel")).put("spAddress", g.optString("address")));
			}
		}
		return server.page(found, req.optInt("page", 1));
	}

	/** An order as the Order entity reads it, its lines as OrderGoods reads them. */
	private JSONObject orderOut(JSONObject o) throws JSONException {
		JSONArray lines = o.getJSONArray("lines");
		JSONArray goods = new JSONArray();
		int num = 0;
		for (int i = 0; i < lines.length(); i++) {
			JSONObject l = lines.getJSONObject(i);
			JSONObject g = server.goods(l.getString("goods_id"));
			num += l.getInt("num");
			goods.put(new JSONObject().put("goods_id", l.getString("goods_id")).put("image", server.url(g.getString("image")))
					.put("name", g.getString("title")).put("attr_content", l.optString("attr_content"))
					.put("num", l.getInt("num")).put("num_unit", g.optString("num_unit"))
					.put("price_format", StubServer.money(l.getDouble("price")))
					.put("total_money_format", StubServer.money(l.getDouble("price") * l.getInt("num"))));
		}
		JSONArray fees = server.fees(lines);
		return new JSONObject().put("id", o.getString("id")).put("sn", o.getString("sn"))
				.put("total_money_format", fees.getJSONObject(fees.length() - 1).getString("value")).put("num", num)
				.put("create_time_format", o.getString("create_time"))
				.put("status", o.getInt("status") == 0 ? "未支付" : "已支付").put("orderGoods", goods);
	}

	/** The index of the user's order of this id, or -1. */
	private static int find(JSONObject user, String id) throws JSONException {
		JSONArray orders = user.getJSONArray("orders");
		for (int i = 0; i < orders.length(); i++) {
			if (orders.getJSONObject(i).getString("id").equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/** The user's address of this id as one text: consignee, phone, regions, street, postcode. */
	private String address(JSONObject user, String id) throws JSONException {
		JSONArray addrs = user.getJSONArray("addresses");
		for (int i = 0; i < addrs.length(); i++) {
			JSONObject a = addrs.getJSONObject(i);
			if (a.getString("id").equals(id)) {
				String regions = "";
				for (int lv = 2; lv <= 4; lv++) {
					regions += name("regions", a.optInt("region_lv" + lv));
				}
				return a.optString("consignee") + " " + a.optString("phone") + "\n" + regions + a.optString("delivery_detail")
						+ " " + a.optString("postcode");
			}
		}
		return "";
	}

	/** The name of the entry of this id in a data section, or "". */
	private String name(String section, int id) throws JSONException {
		JSONArray list = server.data.getJSONArray(section);
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getInt("id") == id) {
				return list.getJSONObject(i).getString("name");
			}
		}
		return "";
	}

	/** The supplier that sells this goods, or an empty one. */
	private JSONObject supplier(String goods_id) throws JSONException {
		JSONArray list = server.data.getJSONArray("suppliers");
		for (int i = 0; i < list.length(); i++) {
			JSONArray goods = list.getJSONObject(i).getJSONArray("goods");
			for (int j = 0; j < goods.length(); j++) {
				if (goods.getString(j).equals(goods_id)) {
					return list.getJSONObject(i);
				}
			}
		}
		return new JSONObject();
	}

	private static long seconds(String time) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).getTime() / 1000;
		} catch (ParseException e) {
			return 0;
		}
	}
}
