/*
 * Shows the payment page for one order and takes the user through payment. onCreate reads order_id
 * from the launching intent and, when it is non-empty, runs PayOrderTask; that task posts a
 * pay_order request and fills the screen from the returned Pay. The pay button dispatches on the
 * pay code: "malipay" hands a signed order string to MobileSecurePayer, whose result comes back
 * through mHandler and, if accepted, starts CheckOrderStatusTask with the out_trade_no. A
 * confirmed status, an already-paid order or cash-on-delivery ends in done_cart_alert, which
 * clears the cart and finishes with result code 1. Both tasks use the shared currentTask slot, so
 * starting one cancels the other.
 */
package com.raltedex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedex.alipay.BaseHelper;
import com.raltedex.alipay.MobileSecurePayHelper;
import com.raltedex.alipay.MobileSecurePayer;
import com.raltedex.alipay.ResultChecker;
import com.raltedex.entity.Malipay;
import com.raltedex.entity.Pay;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.RaltedexMessage;
import com.raltedex.utils.JSONReader;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends BaseActivity {
	protected static final String TAG = "PayActivity";
	/**
	 * Progress dialog shown while the external payment runs; alipay_pay sets it, and closeProgress
	 * dismisses it and sets it back to null.
	 */
	private ProgressDialog mProgress = null;
	private String order_id;
	/**
	 * Null until PayOrderTask succeeds; written on the worker thread, then read on the UI thread
	 * in onPostExecute and by the pay click handler.
	 */
	private Pay pay;
	private TextView pay_info;
	private TextView order_sn;
	private TextView order_money;
	private TextView back_order_list_btn;
	private TextView back_order_detail_btn;
	private Button pay_btn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_pay);
		// The empty default means a missing "order_id" extra skips the server request below.
		order_id="";
		Intent startingIntent = getIntent();
		if (startingIntent != null && startingIntent.hasExtra("order_id")) {
			order_id=startingIntent.getStringExtra("order_id");
		}
		
		pay_info = (TextView)findViewById(R.id.pay_info);
		order_sn = (TextView)findViewById(R.id.order_sn);
		order_money = (TextView)findViewById(R.id.order_money);
		back_order_list_btn = (TextView)findViewById(R.id.back_order_list_btn);
		back_order_detail_btn = (TextView)findViewById(R.id.back_order_detail_btn);
		back_order_list_btn.setOnClickListener(onClickListener);
		back_order_detail_btn.setOnClickListener(onClickListener);
		
		pay_btn=(Button)findViewById(R.id.pay_btn);
		pay_btn.setOnClickListener(onPayClickListener);
		// A GONE view takes no clicks, so the handler cannot run before onPostExecute sets pay and
		// shows the button.
		pay_btn.setVisibility(View.GONE);
		
		// With no order id no request is sent, and the page keeps its blank layout texts.
		if(!("".equalsIgnoreCase(order_id)))
		{			
			new PayOrderTask().execute();
		}
	}
	
	private View.OnClickListener onPayClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The listener is detached while one payment choice is handled and reattached at the
			// end of onClick.
			pay_btn.setOnClickListener(null);
			// "malipay" goes to the secure payer, "mcod" goes straight to the completion dialog
			// with the server's text, and "mtenpay" or any other code gets the invalid-payment
			// alert.
			String payment_code=pay.getPay_code();
			if("malipay".equalsIgnoreCase(payment_code))
			{
				alipay_pay(pay.getMalipay());
			}else if("mtenpay".equalsIgnoreCase(payment_code))
			{
				new RaltedexMessage(PayActivity.this).alert("无效的支付方式", "无效的支付方式:"+payment_code);
			}else if("mcod".equalsIgnoreCase(payment_code))
			{
				done_cart_alert("下单成功",pay.getPay_info());
			}else 
			{
				new RaltedexMessage(PayActivity.this).alert("无效的支付方式", "无效的支付方式:"+payment_code);
			}
			pay_btn.setOnClickListener(onPayClickListener);
		}
	};
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.back_order_list_btn) {
				Intent intent = new Intent();
				// REORDER_TO_FRONT brings an existing MyOrderActivity forward instead of stacking
				// a new one; this page then finishes.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.setClass(PayActivity.this,MyOrderActivity.class);
				startActivity(intent);
				finish();
			}
			else if(v.getId() == R.id.back_order_detail_btn)
			{
				Intent itemintent = new Intent();
				itemintent.setClass(PayActivity.this,MyOrderDetailActivity.class);
				// The detail screen takes the order id under the key "id", not "order_id".
				itemintent.putExtra("id", order_id);
				startActivity(itemintent);
				finish();
			}
		}
	};
	/**
	 * Loads the order's payment data. On success onPostExecute shows either the completion dialog
	 * or the pay button, and on failure it shows an error dialog.
	 */
	class PayOrderTask extends AsyncTask<Void, Void, Integer> 
	{
		private static final int STATE_FINISH = 1;
		private static final int STATE_ERROR= 0;
		private Dialog dialog;
		JSONObject objResp = null;	
		
		@Override
		protected void onPreExecute() {
				try{
		        	// This stops whichever task was started before; when currentTask is null the
		        	// resulting exception is swallowed.
		        	currentTask.cancel(true);		        	
		        }catch(Exception ex)
		        {}
		        
		        currentTask = this;		    
			
				dialog = new RaltedexMessage(PayActivity.this).showLoading("正在处理,请稍等...");			
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
				Integer state;
				try {
					JSONObject req = new JSONObject();
					req.put("act", "pay_order");
					req.put("email", raltedexApp.getUser_name());// 用户名
					req.put("pwd", raltedexApp.getUser_pwd());// 密码
					req.put("order_id",order_id);// 订单号
					
					// A null response means the request failed and maps to STATE_ERROR.
					objResp = JSONReader.readJSON(getApplicationContext(),
							raltedexApp.getConfig().getProperty("server_url"),
							req.toString());
					if (objResp == null)// 如果提交服务器出错
					{
						state = STATE_ERROR;
					}else if (objResp.has("user_login_status")&&objResp.getInt("user_login_status") == 0) {//登录超时
						Intent itemintent = new Intent();
						itemintent.setClass(PayActivity.this, LoginActivity.class);
						startActivity(itemintent);						
						state = STATE_ERROR;
					}
					else
					{
						// The whole response object is handed to Pay, which reads the status,
						// amount, info and button flag from it.
						pay = new Pay(objResp);
						state = STATE_FINISH;
					}
					
				} catch (Exception ex) {
					handleException(ex);
					state = STATE_ERROR;
				}
				return state;				
		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Integer result) {
			try{
				int state = result;			
				dialog.dismiss();				
				switch (state) {
				case STATE_FINISH:// 请求成功
					// A pay status of 1 means the order is already paid, so the completion dialog
					// appears. The order fields below are still filled in.
					if (pay.getPay_status() == 1) {//支付完成
						done_cart_alert("下单成功",pay.getPay_info());
					}
					else{
						// The button is shown only when the server sends show_pay_btn == 1; any
						// other value keeps it hidden.
						if(pay.getShow_pay_btn()==1)//显示支付按钮 
						{							
							pay_btn.setText("支付宝支付("+pay.getPay_money_format()+")");
							pay_btn.setVisibility(View.VISIBLE);
							pay_btn.setOnClickListener(onPayClickListener);
						}
						else
						{
							pay_btn.setVisibility(View.GONE);
						}						
					}
					
					order_sn.setText(pay.getOrder_sn());
					order_money.setText(pay.getPay_money_format());
					// The pay info is rendered as HTML, so the server can send markup.
					pay_info.setText(Html.fromHtml(pay.getPay_info()));		
					break;
				// The OK button has an empty handler and only closes the dialog.
				case STATE_ERROR: {//请求失败
					View textEntryView = LayoutInflater.from(PayActivity.this)
							.inflate(R.layout.order_done_error, null);
					((TextView) textEntryView.findViewById(R.id.content))
							.setText("服务器数据返回异常.");
					AlertDialog dlg = new AlertDialog.Builder(PayActivity.this)
							.setTitle("下单错误").setView(textEntryView)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).create();
					dlg.show();
					break;
				}
				default:
					break;
				}
				pay_btn.setOnClickListener(onPayClickListener);
			}catch(Exception ex)
			{
				// Any exception in the UI update, such as a null field in pay, shows the same text
				// as STATE_ERROR.
				new RaltedexMessage(PayActivity.this).alert("下单错误", "服务器数据返回异常.");
			}
		}		
	};
	
	/**
	 * Asks the server to confirm an order after the payment component reports success. It takes
	 * the out_trade_no from the payment result as its only argument.
	 */
	class CheckOrderStatusTask extends AsyncTask<String, Void, Integer> 
	{
		private static final int STATE_FINISH = 1;
		private static final int STATE_ERROR= 0;
		private Dialog dialog;
		JSONObject objResp = null;	
		
		@Override
		protected void onPreExecute() {
				try{
		        	currentTask.cancel(true);		        	
		        }catch(Exception ex)
		        {}
		        
		        currentTask = this;
			
				dialog = new RaltedexMessage(PayActivity.this).showLoading("正在检查订单状态...");			
		}
		
		@Override
		protected Integer doInBackground(String... params) {
				// mHandler always calls execute with exactly one value, the out_trade_no.
				String out_trade_no = (String)params[0];
				Integer state;		
				JSONObject req = new JSONObject();
				try {
					req.put("act", "check_order_status");
					req.put("email", raltedexApp.getUser_name());// 用户名
					req.put("pwd", raltedexApp.getUser_pwd());// 密码
					req.put("out_trade_no", out_trade_no);		
					
					objResp = JSONReader.readJSON(getApplicationContext(),
							raltedexApp.getConfig().getProperty("server_url"),
							req.toString());
					if (objResp == null)// 如果提交服务器出错
					{
						state = STATE_ERROR;
					}else if (objResp.has("user_login_status")&&objResp.getInt("user_login_status") == 0) {//登录超时
						Intent itemintent = new Intent();
						itemintent.setClass(PayActivity.this, LoginActivity.class);
						startActivity(itemintent);						
						state = STATE_ERROR;
					}
					else
					{
						// Any non-null response without a login timeout counts as success; its
						// "info" text is read only later, in onPostExecute.
						state=STATE_FINISH;
					}
					
				} catch (Exception ex) {
					handleException(ex);
					state=STATE_ERROR;
				}
				return state;				
		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Integer result) {
			try{
				int state = result;			
				try {
					dialog.dismiss();
					switch (state) {
					case STATE_FINISH:// 请求成功
							// If the response has no "info" key, getString throws a JSONException,
							// which is printed and no dialog is shown.
							done_cart_alert("下单成功",objResp.getString("info"));
						break;
					case STATE_ERROR://请求失败
						new RaltedexMessage(PayActivity.this).alert("订单状态检查出错", "服务器数据返回出错");
						break;					
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}catch(Exception ex)
			{}
		}		
	};
	
	/**
	 * Shows a dialog with the given title and text. Its OK button clears the app's cart list, sets
	 * result code 1 with an intent for MyOrderActivity, and finishes this page.
	 */
	public void done_cart_alert(String title,String info)
	{
		LayoutInflater inflater = LayoutInflater.from(PayActivity.this);
		View textEntryView = inflater.inflate(R.layout.order_done, null);
		final TextView order_content_view = (TextView) textEntryView
				.findViewById(R.id.content);
		
		order_content_view.setText(info);//支付提示
		
		AlertDialog dlg = new AlertDialog.Builder(PayActivity.this)
				.setTitle(title).setView(textEntryView)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {	
						raltedexApp.getCartList().clear();//清空购物车
						Intent tmpIntent = new Intent();
						tmpIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						tmpIntent.setClass(PayActivity.this,
								MyOrderActivity.class);
						setResult(1, tmpIntent);
						finish();
					}
				}).create();
		dlg.show();
	}
	
	
	public void alipay_pay(Malipay malipay)
	{
		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(PayActivity.this);
		// When detectMobile_sp returns false this method does nothing more.
		boolean isMobile_spExist = mspHelper.detectMobile_sp();		           			
			if (isMobile_spExist) {
				if(malipay==null)
				{
					BaseHelper.showDialog(PayActivity.this, "提示", "无效的支付参数",
							R.drawable.infoicon);
				}
				else				
				{
					try {
						
						String orderInfo = malipay.getOrder_spec();
						String strsign = malipay.getSign();
						// 完整的符合支付宝参数规范的订单信息
						final String info = orderInfo + "&sign=" + "\"" + strsign
								+ "\"" + "&" + "sign_type=" + "\"" + "RSA" + "\"";
						MobileSecurePayer msp = new MobileSecurePayer();
						// The value 1 is the message code that mHandler's case 1 handles when the
						// payer reports its result.
						boolean bRet = msp.pay(info, mHandler,
								1, PayActivity.this);
	
						// A progress dialog is shown only when pay() returns true; closeProgress
						// runs first so at most one stays open.
						if (bRet) {
							closeProgress();
							mProgress = BaseHelper.showProgress(PayActivity.this, null,
									"正在支付", false, true);
						}
					} catch (Exception ex) {			
						Toast.makeText(PayActivity.this, R.string.remote_call_failed,
							Toast.LENGTH_SHORT).show();
					}
				}
			}	
	}
	
	/**
	 * Builds key="value" pairs joined by & in this order: partner, seller, out_trade_no, subject,
	 * body, total_fee, notify_url. Values are not escaped. total_fee uses Double.toString, so 10
	 * becomes "10.0" and 12.5 becomes "12.5". The sign and sign_type pairs are added by the
	 * caller, as in alipay_pay.
	 */
	public String getOrderInfo(Malipay malipay) {
		// 签约合作者身份ID
	    String strOrderInfo = "partner=" + "\"" + malipay.getPartner() + "\"";
	    
	    // 签约卖家支付宝账号
	    strOrderInfo += "&seller=" + "\"" + malipay.getSeller() + "\"";
	    
	    // 商户网站唯一订单号
	    strOrderInfo += "&out_trade_no=" + "\"" + malipay.getOut_trade_no() + "\"";
	    
	    // 商品名称
	    strOrderInfo += "&subject=" + "\"" + malipay.getSubject() + "\"";
	    
	    // 商品详情
	    strOrderInfo += "&body=" + "\"" + malipay.getBody() + "\"";
	    
	    // 商品金额
	    strOrderInfo += "&total_fee=" + "\"" + Double.toString(malipay.getTotal_fee()) + "\"";
	    
	    // 服务器异步通知页面路径
		strOrderInfo += "&notify_url=" + "\"" + malipay.getNotify_url() + "\"";
		
		//签名在sign那再写，带上sign="value"&sign_type="value"

		return strOrderInfo;
	}
	
	/**
	 * Handles the result message of the Alipay payment.
	 * 
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// For code 1 the payer puts its raw result string in msg.obj.
				String strRet = (String) msg.obj;
				switch (msg.what) {
				case 1: {
					
					
					closeProgress();
					
					BaseHelper.log(TAG, strRet);
					// 处理交易结果
					try {
						ResultChecker resultChecker = new ResultChecker(strRet);
						// An isPayOk result, or a result status equal to "9000", starts the
						// server-side order check with the out_trade_no taken from the result.
						if (resultChecker.isPayOk()) {
							//校验订单
							new CheckOrderStatusTask().execute(resultChecker.getValue("out_trade_no"));
						} else {
							if("9000".equalsIgnoreCase(resultChecker.getResultStatus()))
							{
								//校验订单
								new CheckOrderStatusTask().execute(resultChecker.getValue("out_trade_no"));
							}
							else if (resultChecker.checkSign() == 1) {
								BaseHelper.showDialog(PayActivity.this, "提示", getResources().getString(
										R.string.check_sign_failed),
										android.R.drawable.ic_dialog_alert);
							} else {
								BaseHelper.showDialog(PayActivity.this, "提示", resultChecker.getMemo(),
										R.drawable.infoicon);
							}
						}
					} catch (Exception e) {
						// If the result cannot be parsed, the raw result string is shown instead.
						e.printStackTrace();
						BaseHelper.showDialog(PayActivity.this, "提示", strRet,
								R.drawable.infoicon);
					}

					break;
				}
				default:
					break;
				}

				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Clearing the field after dismissing makes repeated calls harmless: later calls find null and
	 * do nothing.
	 */
	void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 取消时模拟按下返回键
	 * 
	 */
	static public class AlixOnCancelListener implements
			DialogInterface.OnCancelListener {
		Activity mcontext;

		public AlixOnCancelListener(Activity context) {
			mcontext = context;
		}

		/**
		 * Sends a back-key press with a null KeyEvent to the activity given in the constructor.
		 */
		public void onCancel(DialogInterface dialog) {
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
	}
}
