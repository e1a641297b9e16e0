package org.bitbucket.torledor.nano.rxnetty.mvc.server.model;

import io.netty.buffer.ByteBuf;
import io.reactivex.netty.protocol.http.server.HttpServerRequest;

import java.util.Optional;

import org.apache.commons.lang.Validate;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.constants.ContentType;

/**
 * Web request model: the incoming request, its content and accept types, and the body parsed
 * into the route's model.
 *
 * @param <T>
 */
public class WebRequest<T> {

	private final HttpServerRequest<ByteBuf> httpServerRequest;

	private T body;

	public WebRequest(HttpServerRequest<ByteBuf> httpServerRequest) {

		Validate.notNull(httpServerRequest, "HttpServerRequest object must not be null");

		this.httpServerRequest = httpServerRequest;
	}

	public HttpServerRequest<ByteBuf> getHttpServerRequest() {
		return httpServerRequest;
	}

	public T getBody() {
		return body;
	}

	/**
	 * Takes an Object, so the dispatcher can set the parsed model on a WebRequest of any type.
	 */
	@SuppressWarnings("unchecked")
	public void setBody(Object body) {
		this.body = (T) body;
	}

	/**
	 * @return the type named by Content-Type, JSON when absent or unknown
	 */
	public ContentType getRequestContentType() {
		return contentType("Content-Type");
	}

	/**
	 * @return the type named by Accept, JSON when absent or unknown
	 */
	public ContentType getResponseAcceptType() {
		return contentType("Accept");
	}

	private ContentType contentType(String headerName) {
		return Optional.ofNullable(ContentType.fromString(httpServerRequest.getHeader(headerName)))
				.orElse(ContentType.JSON);
	}
}
