package com.raltedex.alipay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the secure-pay service's answer: resultStatus={..};memo={..};result={key="value"&..}.
 * The payment itself is confirmed by the shop's server (act check_order_status).
 */
public class ResultChecker {
	public static final int RESULT_INVALID_PARAM = 0;
	public static final int RESULT_CHECK_SIGN_FAILED = 1;
	public static final int RESULT_CHECK_SIGN_SUCCEED = 2;
	private String content;

	public ResultChecker(String content) {
		this.content = content;
	}

	private String part(String name) {
		Matcher m = Pattern.compile(name + "=\\{(.*?)\\}(;|$)").matcher(content);
		return m.find() ? m.group(1) : "";
	}

	public String getResultStatus() {
		return part("resultStatus");
	}

	public String getMemo() {
		return part("memo");
	}

	/**
	 * A value of the answer's result, or null where it has none.
	 */
	public String getValue(String key) {
		Matcher m = Pattern.compile("(^|&)" + key + "=\"([^\"]*)\"").matcher(part("result"));
		return m.find() ? m.group(2) : null;
	}

	/**
	 * RESULT_INVALID_PARAM when the result carries no sign, RESULT_CHECK_SIGN_FAILED when it is
	 * signed but not marked success, else RESULT_CHECK_SIGN_SUCCEED.
	 */
	public int checkSign() {
		if (getValue("sign") == null) {
			return RESULT_INVALID_PARAM;
		}
		return "true".equals(getValue("success")) ? RESULT_CHECK_SIGN_SUCCEED : RESULT_CHECK_SIGN_FAILED;
	}

	public boolean isPayOk() {
		return "9000".equals(getResultStatus()) && checkSign() == RESULT_CHECK_SIGN_SUCCEED;
	}
}
