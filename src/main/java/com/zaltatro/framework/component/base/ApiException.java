package com.zaltatro.framework.component.base;

/**
 * A failed call to the server: code is the HTTP status or the server's error code, 0 when no answer came
 * (no network, unknown host, time-out).
 */
public class ApiException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int code;

	public ApiException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public static ApiException wrap(Exception e) {
		return e instanceof ApiException ? (ApiException) e : new ApiException(0, e.getMessage(), e);
	}

	public static ApiException fromException(Exception e) {
		return wrap(e);
	}

	public static ApiException fromResponseCode(int code) {
		return new ApiException(code, "response code " + code, null);
	}

	public int getCode() {
		return code;
	}

	public int getStatusCode() {
		return code;
	}
}
