/*
 * Fills each row of a goods list with an image, title, number, prices, rounded discount, buy
 * count, address and a buy button, and puts the chosen goods into the app's cart. Images load
 * through AsyncImageLoader under the key "tag_" plus the goods id. When a load finishes, the
 * callback looks the ImageView up by that tag in the ListView, so a row already reused for other
 * goods is left alone. Goods with attributes open a selector dialog first. Each attribute button
 * there carries a FHashMap with its option list and current choice, which attrListener changes and
 * buy_deal or buy_cart read. The fields selectView, dialogSelector and view hold the most recently
 * opened dialogs, and the handlers share them.
 */
package com.raltedex.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedex.activity.BaseActivity;
import com.raltedex.activity.GoodsDetailActivity;
import com.raltedex.activity.ShopCartActivity;
import com.raltedex.entity.CartGoods;
import com.raltedex.entity.FHashMap;
import com.raltedex.entity.Goods;
import com.raltedex.entity.GoodsAttr;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.AsyncImageLoader;
import com.raltedex.utils.RaltedexMessage;

import java.util.List;

public class BindGoodsListAdapter extends ArrayAdapter<Goods> {
	private String TAG = "BindGoodsItemAdapter";
	private final BaseActivity activity;
	/**
	 * ListView searched by tag when an async image arrives, so the image reaches only the row
	 * still showing those goods.
	 */
	private ListView list = null;
	private AsyncImageLoader asyncImageLoader;
	/**
	 * The same list handed to the superclass; the buy button's tag is an index into it.
	 */
	private List<Goods> goodslist = null;
	/**
	 * Selector dialog last opened by a buy button; buy_deal and buy_cart dismiss it after adding
	 * to the cart.
	 */
	private Dialog dialogSelector;
	/**
	 * Content of the last selector dialog, tagged with its Goods; both buy handlers read the goods
	 * and attribute buttons from here.
	 */
	private View selectView;
	/**
	 * Option list layout of the last attribute dialog, read later by its confirm listener to find
	 * the checked radio button.
	 */
	private View view;

	public BindGoodsListAdapter(Activity context, List<Goods> _goodlist,
			ListView list) {
		super(context, 0, _goodlist);
		this.asyncImageLoader = new AsyncImageLoader(context);
		this.list = list;
		this.activity = (BaseActivity) context;
		this.goodslist = _goodlist;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// A recycled row is reused as is, so every view below must be reset for the new position.
		if (rowView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			rowView = inflater.inflate(R.layout.good_item_view, null);
		}
		Goods goods = getItem(position);
		String imageUrl;
		String imageWithTag;
		imageUrl = goods.getImage();
		// The tag ties this image request to the row; the callback and the image click handler
		// both depend on this exact prefix.
		imageWithTag = "tag_" + goods.getGoods_id();
		ImageView imageView = (ImageView) rowView.findViewById(R.id.smallpic);
		imageView.setTag(imageWithTag);

		Drawable cachedImage = asyncImageLoader.loadDrawable(imageWithTag,
				imageUrl, new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable,
							String imageWithTag) {
						ImageView imageViewByTAG = (ImageView) list
								.findViewWithTag(imageWithTag);
						if (imageViewByTAG != null) {
							if (imageDrawable != null) {
								imageViewByTAG.setImageDrawable(imageDrawable);
							}
							// The image becomes clickable only after a load completes and the row
							// is still found; removing the "tag_" prefix gives back the goods id.
							imageViewByTAG.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String id = v.getTag().toString().replace("tag_", "");
									showDetailInfo(id);
								}
							});
						}
					}
				});

		// A miss means the image is still loading, so a placeholder shows until the callback
		// replaces it.
		if (cachedImage == null) {
			imageView.setImageResource(R.drawable.nopic);
		} else {
			imageView.setImageDrawable(cachedImage);
		}

		TextView textView = (TextView) rowView.findViewById(R.id.title);
		textView.setText(goods.getTitle());
		textView.setTag(goods);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Goods goods = (Goods) view.getTag();
				showDetailInfo(goods.getGoods_id());
			}
		});

		TextView goods_no = (TextView) rowView.findViewById(R.id.goods_no);
		// Rows are numbered from 1.
		goods_no.setText(String.valueOf(position + 1));

		TextView price = (TextView) rowView.findViewById(R.id.price);
		price.setText(goods.getCur_price_format());

		TextView value = (TextView) rowView.findViewById(R.id.value);
		value.setText(goods.getOri_price_format());

		TextView discount = (TextView) rowView.findViewById(R.id.discount);
		// Rounds to two decimals, e.g. 8.456 becomes 845.6, rounds to 846, and dividing by 100.0
		// gives 8.46.
		discount.setText(Double.toString(Math.round(goods.getDiscount() * 100.0) / 100.0));

		TextView bought = (TextView) rowView.findViewById(R.id.bought);
		bought.setText(String.valueOf(goods.getBuy_count()));

		TextView sp_address = (TextView) rowView.findViewById(R.id.sp_address);
		sp_address.setText(goods.getAddress());

		final Button buyButton = (Button) rowView.findViewById(R.id.btn_buy);
		// The position is kept as a string and parsed back on click to pick the goods from
		// goodslist.
		buyButton.setTag(String.valueOf(position));

		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Goods goods = goodslist.get(Integer.parseInt(v.getTag()
							.toString()));
					// Goods with attributes need a choice first, so a selector dialog opens; other
					// goods go straight to the cart.
					if (goods.getHas_attr() == 1) {
						selectView = View.inflate(activity,
								R.layout.attr_selector_buy, null);
						selectView.setTag(goods);
						if (1 == goods.getHas_attr()) {
							GoodsAttr attr = goods.getGoodsAttr();
							// The first option is shown as the initial choice, so each attribute
							// list must have at least one entry.
							if (attr.getHas_attr_1() == 1) {
								((TextView) selectView
										.findViewById(R.id.attr_name_1))
										.setText(attr.getAttr_title_1());
								((TextView) selectView
										.findViewById(R.id.attr_name_1))
										.setVisibility(View.VISIBLE);
								((Button) selectView.findViewById(R.id.attr_1))
										.setText(attr.getAttr_1().get(0)
												.get("attr_name").toString());
								// The button tag holds the option list, the current choice and the
								// attribute title; attrListener and the buy handlers all read
								// these keys.
								FHashMap bind_attr_data = new FHashMap();
								bind_attr_data.put("attr_list",
										attr.getAttr_1());
								bind_attr_data.put("current_attr", attr
										.getAttr_1().get(0));
								bind_attr_data.put("attr_name",
										attr.getAttr_title_1());
								((Button) selectView.findViewById(R.id.attr_1))
										.setTag(bind_attr_data);
								((Button) selectView.findViewById(R.id.attr_1))
										.setVisibility(View.VISIBLE);
								((Button) selectView.findViewById(R.id.attr_1))
										.setOnClickListener(attrListener);
							}

							if (attr.getHas_attr_2() == 1) {
								((TextView) selectView
										.findViewById(R.id.attr_name_2))
										.setText(attr.getAttr_title_2());
								((TextView) selectView
										.findViewById(R.id.attr_name_2))
										.setVisibility(View.VISIBLE);
								((Button) selectView.findViewById(R.id.attr_2))
										.setText(attr.getAttr_2().get(0)
												.get("attr_name").toString());
								FHashMap bind_attr_data = new FHashMap();
								bind_attr_data.put("attr_list",
										attr.getAttr_2());
								bind_attr_data.put("current_attr", attr
										.getAttr_2().get(0));
								bind_attr_data.put("attr_name",
										attr.getAttr_title_2());
								((Button) selectView.findViewById(R.id.attr_2))
										.setTag(bind_attr_data);
								((Button) selectView.findViewById(R.id.attr_2))
										.setVisibility(View.VISIBLE);
								((Button) selectView.findViewById(R.id.attr_2))
										.setOnClickListener(attrListener);
							}
							// The attribute row appears only for goods with attributes.
							selectView.findViewById(R.id.attr_row)
									.setVisibility(View.VISIBLE);
						}
						selectView.findViewById(R.id.buy_deal).setOnClickListener(buy_deal);
						selectView.findViewById(R.id.buy_cart).setOnClickListener(buy_cart);

						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle("请选择...");
						builder.setView(selectView);
						builder.setPositiveButton(
								"关闭",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});

						// Kept in a field so buy_deal and buy_cart can close it.
						dialogSelector = builder.create();
						dialogSelector.show();
					} else {
						// No attributes, so null choices are passed; addCartGoods reads them only
						// when an attribute flag is 1.
						addCartGoods(goods, null, null);
						Intent itemintent = new Intent(activity,
								ShopCartActivity.class);
						// REORDER_TO_FRONT brings a running cart activity forward instead of
						// starting another instance.
						itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						getContext().startActivity(itemintent);
					}

				} catch (Exception e) {
					// Any failure in building the selector or adding to the cart, such as a bad
					// index or an empty option list, shows as a toast with the exception message.
					Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG)
							.show();
				}
			}
		});

		return rowView;
	}

	/**
	 * Adds the goods with the current choices and opens the cart screen.
	 */
	private View.OnClickListener buy_deal = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Goods cgoods = (Goods) selectView.getTag();
			FHashMap attr1_selected = null;
			FHashMap attr2_selected = null;
			// An attribute's choice is read only when its flag is 1; otherwise it stays null.
			if (cgoods.getHas_attr() == 1) {
				if (cgoods.getGoodsAttr().getHas_attr_1() == 1) {
					attr1_selected = (FHashMap) ((FHashMap) ((Button) selectView
							.findViewById(R.id.attr_1)).getTag())
							.get("current_attr");
				}
				if (cgoods.getGoodsAttr().getHas_attr_2() == 1) {
					attr2_selected = (FHashMap) ((FHashMap) ((Button) selectView
							.findViewById(R.id.attr_2)).getTag())
							.get("current_attr");
				}
			}

			addCartGoods(cgoods, attr1_selected, attr2_selected);
			Intent itemintent = new Intent(activity, ShopCartActivity.class);
			itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.startActivity(itemintent);

			dialogSelector.dismiss();
		}
	};

	/**
	 * Same as buy_deal, but the user stays on the list and sees a toast instead of going to the
	 * cart.
	 */
	private View.OnClickListener buy_cart = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Goods cgoods = (Goods) selectView.getTag();
			FHashMap attr1_selected = null;
			FHashMap attr2_selected = null;
			if (cgoods.getHas_attr() == 1) {
				if (cgoods.getGoodsAttr().getHas_attr_1() == 1) {
					attr1_selected = (FHashMap) ((FHashMap) ((Button) selectView
							.findViewById(R.id.attr_1)).getTag())
							.get("current_attr");
				}
				if (cgoods.getGoodsAttr().getHas_attr_2() == 1) {
					attr2_selected = (FHashMap) ((FHashMap) ((Button) selectView
							.findViewById(R.id.attr_2)).getTag())
							.get("current_attr");
				}
			}
			addCartGoods(cgoods, attr1_selected, attr2_selected);
			dialogSelector.dismiss();
			Toast.makeText(activity, "已经加到购物车", Toast.LENGTH_LONG)
					.show();
		}
	};

	/**
	 * Builds one cart entry with quantity 1, filling attribute ids and names only for flags set to
	 * 1.
	 */
	private void addCartGoods(Goods goods, FHashMap attr_1, FHashMap attr_2) {
		CartGoods cartGoods = new CartGoods();
		cartGoods.setGoods_id(goods.getGoods_id());
		cartGoods.setGoods(goods);
		if (goods.getHas_attr() == 1) {
			if (goods.getGoodsAttr().getHas_attr_1() == 1) {
				// The chosen map must hold attr_id and attr_name; a null map here means the flags
				// and the passed choices disagree.
				cartGoods.setAttr_id_a(attr_1.get("attr_id").toString());
				cartGoods.setAttr_value_a(attr_1.get("attr_name").toString());
				cartGoods.setAttr_id_1(goods.getGoodsAttr().getAttr_id_1());
			}
			if (goods.getGoodsAttr().getHas_attr_2() == 1) {
				cartGoods.setAttr_id_b(attr_2.get("attr_id").toString());
				cartGoods.setAttr_value_b(attr_2.get("attr_name").toString());
				cartGoods.setAttr_id_2(goods.getGoodsAttr().getAttr_id_2());
			}
		}
		float price = 0;
		int limit_num = 0;
		// With attributes, price and purchase limit are looked up by the two chosen ids; without
		// them the goods' own price and limit apply.
		if (goods.getHas_attr() == 1) {
			price = goods.getGoodsAttr().attr_price(cartGoods.getAttr_id_a(),
					cartGoods.getAttr_id_b());
			limit_num = goods.getGoodsAttr().attr_limit_num(cartGoods.getAttr_id_a(),
					cartGoods.getAttr_id_b());
		} else {
			price = goods.getCur_price();
			limit_num = goods.getLimit_num();
		}
		cartGoods.setPrice(price);
		cartGoods.setNum(1);
		cartGoods.setLimit_num(limit_num);
		// Each call appends a new entry to the app-wide cart list.
		activity.raltedexApp.getCartList().add(cartGoods);
	}

	/**
	 * Opens the detail screen, passing the id as the "goods_id" extra.
	 */
	public void showDetailInfo(String goods_id) {
		Intent itemintent = new Intent();
		itemintent.putExtra("goods_id", goods_id);
		itemintent.setClass(activity, GoodsDetailActivity.class);
		activity.startActivity(itemintent);
	}

	// Lets the user pick one option of an attribute and stores it as the button's current choice
	private View.OnClickListener attrListener = new View.OnClickListener() {
		// Holds the clicked attribute button so the confirm listener, which runs later, can update
		// its tag and text.
		private View btnView;

		public void onClick(View v) {
			btnView = v;
			final List<FHashMap> attr_list = (List<FHashMap>) (((FHashMap) v
					.getTag()).get("attr_list"));

			// A new layout is inflated on each click, so options from an earlier dialog do not
			// carry over.
			view = View.inflate(activity, R.layout.attr_selector, null);
			for (int i = 0; i < attr_list.size(); i++) {
				RadioButton rBtn = new RadioButton(activity);
				// Options with price "0" show only their name; others add the formatted surcharge,
				// e.g. "Large + price".
				if (attr_list.get(i).get("attr_price").toString().equals("0")) {
					rBtn.setText(attr_list.get(i).get("attr_name").toString());
				} else {
					rBtn.setText(attr_list.get(i).get("attr_name").toString()
							+ " + "
							+ attr_list.get(i).get("attr_price_format")
							.toString());
				}
				rBtn.setTag(attr_list.get(i));
				// The radio button id is the numeric attr_id, so the checked id leads back to the
				// option; a non-numeric attr_id would throw here.
				rBtn.setId(Integer
						.parseInt(attr_list.get(i).get("attr_id").toString()));
				// Pre-checks the option matching the current choice stored in the button's tag.
				boolean is_checked = ((FHashMap) ((FHashMap) btnView.getTag())
						.get("current_attr")).get("attr_id")
						.toString()
						.equals(attr_list.get(i).get("attr_id").toString());
				rBtn.setChecked(is_checked);
				((RadioGroup) view.findViewById(R.id.attr_selector))
						.addView(rBtn);
			}

			DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int checked_id = ((RadioGroup) view
							.findViewById(R.id.attr_selector))
							.getCheckedRadioButtonId();
					// NO_ID means no option is checked, so the user is asked to choose one.
					if (checked_id == View.NO_ID) {
						Toast.makeText(activity, "请先选择"+((FHashMap) btnView
								.getTag()).get("attr_name").toString(), Toast.LENGTH_SHORT)
								.show();
					} else {

						FHashMap bind_attr_data = (FHashMap) btnView.getTag();
						FHashMap attr = (FHashMap) (((RadioGroup) view.findViewById(R.id.attr_selector))
								.findViewById(checked_id)).getTag();

						// The shared tag map is changed in place, so buy_deal and buy_cart read
						// this choice when they run next.
						bind_attr_data.put("current_attr", attr);
						btnView.setTag(bind_attr_data);
						((Button) btnView).setText(attr.get("attr_name")
								.toString());
						dialog.dismiss();
					}
				}
			};

			// The dialog title is the prompt followed by the attribute name.
			RaltedexMessage message = new RaltedexMessage(activity);
			message.showView(
					"请选择"
							+ ((FHashMap) v.getTag()).get("attr_name").toString(),
					view, confirmListener, null);
		}
	};
}
