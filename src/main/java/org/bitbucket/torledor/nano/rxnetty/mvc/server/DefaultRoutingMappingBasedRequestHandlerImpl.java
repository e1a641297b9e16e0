/*
 * Routes each HTTP request to the first RoutingMapping that accepts its decoded path and method,
 * and hands it to the RouteDispatcher. When no mapping matches, a not-found handler writes the
 * response instead. Errors raised while dispatching or answering go to the
 * ExceptionResponseHandler, which produces the final response. All three collaborators are fixed
 * at construction.
 */
package org.bitbucket.torledor.nano.rxnetty.mvc.server;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.HttpMethod;
import io.reactivex.netty.protocol.http.server.HttpServerRequest;
import io.reactivex.netty.protocol.http.server.HttpServerResponse;
import io.reactivex.netty.protocol.http.server.RequestHandler;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;

import org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers.ExceptionResponseHandler;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers.RouteDispatcher;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.routing.RoutingMapping;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.routing.RoutingUtils;

import rx.Observable;
import rx.functions.Func1;

/**
 * Request Handler holding the list of known RoutingMappings.
 *
 * Delegates to a particular route mapping based on request details,
 * or responds with not found when no mapping supports the request.
 */
public final class DefaultRoutingMappingBasedRequestHandlerImpl implements RequestHandler<ByteBuf, ByteBuf> {

    /**
     * The caller's sorted order sets precedence: when several mappings accept a request, the
     * earliest one wins.
     */
    private final Set<RoutingMapping> routingMappings;

    private final RequestHandler<ByteBuf, ByteBuf> NOT_FOUND_HANDLER = new ResourceNotFoundRequestHandlerImpl();

    private final RouteDispatcher routeDispatcher;

    private final ExceptionResponseHandler exceptionResponseHandler;

    public DefaultRoutingMappingBasedRequestHandlerImpl(SortedSet<RoutingMapping> routingMappings,
            RouteDispatcher routeDispatcher, ExceptionResponseHandler exceptionResponseHandler) {
        // A null collaborator is rejected with IllegalStateException here, so handle never meets a
        // missing one.
        this.routingMappings = Optional.ofNullable(routingMappings)
            .orElseThrow(() -> new IllegalStateException("List of RoutingMapping must not be null"));
        this.routeDispatcher = Optional.ofNullable(routeDispatcher)
            .orElseThrow(() -> new IllegalStateException("RouteDispatcher must not be null"));
        this.exceptionResponseHandler = Optional.ofNullable(exceptionResponseHandler)
            .orElseThrow(() -> new IllegalStateException("RouteInvoker must not be null"));
    }

    @Override
    public Observable<Void> handle(final HttpServerRequest<ByteBuf> request, final HttpServerResponse<ByteBuf> response) {
        final String uri = request.getDecodedPath();
        final HttpMethod inMethod = request.getHttpMethod();
        // The chain is lazy and runs only on subscription. takeFirst emits at most one mapping,
        // and single turns the no-match case into an error. onErrorReturn converts that error to
        // an empty Optional, so an error thrown by supports or by the method conversion also ends
        // as not found. Only errors raised from flatMap onward reach the exception handler.
        return Observable.from(routingMappings)
            .takeFirst(matcher -> matcher.supports(uri, RoutingUtils.convert(inMethod)))
            .single()
            .map(mapping -> Optional.ofNullable(mapping))
            .onErrorReturn(error -> Optional.empty() /*in case request not supported by any handler - return an empty Optional which will trigger NOT FOUND response*/)
            .flatMap(doDispatch(request, response))
            .onErrorResumeNext(error -> getExceptionResponseHandler().handle(error, request, response));
    }

    public Set<RoutingMapping> getRoutingMappings() {
        // Callers get a read-only view, so the routing set cannot be changed through this getter.
        return Collections.unmodifiableSet(routingMappings);
    }

    public RouteDispatcher getRouteDispatcher() {
        return routeDispatcher;
    }

    public ExceptionResponseHandler getExceptionResponseHandler() {
        return exceptionResponseHandler;
    }

    private Func1<? super Optional<RoutingMapping>, ? extends Observable<Void>> doDispatch(
            final HttpServerRequest<ByteBuf> request, final HttpServerResponse<ByteBuf> response) {
        return mapping -> {
            // An empty Optional means no mapping matched, so the per-instance not-found handler
            // answers the request.
            return mapping.isPresent() ? getRouteDispatcher().dispatch(mapping.get(), request, response) : NOT_FOUND_HANDLER
                .handle(request, response);
        };
    }

}
