/*
 * Drives a drill-down category picker in a ListView. Each row shows a category name and, when
 * has_child is 1, a more icon. Tapping such a row pushes a copy of the current list onto
 * parentCateListStack, shows the up button and starts LoadCateListTask to fetch that category's
 * children. The task stores the fetched list in the app's SysCfg; on success, bindList's contents
 * are replaced and the view refreshed. The up button pops the last saved level back into bindList,
 * and tapping a leaf records its id in SysCfg and returns its name and id with result code
 * CATE_ID_RESULT.
 */
package com.raltedex.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedex.activity.BaseActivity;
import com.raltedex.activity.GoodsListActivity;
import com.raltedex.entity.Category;
import com.raltedex.entity.FHashMap;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.JSONReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

public class BindCateListAdapter extends ArrayAdapter<FHashMap> {
	private BaseActivity activity;
	/**
	 * The same list object the ArrayAdapter was built on, so clearing and refilling it changes
	 * what the adapter shows.
	 */
	private List<FHashMap> bindList;
	private final int CATE_ID_RESULT = 2;
	/**
	 * Holds one saved copy of bindList per level descended; popping restores them in reverse
	 * order.
	 */
	Stack<List<FHashMap>> parentCateListStack = new Stack<List<FHashMap>>();

	public BindCateListAdapter(Activity iActivity, List<FHashMap> cateList,
			ListView list) {
		super(iActivity, 0, cateList);
		activity = (BaseActivity) iActivity;
		bindList = cateList;
		// The activity's current layout must contain an upcate view, since it is looked up on the
		// activity right here.
		TextView upCateBt = (TextView) activity.findViewById(R.id.upcate);
		upCateBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The most recently pushed level is taken off; below, the button is hidden once no
				// level remains.
				List<FHashMap> cateList = parentCateListStack
						.remove(parentCateListStack.size() - 1);
				bindList.clear();
				bindList.addAll(cateList);
				notifyDataSetChanged();
				if (parentCateListStack.size() == 0) {
					((TextView) activity.findViewById(R.id.upcate))
							.setVisibility(View.GONE);
				}
			}
		});

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if (rowView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			rowView = inflater.inflate(R.layout.cate_row, null);
		}

		FHashMap cate = getItem(position);
		TextView tView = (TextView) rowView.findViewById(R.id.textView);
		tView.setText(cate.get("name").toString());
		rowView.findViewById(R.id.cate_item).setTag(cate);
		ImageView ico_more = (ImageView) rowView.findViewById(R.id.ico_more);
		// has_child is read through toString and parsed, so any stored type works if it prints as
		// an integer; any value other than 1 hides the icon.
		if (Integer.parseInt(cate.get("has_child").toString()) == 1) {
			ico_more.setVisibility(View.VISIBLE);
		} else {
			ico_more.setVisibility(View.GONE);
		}
		rowView.findViewById(R.id.cate_item).setOnClickListener(listener);
		return rowView;
	}

	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			FHashMap cate = (FHashMap) v.getTag();
			if (Integer.parseInt(cate.get("has_child").toString()) == 1) {
				// A copy is pushed because bindList itself is cleared and refilled when the child
				// list arrives.
				List<FHashMap> historyList = new ArrayList<FHashMap>(bindList);
				parentCateListStack.add(historyList);
				((TextView) activity.findViewById(R.id.upcate))
						.setVisibility(View.VISIBLE);
				// The level is pushed before the fetch starts, so after a failed fetch the stack
				// still holds a copy that the up button will restore.
				new LoadCateListTask().execute((Integer) cate.get("id"));

			} else {
				Intent intent = new Intent();
				// Here the id is parsed from its string form, while descending casts it straight
				// to Integer.
				activity.raltedexApp.getSysCfg().setNewcatalog_id(Integer.parseInt(cate.get("id").toString()));
				intent.putExtra("cate_name", cate.get("name").toString());
				intent.putExtra("cate_id", cate.get("id").toString());
				intent.setClass(activity, GoodsListActivity.class);
				// Result code 2 lets the caller tell a category choice apart from the city
				// picker's code 1.
				activity.setResult(CATE_ID_RESULT, intent);
				activity.finish();
			}

		}
	};

	public class LoadCateListTask extends AsyncTask<Integer, Void, Integer> {
		private static final int STATE_ERROR = 0;
		private static final int STATE_FINISH = 1;
		private Dialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// The same id is sent as both cate_type and pid.
			JSONObject req = new JSONObject();
			try {
				req.put("act", "cate_list");
				req.put("cate_type", params[0]);
				req.put("pid", params[0]);
				JSONObject jsonObject = JSONReader.readJSON(
						activity, activity.raltedexApp.getConfig()
								.getProperty("server_url"), req.toString(), true);
				// Only a non-null response counts as success; a missing item array throws and ends
				// in STATE_ERROR.
				if (jsonObject != null) {
					JSONArray cates = jsonObject.getJSONArray("item");
					List<FHashMap> list = new ArrayList<FHashMap>();
					for (int i = 0; i < cates.length(); i++) {
						Category category = new Category(
								cates.getJSONObject(i));
						FHashMap fhash = new FHashMap();
						fhash.put("id", category.getId());
						fhash.put("name", category.getName());
						fhash.put("icon", category.getIcon());
						fhash.put("pid", category.getPid());
						fhash.put("has_child", category.getHas_child());
						list.add(fhash);
					}
					// The list is handed over through SysCfg rather than returned, and
					// onPostExecute reads it back from there.
					activity.raltedexApp.getSysCfg()
							.setCatalog_list_save(list);
					return STATE_FINISH;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A null response or an exception ends here.
			return STATE_ERROR;
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				// dialog is never assigned in this task, so this check keeps the dismiss from
				// failing.
				if (dialog != null) {
					dialog.dismiss();
				}
				if (result == null) {
					Toast.makeText(activity, R.string.net_error,
							Toast.LENGTH_LONG).show();
				} else {
					switch (result) {
					case STATE_ERROR:
						Toast.makeText(activity, "处理过程发生错误!",
								Toast.LENGTH_LONG).show();
						break;
					case STATE_FINISH:
						// Clearing and refilling in place keeps the adapter bound to the same
						// bindList object.
						bindList.clear();
						bindList.addAll(activity.raltedexApp.getSysCfg()
								.getCatalog_list_save());
						notifyDataSetChanged();
						break;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

}
