package com.raltedex.entity;

import com.raltedex.utils.JSONReader;

import org.json.JSONObject;

/**
 * A delivery address of the user; toString gives it as JSON, as screens hand it on.
 */
public class DeliveryAddr {
	private String id;
	private String consignee;
	private String delivery;
	private String delivery_detail;
	private String phone;
	private String postcode;
	// Carried in toString only: AddAddrActivity reads the regions back from that JSON to edit them.
	private int region_lv1;
	private int region_lv2;
	private int region_lv3;
	private int region_lv4;
	private String region_lv1_name;
	private String region_lv2_name;
	private String region_lv3_name;
	private String region_lv4_name;

	public DeliveryAddr(JSONObject jsonObject) {
		JSONReader.jsonToObject(jsonObject, this);
	}

	public String getId() {
		return id;
	}

	public String getConsignee() {
		return consignee;
	}

	public String getDelivery() {
		return delivery;
	}

	public String getDelivery_detail() {
		return delivery_detail;
	}

	public String getPhone() {
		return phone;
	}

	public String getPostcode() {
		return postcode;
	}

	@Override
	public String toString() {
		JSONObject jsonObject = new JSONObject();
		JSONReader.ObjectTojson(jsonObject, this);
		return jsonObject.toString();
	}
}
