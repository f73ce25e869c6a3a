package com.raltedex.entity;

import java.util.ArrayList;

/**
 * The shopping cart: its lines, and the total quantity that the tab badge shows.
 */
public class CartList extends ArrayList<CartGoods> {
	private static final long serialVersionUID = 1L;

	public int getCartNum() {
		int num = 0;
		for (CartGoods cartGoods : this) {
			num += cartGoods.getNum();
		}
		return num;
	}
}
