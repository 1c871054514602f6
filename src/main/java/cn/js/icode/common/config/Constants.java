package cn.js.icode.common.config;

/**
 * Changing KEY_CURRENT_USER also changes which cookie CookieUtility reads.
 */
public class Constants {
	// the request attribute and the cookie that hold the signed-in user
	public static final String KEY_CURRENT_USER = "currentUser";
}
