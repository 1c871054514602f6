/*
 * Renders two visit tags through Beetl with a request bound in, against the local permission
 * service. Only the body of a url the user may visit should appear.
 */
package cn.js.icode.tag;

import static org.junit.Assert.assertEquals;

import cn.js.icode.spring.filter.PermissionFilterTest;

import com.sun.net.httpserver.HttpServer;

import javax.servlet.http.HttpServletRequest;

import org.beetl.core.Configuration;
import org.beetl.core.GroupTemplate;
import org.beetl.core.Template;
import org.beetl.core.resource.StringTemplateResourceLoader;
import org.junit.Test;

public class VisitTagTest {
	private static final String PAGE = "<#visit url=\"/user/list.do\">users</#visit><#visit url=\"/role/list.do\">roles</#visit>";

	private String render(GroupTemplate argGroup, HttpServletRequest argRequest) {
		// With StringTemplateResourceLoader, the key given to getTemplate is the template source
		// itself.
		Template t = argGroup.getTemplate(PAGE);
		t.binding("request", argRequest);
		return t.render();
	}

	@Test
	public void showsPermittedBodies() throws Exception {
		GroupTemplate group = new GroupTemplate(new StringTemplateResourceLoader(), Configuration.defaultConfiguration());
		HttpServer console = PermissionFilterTest.startConsole();
		try {
			// USER_1 may visit only /user/list.do, so just the first body shows. Without a cookie,
			// neither body shows.
			assertEquals("users", render(group, PermissionFilterTest.request(console, "/index.do", PermissionFilterTest.USER_1)));
			assertEquals("", render(group, PermissionFilterTest.request(console, "/index.do", null)));
		} finally {
			console.stop(0);
		}
	}
}
