/*
 * Serves each *.do request by rendering the Beetl template at the same path, with .html in place
 * of the extension.
 */
package cn.js.icode.servlet;

import java.io.IOException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.beetl.ext.servlet.ServletGroupTemplate;

// renders the Beetl page of the same path: /user/list.do -> /user/list.html
@WebServlet(urlPatterns = "*.do")
public class PageServlet extends HttpServlet {
	@Override
	protected void service(HttpServletRequest argRequest, HttpServletResponse argResponse) throws IOException {
		String path = argRequest.getServletPath();
		// The content type is set before rendering, so the page output goes out as UTF-8.
		argResponse.setContentType("text/html;charset=UTF-8");
		// The *.do mapping ensures the servlet path has a dot, and only the last dot is cut.
		ServletGroupTemplate.instance().render(path.substring(0, path.lastIndexOf('.')) + ".html", argRequest, argResponse);
	}
}
