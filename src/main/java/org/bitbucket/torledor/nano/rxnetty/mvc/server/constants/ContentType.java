/*
 * Maps each supported content kind to its media type string, which toString returns and fromString
 * matches back case-insensitively.
 */
package org.bitbucket.torledor.nano.rxnetty.mvc.server.constants;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

import rx.Observable;

/***
 * Defined Content Types's
 *
 */
public enum ContentType {
	JSON("application/json"),
	XML("application/xml");
	private String value;

	private ContentType(String value) {
		Validate.isTrue(StringUtils.isNotBlank(value), "Invalid content-type value");
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	/**
	 * Scans values in declaration order and returns null for no match or null input, e.g.
	 * "APPLICATION/XML" gives XML and "text/plain" gives null.
	 */
	public static ContentType fromString(String arg) {
		return Observable.from(ContentType.values())
				.takeFirst(ct -> StringUtils.equalsIgnoreCase(arg, ct.toString()))
				.toBlocking().firstOrDefault(null);
	}
}
