/*
 * Defines a type-level annotation kept at runtime whose single required value is a string array,
 * available through reflection on the annotated class.
 */
package org.bitbucket.torledor.nano.rxnetty.mvc.server.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @see ElementType#TYPE
 * @see Retention
 * @see RetentionPolicy#RUNTIME
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequestParameters {
	String[] value();
}
