/*
 * An order read from JSON: jsonToObject fills the scalar fields, then
 * JSONReader.jsonToListOrderGoods turns the orderGoods array into OrderGoods lines.
 */
package com.raltedex.entity;

import com.raltedex.utils.JSONReader;

import java.util.List;

import org.json.JSONObject;

/**
 * An order of the user with its goods lines.
 */
public class Order {
	private String id;
	private String sn;
	/**
	 * Money and creation time arrive already formatted as strings; only num is numeric, and
	 * nothing here recomputes totals from the lines.
	 */
	private String total_money_format;
	private int num;
	private String create_time_format;
	private String status;
	private List<OrderGoods> orderGoods;

	public Order(JSONObject jsonObject) {
		JSONReader.jsonToObject(jsonObject, this);
		orderGoods = JSONReader.jsonToListOrderGoods(jsonObject.optJSONArray("orderGoods"));
	}

	public String getId() {
		return id;
	}

	public String getSn() {
		return sn;
	}

	public String getTotal_money_format() {
		return total_money_format;
	}

	public int getNum() {
		return num;
	}

	public String getCreate_time_format() {
		return create_time_format;
	}

	public String getStatus() {
		return status;
	}

	public List<OrderGoods> getOrderGoods() {
		return orderGoods;
	}

}
