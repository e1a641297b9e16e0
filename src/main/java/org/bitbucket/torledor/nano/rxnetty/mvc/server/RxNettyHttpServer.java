/*
 * Builds, starts and stops an RxNetty HTTP server from ServerProperties, two Netty event loop
 * groups and one request handler. The constructor only validates and stores these. init creates
 * the server on the configured port, applies wire logging and socket options, and calls the
 * configure hook. It then wraps the handler in the sorted interceptor chain and starts listening.
 * dispose stops the server and runs both as the container destroy callback and from a JVM shutdown
 * hook that init registers.
 */
package org.bitbucket.torledor.nano.rxnetty.mvc.server;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.reactivex.netty.protocol.http.server.HttpServer;
import io.reactivex.netty.protocol.http.server.HttpServerInterceptorChain;
import io.reactivex.netty.protocol.http.server.RequestHandler;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.Validate;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.interceptors.OrderedInterceptorWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

/**
 * Rx netty based Http Server.
 */
public class RxNettyHttpServer {

    private static final Logger logger = LoggerFactory.getLogger(RxNettyHttpServer.class);

    private final ServerProperties config;

    /**
     * This is null until init runs, and each builder call there replaces it with the newly
     * returned server.
     */
    private HttpServer<ByteBuf, ByteBuf> server;

    private final RequestHandler<ByteBuf, ByteBuf> requestHandler;

    /**
     * This may be null; the getter then substitutes an empty list.
     */
    private List<OrderedInterceptorWrapper> orderedInterceptorWrappers;

    private final EventLoopGroup serverEventLoopGroup;

    private final EventLoopGroup clientEventGroup;

    public RxNettyHttpServer(final EventLoopGroup serverEventLoopGroup, final EventLoopGroup clientEventGroup,
            final RequestHandler<ByteBuf, ByteBuf> requestHandler, final ServerProperties config) {
        // All four arguments are required, and Validate throws IllegalArgumentException on the
        // first null before any field is set.
        Validate.notNull(serverEventLoopGroup, "Server parent EventLoopGroup must not be null");
        Validate.notNull(clientEventGroup, "Server's Client EventLoopGroup must not be null");
        Validate.notNull(requestHandler, "Server RequestHandler must not be null");
        Validate.notNull(config, "Server configuration must not be null");
        this.serverEventLoopGroup = serverEventLoopGroup;
        this.clientEventGroup = clientEventGroup;
        this.requestHandler = requestHandler;
        this.config = config;
    }

    /**
     * @return the server
     */
    public HttpServer<ByteBuf, ByteBuf> getServer() {
        return server;
    }

    /**
     * @return the config
     */
    public ServerProperties getConfig() {
        return config;
    }

    /**
     * @return the orderedInterceptorWrappers
     */
    public List<OrderedInterceptorWrapper> getOrderedInterceptorWrappers() {
        // Replaces a null list, including one passed to the setter, with an empty list, so init
        // can always stream it.
        if (this.orderedInterceptorWrappers == null) {
            this.orderedInterceptorWrappers = new ArrayList<OrderedInterceptorWrapper>(0);
        }
        return orderedInterceptorWrappers;
    }

    /**
     * @param orderedInterceptorWrappers the orderedInterceptorWrappers to set
     */
    public void setOrderedInterceptorWrappers(List<OrderedInterceptorWrapper> orderedInterceptorWrappers) {
        this.orderedInterceptorWrappers = orderedInterceptorWrappers;
    }

    @SuppressWarnings("unchecked")
    @PostConstruct
    public final void init() {
        this.server = HttpServer.newServer(
                config.getPort(),
                serverEventLoopGroup,
                clientEventGroup,
                NioServerSocketChannel.class);
        if (config.isWireLoggingEnabled()) {
            // enableWireLogging returns a new server, so the result is reassigned; the level from
            // ServerProperties is used only here.
            this.server = this.server.enableWireLogging(HttpServer.class.getCanonicalName(), config.getLogLevel());
        }
        // TCP_NODELAY goes to both the listening channel and the accepted channels. SO_BACKLOG
        // goes only to the listener, and SO_KEEPALIVE only to accepted channels. Each call returns
        // a new server, which is kept.
        this.server = this.server.channelOption(ChannelOption.TCP_NODELAY, config.isTcpNoDelay())
                .channelOption(ChannelOption.SO_BACKLOG, config.getServerBackLog())
                .clientChannelOption(ChannelOption.TCP_NODELAY, config.isTcpNoDelay())
                .clientChannelOption(ChannelOption.SO_KEEPALIVE, config.isKeepAlive());
        // allows additional non-default config of this server as needed
        configure(this.server);
        // Wrappers are sorted in their natural order and folded onto startRaw, so the first in
        // sort order is appended first. reduce with a seed emits that seed even for an empty list,
        // so with no interceptors the chain is a bare startRaw.
        final HttpServerInterceptorChain interceptorChain = 
                Observable.from(getOrderedInterceptorWrappers()).sorted()
                .reduce(HttpServerInterceptorChain.startRaw(),
                        (HttpServerInterceptorChain acc, OrderedInterceptorWrapper c) -> {
                    return acc.next(c);
                })
                .toBlocking().firstOrDefault(HttpServerInterceptorChain.startRaw());
        // end closes the chain with the request handler, and start binds the port. The shutdown
        // hook below is registered only after start returns.
        server.start(interceptorChain.end(this.requestHandler));
        // add thread to ensure dispose is run on shutdown
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                // Because dispose is synchronized, this hook and the container's destroy call
                // never overlap.
                RxNettyHttpServer.this.dispose();
            }

        }));
        logger.info(
                "{} successfully started on port: {}",
                RxNettyHttpServer.class.getSimpleName(), config.getPort());
    }

    /**
     * Hook to allow additional configuration of 
     * this Server instance as needed.
     */
    public void configure(final HttpServer<ByteBuf, ByteBuf> inHttpServer) {
    }

    /**
     * Stops the server.
     */
    @PreDestroy
    public synchronized void dispose() {
        // Every failure is caught and logged, so neither the hook nor the destroy callback throws.
        // This includes the null server left when init never ran.
        try {
            server.shutdown();
            logger.info("{} successfully issued shutdown", RxNettyHttpServer.class
                    .getSimpleName());
            // awaitShutdown blocks the calling thread until the server stops, and that thread may
            // be the shutdown hook. The flag defaults to false, and then dispose returns right
            // after issuing shutdown.
            if (getConfig().isAwaitShutdown()) {
                logger.trace("{} awaiting server shutdown", RxNettyHttpServer.class.getSimpleName());
                server.awaitShutdown();
                logger.trace("{} server shutdown notification received", RxNettyHttpServer.class.getSimpleName());
            } else {
                logger.warn("{} will not await for server shutdown per configuration", RxNettyHttpServer.class.getSimpleName());
            }
        } catch (Throwable t) {
            logger.error("Error stopping server (running on {})", getConfig().getPort());
        }
    }

    /**
     * @return the serverEventLoopGroup
     */
    public EventLoopGroup getServerEventLoopGroup() {
        return serverEventLoopGroup;
    }

    /**
     * @return the clientEventGroup
     */
    public EventLoopGroup getClientEventGroup() {
        return clientEventGroup;
    }
}
