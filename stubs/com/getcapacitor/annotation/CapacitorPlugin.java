/* Stand-in for Capacitor's CapacitorPlugin (com.getcapacitor.annotation): name and permissions. */
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    String name() default "";
    Permission[] permissions() default {};
}
