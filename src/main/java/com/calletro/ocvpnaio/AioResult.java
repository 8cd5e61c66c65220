/*
 * Carries a server reply with its status string, user expiry, bonus code and error code. Only an
 * exact, case-sensitive "ok" counts as success; fail() is its negation, so a null res fails.
 */
package com.calletro.ocvpnaio;

public class AioResult {

	String res;				// OK or FAIL
	Long userExpire;
	
	public String bonusCode;
	
	int errCode;
	static final String OK = "ok";
	static final String FAIL = "X";
	
	public static final int USER_EXISTED = 211; // 用户名重复
	public static final int USER_NOT_EXIST = 212;
	public static final int WRONG_PASSWORD = 213;
	public static final int WRONG_PASSWORD_PROVIDE = 214;
	public static final int INVALID_PARAMS = 215; // invalid request parameters. 
	
	public boolean isSuccess() {
		return OK.equals(res);
	}

	public boolean fail() {
		return !OK.equals(res);
	}
}
