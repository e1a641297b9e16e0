/*
 * Defines a runtime, type-level annotation holding a required path, HTTP verbs that default to
 * GET, POST, PUT and DELETE, and a model class that defaults to Void.class, the type the
 * dispatcher treats as having no request body to parse.
 */
package org.bitbucket.torledor.nano.rxnetty.mvc.server.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.bitbucket.torledor.nano.rxnetty.mvc.server.constants.HttpMethod;

/**
 * @see ElementType#TYPE
 * @see Retention
 * @see RetentionPolicy#RUNTIME
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RouteMapping {
	String path();
	
	HttpMethod[] methods() default {HttpMethod.GET, HttpMethod.POST, HttpMethod.PUT, HttpMethod.DELETE};
	
	Class<?> model() default Void.class;
}
