/*
 * Fallback for requests that no mapping accepts, whether by path or by method: it only sets status
 * 404 and returns an empty Observable, so no body is written.
 */
package org.bitbucket.torledor.nano.rxnetty.mvc.server;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.reactivex.netty.protocol.http.server.HttpServerRequest;
import io.reactivex.netty.protocol.http.server.HttpServerResponse;
import io.reactivex.netty.protocol.http.server.RequestHandler;

import rx.Observable;

/**
 * Answers 404 Not Found with no body, for requests that no RoutingMapping supports.
 */
public class ResourceNotFoundRequestHandlerImpl implements RequestHandler<ByteBuf, ByteBuf> {

    @Override
    public Observable<Void> handle(final HttpServerRequest<ByteBuf> request, final HttpServerResponse<ByteBuf> response) {
        response.setStatus(HttpResponseStatus.NOT_FOUND);
        // Completing without emitting anything leaves the response with its status and headers
        // only.
        return Observable.empty();
    }
}
