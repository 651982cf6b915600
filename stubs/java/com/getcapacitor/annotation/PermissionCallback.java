/*
 * Stand-in for Capacitor's @PermissionCallback (com.getcapacitor.annotation, Android bridge):
 * marks the plugin method that carries a call on once the user answers a permission request.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PermissionCallback {
}
