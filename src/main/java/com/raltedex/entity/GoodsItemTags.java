package com.raltedex.entity;

import com.raltedex.utils.JSONReader;

import org.json.JSONObject;

/**
 * A search tag; color is the text colour of its button.
 */
public class GoodsItemTags {
	private String tag_name;
	private String color;

	public GoodsItemTags(JSONObject jsonObject) {
		JSONReader.jsonToObject(jsonObject, this);
	}

	public String getTag_name() {
		return tag_name;
	}

	public String getColor() {
		return color;
	}

}
