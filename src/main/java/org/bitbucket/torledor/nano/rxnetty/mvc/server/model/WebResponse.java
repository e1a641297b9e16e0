/*
 * Pairs a handler's result payload with the RxNetty HttpServerResponse it is written to; the
 * one-argument constructor leaves the payload null for responses without a body, while the
 * two-argument constructor rejects a null payload or response.
 */
package org.bitbucket.torledor.nano.rxnetty.mvc.server.model;

import io.netty.buffer.ByteBuf;
import io.reactivex.netty.protocol.http.server.HttpServerResponse;

import org.apache.commons.lang.Validate;

/**
 * Web response model
 * 
 *
 * @param <T>
 */
public class WebResponse<T> {

	
	/**
	 * Null only when built through the response-only constructor, so callers of getResponse must
	 * handle null.
	 */
	private final T response;
	
	private final HttpServerResponse<ByteBuf> httpServerResponse;
	
	
	
	public WebResponse(
			HttpServerResponse<ByteBuf> httpServerResponse) {
		
		Validate.notNull(httpServerResponse, "HttpServerResponse object must not be null");
		
		this.response = null;
		this.httpServerResponse = httpServerResponse;
	}
	

	public WebResponse(T response,
						HttpServerResponse<ByteBuf> httpServerResponse) {
		
		Validate.notNull(response, "Response object must not be null");		
		Validate.notNull(httpServerResponse, "HttpServerResponse object must not be null");
		
		this.response = response;
		this.httpServerResponse = httpServerResponse;		
	}

	public T getResponse() {
		return response;
	}
	

	public HttpServerResponse<ByteBuf> getHttpServerResponse() {
		return httpServerResponse;
	}
}
