/* Stand-in for Capacitor's Permission (com.getcapacitor.annotation): an alias for Android permissions. */
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String alias() default "";
    String[] strings() default {};
}
