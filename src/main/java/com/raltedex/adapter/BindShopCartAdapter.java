/*
 * Shows the cart's lines, each row giving a goods image, title, up to two attribute pairs, unit
 * price, editable quantity and line total. Images come from AsyncImageLoader: a cached drawable is
 * set at once, otherwise a placeholder shows until the callback finds the ImageView in the list
 * container by its tag string. The delete icon carries its row position as a String tag and passes
 * clicks to the listener the caller supplies. Editing the quantity caps it at the goods' limit or
 * at 200, stores it in the CartGoods, refreshes the row total and asks the hosting TabBaseActivity
 * to redraw the cart count.
 */
package com.raltedex.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedex.activity.TabBaseActivity;
import com.raltedex.entity.CartGoods;
import com.raltedex.entity.Goods;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.AsyncImageLoader;

import java.util.ArrayList;

public class BindShopCartAdapter extends ArrayAdapter<CartGoods> {
	private Activity activity; // activity的实例
	private AsyncImageLoader asyncImageLoader;
	/**
	 * Container searched by tag in the image callback; it must hold these rows, or loaded images
	 * are never placed.
	 */
	private LinearLayout list;
	private View.OnClickListener onDelClickListener;

	public BindShopCartAdapter(Activity activity, ArrayList<CartGoods> cartList,
			LinearLayout list, View.OnClickListener onDelClickListener) {
		super(activity, 0, cartList);

		asyncImageLoader = new AsyncImageLoader(activity);

		this.list = list;

		this.onDelClickListener = onDelClickListener;
		this.activity = activity;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		// Get the recycled or new view
		if (rowView == null) {
			LayoutInflater layoutInflater = activity.getLayoutInflater();
			rowView = layoutInflater.inflate(R.layout.shopcaritem, null);
		}
		// Made anew on each call and not stored on the row; it only gives the text watcher below
		// fixed references to this row's views.
		final ViewHolder holder = new ViewHolder();

		CartGoods cartGoods = getItem(position); // 获取数据源中的当前行数据
		final Goods goods = cartGoods.getGoods(); // 获取数据源中当前行的商品数据
		// 获取商品id
		String goods_id = goods.getGoods_id();
		// 获得图片的 源地址
		String imageUrl = goods.getImage();
		// 设置图片
		ImageView imageView = (ImageView) rowView.findViewById(R.id.item_icon);

		// For example, goods 42 at row 3 gives goods_item_img_42_3. If the row is rebound to
		// another tag before loading ends, findViewWithTag returns null and the late image is
		// dropped.
		String imageWithTag = "goods_item_img_" + goods_id + "_"
				+ String.valueOf(position);

		imageView.setTag(imageWithTag);

		Drawable cachedImage = asyncImageLoader.loadDrawable(imageWithTag,
				imageUrl, new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageWithTag) {

						ImageView imageViewByTAG = (ImageView) list
								.findViewWithTag(imageWithTag);
						if (imageViewByTAG != null) {
							if (imageDrawable != null) {

								imageViewByTAG.setImageDrawable(imageDrawable);
							}
							imageViewByTAG
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
										}
									});
						}
					}
				});

		// Null means the image is not cached yet; the placeholder stays until the callback sets
		// the loaded drawable.
		if (cachedImage == null) {
			imageView.setImageResource(R.drawable.nopic);
		} else {
			imageView.setImageDrawable(cachedImage);
		}

		// 设置商品标题
		TextView textView = (TextView) rowView.findViewById(R.id.title);
		textView.setText(goods.getTitle());

		TextView attr_a_title = (TextView) rowView
				.findViewById(R.id.attr_a_title);
		TextView attr_a_value = (TextView) rowView
				.findViewById(R.id.attr_a_value);
		TextView attr_b_title = (TextView) rowView
				.findViewById(R.id.attr_b_title);
		TextView attr_b_value = (TextView) rowView
				.findViewById(R.id.attr_b_value);

		LinearLayout cart_attr_box = (LinearLayout) rowView
				.findViewById(R.id.cart_attr_box);
		// Hidden by default and shown only when an attribute pair below has a title or value, so a
		// recycled row does not keep a previous item's box visible.
		cart_attr_box.setVisibility(View.GONE);

		if ((goods.getHas_attr() == 1)
				&& (goods.getGoodsAttr() != null)) {
			// Pair A shows when either the first attribute title or the chosen value is non-empty;
			// the title label is set only when it is neither empty nor the text "null".
			if (!"".equalsIgnoreCase(goods.getGoodsAttr().getAttr_title_1())
					|| !"".equalsIgnoreCase(cartGoods.getAttr_value_a())) {

				if (!"".equalsIgnoreCase(goods.getGoodsAttr()
						.getAttr_title_1())
						&& !"null".equalsIgnoreCase(goods.getGoodsAttr()
								.getAttr_title_1())) {
					attr_a_title.setText(goods.getGoodsAttr()
							.getAttr_title_1() + ":");
				}
				attr_a_value.setText(cartGoods.getAttr_value_a());
				cart_attr_box.setVisibility(View.VISIBLE);
			}
			// Same rule for pair B, using the second attribute title and value.
			if (!"".equalsIgnoreCase(goods.getGoodsAttr().getAttr_title_2())
					|| !"".equalsIgnoreCase(cartGoods.getAttr_value_b())) {
				if (!"".equalsIgnoreCase(goods.getGoodsAttr()
						.getAttr_title_2())
						&& !"null".equalsIgnoreCase(goods.getGoodsAttr()
								.getAttr_title_2())) {
					attr_b_title.setText(goods.getGoodsAttr()
							.getAttr_title_2() + ":");
				}
				attr_b_value.setText(cartGoods.getAttr_value_b());
				cart_attr_box.setVisibility(View.VISIBLE);
			}
		} else {
			cart_attr_box.setVisibility(View.GONE);
		}

		// 删除一条购物记录
		holder.del_cart_item = (ImageView) rowView
				.findViewById(R.id.del_cart_item);
		// The position string tells onDelClickListener which cart line to remove.
		holder.del_cart_item.setTag(String.valueOf(position));
		holder.del_cart_item.setOnClickListener(onDelClickListener);

		holder.num_unit = ((TextView) rowView.findViewById(R.id.num_unit));
		holder.num_unit.setText(goods.getNum_unit());

		// 设置商品单价
		holder.price = (TextView) rowView.findViewById(R.id.price);
		holder.price.setText(String.valueOf(cartGoods.getPrice()));

		// 设置商品数量
		holder.editnum = (EditText) rowView.findViewById(R.id.editnum);
		holder.editnum.setText(String.valueOf(cartGoods.getNum()));
		// The watcher reads the CartGoods back from this tag instead of capturing the local
		// variable.
		holder.editnum.setTag(cartGoods);

		// 设置商品总价格
		holder.total = (TextView) rowView.findViewById(R.id.total);
		holder.total.setText(String.valueOf(cartGoods.getTotal()));

		// Added after the quantity text is set, so filling the field above does not fire this
		// watcher.
		holder.editnum.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
				temp = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty field is skipped, leaving the stored quantity as it was.
				if (!"".equals(s.toString())) {
					int num = Integer.valueOf(s.toString());
					CartGoods cartGoods = (CartGoods) holder.editnum.getTag();
					String num_unit = holder.num_unit.getText().toString();
					int limit_num = cartGoods.getLimit_num();
					// A positive limit is checked first. For example, limit 5 and input 8 show a
					// toast, reset the field to 5 and store 5; that setText fires the watcher
					// again with 5, which then takes the plain store branch. A limit of 0 or less
					// means only the 200 cap applies.
					if (num > limit_num && limit_num > 0) {
						Toast.makeText(
								activity,
								"最多只能购买：" + String.valueOf(limit_num)
										+ num_unit, Toast.LENGTH_SHORT).show();
						holder.editnum.setText(String.valueOf(limit_num));

						cartGoods.setNum(limit_num);
					} else if (num > 200) {
						Toast.makeText(activity, "购买数量不能超过 200",
								Toast.LENGTH_SHORT).show();
						holder.editnum.setText("200");
						cartGoods.setNum(200);
					} else {
						cartGoods.setNum(num);
					}
					// Read after setNum, so the total reflects the capped quantity.
					holder.total.setText(String.valueOf(cartGoods.getTotal()));

					// The adapter's activity must be a TabBaseActivity, or this cast throws
					// ClassCastException.
					TabBaseActivity tba = (TabBaseActivity) activity;
					tba.drawShopCarNum();
				}
			}
		});
		return rowView;
	}

	static class ViewHolder {
		ImageView del_cart_item;
		TextView num_unit;
		TextView price;
		EditText editnum;
		TextView total;
	}
}
