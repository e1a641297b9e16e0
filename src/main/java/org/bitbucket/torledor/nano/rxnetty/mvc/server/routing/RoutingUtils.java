package org.bitbucket.torledor.nano.rxnetty.mvc.server.routing;

import io.netty.buffer.ByteBuf;
import io.reactivex.netty.protocol.http.server.HttpServerRequest;

import java.text.MessageFormat;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.annotations.RequestHeaders;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.annotations.RequestParameters;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.annotations.RouteMapping;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.constants.HttpMethod;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.routing.impl.AnnotatedRoutingMappingImpl;

import rx.Observable;

/**
 * Utility class to provide static methods to work with routing artifacts
 * 
 *
 */
public class RoutingUtils {

	/**
	 * new String() creates an instance distinct from the literal "", so the identity test in
	 * routePathVariables drops only entries built with this marker.
	 */
	static final String EMPTY_STRING = new String();
		
	/**
	 * Creates a RoutingMapping object wrapping a Route annotated with any given implementation 
	 * 
	 * Current implementation only allow Routes annotated with @RouteMapping
	 * 
	 * @param route
	 * @return
	 */
	public static RoutingMapping routeMapping(Route route){
		
		Validate.notNull(route, "Route must not be null");		

		// RouteMapping is mandatory and its absence throws IllegalStateException; RequestHeaders
		// and RequestParameters are passed on as Optionals that may be empty.
		return new AnnotatedRoutingMappingImpl(
					findAnnotation(route.getClass(), RouteMapping.class)
						.orElseThrow(() -> new IllegalStateException("Current implementation only supports RouteMapping annotated Routes")), 
								findAnnotation(route.getClass(), RequestHeaders.class), 
								findAnnotation(route.getClass(), RequestParameters.class),
									route);
	}
	
	
	/**
	 * Static support method to retrieve Annotations safely
	 * 
	 * @param cls
	 * @param t
	 * @return
	 */
	public static final <T> Optional<T> findAnnotation(Class cls, Class<T> t){

		Validate.notNull(cls);
		Validate.notNull(t);		
		
		// getAnnotation returns null when the annotation is absent, which becomes an empty
		// Optional.
		return Optional.ofNullable((T) cls.getAnnotation(t));
	}


	/**
	 * Evaluates an incoming request against the Required Header parameters of a Route Mapping.
	 * 
	 * Simple evaluation to produce a key value pair for each one of the header values configured in
	 * the route selected. 
	 * 
	 * @param routingMapping
	 * @param request
	 * 
	 * @return
	 */
	public static Map<String,Optional<String>> routeHeaders(RoutingMapping routingMapping, HttpServerRequest<ByteBuf> request){
		
		Validate.notNull(routingMapping, "RoutingMapping must not be null");
		Validate.notNull(request, "HttpServerRequest must not be null");
		
		// Every required header name gets an entry; a missing header maps to Optional.empty(),
		// which also keeps null values out of Collectors.toMap, since it rejects them.
		return routingMapping
			.getRequiredHeaderNames()
				.stream().collect(Collectors.toMap(
					(h) -> h,
					(h) -> Optional.ofNullable(request.getHeader(h))));		
	}

	
	/**
	 * Evaluates an incoming request against the Required Parameter parameters of a Route Mapping.
	 * 
	 * Simple evaluation to produce a key value pair for each one of the parameters values configured in
	 * the route selected. 
	 * 
	 * @param routingMapping
	 * @param request
	 * 
	 * @return
	 */
	public static Map<String,List<String>> routeParameters(RoutingMapping routingMapping, HttpServerRequest<ByteBuf> request){
		
		Validate.notNull(routingMapping, "RoutingMapping must not be null");
		Validate.notNull(request, "HttpServerRequest must not be null");
		
		// Names whose query parameter is absent or has no values are left out of the map entirely,
		// so callers must check for the key rather than expect an empty list.
		return routingMapping
			    .getRequiredParameterNames()
			    	.stream()
			    		.filter((p) -> CollectionUtils.isNotEmpty(request.getQueryParameters().get(p)))
			    			.collect(Collectors.toMap(
			    					(p) -> p, 
			    					(p) -> request.getQueryParameters().get(p)));
	}
		

	/**
	 * Evaluation to produce path variables from route and incoming request paths.
	 * 
	 * Route path is safely processed to evaluate variables, so the request path is used to extract such query values.
	 * 
	 * There is a defensive verification here to make sure that the the route and incoming request paths are in the same exact
	 * base route, meaning, do not accept a route.path = "somePath/{someVariable} and a request.path = "somePath" to return null
	 * for the route PathVariable. 
	 * 
	 * 
	 * @param routingMapping
	 * @param request
	 * @return
	 */
	public static Map<String, String> routePathVariables(RoutingMapping routingMapping, HttpServerRequest<ByteBuf> request) {
		
		final String[] route_tokens = PathVariableUtils.getUriTokenParts(routingMapping.getPath());
		// Both paths are split the same way, so leading and trailing slashes do not affect the
		// pairing; the check below throws IllegalArgumentException when the request has fewer
		// segments than the route.
		final String[] uri_tokens = PathVariableUtils.getUriTokenParts(request.getDecodedPath());		

		/* 
		 * Defensive verification where route path must be contained in the request path 
		 */
		Validate.isTrue(uri_tokens.length >= route_tokens.length, 
				MessageFormat.format("URI [ {0} ] to extract PathVariables from must be equal or longer in length from configured Route path [ {1} ]",
						request.getDecodedPath(),
						routingMapping.getPath()));		

		
		// Request segments beyond the route length are ignored, for example route "users/{id}" and
		// request "users/42/orders" give {id=42}.
		final String[] eval_uri_tokens = (String[]) ArrayUtils.subarray(uri_tokens, 0, route_tokens.length);
		
		// Segments are paired by position; literal route segments are not compared with the
		// request and only variable segments produce entries.
		return Observable.from(route_tokens)
			.zipWith(Observable.from(eval_uri_tokens),
					(configured, current) ->
						PathVariableUtils.isPathVariable(configured)
							? new AbstractMap.SimpleEntry<>(PathVariableUtils.findPathVariableName(configured), current) 
							: new AbstractMap.SimpleEntry<>(EMPTY_STRING, EMPTY_STRING))
			.filter((e) -> e.getKey() != EMPTY_STRING)
			.toMap((e) -> e.getKey(), (e) -> e.getValue()).toBlocking().firstOrDefault(new HashMap<>());
	}

	
	/**
	 * Method that converts one HttpMethod to another considering the
	 * the pair we care for in this project (Netty and this project's own)
	 * 
	 * @param method
	 * @return
	 */
	public static org.bitbucket.torledor.nano.rxnetty.mvc.server.constants.HttpMethod convert(io.netty.handler.codec.http.HttpMethod method) {
		
		Validate.notNull(method);
		org.bitbucket.torledor.nano.rxnetty.mvc.server.constants.HttpMethod result = null;
		
		// Only GET, PUT, POST and DELETE are mapped; any other method, such as HEAD, throws
		// IllegalArgumentException.
		if(method.equals(io.netty.handler.codec.http.HttpMethod.GET)) {
			result = org.bitbucket.torledor.nano.rxnetty.mvc.server.constants.HttpMethod.GET;
		} else if (method.equals(io.netty.handler.codec.http.HttpMethod.PUT)) {
			result = org.bitbucket.torledor.nano.rxnetty.mvc.server.constants.HttpMethod.PUT;
		} else if (method.equals(io.netty.handler.codec.http.HttpMethod.POST)) {
			result = org.bitbucket.torledor.nano.rxnetty.mvc.server.constants.HttpMethod.POST;
		} else if (method.equals(io.netty.handler.codec.http.HttpMethod.DELETE)) {
			result = org.bitbucket.torledor.nano.rxnetty.mvc.server.constants.HttpMethod.DELETE;
		} else {
			throw new IllegalArgumentException("Invalid HttpMethod: " + method.toString());
		}
		
		return result;
	}
	
	
	/**
	 * Method that converts one HttpMethod to another considering the
	 * the pair we care for in this project (Netty and this project's own)
	 * 
	 * @param method
	 * @return
	 */
	public static io.netty.handler.codec.http.HttpMethod convert(org.bitbucket.torledor.nano.rxnetty.mvc.server.constants.HttpMethod method) {
		
		Validate.notNull(method);
		
		io.netty.handler.codec.http.HttpMethod result = null;
		
		// Each of the four constants maps to the Netty method of the same name.
		switch(method) {
			
			case DELETE:
				result = io.netty.handler.codec.http.HttpMethod.DELETE;
				break;
			case GET:
				result = io.netty.handler.codec.http.HttpMethod.GET;
				break;
			case POST:
				result = io.netty.handler.codec.http.HttpMethod.POST;
				break;
			case PUT:
				result = io.netty.handler.codec.http.HttpMethod.PUT;
				break;
		}
		
		return result;
	}
	
	
	
}
