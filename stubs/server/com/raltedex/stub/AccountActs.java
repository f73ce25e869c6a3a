package com.raltedex.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stub server's account acts: login, register, change password, and the version server's
 * checkversion and version.
 */
class AccountActs {
	private final StubServer server;

	AccountActs(StubServer server) {
		this.server = server;
		server.acts.put("login", this::login);
		server.acts.put("register", this::register);
		server.acts.put("my_edit_pwd", this::my_edit_pwd);
		server.acts.put("checkversion", this::checkversion);
		server.acts.put("version", this::version);
	}

	/** The user of email + pwd, with the login status and balance; or the refusal. */
	private JSONObject login(JSONObject req) throws JSONException {
		JSONObject u = server.user(req);
		if (u == null) {
			return new JSONObject().put("return", 0).put("user_login_status", 0).put("info", "用户名或密码错误");
		}
		return new JSONObject().put("return", 1).put("user_id", u.getInt("user_id")).put("user_name", u.getString("user_name"))
				.put("user_login_status", 1).put("user_money_format", StubServer.money(u.optDouble("money")));
	}

	/** Stores a new user unless its e-mail or name is taken. */
	private JSONObject register(JSONObject req) throws JSONException {
		JSONArray users = server.data.getJSONArray("users");
		int id = 0;
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			if (u.getString("email").equals(req.optString("email"))) {
				return new JSONObject().put("return", 0).put("info", "邮箱已被注册");
			}
			if (u.getString("user_name").equals(req.optString("user_name"))) {
				return new JSONObject().put("return", 0).put("info", "昵称已被使用");
			}
			id = Math.max(id, u.getInt("user_id"));
		}
		JSONObject u = new JSONObject().put("user_id", id + 1).put("user_name", req.optString("user_name"))
				.put("email", req.optString("email")).put("pwd", req.optString("pwd")).put("money", 0)
				.put("addresses", new JSONArray()).put("orders", new JSONArray()).put("coupons", new JSONArray());
		users.put(u);
		return new JSONObject().put("return", 1).put("user_id", id + 1).put("user_name", u.getString("user_name"));
	}

	/** Stores new_pwd for the user of email + (old) pwd. */
	private JSONObject my_edit_pwd(JSONObject req) throws JSONException {
		JSONObject u = server.user(req);
		if (u == null) {
			return new JSONObject().put("return", 0).put("info", "旧密码错误");
		}
		u.put("pwd", req.optString("new_pwd"));
		return new JSONObject().put("return", 1).put("user_login_status", 1);
	}

	/** The newest version that the version server has, its file as a URL on this server. */
	private JSONObject checkversion(JSONObject req) throws JSONException {
		JSONObject v = server.data.getJSONObject("version");
		return new JSONObject().put("systemVersion", v.getString("systemVersion")).put("hasfile", v.getInt("hasfile"))
				.put("filename", server.url(v.getString("filename"))).put("filesize", v.getInt("filesize"));
	}

	/** The shop's version, as init answers it. */
	private JSONObject version(JSONObject req) throws JSONException {
		return new JSONObject().put("version", server.data.getJSONObject("config").get("version"));
	}
}
