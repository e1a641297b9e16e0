/*
 * Wires the embedded RxNetty HTTP server as Spring beans; it is active unless the enabled property
 * is set to something other than true. The translator, message converter, exception handler,
 * dispatcher and server properties have defaults that step aside when the application defines its
 * own bean. Every Route bean becomes a RoutingMapping, and the mappings feed the request handler.
 * The handler, two separate event loop groups and the properties then build the server, which also
 * receives every interceptor wrapper bean in the context.
 */
package org.bitbucket.torledor.nano.rxnetty.mvc.server.spring;

import io.netty.buffer.ByteBuf;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.reactivex.netty.protocol.http.server.RequestHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.bitbucket.torledor.nano.rxnetty.mvc.server.ClientEventLoopGroupScheduler;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.DefaultRoutingMappingBasedRequestHandlerImpl;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.RxNettyHttpServer;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.ServerProperties;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers.ExceptionResponseHandler;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers.ExceptionToMessageTranslator;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers.MessageConverter;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers.RouteDispatcher;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers.impl.DefaultExceptionResponseHandlerImpl;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers.impl.DefaultMessageConverterImpl;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers.impl.DefaultRouteDispatcherImpl;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.interceptors.OrderedInterceptorWrapper;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.routing.Route;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.routing.RoutingMapping;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.routing.RoutingUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

@Configuration
@ConditionalOnProperty(name = "org.bitbucket.torledor.nano.rxnetty.mvc.server.enabled", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties
@Order(Ordered.LOWEST_PRECEDENCE)
public class NanoRxNettyMvcServerConfiguration {

	/**
	 * Both event loop groups share the EventLoopGroup type, so these names, used both as bean
	 * names and as qualifiers, are what keep the server group and the client group apart.
	 */
	public static final String SERVER_EVENT_LOOP_GROUP_BEAN_NAME = "NanoRxNettyMvcServerConfiguration_serverEventLoopGroup";
	public static final String CLIENT_EVENT_LOOP_GROUP_BEAN_NAME = "NanoRxNettyMvcServerConfiguration_clientEventLoopGroup";

	static {
		// Checked only when the JVM runs with assertions enabled; equal names would defeat the
		// qualifiers below.
		assert !(SERVER_EVENT_LOOP_GROUP_BEAN_NAME).equalsIgnoreCase(CLIENT_EVENT_LOOP_GROUP_BEAN_NAME) : "Server and Client EventLoopGroup bean name must be distinct";
	}
	
	@Autowired
	private ApplicationContext springContext;

	/**
	 * Each default below is created only when no bean of that interface type exists, so an
	 * application bean replaces it.
	 */
	@Bean
	@ConditionalOnMissingBean(ExceptionToMessageTranslator.class)
	public ExceptionToMessageTranslator<Object> exceptionToMessageTranslatorBean() {
		return new DefaultExceptionResponseHandlerImpl.DefaultExceptionToMessageTranslator();
	}

	@Bean
	@ConditionalOnMissingBean(MessageConverter.class)
	public MessageConverter messageConverterBean() {
		return new DefaultMessageConverterImpl();
	}

	@Bean
	@ConditionalOnMissingBean(ExceptionResponseHandler.class)
	public ExceptionResponseHandler exceptionResponseHandlerBean(ExceptionToMessageTranslator<Object> exceptionToMessageTranslator, MessageConverter messageConverter) {
		return new DefaultExceptionResponseHandlerImpl(exceptionToMessageTranslator, messageConverter);
	}

	@Bean
	@ConditionalOnMissingBean(RouteDispatcher.class)
	public RouteDispatcher routeInvokerBean(MessageConverter messageConverter) {
		return new DefaultRouteDispatcherImpl(messageConverter);
	}

	/**
	 * Turning the auto route mapping property off skips this bean, so some other
	 * Set<RoutingMapping> bean must then exist for the request handler.
	 */
	@Bean
	@ConditionalOnProperty(name = "org.bitbucket.torledor.nano.rxnetty.mvc.server.auto.route.mapping", havingValue = "true", matchIfMissing = true)
	public Set<RoutingMapping> routingMappingsBean(List<Route<?, ?>> routes) {
		return routes.stream().map(RoutingUtils::routeMapping).collect(Collectors.toSet());
	}

	@Bean
	public RequestHandler<ByteBuf, ByteBuf> requestHandlerBean(Set<RoutingMapping> routingMappings, RouteDispatcher routeDispatcher, ExceptionResponseHandler exceptionResponseHandler) {
		// Copying into a TreeSet orders the mappings by their natural ordering, so the elements
		// must be comparable, and two mappings that compare as equal keep only one.
		return new DefaultRoutingMappingBasedRequestHandlerImpl(new TreeSet<>(routingMappings), routeDispatcher, exceptionResponseHandler);
	}

	@Bean
	@ConditionalOnMissingBean(ServerProperties.class)
	public ServerProperties serverPropertiesBean() {
		return new ServerProperties();
	}

	@Bean
	public RxNettyHttpServer rxNettyServerBean(@Qualifier(SERVER_EVENT_LOOP_GROUP_BEAN_NAME) EventLoopGroup serverEventLoopGroup, @Qualifier(CLIENT_EVENT_LOOP_GROUP_BEAN_NAME) EventLoopGroup clientEventLoopGroup, RequestHandler<ByteBuf, ByteBuf> requestHandler, ServerProperties serverProperties) {
		RxNettyHttpServer server = new RxNettyHttpServer(serverEventLoopGroup, clientEventLoopGroup, requestHandler, serverProperties);
		// Interceptor wrappers are looked up directly in the context instead of being injected;
		// when there are none, the server gets an empty list.
		if (springContext != null) {
			Map<String, OrderedInterceptorWrapper> interceptors = springContext.getBeansOfType(OrderedInterceptorWrapper.class);
			if (interceptors != null) {
				server.setOrderedInterceptorWrappers(interceptors.values().stream().collect(Collectors.toList()));
			}
		}
		return server;
	}

	@Bean
	@ConditionalOnBean({ ServerProperties.class, RxNettyHttpServer.class })
	public ClientEventLoopGroupScheduler delegatingEventLoopGroupSchedulerBean(@Qualifier(CLIENT_EVENT_LOOP_GROUP_BEAN_NAME) EventLoopGroup clientEventLoopGroup, ServerProperties serverProperties) {
		if (serverProperties.isExposeClientEventLoopGroupAsSchedulerBean()) {
			return new ClientEventLoopGroupScheduler(clientEventLoopGroup);
		}
		return null;
	}

	@Bean(SERVER_EVENT_LOOP_GROUP_BEAN_NAME)
	public EventLoopGroup serverEventLoopGroupBean(ServerProperties serverProperties) {
		// Server-side and client-side work get separate groups, each sized by its own thread count
		// from the properties.
		return new NioEventLoopGroup(serverProperties.getServerThreads());
	}

	@Bean(CLIENT_EVENT_LOOP_GROUP_BEAN_NAME)
	public EventLoopGroup clientEventLoopGroupBean(ServerProperties serverProperties) {
		return new NioEventLoopGroup(serverProperties.getClientThreads());
	}

}
