package org.bitbucket.torledor.nano.rxnetty.mvc.server.routing;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.constants.HttpMethod;

/**
 * Declaration of an Interface that exposes a route, its parameter and headers,
 * its supporting rule and operation, the http method it supports and its request object mapping.
 * 
 *
 */
public interface RoutingMapping extends Comparable<RoutingMapping>{

	
	/**
	 * 
	 * Retrieves route path. 
	 * 
	 * @return
	 */
	String getPath();
	
	
	/**
	 * 
	 * Access route handling Function Class 
	 * 
	 * @return
	 */
	Route getRoute();
	
	/**
	 * 
	 * Access a routing annotation httpMethods.
	 * 
	 * @return
	 */
	HttpMethod[] getHttpMethods();
	
	
	/**
	 * 
	 * Access request required header names, that if present must match. 
	 * 
	 * @return
	 */
	Set<String> getRequiredHeaderNames();
	
	/**
	 * 
	 * Access required parameters names, that if present must match. 
	 * 
	 * @return
	 */
	Set<String> getRequiredParameterNames();

	
	/**
	 * Evaluates support for current request parameter resource
	 * 
	 * @param path
	 * @param httpMethod
	 * 
	 * @return
	 */
	boolean supports(String path, HttpMethod httpMethod);

	
	/**
	 *  Retrieves Class derived from one of the type variable for Routes returned from Method
	 *  mapped to this route, so it can be used to translate the request content in case
	 *  it is of content type of APPLICATION_JSON
	 *  
	 *  Can be null.
	 *  
	 * @return
	 */
	Class<?> getRequestModelType();
	
	
	/**
	 * Default compare operation for the implementation.
	 * 
	 * Evaluates invalid bindings by evaluating the same exact path again same
	 * same common http methods.
	 * 
	 * If no repeat is found, orders by path length longest value
	 * 
	 */
	@Override
	default int compareTo(RoutingMapping o) {
		
		// Comparing with null fails with IllegalArgumentException.
		Validate.notNull(o, "RoutingMapping to compare must not be null");
		
		if(this == o) {
			return 0;
		}
						
		try {
			// Two mappings clash when their paths are equal ignoring case and they share at least
			// one HttpMethod; such a pair makes any sort of mappings fail.
			Validate.isTrue(!StringUtils.equalsIgnoreCase(o.getPath(), this.getPath()) 
							|| CollectionUtils.isEmpty(CollectionUtils.intersection(
								Arrays.asList(o.getHttpMethods()), Arrays.asList(this.getHttpMethods()))),
								MessageFormat.format("Error: Ambiguous RoutingMapping detected: ({0}) and ({1})",										
										this.toString(), o.toString()));

			// Longer paths sort first, for example "users/{id}" before "users". Paths of equal
			// length are ordered by path and methods, so distinct mappings never compare as equal.
			int byLength = Integer.compare(o.getPath().length(), this.getPath().length());
			return byLength != 0 ? byLength : (this.getPath() + Arrays.toString(this.getHttpMethods()))
					.compareTo(o.getPath() + Arrays.toString(o.getHttpMethods()));
			
		} catch(IllegalArgumentException iae) {
			// Callers see an ambiguous pair as IllegalStateException carrying the same message
			// naming both mappings.
			throw new IllegalStateException(iae.getMessage());
		}
		
	}
}
