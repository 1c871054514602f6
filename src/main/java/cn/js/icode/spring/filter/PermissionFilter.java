/*
 * Guards each request mapped by the "*.do" pattern: it builds the servlet-relative path, attaches
 * the cookie user to the request, lets exempt paths through, and otherwise asks a remote
 * permission endpoint whether that user may visit the path. init must run first, because it splits
 * the configured exemption lists and fixes consoleRoot, which doFilter uses for redirects and
 * canVisit uses to build the endpoint address. Requests without a cookie user go to consoleRoot;
 * refused or failed checks go to its denied page.
 */
package cn.js.icode.spring.filter;

import cn.js.icode.common.config.Config;
import cn.js.icode.common.config.Constants;
import cn.js.icode.common.data.response.ResponseBase;
import cn.js.icode.common.net.http.HttpClient;
import cn.js.icode.common.utility.CookieUtility;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebFilter(filterName = "PermissionFilter", urlPatterns = "*.do")
public class PermissionFilter implements Filter {
	private static HttpClient hc = new HttpClient();

	private static String modules = Config
			.getProperty("filter.PermissionFilter.parameter.no_validation_modules"); //不需要验证的模块
	private static String urls = Config
			.getProperty("filter.PermissionFilter.parameter.no_validation_urls"); //不需要验证的URL
	/**
	 * Filled by init from the comma- or whitespace-separated settings; an empty array when a
	 * setting is unset or blank.
	 */
	private String[] no_validation_modules = null;
	private String[] no_validation_urls = null;

	/**
	 * Set in init and always ends with "/".
	 */
	private static String consoleRoot = null;

	public void init(FilterConfig argFilterConfig) throws ServletException {
		if (modules != null && modules.trim().length() > 0) {
			// Commas become spaces so that "a,b c" splits into three entries.
			modules = modules.replace(',', ' ');
			no_validation_modules = modules.split("\\s+");
		}
		if (no_validation_modules == null) {
			no_validation_modules = new String[0];
		}

		if (urls != null && urls.trim().length() > 0) {
			urls = urls.replace(',', ' ');
			no_validation_urls = urls.split("\\s+");
		}
		if (no_validation_urls == null) {
			no_validation_urls = new String[0];
		}

		// Fallback order is config value, then servlet context path, then "/"; e.g. context path
		// "/app" ends up as "/app/".
		consoleRoot = Config.getProperty("console.root");
		if (consoleRoot == null || consoleRoot.trim().length() == 0) {
			consoleRoot = argFilterConfig.getServletContext().getContextPath();
		}
		if (consoleRoot == null || consoleRoot.trim().length() == 0) {
			consoleRoot = "/";
		}
		if (!consoleRoot.endsWith("/")){
			consoleRoot += "/";
		}
	}

	public void destroy() {

	}

	public void doFilter(ServletRequest argRequest, ServletResponse argResponse,
			FilterChain argChain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) argRequest;
		HttpServletResponse response = (HttpServletResponse) argResponse;
		String strURI = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
		// Collapses repeated slashes, so "//a///b.do" becomes "/a/b.do" before matching.
		strURI = strURI.replaceAll("/+", "/");
		JSONObject cUser = CookieUtility.getUser(request);
		if (cUser != null) {
			// Set before the exemption check so exempt pages still see the user.
			request.setAttribute(Constants.KEY_CURRENT_USER, cUser);
		}
		boolean blCanVisit = false;
		/*
		*That all modules or urls ignore validation will be pass,and set current user attribute.
		 */
		if (ignoreValidation(strURI)) {
			argChain.doFilter(argRequest, argResponse);
			return;
		}
		if (cUser == null) {
			response.sendRedirect(consoleRoot);
			return;
		}
		//得到当前用户ID，为0表示获取不到，不影响后面流程
		long userId = cUser.containsKey("id") ? cUser.getLong("id") : 0;
		blCanVisit = canVisit(request, userId, strURI);
		if(!blCanVisit){
			response.sendRedirect(consoleRoot + "deniedPage.html");
			return;
		}
		argChain.doFilter(argRequest, argResponse);
	}
	
	private boolean canVisit(HttpServletRequest request, long userId, String strURI){
		String service = consoleRoot + "restful/permission/canVisit";
		if (service.startsWith("/")) {
			service = getLocalHost(request) + service;
		}
		try {
			ResponseBase rb = hc.post(service, "userId=" + userId + "&url=" + URLEncoder.encode(strURI, "UTF-8"), "application/x-www-form-urlencoded").toJavaObject(ResponseBase.class);
			// Only status code 100 grants access; an IOException is printed and counts as denial.
			return rb.getStatusCode() == 100;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	private static String getLocalHost(HttpServletRequest request) {
		String addr = request.getLocalAddr();
		// IPv6 literals are bracketed and the zone separator escaped, e.g. "fe80::1%eth0" becomes
		// "[fe80::1%25eth0]".
		if (addr != null && addr.indexOf(':') >= 0 && !addr.startsWith("[")) {
			addr = "[" + addr.replace("%", "%25") + "]";
		}
		return request.getScheme() + "://" + addr + ":" + request.getLocalPort();
	}

	private boolean ignoreValidation(String strURI) {
		// Drops the extension, so "/x/userSelect.do" is tested as "/x/userSelect" and passes as a
		// Select page.
		int nIndex = strURI.lastIndexOf(".");
		String strTemp = strURI;
		if (nIndex > 0) {
			strTemp = strTemp.substring(0, nIndex);
		}
		if (strTemp.endsWith("Select") || strTemp.endsWith("Frame")) {
			return true;
		}

		for (String m : no_validation_modules) {
			if (m.indexOf("*") < 0) {
				// A module entry without "*" is a path prefix, while a url entry without "*" must
				// equal the whole path.
				if (strURI.startsWith(m)) {
					return true;
				}
			} else {
				String regx = m.replaceAll("\\*", ".+");
				boolean bl = strURI.matches("^" + regx + "$");
				if (bl) {
					return true;
				}
			}
		}

		for (String e : no_validation_urls) {
			if (e.indexOf("*") < 0) {
				if (strURI.equals(e)) {
					return true;
				}
			} else {
				String regx = e.replaceAll("\\*", ".+");
				boolean bl = strURI.matches("^" + regx + "$");
				if (bl) {
					return true;
				}
			}
		}
		return false;
	}

}
