/*
 * Payment state of an order: jsonToObject fills the flat fields, then the constructor builds a
 * Malipay from the nested malipay object when one is present.
 */
package com.raltedex.entity;

import com.raltedex.utils.JSONReader;

import org.json.JSONObject;

/**
 * The payment state of an order, as act pay_order answers it.
 */
public class Pay {
	private String order_sn;
	private String pay_code;
	private String pay_info;
	private String pay_money_format;
	private int pay_status;
	private int show_pay_btn;
	private Malipay malipay;

	public Pay(JSONObject jsonObject) {
		JSONReader.jsonToObject(jsonObject, this);
		// optJSONObject is null for a missing or non-object value, so malipay then stays null and
		// the result of getMalipay must be checked.
		if (jsonObject.optJSONObject("malipay") != null) {
			malipay = new Malipay(jsonObject.optJSONObject("malipay"));
		}
	}

	public String getOrder_sn() {
		return order_sn;
	}

	public String getPay_code() {
		return pay_code;
	}

	public String getPay_info() {
		return pay_info;
	}

	public String getPay_money_format() {
		return pay_money_format;
	}

	public int getPay_status() {
		return pay_status;
	}

	public int getShow_pay_btn() {
		return show_pay_btn;
	}

	public Malipay getMalipay() {
		return malipay;
	}

}
