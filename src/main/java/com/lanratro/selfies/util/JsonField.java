package com.lanratro.selfies.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Associate a field with a json key in a json object, using the JsonSync utility
 */

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.FIELD})
public @interface JsonField {
    // The JSON key to read. It has no default, so every annotated field must name one.
    String value();
}
