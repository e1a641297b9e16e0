/*
 * Exercises the routing and conversion helpers directly, with no server running. The tests cover
 * path variable parsing, path and method matching, the ordering of mappings in a sorted set,
 * content type and method lookup, exception-to-status mapping, and the rejection of bad bodies.
 * The two helpers build a mapping whose handler emits nothing and a mocked request that answers
 * only its decoded path.
 */
package org.bitbucket.torledor.nano.rxnetty.mvc.server;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.reactivex.netty.protocol.http.server.HttpServerRequest;
import io.reactivex.netty.protocol.http.server.HttpServerResponse;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.bitbucket.torledor.nano.rxnetty.mvc.server.constants.ContentType;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.constants.HttpMethod;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers.impl.DefaultExceptionResponseHandlerImpl;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers.impl.DefaultMessageConverterImpl;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.routing.PathVariableUtils;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.routing.RoutingMapping;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.routing.RoutingUtils;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.routing.impl.DefaultRoutingMappingImpl;
import org.junit.jupiter.api.Test;

import rx.Observable;

/**
 * The rules that routing, bodies and errors rest on.
 */
class RoutingRulesTest {

    /**
     * Each mapping built here has a handler that completes empty, because these tests look only at
     * matching and sorting.
     */
    private static RoutingMapping mapping(String path, HttpMethod... methods) {
        return DefaultRoutingMappingImpl.mapping(path, methods, (request, headers, parameters, variables, response) -> Observable.empty());
    }

    @SuppressWarnings("unchecked")
    private static HttpServerRequest<ByteBuf> request(String path) {
        HttpServerRequest<ByteBuf> request = mock(HttpServerRequest.class);
        // Only getDecodedPath is stubbed; any other method on the mock returns Mockito's default,
        // such as null.
        when(request.getDecodedPath()).thenReturn(path);
        return request;
    }

    @Test
    void findsPathVariables() {
        assertThat(PathVariableUtils.isPathVariable("{id}")).isTrue();
        // Braces around only a space do not make a variable, so a blank name does not count.
        assertThat(PathVariableUtils.isPathVariable("{ }")).isFalse();
        assertThat(PathVariableUtils.isPathVariable("id")).isFalse();
        assertThatThrownBy(() -> PathVariableUtils.findPathVariableName("id")).isInstanceOf(IllegalArgumentException.class);
        // Empty segments from the doubled and trailing slashes are dropped, which leaves two
        // tokens.
        assertThat(PathVariableUtils.getUriTokenParts("//users/{id}/")).containsExactly("users", "{id}");

        RoutingMapping users = mapping("/users/{id}/orders/{order}", HttpMethod.GET);
        // Variables are taken by position: segment two gives id 42 and segment four gives order 9,
        // and the extra lines segment beyond the pattern is ignored; a request shorter than the
        // pattern throws instead.
        assertThat(RoutingUtils.routePathVariables(users, request("/users/42/orders/9/lines")))
                .isEqualTo(Map.of("id", "42", "order", "9"));
        assertThatThrownBy(() -> RoutingUtils.routePathVariables(users, request("/users/42")))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void matchesPathAndMethod() {
        RoutingMapping item = mapping("/items/{id}", HttpMethod.GET, HttpMethod.PUT);
        // Literal segments match regardless of case and a longer request path is accepted, while a
        // path shorter than the pattern or an unlisted method is refused.
        assertThat(item.supports("/ITEMS/3", HttpMethod.PUT)).isTrue();
        assertThat(item.supports("/items/3/extra", HttpMethod.GET)).isTrue();
        assertThat(item.supports("/items/3", HttpMethod.DELETE)).isFalse();
        assertThat(item.supports("/items", HttpMethod.GET)).isFalse();
    }

    @Test
    void sortsLongestPathFirstAndRejectsAmbiguousMappings() {
        RoutingMapping shortPath = mapping("/items", HttpMethod.GET);
        RoutingMapping longPath = mapping("/items/{id}", HttpMethod.GET);
        TreeSet<RoutingMapping> sorted = new TreeSet<>();
        sorted.add(shortPath);
        sorted.add(longPath);
        // POST /ITEMS sits beside GET /items because their methods do not overlap, and first()
        // returning the two-segment pattern shows that longer paths sort ahead of shorter ones.
        sorted.add(mapping("/ITEMS", HttpMethod.POST));
        assertThat(sorted.first()).isSameAs(longPath);
        // The same path up to case with a shared GET makes the comparison throw while the set is
        // being built, so ambiguity is caught at insertion time.
        assertThatThrownBy(() -> new TreeSet<>(List.of(shortPath, mapping("/Items", HttpMethod.DELETE, HttpMethod.GET))))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("Ambiguous RoutingMapping");
    }

    @Test
    void looksUpContentTypesAndMethods() {
        assertThat(ContentType.fromString("APPLICATION/XML")).isEqualTo(ContentType.XML);
        // An unknown type gives null rather than an exception, and WebRequest turns that null into
        // the JSON default.
        assertThat(ContentType.fromString("text/plain")).isNull();
        assertThat(HttpMethod.fromString("get")).isEqualTo(HttpMethod.GET);
        assertThat(RoutingUtils.convert(io.netty.handler.codec.http.HttpMethod.DELETE)).isEqualTo(HttpMethod.DELETE);
        assertThat(RoutingUtils.convert(HttpMethod.PUT)).isEqualTo(io.netty.handler.codec.http.HttpMethod.PUT);
        // Converting Netty's HEAD throws, so a request with that method cannot be turned into the
        // library's enum this way.
        assertThatThrownBy(() -> RoutingUtils.convert(io.netty.handler.codec.http.HttpMethod.HEAD))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void mapsExceptionsToStatus() {
        DefaultExceptionResponseHandlerImpl handler = new DefaultExceptionResponseHandlerImpl(new DefaultMessageConverterImpl());
        @SuppressWarnings("unchecked")
        HttpServerResponse<ByteBuf> response = mock(HttpServerResponse.class);
        // NumberFormatException extends IllegalArgumentException and maps to 400 like its parent,
        // while IllegalStateException maps to 500.
        handler.handle(new NumberFormatException("bad"), request("/"), response);
        verify(response).setStatus(HttpResponseStatus.BAD_REQUEST);
        handler.handle(new IllegalStateException("broken"), request("/"), response);
        verify(response).setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
    }

    @Test
    void rejectsBlankAndMalformedContent() {
        DefaultMessageConverterImpl converter = new DefaultMessageConverterImpl();
        assertThatThrownBy(() -> converter.parseJsonContent(" ", TestServer.TestItem.class)).isInstanceOf(IllegalArgumentException.class);
        // Blank JSON fails with IllegalArgumentException but an unclosed XML element fails with
        // IllegalStateException, so one catch type does not cover both.
        assertThatThrownBy(() -> converter.parseXmlContent("<testItem>", TestServer.TestItem.class)).isInstanceOf(IllegalStateException.class);
    }
}
