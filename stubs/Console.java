/*
 * Stand-in for the console's permission service, not the console itself. It answers a POST to
 * /restful/permission/canVisit (form fields userId and url) with {"statusCode":100} when
 * stubs/permissions.properties (userId=url,url) lists that url for that user, else {"statusCode":403}.
 * Run from the project folder: java stubs/Console.java [port], port 8081 by default.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Console {
	public static void main(String[] args) throws Exception {
		Properties permissions = new Properties();
		try (InputStream in = new FileInputStream("stubs/permissions.properties")) {
			permissions.load(in);
		}
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/restful/permission/canVisit", argExchange -> {
			Map<String, String> form = new HashMap<>();
			String body = new String(argExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			String urls = permissions.getProperty(String.valueOf(form.get("userId")), "");
			boolean allowed = Arrays.asList(urls.trim().split("\\s*,\\s*")).contains(form.get("url"));
			byte[] answer = ("{\"statusCode\":" + (allowed ? 100 : 403) + "}").getBytes(StandardCharsets.UTF_8);
			argExchange.getResponseHeaders().set("Content-Type", "application/json");
			argExchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = argExchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		System.out.println("Permission stand-in on port " + port);
	}
}
