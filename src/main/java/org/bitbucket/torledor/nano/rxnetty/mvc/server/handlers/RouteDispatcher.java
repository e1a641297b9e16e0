package org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers;

import io.netty.buffer.ByteBuf;
import io.reactivex.netty.protocol.http.server.HttpServerRequest;
import io.reactivex.netty.protocol.http.server.HttpServerResponse;

import org.bitbucket.torledor.nano.rxnetty.mvc.server.routing.RoutingMapping;

import rx.Observable;

/***
 * Interface to define composite method for invoking all stages of API processing
 *  separating web-requests
 */
public interface RouteDispatcher {
	/***
	 * This method should be used by API core to invoke processing of any web-request 
	 * @param routingMapping - {@link RoutingMapping}
	 * @param request - {@link HttpServerRequest}
	 * @param response - {@link HttpServerResponse}
	 * @return
	 */
	public Observable<Void> dispatch( final RoutingMapping routingMapping, final HttpServerRequest<ByteBuf> request, final HttpServerResponse<ByteBuf> response) ;
	
}
