/*
 * Starts a non-web Spring context from a given configuration class on a port found free just
 * before, with extra properties, and sends real requests to it with the JDK HttpClient. close
 * shuts the context down, so tests can hold a server in try-with-resources. The nested Routes
 * configuration enables auto-configuration and imports three routes: a GET route that echoes a
 * path variable, a header and a parameter; an echo route for POST and PUT that also raises errors
 * on demand; and a DELETE route with no body.
 */
package org.bitbucket.torledor.nano.rxnetty.mvc.server;

import io.netty.buffer.ByteBuf;
import io.reactivex.netty.protocol.http.server.HttpServerResponse;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.annotations.RequestHeaders;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.annotations.RequestParameters;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.annotations.RouteMapping;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.constants.HttpMethod;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.model.WebRequest;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.model.WebResponse;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.routing.Route;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import rx.Observable;

/**
 * An application context started with the library's auto-configuration on a free port, and real
 * HTTP requests to it. Also holds the routes the tests use.
 */
final class TestServer implements AutoCloseable {

    /**
     * Exposed so tests can fetch beans such as the event loop groups, or check that a bean is
     * absent.
     */
    final ConfigurableApplicationContext context;

    final int port;

    private TestServer(ConfigurableApplicationContext context, int port) {
        this.context = context;
        this.port = port;
    }

    static TestServer start(Class<?> configuration, String... properties) {
        int port = freePort();
        // WebApplicationType.NONE keeps Spring Boot from starting a servlet or reactive web
        // server, so the only listener is the library's.
        ConfigurableApplicationContext context = new SpringApplicationBuilder(configuration)
                .web(WebApplicationType.NONE)
                .properties("nano-rxnetty-mvc-server.port=" + port)
                .properties(properties)
                .run();
        return new TestServer(context, port);
    }

    static int freePort() {
        // Port 0 asks the OS for any free port, and closing the socket on leaving the try frees
        // that number for the server to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a request; headers are name, value pairs. */
    HttpResponse<String> send(String method, String path, String body, String... headers) throws IOException, InterruptedException {
        // A null body becomes noBody, which the GET helper and the DELETE calls rely on.
        return sendBody(method, path, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body), headers);
    }

    /** Sends the parts of a body in chunks of their own. */
    HttpResponse<String> sendChunks(String method, String path, byte[]... parts) throws IOException, InterruptedException {
        // Each part becomes its own publisher and concat emits them in turn; fromPublisher without
        // a length leaves the size unknown, so the client sends the body chunked rather than with
        // a Content-Length.
        HttpRequest.BodyPublisher chunks = HttpRequest.BodyPublishers.concat(
                Arrays.stream(parts).map(HttpRequest.BodyPublishers::ofByteArray).toArray(HttpRequest.BodyPublisher[]::new));
        return sendBody(method, path, HttpRequest.BodyPublishers.fromPublisher(chunks));
    }

    private HttpResponse<String> sendBody(String method, String path, HttpRequest.BodyPublisher body, String... headers) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, body);
        // The builder's headers method rejects an empty array as well as an odd count, hence the
        // guard; pairs go name first, then value.
        if (headers.length > 0) {
            request.headers(headers);
        }
        // A new HttpClient is built on every call, so no connection is shared between requests,
        // and the answer body is read whole as a String.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> get(String path, String... headers) throws IOException, InterruptedException {
        return send("GET", path, null, headers);
    }

    @Override
    public void close() {
        context.close();
    }

    /** The routes below, with the auto-configuration. */
    @Configuration
    @EnableAutoConfiguration
    @Import({ ItemRoute.class, EchoRoute.class, EmptyRoute.class })
    static class Routes {
    }

    @XmlRootElement
    public static class TestItem {
        /**
         * A public field with no getter or setter, which the JSON and XML conversions in the tests
         * both read and write.
         */
        public String name;
    }

    @RouteMapping(path = "/items/{id}", methods = HttpMethod.GET)
    @RequestHeaders("X-Owner")
    @RequestParameters("upper")
    static class ItemRoute implements Route<Void, String> {
        @Override
        public Observable<WebResponse<String>> handle(WebRequest<Void> webRequest, Map<String, Optional<String>> headers,
                Map<String, List<String>> parameters, Map<String, String> pathVariables, HttpServerResponse<ByteBuf> response) {
            // Missing values show plainly: an absent header as -, an absent parameter as null, and
            // a present one as its value list, such as [yes].
            return Observable.just(new WebResponse<>(
                    pathVariables.get("id") + " " + headers.get("X-Owner").orElse("-") + " " + parameters.get("upper"), response));
        }
    }

    /** Answers the body it reads; a null body answers "null", "boom" fails with 500, a blank name with 400. */
    @RouteMapping(path = "/echo", methods = { HttpMethod.POST, HttpMethod.PUT }, model = TestItem.class)
    static class EchoRoute implements Route<TestItem, Object> {
        @Override
        public Observable<WebResponse<Object>> handle(WebRequest<TestItem> webRequest, Map<String, Optional<String>> headers,
                Map<String, List<String>> parameters, Map<String, String> pathVariables, HttpServerResponse<ByteBuf> response) {
            TestItem item = webRequest.getBody();
            // A null body, as a blank request produces, is handled first so the name checks below
            // never see a null item.
            if (item == null) {
                return Observable.just(new WebResponse<>("null", response));
            }
            // boom is checked before blankness and throws a type that maps to 500, while the blank
            // case throws IllegalArgumentException for a 400.
            if ("boom".equals(item.name)) {
                throw new UnsupportedOperationException("boom");
            }
            if (StringUtils.isBlank(item.name)) {
                throw new IllegalArgumentException("blank name");
            }
            // The answer type is Object so this route can return either the String or the parsed
            // item.
            return Observable.just(new WebResponse<>(item, response));
        }
    }

    @RouteMapping(path = "/echo", methods = HttpMethod.DELETE)
    static class EmptyRoute implements Route<Void, Void> {
        @Override
        public Observable<WebResponse<Void>> handle(WebRequest<Void> webRequest, Map<String, Optional<String>> headers,
                Map<String, List<String>> parameters, Map<String, String> pathVariables, HttpServerResponse<ByteBuf> response) {
            // No body, which the tests expect to arrive as 204.
            return Observable.just(new WebResponse<>(response));
        }
    }
}
