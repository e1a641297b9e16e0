/*
 * Runs one request through its route: dispatch wraps the request in a WebRequest, reads and parses
 * the body for POST and PUT when the mapping names a model type, calls the route's handler with
 * headers, parameters and path variables taken by RoutingUtils from the mapping, and keeps the
 * first non-null WebResponse. processResponse then turns that response into text, as-is for a
 * String or via the converter for the Accept type, and writes it as UTF-8; blank text gives 204.
 * The same WebRequest instance carries the parsed body to the route and the Accept type to the
 * response step.
 */
package org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers.impl;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.reactivex.netty.protocol.http.server.HttpServerRequest;
import io.reactivex.netty.protocol.http.server.HttpServerResponse;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers.MessageConverter;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers.RouteDispatcher;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.model.WebRequest;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.model.WebResponse;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.routing.RoutingMapping;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.routing.RoutingUtils;

import rx.Observable;

/**
 * 
 * Cool abstraction for invoking all stages of API processing ) 
 * @see RoutingUtils
 */
public class DefaultRouteDispatcherImpl implements RouteDispatcher {
	/**
	 * Used when the request content emits nothing, and in place of a null route response.
	 */
	private final static String EMPTY_STRING = "";
	/**{@link MessageConverter} implementation to be used
	 */
	private final MessageConverter converter;

	public DefaultRouteDispatcherImpl(MessageConverter converter) {
		Validate.notNull(converter, "MessageConverter must not be null");
		this.converter = converter;
	}
	
	/* (non-Javadoc)
	 * @see org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers.RouteDispatcher#dispatch(org.bitbucket.torledor.nano.rxnetty.mvc.server.routing.RoutingMapping, io.reactivex.netty.protocol.http.server.HttpServerRequest, io.reactivex.netty.protocol.http.server.HttpServerResponse)
	 */
	@Override
	public final Observable<Void> dispatch( final RoutingMapping routingMapping, final HttpServerRequest<ByteBuf> request, final HttpServerResponse<ByteBuf> response) {
		Validate.notNull(routingMapping, "RoutingMapping to be invoked must not be null");
		WebRequest<? extends Object> webRequest = new WebRequest<>(request);
		// If the route emits nothing or only nulls, takeFirst completes empty and this method
		// writes nothing.
		Observable<WebResponse<?>> webResponses = Observable.just(webRequest)
				.flatMap(wreq ->updateRequestWithBodyIfAvailable(routingMapping, wreq))
				.flatMap(wreq ->routingMapping.getRoute()
						.handle(wreq, 
								RoutingUtils.routeHeaders(routingMapping, request), 
								RoutingUtils.routeParameters(routingMapping, request), 
								RoutingUtils.routePathVariables(routingMapping, request), 
								response))
				.takeFirst(webResponse-> webResponse!= null);

		return webResponses.flatMap(webResponse->processResponse(webRequest, webResponse, response));
	}
	
	private Observable<WebRequest<? extends Object>> updateRequestWithBodyIfAvailable( final RoutingMapping routingMapping,
			WebRequest<? extends Object> wreq) {
		final HttpServerRequest<ByteBuf> request = wreq.getHttpServerRequest();
		// Only POST and PUT are read, and only when the model type is set and is not Void; for
		// other requests the content is never subscribed.
		if ((HttpMethod.POST.equals(request.getHttpMethod()) 
				|| HttpMethod.PUT.equals(request.getHttpMethod())) 
				&& (routingMapping.getRequestModelType() != null && !Void.class.isAssignableFrom(routingMapping.getRequestModelType()))) {
			// Deferred so the content is subscribed only when this stage runs. The bytes of all
			// chunks are joined and then decoded as UTF-8, so a character split across two chunks
			// stays whole, e.g. "{\"a\"" and ":1}" become "{\"a\":1}".
			return Observable.defer(()->request.getContent())
					.map(content->ByteBufUtil.getBytes(content))
					.reduce(ArrayUtils.EMPTY_BYTE_ARRAY, (acc,value)-> ArrayUtils.addAll(acc, value))
					.map(bytes->new String(bytes, StandardCharsets.UTF_8))
					.firstOrDefault(EMPTY_STRING)
					.map(strRequestContent->{
						// A blank body leaves the request body unset; a content type other than
						// JSON or XML parses nothing and sets the body to null.
						if (StringUtils.isNotBlank(strRequestContent)) {
							Object req = null;
							switch (wreq.getRequestContentType()) {
							case JSON:
								req = converter.parseJsonContent(strRequestContent, routingMapping.getRequestModelType());
								break;
							case XML:
								req = converter.parseXmlContent(strRequestContent, routingMapping.getRequestModelType());
								break;
							default:
								break;
							}
							wreq.setBody(req);
						}
						return wreq;
					});
		}else{
			return Observable.just(wreq);
		}
	}

	/**
	 * Protected so a subclass can change how the response is written.
	 */
	protected Observable<Void> processResponse(WebRequest<? extends Object> webRequest,
			WebResponse<? extends Object> webResponse, HttpServerResponse<ByteBuf> response) { 
		 // The response text is encoded as UTF-8, as the request body is decoded.
		 // The text is made before the write begins, so a 204 status set on the way goes out.
		 return getResponseAsString(webRequest, webResponse)
				.flatMap(value -> response.writeBytes(Observable.just(value.getBytes(StandardCharsets.UTF_8))));
	}

	protected Observable<String> getResponseAsString(WebRequest<? extends Object> webRequest,
			WebResponse<? extends Object> webResponse) {
		// A null route response becomes the empty string, which the String branch passes through
		// and the blank check turns into 204.
		Object response = Optional.ofNullable(webResponse.getResponse())
							.map(r->(Object)r)
							.orElse(EMPTY_STRING);
		return Observable.just(response)
				.map(r->{
					String result = null;
					// Strings are written unchanged whatever the Accept type, e.g. a route
					// returning ok sends ok, not the JSON string "ok".
					if (String.class.isAssignableFrom(response.getClass())) {
						result = (String) r;
					} else {
						switch (webRequest.getResponseAcceptType()) {
						case JSON:
							result = converter.processJsonResponse(webResponse.getResponse());
							break;
						case XML:
							result = converter.processXmlResponse(webResponse.getResponse());
							break;
						default:
							break;
						}
					}
					// Blank output, including a null or empty route response, sets 204 No Content
					// with an empty body.
					if(StringUtils.isBlank(result)){
						webResponse.getHttpServerResponse().setStatus(HttpResponseStatus.NO_CONTENT);
					}
					// defaultString turns a null result from the default branch into empty text.
					return StringUtils.defaultString(result);
				});
	}
}
