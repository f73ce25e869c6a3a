/*
 * A goods line of an order filled from JSON by JSONReader.jsonToObject, with getters only.
 */
package com.raltedex.entity;

import com.raltedex.utils.JSONReader;

import org.json.JSONObject;

/**
 * A goods line of an order.
 */
public class OrderGoods {
	private String goods_id;
	private String image;
	private String name;
	/**
	 * Kept as text; price and total also arrive formatted, so num is the line's only number and no
	 * total is derived here.
	 */
	private String attr_content;
	private int num;
	private String num_unit;
	private String price_format;
	private String total_money_format;

	public OrderGoods(JSONObject jsonObject) {
		JSONReader.jsonToObject(jsonObject, this);
	}

	public String getGoods_id() {
		return goods_id;
	}

	public String getImage() {
		return image;
	}

	public String getName() {
		return name;
	}

	public String getAttr_content() {
		return attr_content;
	}

	public int getNum() {
		return num;
	}

	public String getNum_unit() {
		return num_unit;
	}

	public String getPrice_format() {
		return price_format;
	}

	public String getTotal_money_format() {
		return total_money_format;
	}

}
