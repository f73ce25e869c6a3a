package com.raltedex.stub;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stub server's cart, checkout, address and payment acts.
 */
class CartActs {
	private final StubServer server;

	CartActs(StubServer server) {
		this.server = server;
		server.acts.put("postcart", this::postcart);
		server.acts.put("calc_order", this::calcOrder);
		server.acts.put("done_cart", this::doneCart);
		server.acts.put("user_addr_list", this::userAddrList);
		server.acts.put("save_addr", this::saveAddr);
		server.acts.put("del_addr", this::delAddr);
		server.acts.put("region_list", this::regionList);
		server.acts.put("pay_order", this::payOrder);
		server.acts.put("check_order_status", this::checkOrderStatus);
	}

	/** The cart's lines in cartdata (an object keyed "0", "1", ... or an array), in order. */
	private static JSONArray lines(JSONObject req) throws JSONException {
		Object cartdata = req.opt("cartdata");
		if (cartdata instanceof JSONArray) {
			return (JSONArray) cartdata;
		}
		JSONArray out = new JSONArray();
		JSONObject o = cartdata instanceof JSONObject ? (JSONObject) cartdata : new JSONObject();
		for (int i = 0; o.has(String.valueOf(i)); i++) {
			out.put(o.getJSONObject(String.valueOf(i)));
		}
		return out;
	}

	/**
	 * Checks one cart line: its goods and options exist and its quantity is within the limit.
	 * Answers the order line {goods_id, attr_content, num, price, title} or throws with the
	 * problem as message.
	 */
	private JSONObject check(JSONObject line) throws JSONException {
		JSONObject g = server.goods(line.optString("goods_id"));
		if (g == null) {
			throw new IllegalArgumentException("商品不存在: " + line.optString("goods_id"));
		}
		JSONObject a = null;
		JSONObject b = null;
		String attr_content = "";
		if (g.optInt("has_attr") == 1) {
			JSONObject attr = g.getJSONObject("goodsAttr");
			if (attr.optInt("has_attr_1") == 1) {
				a = StubServer.option(g, "attr_1", line.optString("attr_id_a"));
				if (a == null) {
					throw new IllegalArgumentException(g.getString("title") + ": 请选择" + attr.optString("attr_title_1"));
				}
				attr_content = attr.optString("attr_title_1") + ":" + a.optString("attr_name");
			}
			if (attr.optInt("has_attr_2") == 1) {
				b = StubServer.option(g, "attr_2", line.optString("attr_id_b"));
				if (b == null) {
					throw new IllegalArgumentException(g.getString("title") + ": 请选择" + attr.optString("attr_title_2"));
				}
				attr_content = (attr_content + " " + attr.optString("attr_title_2") + ":" + b.optString("attr_name")).trim();
			}
		}
		int num = line.optInt("num");
		int limit = StubServer.limit(g, a);
		if (num < 1) {
			throw new IllegalArgumentException(g.getString("title") + ": 购买数量不能为零");
		}
		if (limit > 0 && num > limit) {
			throw new IllegalArgumentException(g.getString("title") + ": 最多只能购买" + limit + g.optString("num_unit"));
		}
		return new JSONObject().put("goods_id", g.getString("goods_id")).put("attr_content", attr_content)
				.put("num", num).put("price", StubServer.price(g, a, b)).put("title", g.getString("title"));
	}

	/** Checks the cart line by line: a message a line, the new prices, and the first problem. */
	private JSONObject postcart(JSONObject req) throws JSONException {
		JSONArray lines = lines(req);
		JSONArray cartinfo = new JSONArray();
		JSONArray cartdata = new JSONArray();
		String info = "";
		for (int i = 0; i < lines.length(); i++) {
			JSONObject line = lines.getJSONObject(i);
			try {
				JSONObject ok = check(line);
				cartinfo.put(new JSONObject().put("info", ok.getString("title") + " " + ok.getString("attr_content")
						+ " " + StubServer.money(ok.getDouble("price")) + " x " + ok.getInt("num")));
				cartdata.put(new JSONObject().put("cart_id", line.optInt("cart_id")).put("new_price", ok.getDouble("price")));
			} catch (IllegalArgumentException e) {
				cartinfo.put(new JSONObject().put("info", e.getMessage()));
				info = info.isEmpty() ? e.getMessage() : info;
			}
		}
		return new JSONObject().put("return", info.isEmpty() ? 1 : 0).put("info", info).put("cartinfo", cartinfo)
				.put("cartdata", cartdata);
	}

	/** The user's address of this id, or null. */
	private static JSONObject address(JSONObject user, String id) {
		JSONArray addresses = user.optJSONArray("addresses");
		for (int i = 0; addresses != null && i < addresses.length(); i++) {
			if (addresses.optJSONObject(i).optString("id").equals(id)) {
				return addresses.optJSONObject(i);
			}
		}
		return null;
	}

	/** The name of a region, or "". */
	private String regionName(int id) throws JSONException {
		JSONArray regions = server.data.getJSONArray("regions");
		for (int i = 0; i < regions.length(); i++) {
			if (regions.getJSONObject(i).getInt("id") == id) {
				return regions.getJSONObject(i).getString("name");
			}
		}
		return "";
	}

	/** An address as the app reads it: the stored one, and "delivery", the names of its regions. */
	private JSONObject addressOut(JSONObject addr) throws JSONException {
		JSONObject out = new JSONObject(addr.toString());
		String delivery = "";
		for (int lv = 1; lv <= 4; lv++) {
			delivery = (delivery + " " + regionName(addr.optInt("region_lv" + lv))).trim();
		}
		out.put("delivery", delivery);
		for (int lv = 1; lv <= 4; lv++) {
			out.put("region_lv" + lv + "_name", regionName(addr.optInt("region_lv" + lv)));
		}
		return out;
	}

	/** The checked lines of an order (or the first problem as IllegalArgumentException). */
	private JSONArray checked(JSONArray lines) throws JSONException {
		if (lines.length() == 0) {
			throw new IllegalArgumentException("您的购物车中没有商品");
		}
		JSONArray out = new JSONArray();
		for (int i = 0; i < lines.length(); i++) {
			out.put(check(lines.getJSONObject(i)));
		}
		return out;
	}

	/** The checkout's fee lines for the cart, and its address (the given one, else the user's first). */
	private JSONObject calcOrder(JSONObject req) throws JSONException {
		JSONObject user = server.user(req);
		if (user == null) {
			return StubServer.notLoggedIn();
		}
		JSONObject out = new JSONObject().put("return", 1);
		JSONObject addr = address(user, req.optString("address_id"));
		JSONArray addresses = user.optJSONArray("addresses");
		if (addr == null && addresses != null && addresses.length() > 0) {
			addr = addresses.getJSONObject(0);
		}
		if (addr != null) {
			out.put("address", addressOut(addr));
		}
		try {
			out.put("feeinfo", server.fees(checked(lines(req))));
		} catch (IllegalArgumentException e) {
			out.put("return", 0).put("info", e.getMessage()).put("feeinfo", new JSONArray());
		}
		return out;
	}

	/** Places the order: checks the cart and the address, stores it unpaid, answers its id. */
	private JSONObject doneCart(JSONObject req) throws JSONException {
		JSONObject user = server.user(req);
		if (user == null) {
			return StubServer.notLoggedIn();
		}
		JSONArray lines;
		try {
			lines = checked(lines(req));
		} catch (IllegalArgumentException e) {
			return new JSONObject().put("return", 0).put("info", e.getMessage());
		}
		if (address(user, req.optString("address_id")) == null) {
			return new JSONObject().put("return", 0).put("info", "请选择收货地址");
		}
		if (!user.has("orders")) {
			user.put("orders", new JSONArray());
		}
		JSONArray orders = user.getJSONArray("orders");
		int id = 0;
		JSONArray users = server.data.getJSONArray("users");
		for (int u = 0; u < users.length(); u++) {
			JSONArray all = users.getJSONObject(u).optJSONArray("orders");
			for (int i = 0; all != null && i < all.length(); i++) {
				id = Math.max(id, all.getJSONObject(i).optInt("id"));
			}
		}
		id++;
		Date now = new Date();
		for (int i = 0; i < lines.length(); i++) {
			lines.getJSONObject(i).remove("title");
		}
		JSONObject order = new JSONObject().put("id", String.valueOf(id))
				.put("sn", new SimpleDateFormat("yyyyMMdd").format(now) + String.format("%02d", id)).put("status", 0)
				.put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(now))
				.put("address_id", req.optString("address_id")).put("delivery_time_id", req.optInt("delivery_time_id"))
				.put("payment_id", req.optInt("payment_id")).put("content", req.optString("content"))
				.put("lines", lines).put("kd", new JSONArray());
		orders.put(order);
		return new JSONObject().put("return", 1).put("order_id", String.valueOf(id));
	}

	private JSONObject userAddrList(JSONObject req) throws JSONException {
		JSONObject user = server.user(req);
		if (user == null) {
			return StubServer.notLoggedIn();
		}
		JSONArray item = new JSONArray();
		JSONArray addresses = user.optJSONArray("addresses");
		for (int i = 0; addresses != null && i < addresses.length(); i++) {
			item.put(addressOut(addresses.getJSONObject(i)));
		}
		return new JSONObject().put("return", 1).put("item", item);
	}

	/** Saves a new address (no id) or the user's address of this id; answers its id. */
	private JSONObject saveAddr(JSONObject req) throws JSONException {
		JSONObject user = server.user(req);
		if (user == null) {
			return StubServer.notLoggedIn();
		}
		for (String key : new String[] { "consignee", "phone", "delivery_detail" }) {
			if (req.optString(key).trim().isEmpty()) {
				return new JSONObject().put("return", 0).put("info", "请填写" + key);
			}
		}
		if (!user.has("addresses")) {
			user.put("addresses", new JSONArray());
		}
		JSONObject addr = address(user, req.optString("id"));
		if (addr == null) {
			if (!req.optString("id").isEmpty()) {
				return new JSONObject().put("return", 0).put("info", "地址不存在");
			}
			int id = 0;
			JSONArray users = server.data.getJSONArray("users");
			for (int u = 0; u < users.length(); u++) {
				JSONArray all = users.getJSONObject(u).optJSONArray("addresses");
				for (int i = 0; all != null && i < all.length(); i++) {
					id = Math.max(id, all.getJSONObject(i).optInt("id"));
				}
			}
			addr = new JSONObject().put("id", String.valueOf(id + 1));
			user.getJSONArray("addresses").put(addr);
		}
		for (String key : new String[] { "consignee", "phone", "delivery_detail", "postcode" }) {
			addr.put(key, req.optString(key));
		}
		for (int lv = 1; lv <= 4; lv++) {
			addr.put("region_lv" + lv, req.optInt("region_lv" + lv));
		}
		return new JSONObject().put("return", 1).put("id", addr.getString("id"));
	}

	private JSONObject delAddr(JSONObject req) throws JSONException {
		JSONObject user = server.user(req);
		if (user == null) {
			return StubServer.notLoggedIn();
		}
		JSONArray addresses = user.optJSONArray("addresses");
		for (int i = 0; addresses != null && i < addresses.length(); i++) {
			if (addresses.getJSONObject(i).optString("id").equals(req.optString("id"))) {
				addresses.remove(i);
				return new JSONObject().put("return", 1);
			}
		}
		return new JSONObject().put("return", 0).put("info", "地址不存在");
	}

	/** The regions under pid. */
	private JSONObject regionList(JSONObject req) throws JSONException {
		JSONArray regions = server.data.getJSONArray("regions");
		JSONArray item = new JSONArray();
		for (int i = 0; i < regions.length(); i++) {
			if (regions.getJSONObject(i).getInt("pid") == req.optInt("pid")) {
				item.put(regions.getJSONObject(i));
			}
		}
		return new JSONObject().put("return", 1).put("item", item);
	}

	/** The user's order whose key (id or sn) has this value, or null. */
	private static JSONObject order(JSONObject user, String key, String value) {
		JSONArray orders = user.optJSONArray("orders");
		for (int i = 0; orders != null && i < orders.length(); i++) {
			if (orders.optJSONObject(i).optString(key).equals(value)) {
				return orders.optJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject payment(int id) throws JSONException {
		JSONArray payments = server.data.getJSONArray("payments");
		for (int i = 0; i < payments.length(); i++) {
			if (payments.getJSONObject(i).getInt("id") == id) {
				return payments.getJSONObject(i);
			}
		}
		return new JSONObject();
	}

	private static String sha256(String s) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%064x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The payment state of an order: sn, money, pay code and info, and for malipay its parameters. */
	private JSONObject payOrder(JSONObject req) throws JSONException {
		JSONObject user = server.user(req);
		if (user == null) {
			return StubServer.notLoggedIn();
		}
		JSONObject order = order(user, "id", req.optString("order_id"));
		if (order == null) {
			return new JSONObject().put("return", 0).put("info", "订单不存在");
		}
		JSONArray fees = server.fees(order.getJSONArray("lines"));
		double total = fees.getJSONObject(fees.length() - 1).getDouble("total");
		JSONObject payment = payment(order.optInt("payment_id"));
		boolean paid = order.optInt("status") == 1;
		JSONObject out = new JSONObject().put("return", 1).put("order_sn", order.getString("sn"))
				.put("pay_code", payment.optString("code")).put("pay_money_format", StubServer.money(total))
				.put("pay_status", paid ? 1 : 0).put("show_pay_btn", paid ? 0 : 1);
		if (paid) {
			out.put("pay_info", "订单 " + order.getString("sn") + " 已支付");
		} else if ("mcod".equals(payment.optString("code"))) {
			out.put("pay_info", "货到付款: 请在收货时支付 " + StubServer.money(total));
		} else {
			out.put("pay_info", payment.optString("name") + ": 应付 " + StubServer.money(total));
		}
		if ("malipay".equals(payment.optString("code"))) {
			String partner = "2088000000000000";
			String seller = "pay@localhost";
			String subject = "订单" + order.getString("sn");
			String notify_url = server.url("/mapi/notify");
			String spec = "partner=\"" + partner + "\"&seller=\"" + seller + "\"&out_trade_no=\"" + order.getString("sn")
					+ "\"&subject=\"" + subject + "\"&body=\"" + subject + "\"&total_fee=\"" + total + "\"&notify_url=\""
					+ notify_url + "\"";
			out.put("malipay", new JSONObject().put("partner", partner).put("seller", seller)
					.put("out_trade_no", order.getString("sn")).put("subject", subject).put("body", subject)
					.put("total_fee", total).put("notify_url", notify_url).put("order_spec", spec).put("sign", sha256(spec)));
		}
		return out;
	}

	/**
	 * After the secure-pay service answers paid, the order of out_trade_no (its sn) counts as paid
	 * (the service's notification stands in here) and its state is answered.
	 */
	private JSONObject checkOrderStatus(JSONObject req) throws JSONException {
		JSONObject user = server.user(req);
		if (user == null) {
			return StubServer.notLoggedIn();
		}
		JSONObject order = order(user, "sn", req.optString("out_trade_no"));
		if (order == null) {
			return new JSONObject().put("return", 0).put("info", "订单不存在");
		}
		order.put("status", 1);
		return new JSONObject().put("return", 1).put("pay_status", 1).put("info", "订单 " + order.getString("sn") + " 支付成功");
	}
}
