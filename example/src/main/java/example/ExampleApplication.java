/*
 * Boots a Spring application whose beans the library's auto-configuration turns into HTTP routes,
 * with one interceptor bean wrapping every handler. Each nested Route component is registered
 * through its RouteMapping annotation. Together the routes show the shapes a handler can take:
 * reading a path variable, a declared header and a declared parameter; reading a body parsed into
 * Item; answering with no body; answering with a plain String; and moving work onto the client
 * event loop group through an injected scheduler. Each handler returns an Observable of
 * WebResponse that wraps the HttpServerResponse it was given.
 */
package example;

import io.netty.buffer.ByteBuf;
import io.reactivex.netty.protocol.http.server.HttpServerResponse;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.ClientEventLoopGroupScheduler;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.annotations.RequestHeaders;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.annotations.RequestParameters;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.annotations.RouteMapping;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.constants.HttpMethod;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.interceptors.OrderedInterceptorWrapper;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.model.WebRequest;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.model.WebResponse;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.routing.Route;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

import rx.Observable;

/**
 * An application that has the library on its classpath: its Route beans are served on
 * nano-rxnetty-mvc-server.port.
 */
@SpringBootApplication
public class ExampleApplication {

    /**
     * The arguments are passed through to Spring Boot, so properties such as the server port can
     * be set on the command line.
     */
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /** Adds a response header to every answer. */
    @Bean
    public OrderedInterceptorWrapper poweredByInterceptor() {
        // The function takes the next handler and returns one that adds the header first and then
        // delegates, returning the delegate's Observable unchanged; no order value is given here,
        // unlike the two-argument constructor used in the tests.
        return new OrderedInterceptorWrapper(handler -> (request, response) -> {
            response.addHeader("X-Powered-By", "nano-rxnetty-mvc-server");
            return handler.handle(request, response);
        });
    }

    /** GET /items/{id}: the path variable, the X-Owner header and the "upper" parameter. */
    @Component
    @RouteMapping(path = "/items/{id}", methods = HttpMethod.GET)
    @RequestHeaders("X-Owner")
    @RequestParameters("upper")
    public static class GetItemRoute implements Route<Void, Item> {
        @Override
        public Observable<WebResponse<Item>> handle(WebRequest<Void> webRequest, Map<String, Optional<String>> routeHeaders,
                Map<String, List<String>> routeParameters, Map<String, String> routePathVariables,
                HttpServerResponse<ByteBuf> httpServerResponse) {
            Item item = new Item();
            // The "{id}" segment of the mapping path supplies this key, so GET /items/42 yields id
            // "42".
            item.setId(routePathVariables.get("id"));
            // X-Owner is always a key because the class declares it in RequestHeaders; its
            // Optional is empty when the request lacks the header, which gives "item of nobody".
            String name = "item of " + routeHeaders.get("X-Owner").orElse("nobody");
            // Only the presence of the parameter counts, not its value, so /items/1?upper=no still
            // gives "ITEM OF NOBODY"; an undeclared or absent parameter is not a key at all.
            item.setName(routeParameters.containsKey("upper") ? name.toUpperCase() : name);
            return Observable.just(new WebResponse<>(item, httpServerResponse));
        }
    }

    /** POST or PUT /items: reads the Item body and answers with it; a blank name gives 400. */
    @Component
    @RouteMapping(path = "/items", methods = { HttpMethod.POST, HttpMethod.PUT }, model = Item.class)
    public static class SaveItemRoute implements Route<Item, Item> {
        @Override
        public Observable<WebResponse<Item>> handle(WebRequest<Item> webRequest, Map<String, Optional<String>> routeHeaders,
                Map<String, List<String>> routeParameters, Map<String, String> routePathVariables,
                HttpServerResponse<ByteBuf> httpServerResponse) {
            // The library fills the body from the model class named in the mapping, chosen by
            // Content-Type; it can be null, as the tests expect for a blank request body.
            Item item = webRequest.getBody();
            if (item == null || StringUtils.isBlank(item.getName())) {
                // Throwing inside handle, instead of returning Observable.error, still reaches the
                // error handling; in the library's tests an IllegalArgumentException becomes a 400
                // that carries its message.
                throw new IllegalArgumentException("Item name must not be blank");
            }
            return Observable.just(new WebResponse<>(item, httpServerResponse));
        }
    }

    /** DELETE /items/{id}: an empty answer, 204 No Content. */
    @Component
    @RouteMapping(path = "/items/{id}", methods = HttpMethod.DELETE)
    public static class DeleteItemRoute implements Route<Void, Void> {
        @Override
        public Observable<WebResponse<Void>> handle(WebRequest<Void> webRequest, Map<String, Optional<String>> routeHeaders,
                Map<String, List<String>> routeParameters, Map<String, String> routePathVariables,
                HttpServerResponse<ByteBuf> httpServerResponse) {
            // The one-argument WebResponse carries no body, and the tests expect such an answer to
            // arrive as 204 with an empty body.
            return Observable.just(new WebResponse<>(httpServerResponse));
        }
    }

    /** GET /hello: a String answer, written as it is. */
    @Component
    @RouteMapping(path = "/hello", methods = HttpMethod.GET)
    public static class HelloRoute implements Route<Void, String> {
        @Override
        public Observable<WebResponse<String>> handle(WebRequest<Void> webRequest, Map<String, Optional<String>> routeHeaders,
                Map<String, List<String>> routeParameters, Map<String, String> routePathVariables,
                HttpServerResponse<ByteBuf> httpServerResponse) {
            // The tests expect a String body to be written without JSON quoting, for example the
            // echo route's "null" arrives as null.
            return Observable.just(new WebResponse<>("Hello", httpServerResponse));
        }
    }

    /** GET /thread: does its work on the server's client event loop group. */
    @Component
    @RouteMapping(path = "/thread", methods = HttpMethod.GET)
    public static class ThreadRoute implements Route<Void, String> {

        /**
         * The bean exists only while the expose-client-event-loop-group-as-scheduler-bean property
         * is left on, as the lifecycle test checks; with it off, constructor injection leaves this
         * route unable to be created.
         */
        private final ClientEventLoopGroupScheduler scheduler;

        public ThreadRoute(ClientEventLoopGroupScheduler scheduler) {
            this.scheduler = scheduler;
        }

        @Override
        public Observable<WebResponse<String>> handle(WebRequest<Void> webRequest, Map<String, Optional<String>> routeHeaders,
                Map<String, List<String>> routeParameters, Map<String, String> routePathVariables,
                HttpServerResponse<ByteBuf> httpServerResponse) {
            // fromCallable defers the work until subscription, and subscribeOn moves that
            // subscription onto a thread of the client group, so the text names that thread rather
            // than the caller's; map then runs on the same thread.
            return Observable.fromCallable(() -> "worked on " + Thread.currentThread().getName())
                    .subscribeOn(scheduler)
                    .map(text -> new WebResponse<>(text, httpServerResponse));
        }
    }
}
