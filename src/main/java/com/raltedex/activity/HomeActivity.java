/*
 * Builds the home screen from one "index" request per page: an optional logo, a banner carousel
 * with dot indicators, and a pull-to-refresh list of messages. LoadYouhuiTask fetches the banners
 * and messages, and onPostExecute appends the messages, replaces the banner list, and rebuilds the
 * ViewFlipper children and the dots with the first dot highlighted. onTouchEvent compares the x
 * position of the press and the release to flip banners and move the highlighted dot, wrapping at
 * both ends. Each banner's touch listener treats two presses within 700 ms as a tap to open, and
 * picks the target activity from the banner type.
 */
package com.raltedex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.raltedex.adapter.BindHomeListAdapter2;
import com.raltedex.entity.HomeHeadImage;
import com.raltedex.entity.HomeMessage;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.AsyncImageLoader;
import com.raltedex.utils.ImageCache;
import com.raltedex.utils.JSONReader;
import com.raltedex.utils.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HomeActivity extends TabBaseActivity {
	private PullToRefreshListView list;
	private BindHomeListAdapter2 adapter;
	private List<HomeMessage> homemessage;
	private String TAG = "HomeActivity";
	private ImageView youhui_empty_pic;
	private ImageView indexLogo;
	private ImageCache imageCache;
	private FrameLayout top;

	ViewFlipper viewFlipper = null; // 循环滚动的主视图
	 private List<ImageView> head_image_selected;
	 /**
	  * Index of the highlighted dot, moved in step with each showNext or showPrevious call.
	  */
	 private int selected = 0;
	/**
	 * Recorded on ACTION_DOWN and compared with the release x in onTouchEvent to find the swipe
	 * direction.
	 */
	float startX; 
	/**
	 * 0 means no press recorded yet; these times are shared by every banner, so presses on
	 * different banners count toward the same double press.
	 */
	private long firstDownTime = 0;
	private long secondDownTime = 0;
	private long downInterval = 0;
	private List<HomeHeadImage> head_images;
	private AsyncImageLoader asyncImageLoader;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_list);
		tab_btn_index = R.id.index;
		super.initToolBar();
		imageCache = new ImageCache(this);

		String logoUrl = raltedexApp.getSysCfg().getIndex_logo();
		// The logo is loaded only when a URL is configured. loadDrawable returns a cached drawable
		// now or null, and the callback later finds the view tagged with that URL, which is why
		// the tag is set before loading.
		if(!"".equals(logoUrl)&& logoUrl!=null){
			top = (FrameLayout) findViewById(R.id.top);
			indexLogo = (ImageView) findViewById(R.id.indexLogo);
			
			System.out.println("Img:"+logoUrl);

			indexLogo.setTag(logoUrl);
			Drawable cachedImage = imageCache.loadDrawable(logoUrl, logoUrl,
					new ImageCache.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageWithTag) {
							ImageView imageViewByTAG = (ImageView) top
									.findViewWithTag(imageWithTag);
							if (imageViewByTAG != null
									&& imageDrawable != null) {
								imageViewByTAG.setImageDrawable(imageDrawable);
							}
						}
					});
			if (cachedImage != null) {
				indexLogo.setImageDrawable(cachedImage);
			}
		}

		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		head_images = new ArrayList<HomeHeadImage>();
		head_image_selected = new ArrayList<ImageView>();
		asyncImageLoader = new AsyncImageLoader(this);
		youhui_empty_pic = (ImageView) this
				.findViewById(R.id.goods_empty_pic);
		youhui_empty_pic.setVisibility(View.GONE);
		list = (PullToRefreshListView) findViewById(R.id.list);
		homemessage = new ArrayList<HomeMessage>();
		adapter = new BindHomeListAdapter2(HomeActivity.this, homemessage,
				list);
		list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Cleared and reset to page 1 before fetching, because doInBackground reads the
				// page to request from the list.
				homemessage.clear();
				adapter.notifyDataSetChanged();
				list.setTotalPage(0);
				list.setCurrentPageIndex(1);
				new LoadYouhuiTask().execute();
			}

			@Override
			public void onPageChanging(Integer pageIndex) {
				new LoadYouhuiTask().execute();
			}
		});
		list.setAdapter(adapter);
		list.reLoad();
		}

	public class LoadYouhuiTask extends AsyncTask<String, Void, Integer> {
		private Dialog dialog;
		private static final int STATE_FINISH = 1;
		private static final int STATE_ERROR = 0;
		private List<HomeMessage> lists;
		private List<HomeHeadImage> heads;

		@Override
		protected void onPreExecute() {
			try {
				currentTask.cancel(true);
			} catch (Exception e) {
			}
			currentTask = this;
		}

		@Override
		protected Integer doInBackground(String... params) {

			int page = list.getCurrentPageIndex();
			JSONObject req = new JSONObject();
			try {
				req.put("act", "index");
				req.put("email", raltedexApp.getUser_name());
				req.put("pwd", raltedexApp.getUser_pwd());
				req.put("page", page);
				JSONObject jsonObject = JSONReader.readJSON(
						getApplicationContext(), raltedexApp.getConfig()
								.getProperty("server_url"), req.toString(),false);
				if (jsonObject != null) {

					// A reply missing either "advs" or "indexs" throws and is reported as
					// STATE_ERROR.
					heads = JSONReader.jsonToListHomeHeadImage(jsonObject.getJSONArray("advs"));
					
					lists = JSONReader
							.jsonToListHomeMessage(jsonObject.getJSONArray("indexs"));

					return STATE_FINISH;
				} else {
					return STATE_ERROR;
				}
			} catch (Exception e) {
				return STATE_ERROR;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {

				if (dialog != null) {
					dialog.dismiss();
				}

				// 判断网络是否异常
				if (result == null) {
					Toast.makeText(getApplicationContext(),
							R.string.net_error, Toast.LENGTH_LONG).show();
					return;
				}

				switch (result) {
				case STATE_ERROR:
					Toast.makeText(getApplicationContext(), "处理过程发生错误!",
							Toast.LENGTH_LONG).show();
					list.onRefreshComplete(false);
					break;
				case STATE_FINISH:
					// Added on the UI thread: the list must not change under the ListView, nor the
					// banners under onTouchEvent.
					homemessage.addAll(lists);
					// Banners are replaced rather than appended, so after a page change the
					// carousel shows only that page's advs.
					head_images = heads;
					if (homemessage.size() == 0) {
						youhui_empty_pic.setVisibility(View.VISIBLE);
						list.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), "没有数据",
								Toast.LENGTH_LONG).show();
					} else {
						youhui_empty_pic.setVisibility(View.GONE);
						list.setVisibility(View.VISIBLE);
					}
					// One LinearLayout per banner is added, tagged with its HomeHeadImage so the
					// touch listener can read the type, category and url from the view it
					// receives.
					viewFlipper.removeAllViews();
					for(int i=0;i<head_images.size();i++){
						
				        LinearLayout ll = new LinearLayout(HomeActivity.this);
				        ImageView	image = new ImageView(HomeActivity.this);	
						String imageUrl = head_images.get(i).getImg();
						// The image first gets whatever loadDrawable returns right away, and the
						// callback sets the drawable that arrives later on the same ImageView.
						image.setImageDrawable(asyncImageLoader.loadDrawable(imageUrl, imageUrl,
								new AsyncImageLoader.ImageCallback() {
									@Override
									public void imageLoaded(Drawable imageDrawable, String imageWithTag) {
										image.setImageDrawable(imageDrawable);
									}
								}));
			            ll.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.FILL_PARENT));
			            ll.setTag(head_images.get(i));
			            // 700 毫秒内两次按下视为双击，打开该广告对应的页面
			            ll.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									
									// Example: a first press at t stores t; a second press at
									// t+500 gives 500 < 700, so the banner opens and both times
									// reset. A second press at t+900 instead becomes the new first
									// press. The listener returns false, so the touch is not
									// consumed.
									if(firstDownTime==0)
									{
										firstDownTime = System.currentTimeMillis();
										break;
									}
									
									if(secondDownTime==0)
									{
										secondDownTime = System.currentTimeMillis();
										downInterval = secondDownTime-firstDownTime;
										if(downInterval<700){
											HomeHeadImage homeheadimage = (HomeHeadImage) v.getTag();

											int type = homeheadimage.getType();
											
											Intent intent = new Intent();
											// Type 19 opens NewsShowActivity with the about text.
											// Types 10 and 9 both open GoodsListActivity with the
											// "cate_id" and "cate_name" extras it reads on
											// creation. Type 2 opens HomeHeadURLActivity with the
											// URL. Other types open nothing, but the press times
											// still reset.
											switch (type) {
											case 19:
												intent.putExtra("title","");
												intent.putExtra("content",raltedexApp.getAboutInfo());
												intent.setClass(getApplicationContext(),NewsShowActivity.class);
												intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
												startActivity(intent);
												break;
												
												
											case 10:
												intent.setClass(getApplicationContext(),GoodsListActivity.class);										
												intent.putExtra("cate_id",homeheadimage.getCate_id());
												intent.putExtra("cate_name",homeheadimage.getCate_name());
												startActivity(intent);
												break;
												
											case 9:
												
												intent.setClass(getApplicationContext(),GoodsListActivity.class);
												intent.putExtra("cate_id",homeheadimage.getCate_id());
												intent.putExtra("cate_name",homeheadimage.getCate_name());
												startActivity(intent);
												
												break;
											case 2:
												intent.setClass(getApplicationContext(),HomeHeadURLActivity.class);
												intent.putExtra("url",homeheadimage.getUrl());
												startActivity(intent);
												break;
											default:
												break;

											}
											firstDownTime = 0;
											secondDownTime = 0;
										}
										else
										{
											firstDownTime = System.currentTimeMillis();
											secondDownTime = 0;
										}
									}
									
									break;

								default:
									break;
								}
								return false;
							}
						});
						
						viewFlipper.addView(ll,new ViewGroup.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
								FrameLayout.LayoutParams.FILL_PARENT));
					}
					// The dots are rebuilt to match the new banners: the first uses the select
					// drawable and the others dot_selected, and selected is reset to 0 to match.
					head_image_selected.clear();
					selected = 0;
	                
					LinearLayout ll = (LinearLayout) findViewById(R.id.head_image_selected);
					ll.removeAllViews();
					for(int j=0;j<head_images.size();j++)
					{
		                ImageView im = new ImageView(HomeActivity.this);	
		                if(j==0){
		                	im.setImageResource(R.drawable.select);
		                }else{
		                	im.setImageResource(R.drawable.dot_selected);
		                }
		                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
		                        FrameLayout.LayoutParams.WRAP_CONTENT);
		                lp.setMargins(10, 5,10,5);
		                im.setLayoutParams(lp);
		                head_image_selected.add(im);
		                ll.addView(im);
					}
					// Background alpha 50 on Drawable's 0–255 scale leaves the dot strip mostly
					// transparent.
					ll.getBackground().setAlpha(50);
					adapter.notifyDataSetChanged();

					list.onRefreshComplete(true);
					break;
				}
			} catch (Exception e) {
				// On any exception the adapter is still notified and the refresh completes as
				// failed, so the pull indicator does not stay open.
				e.printStackTrace();
				adapter.notifyDataSetChanged();
				list.onRefreshComplete(false);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startX = event.getX();
				break;
			case MotionEvent.ACTION_UP:
				// With no banners nothing flips. A release at the same x as the press flips
				// nothing, but the dots are still redrawn.
				if(head_images.size()==0){break;}
				if(event.getX()>startX){
					viewFlipper.setInAnimation(this, R.anim.push_right_in);
					viewFlipper.setOutAnimation(this, R.anim.push_right_out);
					viewFlipper.showPrevious();
					// The index wraps to match the flipper: with 3 banners, a right swipe from 0
					// goes to 2 and a left swipe from 2 goes to 0.
					if(selected==0){selected=head_images.size()-1;}
					else{selected--;}
				}else if(event.getX()<startX){
					viewFlipper.setInAnimation(this, R.anim.push_left_in);
					viewFlipper.setOutAnimation(this, R.anim.push_left_out);
					viewFlipper.showNext();
					if(selected==head_images.size()-1){selected=0;}
					else{selected++;}
				}
				for(int j=0;j<head_images.size();j++)
				{
					head_image_selected.get(j).setImageResource(R.drawable.dot_selected);
				}
				head_image_selected.get(selected).setImageResource(R.drawable.select);
				break;
			default:
				break;
		}
		return super.onTouchEvent(event);
	}	
}
