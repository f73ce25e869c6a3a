/*
 * Parameters of one secure-pay payment, filled from JSON by JSONReader.jsonToObject; Pay creates
 * it from its nested malipay object.
 */
package com.raltedex.entity;

import com.raltedex.utils.JSONReader;

import org.json.JSONObject;

/**
 * The parameters of a secure-pay payment of an order.
 */
public class Malipay {
	private String partner;
	private String seller;
	private String out_trade_no;
	private String subject;
	private String body;
	/**
	 * The only numeric field; the others, sign included, are kept as the server sends them and not
	 * computed here.
	 */
	private double total_fee;
	private String notify_url;
	private String order_spec;
	private String sign;

	public Malipay(JSONObject jsonObject) {
		JSONReader.jsonToObject(jsonObject, this);
	}

	public String getPartner() {
		return partner;
	}

	public String getSeller() {
		return seller;
	}

	public String getOut_trade_no() {
		return out_trade_no;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	public double getTotal_fee() {
		return total_fee;
	}

	public String getNotify_url() {
		return notify_url;
	}

	public String getOrder_spec() {
		return order_spec;
	}

	public String getSign() {
		return sign;
	}

}
