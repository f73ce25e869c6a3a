package com.raltedex.entity;

import com.raltedex.utils.JSONReader;

import java.util.List;

import org.json.JSONObject;

/**
 * The attributes of a goods: up to two, each with its options (attr_id, attr_name, attr_price,
 * attr_price_format), and the price and limit of each pair of chosen options (attr_price_list:
 * attr_id_a, attr_id_b, price, limit_num).
 */
public class GoodsAttr {
	private int has_attr_1;
	private int attr_id_1;
	private String attr_title_1;
	private List<FHashMap> attr_1;
	private int has_attr_2;
	private int attr_id_2;
	private String attr_title_2;
	private List<FHashMap> attr_2;
	private List<FHashMap> attr_price_list;

	public GoodsAttr(JSONObject jsonObject) {
		JSONReader.jsonToObject(jsonObject, this);
		attr_1 = JSONReader.jsonToList(jsonObject.optJSONArray("attr_1"));
		attr_2 = JSONReader.jsonToList(jsonObject.optJSONArray("attr_2"));
		attr_price_list = JSONReader.jsonToList(jsonObject.optJSONArray("attr_price_list"));
	}

	/**
	 * The entry of attr_price_list for the chosen options; an attribute the goods lacks is null.
	 */
	private FHashMap attrPriceEntry(String attr_id_a, String attr_id_b) {
		for (FHashMap item : attr_price_list) {
			if (String.valueOf(attr_id_a).equals(String.valueOf(item.get("attr_id_a")))
					&& String.valueOf(attr_id_b).equals(String.valueOf(item.get("attr_id_b")))) {
				return item;
			}
		}
		return null;
	}

	public float attr_price(String attr_id_a, String attr_id_b) {
		return Float.parseFloat(attrPriceEntry(attr_id_a, attr_id_b).get("price").toString());
	}

	public int attr_limit_num(String attr_id_a, String attr_id_b) {
		return Integer.parseInt(attrPriceEntry(attr_id_a, attr_id_b).get("limit_num").toString());
	}

	public int getHas_attr_1() {
		return has_attr_1;
	}

	public int getAttr_id_1() {
		return attr_id_1;
	}

	public String getAttr_title_1() {
		return attr_title_1;
	}

	public List<FHashMap> getAttr_1() {
		return attr_1;
	}

	public int getHas_attr_2() {
		return has_attr_2;
	}

	public int getAttr_id_2() {
		return attr_id_2;
	}

	public String getAttr_title_2() {
		return attr_title_2;
	}

	public List<FHashMap> getAttr_2() {
		return attr_2;
	}
}
