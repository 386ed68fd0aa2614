/*
 * Declares a runtime-retained annotation for types that records a dex name, an integer type and a
 * list of versions, which defaults to empty.
 */
package com.oplus.aiunit.annotation;

import androidx.annotation.Keep;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Keep
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface EngineDex {

    /**
     * Name of dex.
     */
    String name();

    /**
     * Type of dex.
     */
    int type();

    /**
     * Versions of dex.
     */
    int[] versions() default {};
}
