package com.raltedex.entity;

import com.raltedex.utils.JSONReader;

import org.json.JSONObject;

/**
 * A home banner: its image, and what a double tap opens by its type.
 */
public class HomeHeadImage {
	private String img;
	private int type;
	private String url;
	private int cate_id;
	private String cate_name;

	public HomeHeadImage(JSONObject jsonObject) {
		JSONReader.jsonToObject(jsonObject, this);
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

}
