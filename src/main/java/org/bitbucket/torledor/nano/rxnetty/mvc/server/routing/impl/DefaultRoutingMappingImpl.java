/*
 * Holds one route's path pattern, HTTP methods, request model type and required header and
 * parameter names, and decides whether an incoming request matches it. The pattern is split into
 * tokens once at construction. supports() first compares those tokens with the request path's
 * tokens through matchingPath() and only then checks the method. The required-name sets are filled
 * after construction through the synchronized setters, as the annotated subclass does.
 */
package org.bitbucket.torledor.nano.rxnetty.mvc.server.routing.impl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.constants.HttpMethod;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.routing.PathVariableUtils;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.routing.Route;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.routing.RoutingMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

public class DefaultRoutingMappingImpl implements RoutingMapping {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final String path;
	private final HttpMethod[] httpMethods;
	private final Route<?, ?> route;
	private final Class<?> requestModelType;
	private final String[] tokens;

	private Set<String> requiredHeaderNames = new HashSet<>();
	private Set<String> requiredParameterNames = new HashSet<>();

	public DefaultRoutingMappingImpl(String path, HttpMethod[] methods, Route route) {
		this(path, methods, route, null);
	}

	/**
	 * Fails with IllegalArgumentException on a blank path, a null or empty method array, or a null
	 * route; the model type may be null, which is what the three-argument constructor passes.
	 */
	public DefaultRoutingMappingImpl(String path, HttpMethod[] methods, Route route, Class<?> requestModelType) {
		Validate.isTrue(StringUtils.isNotBlank(path), "Route mapping path pattern must not be blank");
		Validate.isTrue(methods != null && methods.length > 0, "Route mapping must have HttpMethod(s)");
		Validate.notNull(route, "Route mapping must have non-null route");
		this.path = path;
		this.httpMethods = methods;
		this.route = route;
		// Tokenized once here, so each supports() call only has to tokenize the incoming path.
		this.tokens = PathVariableUtils.getUriTokenParts(getPath());
		this.requestModelType = requestModelType;
	}

	@Override
	public String getPath() {
		return this.path;
	}

	@Override
	public HttpMethod[] getHttpMethods() {
		return httpMethods;
	}

	@Override
	public Route getRoute() {
		return route;
	}

	public String[] getTokens() {
		return tokens;
	}

	@Override
	public boolean supports(String path, HttpMethod method) {
		// A blank path or a null method throws IllegalArgumentException instead of returning
		// false.
		Validate.isTrue(StringUtils.isNotBlank(path) && method != null,
				"Invalid input, must contain non-blank path and valid HttpMethod to evaluate route-mapping");

		if (logger.isTraceEnabled()) {
			logger.trace("Request: [Method: {}, Path: {}] evaluating for {}=[{}]", method, path,
					AnnotatedRoutingMappingImpl.class.getSimpleName(), toString());
		}

		boolean match = matchingPath(path);
		// Methods are only checked once the path matches; the first method equal to the request's
		// yields true, and an array with no equal method falls back to false.
		if (match) {
			match = Observable.from(getHttpMethods()).takeFirst(m -> {
				return method.equals(m);
			}).map(m -> true).toBlocking().firstOrDefault(false);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Result: {} for Request: [Method: {}, Path: {}] for {}=[{}]", match, method, path,
					AnnotatedRoutingMappingImpl.class.getSimpleName(), toString());
		}
		return match;
	}

	protected boolean matchingPath(String path) {
		boolean result = false;
		String[] current_tokens = PathVariableUtils.getUriTokenParts(path);
		// Two empty token arrays are an exact match. Otherwise only the first N request tokens are
		// compared, N being the configured count, so a pattern with tokens [a, b] matches a
		// request with [a, b, c], while a shorter request never matches. A pattern with zero
		// tokens also matches any longer path, because zipping two empty streams leaves all() with
		// nothing to reject.
		if (getTokens().length == 0 && current_tokens.length == getTokens().length) {
			result = true;
		} else if (current_tokens.length >= getTokens().length) {
			// path variables accept any non-blank segment, literal segments compare case-insensitively
			result = Observable.from(getTokens())
					.zipWith(Observable.from((String[]) ArrayUtils.subarray(current_tokens, 0, getTokens().length)),
							(configured, current) -> {
								return PathVariableUtils.isPathVariable(configured) ? StringUtils.isNotBlank(current)
										: StringUtils.equalsIgnoreCase(configured, current);
							})
					.all(r -> r).toBlocking().single();
		}
		return result;
	}

	@Override
	public Set<String> getRequiredHeaderNames() {
		return requiredHeaderNames;
	}

	/**
	 * Replaces the contents of the existing set rather than the reference, so the set already
	 * handed out by the getter sees the change; null leaves it empty.
	 */
	public synchronized void setRequiredHeaderNames(Set<String> requiredHeaderNames) {
		this.requiredHeaderNames.clear();
		if (requiredHeaderNames != null) {
			this.requiredHeaderNames.addAll(requiredHeaderNames);
		}
	}

	@Override
	public Set<String> getRequiredParameterNames() {
		return requiredParameterNames;
	}

	public synchronized void setRequiredParameterNames(Set<String> requiredParameterNames) {
		this.requiredParameterNames.clear();
		if (requiredParameterNames != null) {
			this.requiredParameterNames.addAll(requiredParameterNames);
		}
	}

	@Override
	public Class<?> getRequestModelType() {
		return requestModelType;
	}

	@Override
	public String toString() {
		return String.format("RouteMapping [path=%s, methods=%s, route=%s]", getPath(),
				Arrays.toString(getHttpMethods()), route.getClass().getCanonicalName());
	}

	public static RoutingMapping mapping(String path, HttpMethod[] methods,
			Route<? extends Object, ? extends Object> route) {
		return new DefaultRoutingMappingImpl(path, methods, route);
	}

}
