/*
 * Builds one row per order for a list of orders: getView fills a recycled or freshly inflated
 * my_order_item row with the order's code, price, item count, date and status, then refills its
 * goods_list container with rows made by BindOrderGoodsListAdapter. Each of those text fields and
 * the details box carry the Order as their tag and share one click listener. That listener reads
 * the tag to open MyOrderDetailActivity for the order's id through startActivityForResult, so the
 * hosting activity gets the result back under ORDER_DETAIL_REQUEST.
 */
package com.raltedex.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltedex.activity.MyOrderDetailActivity;
import com.raltedex.entity.Order;
import com.raltedex.tuan.suizhoutg.R;

import java.util.List;

/**
 * 
 * 我的订单列表适配器
 * 
 */
public class BindOrderListAdapter extends ArrayAdapter<Order> {

	private Activity activity;
	/**
	 * Replaced on every getView call, so it only ever holds the goods adapter of the row built
	 * last.
	 */
	private BindOrderGoodsListAdapter adapter; // 订单商品列表适配器
	private float density;
	/**
	 * Request code the hosting activity receives when the detail screen returns a result.
	 */
	protected static final int ORDER_DETAIL_REQUEST = 1;

	public BindOrderListAdapter(Activity activity, List<Order> orderList,
			ListView list, float density) {
		// Passes 0 as the layout resource because getView inflates its rows itself.
		super(activity, 0, orderList);
		this.activity = activity;
		this.density = density;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// Get the recycled or new view
		if (rowView == null) {
			LayoutInflater layoutInflater = activity.getLayoutInflater();
			rowView = layoutInflater.inflate(R.layout.my_order_item, null);
		}
		Order order = getItem(position);
		TextView order_code = (TextView) rowView.findViewById(R.id.order_code);
		order_code.setText(order.getSn());
		// The tag is reset on every bind, so a recycled row's views point at the order now shown
		// rather than the one shown before.
		order_code.setTag(order);
		order_code.setOnClickListener(listener);

		TextView order_price = (TextView) rowView
				.findViewById(R.id.order_price);
		order_price.setText(order.getTotal_money_format());
		order_price.setTag(order);
		order_price.setOnClickListener(listener);

		TextView order_num = (TextView) rowView.findViewById(R.id.order_num);
		order_num.setText("共有" + String.valueOf(order.getNum()) + "件商品");
		order_num.setTag(order);
		order_num.setOnClickListener(listener);

		TextView order_date = (TextView) rowView.findViewById(R.id.order_date);
		order_date.setText(order.getCreate_time_format());
		order_date.setTag(order);
		order_date.setOnClickListener(listener);

		TextView order_status = (TextView) rowView
				.findViewById(R.id.order_status);
		order_status.setText(order.getStatus());
		order_status.setTag(order);
		order_status.setOnClickListener(listener);

		LinearLayout order_goods_list = (LinearLayout) rowView
				.findViewById(R.id.goods_list);
		adapter = new BindOrderGoodsListAdapter(activity,
				order.getOrderGoods(), order_goods_list);
		// Clears goods left over from the recycled row's previous order; without it the goods of
		// several orders would pile up in one row.
		order_goods_list.removeAllViewsInLayout();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each goods row is built fresh and inserted at index i, keeping the order's goods in
			// their list order.
			View v = adapter.getView(i, null, null);
			order_goods_list.addView(v, i);
		}

		RelativeLayout order_details = (RelativeLayout) rowView
				.findViewById(R.id.order_details);
		order_details.setTag(order);
		order_details.setOnClickListener(listener);

		return rowView;
	}

	/**
	 * Every field and the details box share this listener. It opens the detail screen for the
	 * tagged order's id and asks for its result with ORDER_DETAIL_REQUEST.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent itemintent = new Intent();
			itemintent.setClass(activity, MyOrderDetailActivity.class);
			itemintent
					.putExtra("id", ((Order) v.getTag()).getId());
			activity.startActivityForResult(itemintent, ORDER_DETAIL_REQUEST);
		}
	};
}
