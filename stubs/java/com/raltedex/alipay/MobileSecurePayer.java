/*
 * Stand-in for the secure-pay (billing) service. It answers as a user who cancels: unpaid, with
 * status 6001 and its memo. Only a test's own call to setResultStatus makes it answer otherwise;
 * with 9000 it answers paid, echoing the order info it was given.
 */
package com.raltedex.alipay;

import android.app.Activity;
import android.os.Handler;

public class MobileSecurePayer {
	private static String resultStatus = "6001";

	public static void setResultStatus(String status) {
		resultStatus = status;
	}

	public boolean pay(String info, Handler handler, int what, Activity activity) {
		String answer;
		if ("9000".equals(resultStatus)) {
			answer = "resultStatus={9000};memo={};result={" + info + "&success=\"true\"}";
		} else {
			answer = "resultStatus={" + resultStatus + "};memo={用户中途取消};result={}";
		}
		handler.sendMessage(handler.obtainMessage(what, answer));
		return true;
	}
}
