/*
 * Fetches a JSON object from the server through NetworkManager and turns JSON arrays into lists of
 * FHashMaps or entity objects. It also copies values between a JSONObject and an object's fields
 * by reflection, matching JSON keys to field names. The list converters share one pattern: a null
 * array gives an empty list. An element that is not a JSONObject, or that an entity constructor
 * rejects, ends the loop, and the list keeps the items built before it.
 */
package com.raltedex.utils;

import android.content.Context;

import com.raltedex.entity.Coupon;
import com.raltedex.entity.DeliveryAddr;
import com.raltedex.entity.FHashMap;
import com.raltedex.entity.Goods;
import com.raltedex.entity.HomeHeadImage;
import com.raltedex.entity.HomeMessage;
import com.raltedex.entity.Order;
import com.raltedex.entity.OrderGoods;
import com.raltedex.network.NetworkManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * jSon操作类
 * 
 */
public class JSONReader {

	@SuppressWarnings("unused")
	private static final String TAG = "JSONReader";

	/**
	 * 从服务器读取JSON数据
	 * (不缓存)
	 */
	public static JSONObject readJSON(Context context, String server_url, String strReqData)
			throws Exception {

		// Request and response types default to 0 and the result is not cached.
		return readJSON(context, server_url, strReqData, 0, 0, false);
	}

	public static JSONObject readJSON(Context context, String server_url, String strReqData,
			boolean cached) throws Exception {
		return readJSON(context, server_url, strReqData, 0, 0, cached);

	}

	/**
	 * 从服务器读取JSON数据
	 *@param context
	 * @param server_url
	 * @param strReqData
	 * @param i_type
	 * @param r_type 
	 * @param cached 是否缓存.
	 * @return
	 */
	public static JSONObject readJSON(Context context, String server_url, String strReqData,
			int i_type, int r_type, boolean cached) throws Exception {

		NetworkManager networkManager = new NetworkManager(context);
		String response = networkManager.SendAndWaitResponse(server_url, strReqData, i_type, r_type, cached);
		// A response that is not a JSON object makes the constructor throw JSONException, which
		// reaches the caller.
		return new JSONObject(response);

	}
	
	/**
	 * 从服务器读取JSON数据并形成Hash链表
	 * 
	 * @param mapList
	 *            : 数据List
	 * @param tabName
	 * @param server_url
	 *            : 服务器地址
	 * @param strReqData
	 *            : POST数据
	 */
	public static void readMapJSON(Context context, String server_url,
			String strReqData, String[] tabName,
			ArrayList<List<FHashMap>> mapList) throws Exception
	{
		// Read before clearing, so if the request fails mapList keeps its old contents.
		JSONObject json = JSONReader.readJSON(context, server_url, strReqData);
		mapList.clear();
		for (int i = 0; i < tabName.length; i++)
		{
			// Lists are added in tabName order; for tabName {"a","b"}, mapList.get(0) comes from
			// array "a". A missing key throws, leaving mapList holding only the lists built so
			// far.
			JSONArray jArray = json.getJSONArray(tabName[i]);
			mapList.add(jsonToList(jArray));
		}
	}

	/**
	 * 加载JSON数据，返回List对象<?,Object>
	 * 
	 * @param jsonArray
	 * @return
	 */

	public static List<FHashMap> jsonToList(JSONArray jsonArray) {
		List<FHashMap> list = new ArrayList<FHashMap>();

		if (jsonArray != null && jsonArray.length() != 0) {
			try {
				for (int i = 0; i < jsonArray.length(); i++) {
					// opt returns JSONObject.NULL for a JSON null and a number for a number, and
					// the cast then throws. For [{...}, 5, {...}] the list ends with one map.
					JSONObject m_json = (JSONObject) jsonArray.opt(i);
					list.add(jsonToMap(m_json));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	public static List<HomeHeadImage> jsonToListHomeHeadImage(
			JSONArray jsonArray) {
		List<HomeHeadImage> list = new ArrayList<HomeHeadImage>();

		if (jsonArray != null) {
			try {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject m_json = (JSONObject) jsonArray.opt(i);

					list.add(new HomeHeadImage(m_json));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	public static List<Object> jsonToListObject(JSONArray jsonArray) {
		List<Object> list = new ArrayList<Object>();

		if (jsonArray != null) {
			try {
				for (int i = 0; i < jsonArray.length(); i++) {
					// Raw elements are copied without casting, so every element is kept,
					// JSONObject.NULL included.
					list.add(jsonArray.opt(i));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	public static List<HomeMessage> jsonToListHomeMessage(JSONArray jsonArray) {
		List<HomeMessage> list = new ArrayList<HomeMessage>();
		if (jsonArray != null) {
			try {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject m_json = (JSONObject) jsonArray.opt(i);

					list.add(new HomeMessage(m_json));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	public static List<Goods> jsonToListGoods(JSONArray jsonArray) {
		List<Goods> list = new ArrayList<Goods>();

		if (jsonArray != null) {
			try {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject m_json = (JSONObject) jsonArray.opt(i);

					list.add(new Goods(m_json));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	public static List<Coupon> jsonToListCoupon(JSONArray jsonArray) {
		List<Coupon> list = new ArrayList<Coupon>();

		if (jsonArray != null) {
			try {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject m_json = (JSONObject) jsonArray.opt(i);

					list.add(new Coupon(m_json));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	public static List<Order> jsonToListOrder(JSONArray jsonArray) {
		List<Order> list = new ArrayList<Order>();

		if (jsonArray != null) {
			try {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject m_json = (JSONObject) jsonArray.opt(i);

					list.add(new Order(m_json));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}


	public static List<OrderGoods> jsonToListOrderGoods(JSONArray jsonArray) {
		List<OrderGoods> list = new ArrayList<OrderGoods>();

		if (jsonArray != null) {
			try {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject m_json = (JSONObject) jsonArray.opt(i);

					list.add(new OrderGoods(m_json));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}


	public static List<DeliveryAddr> jsonToListDeliveryAddr(JSONArray jsonArray) {
		List<DeliveryAddr> list = new ArrayList<DeliveryAddr>();

		if (jsonArray != null) {
			try {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject m_json = (JSONObject) jsonArray.opt(i);

					list.add(new DeliveryAddr(m_json));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * 将JSON类型数据转换成Map类型的数据
	 * 
	 * @param object
	 * @return
	 */

	public static FHashMap jsonToMap(JSONObject object) {
		Iterator<String> key_iter = object.keys();

		FHashMap valueMap = new FHashMap();
		while (key_iter.hasNext()) {
			String key = key_iter.next();

			Object value = null;
			try {
				// Keys come from the object itself, so get finds each one. A JSON null arrives as
				// JSONObject.NULL, not as Java null.
				value = object.get(key);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			valueMap.put(key, value);
		}
		return valueMap;
	}

	/**
	 * 将JSON类型数据转换成一个Entity实体类型
	 * 
	 * @param jsonObject
	 * @param javaBean
	 */
	public static void jsonToObject(JSONObject jsonObject, Object javaBean) {

		// 通过Java的反射技术将JSON中的数据整合到Model模型中
		Field[] field = javaBean.getClass().getDeclaredFields();

		try {
			// getDeclaredFields covers only the object's own class, not inherited fields. Fields
			// with no matching key keep their current values.
			for (int j = 0; j < field.length; j++) { // 遍历所有属性

				String name = field[j].getName(); // 获取属性的名字

				if (jsonObject.has(name)) {

					field[j].setAccessible(true);

					String type = field[j].getType().getSimpleName();
					// 获取属性的类型
					Object value = jsonObject.get(name);

					if ("String".equals(type)) {
						// A JSON null turns into the text "null", so a null or "null" value leaves
						// a String field unchanged.
						if (!"null".equalsIgnoreCase(value.toString().trim()))
							field[j].set(javaBean, value.toString());
					} else if ("int".equals(type) || "Integer".equals(type)) {

						// A "null" value sets 0. Text that does not parse, such as "12.5" for an
						// int field, throws and goes to the outer catch, which stops the loop, so
						// later fields are left unset.
						if (value != null
								&& !"null"
										.equalsIgnoreCase(value.toString().trim()))
							field[j].set(javaBean,
									Integer.parseInt(value.toString()));
						else
							field[j].set(javaBean, 0);

					} else if ("float".equals(type) || "Float".equals(type)) {

						if (value != null
								&& !"null"
										.equalsIgnoreCase(value.toString().trim()))
							field[j].set(javaBean,
									Float.parseFloat(value.toString()));
						else
							field[j].set(javaBean, 0.00f);

					} else if ("double".equals(type) || "Double".equals(type)) {

						if (value != null
								&& !"null"
										.equalsIgnoreCase(value.toString().trim()))
							field[j].set(javaBean,
									Double.parseDouble(value.toString()));
						else
							field[j].set(javaBean, 0.00);

					} else if ("boolean".equals(type) || "Boolean".equals(type)) {

						// parseBoolean is true only for "true" in any case, so "1" sets false.
						field[j].set(javaBean,
								Boolean.parseBoolean(value.toString()));

					} else if ("long".equals(type) || "Long".equals(type)) {

						if (value != null
								&& !"null"
										.equalsIgnoreCase(value.toString().trim()))
							field[j].set(javaBean,
									Long.parseLong(value.toString()));
						else
							field[j].set(javaBean, 0L);

					} else {

						// Any other type, such as a nested object or a list, is set to null, not
						// converted.
						field[j].set(javaBean, null);
					}

					// Skipped when an exception ends the loop, so the field stays accessible.
					field[j].setAccessible(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将一个Entity实体类型转换成JSON类型数据
	 * 
	 * @param jsonObject
	 * @param javaBean
	 */
	public static void ObjectTojson(JSONObject jsonObject, Object javaBean) {

		// 通过Java的反射技术将Model模型中的数据写入JSON
		Field[] field = javaBean.getClass().getDeclaredFields();

		// Each field has its own try, so one failing field does not stop the others, unlike
		// jsonToObject. NumberFormatException is an IllegalArgumentException and is caught at the
		// first catch. Static fields are included too.
		for (int j = 0; j < field.length; j++) { // 遍历所有属性

			String name = field[j].getName(); // 获取属性的名字

			String type = field[j].getType().getSimpleName();
			// 获取属性的类型
			try {
				field[j].setAccessible(true);

				if (field[j].get(javaBean) != null) {
					// The value is turned into a string and parsed back to the field's type before
					// it is stored.
					Object value = field[j].get(javaBean).toString();
					if ("String".equals(type)) {
						jsonObject.put(name, value.toString());
					} else if ("int".equals(type) || "Integer".equals(type)) {

						if ("".equals(value))
							value = "0";

						jsonObject.put(name, Integer.parseInt(value.toString()));

					} else if ("float".equals(type) || "Float".equals(type)) {

						if ("".equals(value))
							value = "0";

						jsonObject.put(name, Float.parseFloat(value.toString()));

					} else if ("double".equals(type) || "Double".equals(type)) {

						if ("".equals(value))
							value = "0";

						jsonObject.put(name,
								Double.parseDouble(value.toString()));

					} else if ("boolean".equals(type) || "Boolean".equals(type)) {

						jsonObject.put(name,
								Boolean.parseBoolean(value.toString()));

					} else if ("long".equals(type) || "Long".equals(type)) {

						if ("".equals(value))
							value = "0";

						jsonObject.put(name, Long.parseLong(value.toString()));

					} else {
						// put with a null value removes the key in org.json, so fields of other
						// types, and null fields below, are left out of the JSON.
						jsonObject.put(name, null);
					}
				}else{
					jsonObject.put(name, null);
				}
				field[j].setAccessible(false);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

		}

	}

}
