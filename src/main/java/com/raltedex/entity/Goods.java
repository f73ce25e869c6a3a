/*
 * A shop goods built from the server's JSON in two steps: JSONReader.jsonToObject fills the flat
 * fields, then the constructor itself turns the nested goodsAttr object into a GoodsAttr and keeps
 * gallery as the raw JSONArray. The object has getters only, so it reflects that one JSON answer.
 */
package com.raltedex.entity;

import com.raltedex.utils.JSONReader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A goods of the shop; goodsAttr holds its attributes when has_attr is 1.
 */
public class Goods {
	private String goods_id;
	private String title;
	private String image;
	private float cur_price;
	private String cur_price_format;
	private String ori_price_format;
	private float discount;
	private int buy_count;
	private String address;
	private int has_attr;
	private int limit_num;
	private String num_unit;
	private int change_cart_request_server;
	/**
	 * Null when the JSON carries no goodsAttr object; callers must check before use.
	 */
	private GoodsAttr goodsAttr;
	/**
	 * Null if gallery is absent or not an array, as optJSONArray gives.
	 */
	private JSONArray gallery;
	private String brief;
	private String description;
	private long end_time;

	public Goods(JSONObject jsonObject) {
		JSONReader.jsonToObject(jsonObject, this);
		// optJSONObject yields null for a missing key or a non-object value, so the field then
		// keeps null rather than an empty GoodsAttr.
		if (jsonObject.optJSONObject("goodsAttr") != null) {
			goodsAttr = new GoodsAttr(jsonObject.optJSONObject("goodsAttr"));
		}
		gallery = jsonObject.optJSONArray("gallery");
	}

	public String getGoods_id() {
		return goods_id;
	}

	public String getTitle() {
		return title;
	}

	public String getImage() {
		return image;
	}

	public float getCur_price() {
		return cur_price;
	}

	public String getCur_price_format() {
		return cur_price_format;
	}

	public String getOri_price_format() {
		return ori_price_format;
	}

	public float getDiscount() {
		return discount;
	}

	public int getBuy_count() {
		return buy_count;
	}

	public String getAddress() {
		return address;
	}

	public int getHas_attr() {
		return has_attr;
	}

	public int getLimit_num() {
		return limit_num;
	}

	public String getNum_unit() {
		return num_unit;
	}

	public int getChange_cart_request_server() {
		return change_cart_request_server;
	}

	public GoodsAttr getGoodsAttr() {
		return goodsAttr;
	}

	public JSONArray getGallery() {
		return gallery;
	}

	public String getBrief() {
		return brief;
	}

	public String getDescription() {
		return description;
	}

	public long getEnd_time() {
		return end_time;
	}
}
