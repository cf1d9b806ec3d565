// Stand-in for the Thor protocol client library: marks a service method and names its API.
package com.jalnelix.android.lib.protocol.thor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ThorApi {
    boolean auth() default false;

    String scope() default "";

    String name();

    String version() default "1.0";
}
