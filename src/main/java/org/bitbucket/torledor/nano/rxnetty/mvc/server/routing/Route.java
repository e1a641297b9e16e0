package org.bitbucket.torledor.nano.rxnetty.mvc.server.routing;

import io.netty.buffer.ByteBuf;
import io.reactivex.netty.protocol.http.server.HttpServerResponse;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bitbucket.torledor.nano.rxnetty.mvc.server.model.WebRequest;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.model.WebResponse;

import rx.Observable;

/**
 * Routing Model Interface definition. Takes a WebRequest and RequestModel to 
 * produce a Response
 * 
 *
 * @param <I>
 * @param <O>
 */
@FunctionalInterface
public interface Route<I, O> {

	
	/**
	 * 
	 * Exposed functional interface method to handle this routing. 
	 * Parameters represent every possible single element available to a Control Handler during
	 * route handling.
	 * 
	 * @param webRequest
	 * @param routeHeaders
	 * @param routeParameters
	 * @param routePathVariables
	 * @param httpServerResponse
	 * 
	 * @return
	 */
	Observable<WebResponse<O>> handle(WebRequest<I> webRequest, 
										Map<String,Optional<String>> routeHeaders,
										Map<String, List<String>> routeParameters, 
										Map<String, String> routePathVariables,
										HttpServerResponse<ByteBuf> httpServerResponse);	
}
