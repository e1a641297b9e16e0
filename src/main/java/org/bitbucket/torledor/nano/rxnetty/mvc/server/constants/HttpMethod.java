/*
 * Lists the verbs a route mapping can name; toString gives the mixed-case label and fromString
 * reverses it.
 */
package org.bitbucket.torledor.nano.rxnetty.mvc.server.constants;

import org.apache.commons.lang.StringUtils;

import rx.Observable;

public enum HttpMethod {
	GET("Get"),
	POST("Post"),
	PUT("Put"),
	DELETE("Delete");
	private String value;

	private HttpMethod(String name) {
		value = name;
	}

	@Override
	public String toString() {
		return value;
	}

	/**
	 * Matching ignores case, so "GET" gives GET; an unknown verb such as "PATCH", or null, gives
	 * null.
	 */
	public static HttpMethod fromString(String arg) {
		return Observable.from(HttpMethod.values())
				.takeFirst(ct -> StringUtils.equalsIgnoreCase(arg, ct.toString()))
				.toBlocking().firstOrDefault(null);
	}
}
