/*
 * Holds app configuration built from a JSON object: selected city and catalog ids, the city,
 * catalog, payment and delivery-time option lists, cart and region flags, contact details, version
 * numbers and page size. setJSON hands the whole object to JSONReader.jsonToObject with this
 * instance, then replaces each list whose array key is present and leaves the others as they were.
 * The no-argument constructor gives every list an empty ArrayList. The JSON constructor does not,
 * so lists whose keys are absent stay null, apart from catalog_list_save, which setJSON resets to
 * empty once every list key before it has been read.
 */
package com.raltedex.entity;

import com.raltedex.utils.JSONReader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SysConfig {
	private int city_id;
	private int catalog_id;
	/**
	 * Field initializers run before either constructor's body, so an instance built from JSON also
	 * starts with these defaults until they are overwritten.
	 */
	private int newcatalog_id = 0;
	private List<FHashMap> city_list;
	private List<FHashMap> catalog_list;
	private List<FHashMap> payment_list;
	private List<FHashMap> delivery_time_list;
	private int has_shopcart;
	private String kf_email;
	private String kf_phone;
	private String index_logo;
	private int has_region; // 商家是否具备多个可配送区域
	private int only_one_delivery; // 商家是否使用全场统一的配送方式
	private int region_version = 1; // 城区的版本号
	private float version = 0;
	private int page_size = 15;
	/**
	 * 默认支付方式
	 */
	private int select_payment_id;
	/**
	 * 默认送货时间
	 */
	private int select_delivery_time_id;
	private List<FHashMap> catalog_list_search;
	private List<FHashMap> catalog_list_save;

	public int getNewcatalog_id() {
		return newcatalog_id;
	}

	public void setNewcatalog_id(int newcatalog_id) {
		this.newcatalog_id = newcatalog_id;
	}

	/**
	 * Falls back to catalog_list while no saved subset exists; right after setJSON the saved list
	 * is empty, so callers get catalog_list. If catalog_list_save was set to null, size() throws
	 * NullPointerException.
	 */
	public List<FHashMap> getCatalog_list_save() {
		if (catalog_list_save.size() == 0) {
			return catalog_list;
		} else {
			return catalog_list_save;
		}
	}

	public String getIndex_logo() {
		return index_logo;
	}

	public void setIndex_logo(String index_logo) {
		this.index_logo = index_logo;
	}

	public void setCatalog_list_save(List<FHashMap> catalog_list_save) {
		this.catalog_list_save = catalog_list_save;
	}

	public List<FHashMap> getCatalog_list_search() {
		return catalog_list_search;
	}

	public void setCatalog_list_search(List<FHashMap> catalog_list_search) {
		this.catalog_list_search = catalog_list_search;
	}

	public int getSelect_payment_id() {
		return select_payment_id;
	}

	public void setSelect_payment_id(int select_payment_id) {
		this.select_payment_id = select_payment_id;
	}

	public int getSelect_delivery_time_id() {
		return select_delivery_time_id;
	}

	public void setSelect_delivery_time_id(int select_delivery_time_id) {
		this.select_delivery_time_id = select_delivery_time_id;
	}

	public int getCity_id() {
		return city_id;
	}

	public void setCity_id(int city_id) {
		this.city_id = city_id;
	}

	public int getCatalog_id() {
		return catalog_id;
	}

	public void setCatalog_id(int catalog_id) {
		this.catalog_id = catalog_id;
	}

	public List<FHashMap> getCity_list() {
		return city_list;
	}

	public void setCity_list(List<FHashMap> city_list) {
		this.city_list = city_list;
	}

	public List<FHashMap> getCatalog_list() {
		return catalog_list;
	}

	public void setCatalog_list(List<FHashMap> catalog_list) {
		this.catalog_list = catalog_list;
	}

	public List<FHashMap> getPayment_list() {
		return payment_list;
	}

	public void setPayment_list(List<FHashMap> payment_list) {
		this.payment_list = payment_list;
	}

	public List<FHashMap> getDelivery_time_list() {
		return delivery_time_list;
	}

	public void setDelivery_time_list(List<FHashMap> delivery_time_list) {
		this.delivery_time_list = delivery_time_list;
	}

	public int getHas_shopcart() {
		return has_shopcart;
	}

	public void setHas_shopcart(int has_shopcart) {
		this.has_shopcart = has_shopcart;
	}

	public String getKf_email() {
		return kf_email;
	}

	public void setKf_email(String kf_email) {
		this.kf_email = kf_email;
	}

	public String getKf_phone() {
		return kf_phone;
	}

	public void setKf_phone(String kf_phone) {
		this.kf_phone = kf_phone;
	}

	public int getHas_region() {
		return has_region;
	}

	public void setHas_region(int has_region) {
		this.has_region = has_region;
	}

	public int getOnly_one_delivery() {
		return only_one_delivery;
	}

	public void setOnly_one_delivery(int only_one_delivery) {
		this.only_one_delivery = only_one_delivery;
	}

	public int getRegion_version() {
		return region_version;
	}

	public void setRegion_version(int region_version) {
		this.region_version = region_version;
	}

	public float getVersion() {
		return version;
	}

	public void setVersion(float version) {
		this.version = version;
	}

	public SysConfig() {
		city_list = new ArrayList<FHashMap>();
		catalog_list = new ArrayList<FHashMap>();
		payment_list = new ArrayList<FHashMap>();
		delivery_time_list = new ArrayList<FHashMap>();
		catalog_list_search = new ArrayList<FHashMap>();
		catalog_list_save = new ArrayList<FHashMap>();
		// Repeats the field initializer; the value is already 15 here.
		page_size = 15;
	}

	/**
	 * Unlike the no-argument constructor, any list whose key is missing from the JSON remains
	 * null.
	 */
	public SysConfig(JSONObject jsonObject) {
		setJSON(jsonObject);
	}

	public void setJSON(JSONObject jsonObject) {
		try {
			JSONReader.jsonToObject(jsonObject, this);
			// Each list is replaced only when its key exists, so on a reused instance a JSON
			// without payment_list keeps the previous payment options.
			if (jsonObject.has("citylist")) {
				setCity_list(JSONReader.jsonToList(jsonObject
						.getJSONArray("citylist")));
			}
			if (jsonObject.has("cataloglist")) {
				setCatalog_list(JSONReader.jsonToList(jsonObject
						.getJSONArray("cataloglist")));
			}
			if (jsonObject.has("payment_list")) {
				setPayment_list(JSONReader.jsonToList(jsonObject
						.getJSONArray("payment_list")));
			}
			if (jsonObject.has("cataloglistsearch")) {
				setCatalog_list_search(JSONReader.jsonToList(jsonObject
						.getJSONArray("cataloglistsearch")));
			}
			if (jsonObject.has("delivery_time_list")) {
				setDelivery_time_list(JSONReader.jsonToList(jsonObject
						.getJSONArray("delivery_time_list")));
			}
			// Discards any saved catalog subset, so getCatalog_list_save goes back to returning
			// catalog_list after each load.
			catalog_list_save = new ArrayList<FHashMap>();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getPage_size() {
		// A page size of 0, whether from a setter or from JSON, reads as the default 15; negative
		// values are returned unchanged.
		if (page_size == 0) {
			return 15;
		}
		return page_size;
	}

	public void setPage_size(int page_size) {
		this.page_size = page_size;
	}

}
