/*
 * A named tag group with a background image: jsonToObject fills name and bg, then the constructor
 * builds one GoodsItemTags per element of the listItemTags array.
 */
package com.raltedex.entity;

import com.raltedex.utils.JSONReader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A group of search tags with its background image.
 */
public class GoodsItem {
	private String name;
	private String bg;
	private List<GoodsItemTags> listItemTags;

	public GoodsItem(JSONObject jsonObject) {
		JSONReader.jsonToObject(jsonObject, this);
		listItemTags = new ArrayList<GoodsItemTags>();
		JSONArray tags = jsonObject.optJSONArray("listItemTags");
		// The null check makes a missing array give an empty list, never null.
		for (int i = 0; tags != null && i < tags.length(); i++) {
			listItemTags.add(new GoodsItemTags(tags.optJSONObject(i)));
		}
	}

	public String getName() {
		return name;
	}

	public String getBg() {
		return bg;
	}

	public List<GoodsItemTags> getListItemTags() {
		return listItemTags;
	}

}
