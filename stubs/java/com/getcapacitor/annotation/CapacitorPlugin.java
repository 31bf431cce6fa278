/*
 * Stand-in for Capacitor's @CapacitorPlugin (the host's npm package is Gradle-built and can't run
 * here): names a plugin for the web layer and lists its permission aliases.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name() default "";

    Permission[] permissions() default {};
}
