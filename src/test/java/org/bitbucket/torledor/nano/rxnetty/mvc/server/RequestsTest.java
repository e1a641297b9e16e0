/*
 * Runs one server for the whole class, started before the first test and closed after the last, so
 * every test shares its routes and its two interceptors and must not depend on what another test
 * leaves behind. Each test sends real HTTP requests through TestServer and checks one area:
 * routing by path and method, body parsing by Content-Type, answer format by Accept, the 204 and
 * 404 cases, exceptions turned into a status and a message, and the order in which interceptors
 * wrap a handler.
 */
package org.bitbucket.torledor.nano.rxnetty.mvc.server;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bitbucket.torledor.nano.rxnetty.mvc.server.interceptors.OrderedInterceptorWrapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Requests to one running server: routing, bodies, answers, not found, errors and interceptors.
 */
class RequestsTest {

    /**
     * Static because the BeforeAll and AfterAll methods that set and close it are static.
     */
    private static TestServer server;

    /**
     * The order-2 bean is declared before the order-1 bean, so a first-then-second header order
     * can only come from the order values, not from declaration order.
     */
    @Configuration
    @Import(TestServer.Routes.class)
    static class WithInterceptors {
        @Bean
        OrderedInterceptorWrapper second() {
            return marker("second", 2);
        }

        @Bean
        OrderedInterceptorWrapper first() {
            return marker("first", 1);
        }

        private static OrderedInterceptorWrapper marker(String name, int order) {
            // Each marker adds its own X-Order value before delegating, and addHeader keeps
            // earlier values, so the header lists the interceptors in the order they ran.
            return new OrderedInterceptorWrapper(handler -> (request, response) -> {
                response.addHeader("X-Order", name);
                return handler.handle(request, response);
            }, order);
        }
    }

    @BeforeAll
    static void start() {
        server = TestServer.start(WithInterceptors.class);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void routesPathVariablesHeadersAndParameters() throws Exception {
        // The route prints the parameter's value list, so ?upper=yes shows as [yes]; the bare
        // second request has an empty header Optional, shown as -, and no upper key, shown as
        // null.
        assertThat(server.get("/items/42?upper=yes", "X-Owner", "ann").body()).isEqualTo("42 ann [yes]");
        assertThat(server.get("/items/7").body()).isEqualTo("7 - null");
    }

    @Test
    void readsTheBodyByContentType() throws Exception {
        assertThat(server.send("POST", "/echo", "{\"name\":\"pen\"}", "Content-Type", "application/json").body())
                .isEqualTo("{\"name\":\"pen\"}");
        // The XML body is read into the same TestItem model, and with no Accept header the answer
        // is written as JSON, the default.
        assertThat(server.send("PUT", "/echo", "<testItem><name>cup</name></testItem>", "Content-Type", "application/xml").body())
                .isEqualTo("{\"name\":\"cup\"}");
        assertThat(server.send("POST", "/echo", " ").body()).isEqualTo("null");
        assertThat(server.send("POST", "/echo", "{bad").statusCode()).isEqualTo(400);
        byte[] multiByte = "{\"name\":\"caf\u00e9\"}".getBytes(StandardCharsets.UTF_8);
        // The first 13 bytes end with the first byte of the two-byte UTF-8 é, so the expected text
        // comes back only when both chunks are decoded together.
        assertThat(server.sendChunks("POST", "/echo", Arrays.copyOf(multiByte, 13), Arrays.copyOfRange(multiByte, 13, multiByte.length)).body())
                .isEqualTo("{\"name\":\"caf\u00e9\"}");
    }

    @Test
    void writesTheAnswerByAccept() throws Exception {
        assertThat(server.send("POST", "/echo", "{\"name\":\"pen\"}", "Accept", "application/xml").body())
                .endsWith("<testItem><name>pen</name></testItem>");
        assertThat(server.send("POST", "/echo", "{\"name\":\"pen\"}", "Accept", "text/plain").body())
                .isEqualTo("{\"name\":\"pen\"}");
    }

    @Test
    void answersNoContentForAnEmptyAnswer() throws Exception {
        HttpResponse<String> empty = server.send("DELETE", "/echo", null);
        assertThat(empty.statusCode()).isEqualTo(204);
        assertThat(empty.body()).isEmpty();
    }

    @Test
    void answersNotFoundForUnknownPathOrMethod() throws Exception {
        assertThat(server.get("/unknown").statusCode()).isEqualTo(404);
        // The path is known but no mapping allows DELETE on it, and that also gives 404 rather
        // than a separate method status.
        assertThat(server.send("DELETE", "/items/1", null).statusCode()).isEqualTo(404);
    }

    @Test
    void turnsErrorsIntoStatusAndMessage() throws Exception {
        HttpResponse<String> blank = server.send("POST", "/echo", "{\"name\":\"\"}");
        assertThat(blank.statusCode()).isEqualTo(400);
        assertThat(blank.body()).isEqualTo("\"Error: java.lang.IllegalArgumentException, Message: blank name\"");
        HttpResponse<String> boom = server.send("POST", "/echo", "{\"name\":\"boom\"}");
        assertThat(boom.statusCode()).isEqualTo(500);
        assertThat(boom.body()).contains("UnsupportedOperationException, Message: boom");
    }

    @Test
    void writesErrorMessagesAsXml() throws Exception {
        HttpResponse<String> blank = server.send("POST", "/echo", "{\"name\":\"\"}", "Accept", "application/xml");
        assertThat(blank.statusCode()).isEqualTo(400);
        assertThat(blank.body()).endsWith("<message>Error: java.lang.IllegalArgumentException, Message: blank name</message>");
    }

    @Test
    void runsInterceptorsLowestOrderFirst() throws Exception {
        assertThat(server.get("/items/1").headers().allValues("X-Order")).containsExactly("first", "second");
        assertThat(new OrderedInterceptorWrapper(handler -> handler).compareTo(new OrderedInterceptorWrapper(handler -> handler))).isZero();
    }
}
