/*
 * A home list row read from JSON by JSONReader.jsonToObject, exposed through getters only.
 */
package com.raltedex.entity;

import com.raltedex.utils.JSONReader;

import org.json.JSONObject;

/**
 * A row of the home list; its type says which screen a tap opens.
 */
public class HomeMessage {
	/**
	 * Fields jsonToObject doesn't set keep Java defaults: 0 for the ints such as type, is_hot and
	 * is_new, null for the strings, so a row with no type reads as type 0.
	 */
	private int id;
	private String name;
	private String img;
	private int type;
	private String url;
	private int cate_id;
	private String cate_name;
	private int data_id;
	private int is_hot;
	private int is_new;

	public HomeMessage(JSONObject jsonObject) {
		JSONReader.jsonToObject(jsonObject, this);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getImg() {
		return img;
	}

	public int getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public int getCate_id() {
		return cate_id;
	}

	public String getCate_name() {
		return cate_name;
	}

	public int getData_id() {
		return data_id;
	}

	public int getIs_hot() {
		return is_hot;
	}

	public int getIs_new() {
		return is_new;
	}

}
