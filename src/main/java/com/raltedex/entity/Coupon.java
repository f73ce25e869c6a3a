/*
 * Read-only record of a group-buying coupon: the constructor hands the JSON object to
 * JSONReader.jsonToObject to fill the fields, and there are no setters, so values stay as read.
 * Times are kept as strings except lessTime, a long.
 */
package com.raltedex.entity;

import com.raltedex.utils.JSONReader;

import org.json.JSONObject;

/**
 * A group-buying coupon of the user.
 */
public class Coupon {
	private String dealName;
	private String dealIcon;
	private String couponSn;
	private String couponPw;
	private String useTime;
	private String endTime;
	/**
	 * Any field jsonToObject leaves unset keeps its Java default, 0 here and null for the strings.
	 */
	private long lessTime;
	private String spName;
	private String spTel;
	private String spAddress;

	public Coupon(JSONObject jsonObject) {
		JSONReader.jsonToObject(jsonObject, this);
	}

	public String getDealName() {
		return dealName;
	}

	public String getDealIcon() {
		return dealIcon;
	}

	public String getCouponSn() {
		return couponSn;
	}

	public String getCouponPw() {
		return couponPw;
	}

	public String getUseTime() {
		return useTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public long getLessTime() {
		return lessTime;
	}

	public String getSpName() {
		return spName;
	}

	public String getSpTel() {
		return spTel;
	}

	public String getSpAddress() {
		return spAddress;
	}

}
