/*
 * Tests PermissionFilter against a local HTTP permission service on a free port. Mock requests
 * carry that port and an optional user cookie, and the helper reports whether the chain was
 * reached or where the filter redirected. The helpers are public static so VisitTagTest can reuse
 * them.
 */
package cn.js.icode.spring.filter;

import static org.junit.Assert.assertEquals;

import cn.js.icode.common.config.Constants;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Scanner;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class PermissionFilterTest {
	/**
	 * A URL-encoded cookie value that the assertions below show is granted /user/list.do.
	 */
	public static final String USER_1 = "%7B%22id%22%3A1%7D";

	// a permission service on 127.0.0.1 that lets user 1 visit /user/list.do alone
	public static HttpServer startConsole() throws IOException {
		// Port 0 lets the system pick a free port, which request reads back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/restful/permission/canVisit", argExchange -> {
			// With the \A delimiter, next returns the whole body as one token.
			String body = new Scanner(argExchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			// Only the exact form body userId=1&url=%2Fuser%2Flist.do gets 100. Any other user,
			// url or field order gets 403.
			byte[] answer = ("{\"statusCode\":" + (("userId=1&url=" + URLEncoder.encode("/user/list.do", "UTF-8")).equals(body) ? 100 : 403) + "}").getBytes("UTF-8");
			argExchange.sendResponseHeaders(200, answer.length);
			argExchange.getResponseBody().write(answer);
			argExchange.close();
		});
		server.start();
		return server;
	}

	public static MockHttpServletRequest request(HttpServer argConsole, String argUri, String argUser) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", argUri);
		// the container hands on the path normalized
		request.setServletPath(URI.create(argUri).normalize().getPath());
		// The service's port is exposed as the request's local port.
		request.setLocalPort(argConsole.getAddress().getPort());
		if (argUser != null) {
			request.setCookies(new Cookie(Constants.KEY_CURRENT_USER, argUser));
		}
		return request;
	}

	private String filter(PermissionFilter argFilter, HttpServer argConsole, String argUri, String argUser) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		MockFilterChain chain = new MockFilterChain();
		argFilter.doFilter(request(argConsole, argUri, argUser), response, chain);
		// MockFilterChain records a request only when doFilter is called on it, so non-null means
		// the filter let the request through.
		return chain.getRequest() != null ? "passed" : response.getRedirectedUrl();
	}

	@Test
	public void guardsEachRequest() throws Exception {
		PermissionFilter filter = new PermissionFilter();
		filter.init(new MockFilterConfig());
		HttpServer console = startConsole();
		assertEquals("/", filter(filter, console, "/user/list.do", null));
		assertEquals("passed", filter(filter, console, "/user/list.do", USER_1));
		assertEquals("/deniedPage.html", filter(filter, console, "/role/list.do", USER_1));
		assertEquals("passed", filter(filter, console, "/index.do", null));
		assertEquals("passed", filter(filter, console, "/public/help.do", null));
		assertEquals("passed", filter(filter, console, "/userSelect.do", null));
		// Normalized, this path becomes /role/list.do, which is not public, so an anonymous visit
		// is sent to /.
		assertEquals("/", filter(filter, console, "/public/../role/list.do", null));
		console.stop(0);
		// With the service stopped, the call fails and the filter denies the request rather than
		// passing it.
		assertEquals("/deniedPage.html", filter(filter, console, "/user/list.do", USER_1));
	}
}
