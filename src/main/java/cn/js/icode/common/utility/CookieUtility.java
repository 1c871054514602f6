/*
 * Finds the currentUser cookie, URL-decodes its value as UTF-8 and parses it as a JSON object.
 */
package cn.js.icode.common.utility;

import cn.js.icode.common.config.Constants;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class CookieUtility {
	// the console's sign-in leaves the user's JSON, URL-encoded in UTF-8, in the currentUser cookie
	public static JSONObject getUser(HttpServletRequest argRequest) {
		Cookie[] cookies = argRequest.getCookies();
		// getCookies yields null, not an empty array, when the request has no cookies.
		if (cookies == null) {
			return null;
		}
		// The first cookie with that name wins, and later duplicates are ignored.
		for (Cookie c : cookies) {
			if (Constants.KEY_CURRENT_USER.equals(c.getName())) {
				try {
					return JSON.parseObject(URLDecoder.decode(c.getValue(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					return null;
				}
			}
		}
		return null;
	}
}
