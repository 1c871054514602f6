/*
 * Renders a Beetl tag's body only when the current user may visit the URL in its "url" attribute.
 * The permission endpoint's answer is stored as a request attribute keyed by that URL, so several
 * tags for one URL in a request make a single call. consoleRoot is fixed once at class load and
 * always ends with "/".
 */
package cn.js.icode.tag;

import cn.js.icode.common.config.Config;
import cn.js.icode.common.config.Constants;
import cn.js.icode.common.data.response.ResponseBase;
import cn.js.icode.common.net.http.HttpClient;
import cn.js.icode.common.utility.CookieUtility;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.beetl.core.Tag;

public class VisitTag extends Tag {
	private static HttpClient hc = new HttpClient();
	private static String consoleRoot = null;
	static {
		consoleRoot = Config.getProperty("console.root");
		// An unset root becomes "/", so the endpoint is then resolved on this server.
		if (consoleRoot == null) {
			consoleRoot = "";
		}
		if (!consoleRoot.endsWith("/")) {
			consoleRoot += "/";
		}
	}
	@Override
	public void render() {
		Map<?, ?> attrs = (Map<?, ?>) args[1];
		String url = (String) attrs.get("url");
		HttpServletRequest request = (HttpServletRequest) ctx.getGlobal("request");
		// When denied, nothing is written and the body is dropped.
		if (!canVisit(request, url)) {
			return;
		}
		String value = this.getBodyContent().getBody();

		try {
			ctx.byteWriter.writeString(value);
		} catch (IOException e) {
		}
	}
	
	private boolean canVisit(HttpServletRequest request, String strURI){
		// results are cached on the request under the url as key
		Object obj = request.getAttribute(strURI);
		if(obj != null && obj instanceof Boolean){
			return ((Boolean)obj).booleanValue();
		}
		// Prefers the user already stored under KEY_CURRENT_USER, falling back to the cookie.
		obj = request.getAttribute(Constants.KEY_CURRENT_USER);
		JSONObject cUser = null;
		if(obj != null && obj instanceof JSONObject){
			cUser = (JSONObject)obj;
		}
		if(cUser == null){
			cUser = CookieUtility.getUser(request);
		}
		if (cUser == null) {
			// A missing user is cached as false as well.
			request.setAttribute(strURI, false);
			return false;
		}
		long userId = cUser.containsKey("id") ? cUser.getLong("id") : 0;
		String cp = request.getContextPath();
		String service = getPrefixPath(consoleRoot, cp) + "restful/permission/canVisit";
		if (consoleRoot.startsWith("/")) {
			service = getLocalHost(request) + service;
		}
		try {
			ResponseBase rb = hc.post(service, "userId=" + userId + "&url=" + URLEncoder.encode(strURI, "UTF-8"), "application/x-www-form-urlencoded").toJavaObject(ResponseBase.class);
			boolean bl = (rb.getStatusCode() == 100);
			request.setAttribute(strURI, bl);
			return bl;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A failed call is not cached, so a later tag for the same URL retries.
		return false;
	}
	
	private static String getLocalHost(HttpServletRequest request) {
		String addr = request.getLocalAddr();
		if (addr != null && addr.indexOf(':') >= 0 && !addr.startsWith("[")) {
			addr = "[" + addr.replace("%", "%25") + "]";
		}
		return request.getScheme() + "://" + addr + ":" + request.getLocalPort();
	}
	
	/**
	 * A root not starting with "/" is returned as is; otherwise the context path is appended
	 * unless the root already ends with it, e.g. root "/" with context "/app" gives "/app/", and
	 * root "/app/" stays "/app/".
	 */
	private String getPrefixPath(String rootPath, String contextPath){
		if(!rootPath.startsWith("/")){
			return rootPath;
		}
		if(contextPath != null && contextPath.length() > 1){
			if(rootPath.endsWith(contextPath + "/")){
				return rootPath;
			}
			return rootPath + contextPath.substring(1) + "/";
		}
		return rootPath;
	}

}
