/*
 * Builds a routing mapping from annotation values: the RouteMapping supplies the path, methods and
 * request model type, and the optional header and parameter annotations supply the required names,
 * all handed to the default mapping.
 */
package org.bitbucket.torledor.nano.rxnetty.mvc.server.routing.impl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;

import org.bitbucket.torledor.nano.rxnetty.mvc.server.annotations.RequestHeaders;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.annotations.RequestParameters;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.annotations.RouteMapping;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.routing.Route;

public class AnnotatedRoutingMappingImpl extends DefaultRoutingMappingImpl {

	public AnnotatedRoutingMappingImpl(RouteMapping mapping, Optional<RequestHeaders> headers, Optional<RequestParameters> parameters, Route route) {
		super(mapping.path(), mapping.methods(), route, mapping.model());
		// An absent annotation becomes an empty array, so the required-name set is left empty
		// rather than null.
		super.setRequiredHeaderNames(
				new HashSet<>(Arrays.asList(headers.map(x -> x.value()).orElseGet(() -> new String[] {}))));
		super.setRequiredParameterNames(new HashSet<>(
				Arrays.asList(parameters.map(x -> x.value()).orElseGet(() -> new String[] {}))));
	}

}
