package org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers;

import io.netty.buffer.ByteBuf;
import io.reactivex.netty.protocol.http.server.HttpServerRequest;
import io.reactivex.netty.protocol.http.server.HttpServerResponse;

import rx.Observable;

/**
 * 
 * Interface to define how to write exception messages as http response 
 */
public interface ExceptionResponseHandler {
	/**
	 * This methods gets called from API core when there is an exception
	 * @param t - {@link Throwable} - generated exception
	 * @param request - {@link HttpServerRequest} from core API
	 * @param response - {@link HttpServerResponse} to write error
	 * @return
	 */
	public Observable<Void> handle(Throwable t, 
							HttpServerRequest<ByteBuf> request, 
							HttpServerResponse<ByteBuf> response);
}
