/*
 * A cart line: the constructor stamps each new instance with the next cart_id from a static
 * counter, setters fill in the goods, its chosen options, unit price, quantity and limit, and
 * getTotal multiplies price by quantity.
 */
package com.raltedex.entity;

/**
 * A line of the cart: a goods with its chosen options, price, quantity and limit. Each line gets
 * its own cart_id, by which the server's new prices are matched.
 */
public class CartGoods {
	/**
	 * Shared by every instance and starting at 0, so the first line gets id 1; the count lives
	 * only in memory and begins again at 1 when the process restarts.
	 */
	private static int last_cart_id = 0;
	private int cart_id;
	private String goods_id;
	/**
	 * attr_id_1 and attr_id_2 have setters only; nothing here reads them.
	 */
	private int attr_id_1;
	private String attr_id_a;
	private String attr_value_a;
	private int attr_id_2;
	private String attr_id_b;
	private String attr_value_b;
	private float price;
	private int num;
	private int limit_num;
	private Goods goods;

	public CartGoods() {
		cart_id = ++last_cart_id;
	}

	public int getCart_id() {
		return cart_id;
	}

	public void setGoods_id(String goods_id) {
		this.goods_id = goods_id;
	}

	public void setAttr_id_1(int attr_id_1) {
		this.attr_id_1 = attr_id_1;
	}

	public String getAttr_id_a() {
		return attr_id_a;
	}

	public void setAttr_id_a(String attr_id_a) {
		this.attr_id_a = attr_id_a;
	}

	public String getAttr_value_a() {
		return attr_value_a;
	}

	public void setAttr_value_a(String attr_value_a) {
		this.attr_value_a = attr_value_a;
	}

	public void setAttr_id_2(int attr_id_2) {
		this.attr_id_2 = attr_id_2;
	}

	public String getAttr_id_b() {
		return attr_id_b;
	}

	public void setAttr_id_b(String attr_id_b) {
		this.attr_id_b = attr_id_b;
	}

	public String getAttr_value_b() {
		return attr_value_b;
	}

	public void setAttr_value_b(String attr_value_b) {
		this.attr_value_b = attr_value_b;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public int getLimit_num() {
		return limit_num;
	}

	public void setLimit_num(int limit_num) {
		this.limit_num = limit_num;
	}

	/**
	 * Float product, e.g. price 12.5 and num 3 give 37.5; it is 0 until both are set.
	 */
	public float getTotal() {
		return price * num;
	}

	public Goods getGoods() {
		return goods;
	}

	public void setGoods(Goods goods) {
		this.goods = goods;
	}
}
