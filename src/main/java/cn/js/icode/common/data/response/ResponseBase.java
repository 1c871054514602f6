/*
 * Carries the numeric statusCode field of a JSON reply.
 */
package cn.js.icode.common.data.response;

public class ResponseBase {
	private int statusCode;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int argStatusCode) {
		statusCode = argStatusCode;
	}
}
