/*
 * Stand-in for the shop's API server and the vendor's version server, which can't be had here:
 * one small HTTP server on loopback. Its state lives in memory, seeded from stubs/data.json, and
 * every answer is computed from that state and the request. Acts are registered by area: this
 * file holds start-up (init, index) and the shared helpers; BrowseActs, CartActs, AccountActs
 * and OrderActs hold the others.
 * Run by itself: mvn -B -q test-compile exec:java (see README).
 */
package com.raltedex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
	public static final int PORT = 18080;
	private static final Path DIR = Paths.get("stubs");

	/** One act of the API: the answer to a request. */
	public interface Act {
		JSONObject answer(JSONObject req) throws JSONException;
	}

	final Map<String, Act> acts = new HashMap<String, Act>();
	public final JSONObject data;
	private final HttpServer http;
	private final int port;

	/** Starts on this port of 127.0.0.1; 0 takes a free one (see port()). */
	public StubServer(int port) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(DIR.resolve("data.json")), StandardCharsets.UTF_8));
		acts.put("init", this::init);
		acts.put("index", this::index);
		new BrowseActs(this);
		new CartActs(this);
		new AccountActs(this);
		new OrderActs(this);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/mapi/index.php", this::api);
		http.createContext("/system", this::api);
		http.createContext("/img/", this::image);
		http.createContext("/update/", this::update);
		http.start();
		this.port = http.getAddress().getPort();
	}

	public int port() {
		return port;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("stub server on http://localhost:" + (args.length > 0 ? args[0] : PORT));
	}

	private void api(HttpExchange ex) throws IOException {
		byte[] out;
		int code = 200;
		try {
			JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			Act act = acts.get(req.optString("act"));
			if (act == null) {
				code = 404;
				out = ("unknown act " + req.optString("act")).getBytes(StandardCharsets.UTF_8);
			} else {
				synchronized (this) {
					out = act.answer(req).toString().getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Exception e) {
			code = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		send(ex, code, "application/json; charset=utf-8", out);
	}

	/** Images go out as octet-stream: on the JVM an image/* answer is not read as a stream. */
	private void image(HttpExchange ex) throws IOException {
		Path file = DIR.resolve("img").resolve(Paths.get(ex.getRequestURI().getPath()).getFileName().toString());
		if (Files.isRegularFile(file)) {
			send(ex, 200, "application/octet-stream", Files.readAllBytes(file));
		} else {
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	/** The update file: as many bytes as the version data says it has. */
	private void update(HttpExchange ex) throws IOException {
		send(ex, 200, "application/octet-stream", new byte[data.optJSONObject("version").optInt("filesize")]);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	// ---- shared helpers for the acts ----

	/** The absolute URL of a path on this server. */
	public String url(String path) {
		return "http://localhost:" + port + path;
	}

	/** The user that the request's email (e-mail or user name) and pwd name, or null. */
	JSONObject user(JSONObject req) {
		JSONArray users = data.optJSONArray("users");
		String email = req.optString("email");
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.optJSONObject(i);
			if ((email.equals(u.optString("email")) || email.equals(u.optString("user_name")))
					&& req.optString("pwd").equals(u.optString("pwd"))) {
				return u;
			}
		}
		return null;
	}

	/** An answer for a request whose login fails: user_login_status 0. */
	static JSONObject notLoggedIn() throws JSONException {
		return new JSONObject().put("return", 0).put("user_login_status", 0).put("info", "请先登录");
	}

	/** Page "page" (from 1) of items, page_size a page: {item, page: {page, page_total}}. */
	JSONObject page(JSONArray items, int page) throws JSONException {
		int size = data.optJSONObject("config").optInt("page_size", 15);
		JSONArray out = new JSONArray();
		for (int i = (page - 1) * size; i >= 0 && i < items.length() && i < page * size; i++) {
			out.put(items.get(i));
		}
		int total = (items.length() + size - 1) / size;
		return new JSONObject().put("item", out).put("page", new JSONObject().put("page", page).put("page_total", total));
	}

	/** A copy of an object with its "image"/"img"/"icon"/"bg"/"url" paths made absolute. */
	JSONObject withUrls(JSONObject o) throws JSONException {
		JSONObject copy = new JSONObject(o.toString());
		for (String key : new String[] { "image", "img", "icon", "bg", "url" }) {
			if (copy.has(key) && copy.getString(key).startsWith("/")) {
				copy.put(key, url(copy.getString(key)));
			}
		}
		return copy;
	}

	/** The goods of this id, as stored, or null. */
	JSONObject goods(String goods_id) {
		JSONArray all = data.optJSONArray("goods");
		for (int i = 0; i < all.length(); i++) {
			if (all.optJSONObject(i).optString("goods_id").equals(goods_id)) {
				return all.optJSONObject(i);
			}
		}
		return null;
	}

	/** The option of an attribute ("attr_1" or "attr_2") with this attr_id, or null. */
	static JSONObject option(JSONObject g, String attr, String attr_id) throws JSONException {
		JSONArray options = g.getJSONObject("goodsAttr").optJSONArray(attr);
		for (int i = 0; options != null && i < options.length(); i++) {
			if (options.optJSONObject(i).optString("attr_id").equals(attr_id)) {
				return options.optJSONObject(i);
			}
		}
		return null;
	}

	/** The price of a goods with the chosen options: its price plus each option's surcharge. */
	static double price(JSONObject g, JSONObject a, JSONObject b) {
		return g.optDouble("cur_price") + (a == null ? 0 : a.optDouble("attr_price")) + (b == null ? 0 : b.optDouble("attr_price"));
	}

	/** The limit of a goods with the chosen first option: that option's own limit where it has one. */
	static int limit(JSONObject g, JSONObject a) throws JSONException {
		JSONObject limits = g.has("goodsAttr") ? g.getJSONObject("goodsAttr").optJSONObject("limit_num") : null;
		return a != null && limits != null && limits.has(a.optString("attr_id")) ? limits.optInt(a.optString("attr_id")) : g.optInt("limit_num");
	}

	static String money(double m) {
		return String.format("¥%.2f", m);
	}

	/** A goods as the app reads it: absolute image URLs, prices formatted, discount, and for goods
	 * with attributes each option's surcharge and the price and limit of each pair of options. */
	JSONObject goodsOut(JSONObject g) throws JSONException {
		JSONObject out = withUrls(g);
		JSONArray gallery = new JSONArray();
		for (int i = 0; g.has("gallery") && i < g.getJSONArray("gallery").length(); i++) {
			gallery.put(url(g.getJSONArray("gallery").getString(i)));
		}
		out.put("gallery", gallery);
		out.put("cur_price_format", money(g.optDouble("cur_price")));
		out.put("ori_price_format", money(g.optDouble("ori_price")));
		out.put("discount", g.optDouble("cur_price") * 10 / g.optDouble("ori_price"));
		if (g.optInt("has_attr") == 1) {
			JSONObject attr = out.getJSONObject("goodsAttr");
			attr.remove("limit_num");
			JSONArray list = new JSONArray();
			JSONArray a1 = attr.getJSONArray("attr_1");
			JSONArray a2 = attr.optInt("has_attr_2") == 1 ? attr.getJSONArray("attr_2") : new JSONArray().put(JSONObject.NULL);
			for (int i = 0; i < a1.length(); i++) {
				a1.getJSONObject(i).put("attr_price_format", money(a1.getJSONObject(i).optDouble("attr_price")));
				for (int j = 0; j < a2.length(); j++) {
					JSONObject b = a2.optJSONObject(j);
					list.put(new JSONObject().put("attr_id_a", a1.getJSONObject(i).getString("attr_id"))
							.put("attr_id_b", b == null ? JSONObject.NULL : b.getString("attr_id"))
							.put("price", price(g, a1.getJSONObject(i), b)).put("limit_num", limit(g, a1.getJSONObject(i))));
				}
			}
			for (int j = 0; attr.optInt("has_attr_2") == 1 && j < a2.length(); j++) {
				a2.getJSONObject(j).put("attr_price_format", money(a2.getJSONObject(j).optDouble("attr_price")));
			}
			attr.put("attr_price_list", list);
		}
		return out;
	}

	/** The fee lines of an order's lines {goods_id, num, price}: goods, delivery (free from
	 * config free_delivery on), and the total, each {item, value}; the total also as "total". */
	JSONArray fees(JSONArray lines) throws JSONException {
		JSONObject config = data.getJSONObject("config");
		double goods = 0;
		for (int i = 0; i < lines.length(); i++) {
			goods += lines.getJSONObject(i).getDouble("price") * lines.getJSONObject(i).getInt("num");
		}
		double delivery = goods >= config.getDouble("free_delivery") ? 0 : config.getDouble("delivery_fee");
		return new JSONArray().put(new JSONObject().put("item", "商品总价").put("value", money(goods)))
				.put(new JSONObject().put("item", "运费").put("value", money(delivery)))
				.put(new JSONObject().put("item", "应付总额").put("value", money(goods + delivery)).put("total", goods + delivery));
	}

	private JSONObject init(JSONObject req) throws JSONException {
		JSONObject out = new JSONObject(data.getJSONObject("config").toString());
		out.put("index_logo", out.optString("index_logo").isEmpty() ? "" : url(out.getString("index_logo")));
		out.put("citylist", data.getJSONArray("cities"));
		JSONArray catalogs = new JSONArray();
		JSONArray cates = data.getJSONArray("categories");
		for (int i = 0; i < cates.length(); i++) {
			if (cates.getJSONObject(i).getInt("pid") == 0) {
				catalogs.put(cates.getJSONObject(i));
			}
		}
		out.put("cataloglist", catalogs);
		out.put("payment_list", data.getJSONArray("payments"));
		out.put("delivery_time_list", data.getJSONArray("delivery_times"));
		out.put("newslist", data.getJSONArray("news"));
		out.put("about_info", data.getString("about_info"));
		return out;
	}

	private JSONObject index(JSONObject req) throws JSONException {
		JSONArray advs = new JSONArray();
		for (int i = 0; i < data.getJSONArray("advs").length(); i++) {
			advs.put(withUrls(data.getJSONArray("advs").getJSONObject(i)));
		}
		JSONArray indexs = new JSONArray();
		for (int i = 0; i < data.getJSONArray("indexs").length(); i++) {
			indexs.put(withUrls(data.getJSONArray("indexs").getJSONObject(i)));
		}
		return new JSONObject().put("advs", advs).put("indexs", indexs);
	}
}
