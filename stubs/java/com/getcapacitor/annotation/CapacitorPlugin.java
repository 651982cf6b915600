/*
 * Stand-in for Capacitor's @CapacitorPlugin (com.getcapacitor.annotation, Android bridge): the
 * name the web app calls a plugin by, and its permission aliases.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name();

    Permission[] permissions() default {};
}
