/*
 * Each test starts its own server through TestServer with chosen properties or configuration
 * classes and closes it again, mostly with try-with-resources, so settings never carry over
 * between tests. They check that the server listens on the configured port and stops with the
 * context, and that it can be switched off. They also check that ambiguous mappings stop startup,
 * that explicit mapping beans and application beans take the place of the scanned routes and the
 * defaults, and that thread counts, the scheduler bean, wire logging and socket options follow
 * their properties.
 */
package org.bitbucket.torledor.nano.rxnetty.mvc.server;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelConfig;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.reactivex.netty.protocol.http.server.HttpServerResponse;

import java.net.ConnectException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bitbucket.torledor.nano.rxnetty.mvc.server.constants.HttpMethod;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers.ExceptionToMessageTranslator;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.model.WebRequest;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.model.WebResponse;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.routing.Route;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.routing.RoutingMapping;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.routing.impl.DefaultRoutingMappingImpl;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.spring.NanoRxNettyMvcServerConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import rx.Observable;
import rx.Scheduler;

/**
 * Servers started and stopped with their own settings and beans.
 */
class ServerLifecycleTest {

    @Test
    void startsOnThePortAndStopsWithTheContext() throws Exception {
        // With await-shutdown set, the ConnectException expected right after close checks that
        // closing the context has already shut the listener down.
        TestServer server = TestServer.start(TestServer.Routes.class, "nano-rxnetty-mvc-server.await-shutdown=true");
        assertThat(server.get("/items/1").statusCode()).isEqualTo(200);
        server.close();
        assertThatThrownBy(() -> server.get("/items/1")).isInstanceOf(ConnectException.class);
    }

    @Test
    void staysOffWhenDisabled() {
        // With the enabled property false the context still starts, but no RxNettyHttpServer bean
        // is created.
        try (TestServer server = TestServer.start(TestServer.Routes.class,
                "org.bitbucket.torledor.nano.rxnetty.mvc.server.enabled=false")) {
            assertThat(server.context.getBeansOfType(RxNettyHttpServer.class)).isEmpty();
        }
    }

    @Configuration
    @EnableAutoConfiguration
    @Import({ TestServer.ItemRoute.class, TwinRoute.class })
    static class Ambiguous {
    }

    /**
     * Same path as ItemRoute up to case with GET in common, so the two mappings compare as
     * ambiguous; extending ItemRoute reuses its handler, so only the annotation differs.
     */
    @org.bitbucket.torledor.nano.rxnetty.mvc.server.annotations.RouteMapping(path = "/ITEMS/{id}", methods = { HttpMethod.GET, HttpMethod.PUT })
    static class TwinRoute extends TestServer.ItemRoute {
    }

    @Test
    void refusesToStartWithAmbiguousMappings() {
        // The failure arises while the context starts and surfaces wrapped in other exceptions, so
        // the test matches the stack trace rather than the exception type.
        assertThatThrownBy(() -> TestServer.start(Ambiguous.class))
                .hasStackTraceContaining("Ambiguous RoutingMapping");
    }

    @Configuration
    @EnableAutoConfiguration
    static class Explicit {
        /**
         * The mappings come straight from a Set bean built with DefaultRoutingMappingImpl.mapping
         * rather than from RouteMapping annotations; the tests that use this class set
         * auto.route.mapping to false.
         */
        @Bean
        Set<RoutingMapping> routingMappings() {
            return Set.of(answering("/orders/{id}", "order "), answering("/users/{id}", "user "));
        }

        private static RoutingMapping answering(String path, String text) {
            // Each handler answers its text followed by the id path variable, so GET /orders/7
            // yields "order 7".
            return DefaultRoutingMappingImpl.mapping(path, new HttpMethod[] { HttpMethod.GET },
                    (request, headers, parameters, variables, response) -> Observable.just(new WebResponse<>(text + variables.get("id"), response)));
        }
    }

    @Test
    void routesThroughExplicitMappings() throws Exception {
        try (TestServer server = TestServer.start(Explicit.class,
                "org.bitbucket.torledor.nano.rxnetty.mvc.server.auto.route.mapping=false")) {
            assertThat(server.get("/orders/7").body()).isEqualTo("order 7");
        }
    }

    @Test
    void routesOnlyWhenEverySegmentMatches() throws Exception {
        try (TestServer server = TestServer.start(Explicit.class,
                "org.bitbucket.torledor.nano.rxnetty.mvc.server.auto.route.mapping=false")) {
            assertThat(server.get("/users/7").body()).isEqualTo("user 7");
            assertThat(server.get("/orders/8").body()).isEqualTo("order 8");
            // /other/9 has the same shape as both patterns, but its first literal segment matches
            // neither, so it falls through to 404.
            assertThat(server.get("/other/9").statusCode()).isEqualTo(404);
        }
    }

    @Configuration
    @Import(TestServer.Routes.class)
    static class CustomTranslator {
        @Bean
        ExceptionToMessageTranslator<Object> translator() {
            // response returns the plain message string, and the answer writes it quoted, as the
            // expected "custom blank name" shows.
            return new ExceptionToMessageTranslator<Object>() {
                @Override
                public Object response(Throwable t) {
                    return message(t);
                }

                @Override
                public String message(Throwable t) {
                    return "custom " + t.getMessage();
                }
            };
        }
    }

    @Test
    void applicationBeansReplaceTheDefaults() throws Exception {
        try (TestServer server = TestServer.start(CustomTranslator.class)) {
            // The name is a single space, which counts as blank, so EchoRoute throws "blank name"
            // and the custom translator's text takes the place of the default "Error: ...,
            // Message: ..." form.
            assertThat(server.send("POST", "/echo", "{\"name\":\" \"}").body()).isEqualTo("\"custom blank name\"");
        }
    }

    @Test
    void exposesTheClientEventLoopGroupAsScheduler() {
        try (TestServer server = TestServer.start(TestServer.Routes.class)) {
            EventLoopGroup group = server.context.getBean(NanoRxNettyMvcServerConfiguration.CLIENT_EVENT_LOOP_GROUP_BEAN_NAME, EventLoopGroup.class);
            Scheduler scheduler = server.context.getBean(ClientEventLoopGroupScheduler.class);
            // The callable runs on the thread chosen through subscribeOn, so true shows that the
            // scheduler hands work to one of the group's own event loop threads.
            assertThat(Observable.fromCallable(() -> isGroupThread(group)).subscribeOn(scheduler).toBlocking().single()).isTrue();
        }
        try (TestServer server = TestServer.start(TestServer.Routes.class,
                "nano-rxnetty-mvc-server.expose-client-event-loop-group-as-scheduler-bean=false")) {
            assertThat(server.context.getBeanProvider(ClientEventLoopGroupScheduler.class).getIfAvailable()).isNull();
        }
    }

    /**
     * inEventLoop is true only on that executor's own thread, so scanning every executor tells
     * whether the current thread belongs to the group.
     */
    private static boolean isGroupThread(EventLoopGroup group) {
        for (io.netty.util.concurrent.EventExecutor executor : group) {
            if (executor.inEventLoop()) {
                return true;
            }
        }
        return false;
    }

    @Test
    void appliesTheServerProperties() throws Exception {
        try (TestServer server = TestServer.start(TestServer.Routes.class,
                "nano-rxnetty-mvc-server.server-threads=3", "nano-rxnetty-mvc-server.client-threads=2")) {
            // The casts expect NIO groups, and executorCount reports how many event loop threads
            // each group was built with.
            assertThat(((NioEventLoopGroup) server.context.getBean(
                    NanoRxNettyMvcServerConfiguration.SERVER_EVENT_LOOP_GROUP_BEAN_NAME, EventLoopGroup.class)).executorCount()).isEqualTo(3);
            assertThat(((NioEventLoopGroup) server.context.getBean(
                    NanoRxNettyMvcServerConfiguration.CLIENT_EVENT_LOOP_GROUP_BEAN_NAME, EventLoopGroup.class)).executorCount()).isEqualTo(2);
            assertThat(server.context.getBean(RxNettyHttpServer.class).getConfig().getPort()).isEqualTo(server.port);
        }
    }

    @Configuration
    @EnableAutoConfiguration
    @Import(OptionsRoute.class)
    static class Options {
    }

    @org.bitbucket.torledor.nano.rxnetty.mvc.server.annotations.RouteMapping(path = "/options", methods = HttpMethod.GET)
    static class OptionsRoute implements Route<Void, String> {
        @Override
        public Observable<WebResponse<String>> handle(WebRequest<Void> webRequest, Map<String, Optional<String>> headers,
                Map<String, List<String>> parameters, Map<String, String> pathVariables, HttpServerResponse<ByteBuf> response) {
            // The channel is the accepted connection, so its options show what the tcp-no-delay
            // and keep-alive properties set on connections.
            ChannelConfig config = response.unsafeNettyChannel().config();
            return Observable.just(new WebResponse<>(
                    config.getOption(ChannelOption.TCP_NODELAY) + " " + config.getOption(ChannelOption.SO_KEEPALIVE), response));
        }
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void appliesWireLoggingAndSocketOptions(CapturedOutput output) throws Exception {
        try (TestServer server = TestServer.start(Options.class, "nano-rxnetty-mvc-server.wire-logging-enabled=true",
                "nano-rxnetty-mvc-server.tcp-no-delay=false", "nano-rxnetty-mvc-server.keep-alive=true")) {
            assertThat(server.get("/options").body()).isEqualTo("false true");
            // The patterns look for READ and WRITE entries logged under the server's logger name.
            assertThat(output.getOut()).containsPattern("http.server.HttpServer +: .* READ: ").containsPattern("http.server.HttpServer +: .* WRITE: ");
        }
    }
}
