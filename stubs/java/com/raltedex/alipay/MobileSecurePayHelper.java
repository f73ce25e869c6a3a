/*
 * Stand-in for the secure-pay service's installer check: the billing service can't be had here,
 * so its stand-in (MobileSecurePayer) always counts as installed.
 */
package com.raltedex.alipay;

import android.app.Activity;

public class MobileSecurePayHelper {

	public MobileSecurePayHelper(Activity activity) {
	}

	public boolean detectMobile_sp() {
		return true;
	}
}
