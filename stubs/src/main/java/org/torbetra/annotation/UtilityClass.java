/*
 * Stand-in for the Torbetra runtime library, which no registry serves: only the members that this
 * project calls.
 */
package org.torbetra.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that holds only static members and is never instantiated.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface UtilityClass {
}
