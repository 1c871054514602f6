/*
 * Sends one POST with a caller-given body and content type, then parses the reply body as a single
 * JSON object.
 */
package cn.js.icode.common.net.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {
	public JSONObject post(String argUrl, String argData, String argContentType) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(argUrl).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", argContentType);
		try (OutputStream out = conn.getOutputStream()) {
			// The body is always encoded as UTF-8, whatever charset argContentType names.
			out.write(argData.getBytes("UTF-8"));
		}
		// getInputStream throws IOException on an error status, so callers only get bodies of
		// successful replies.
		try (InputStream in = conn.getInputStream()) {
			return JSON.parseObject(in, JSONObject.class);
		}
	}
}
