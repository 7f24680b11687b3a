/*
 * Runtime-visible type annotation that names a model's table, its primary-key column and that
 * column's SQL declaration, which defaults to an autoincrementing integer "id".
 */
package com.lanratro.selfies.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Table {
    String name();
    String primaryKey() default "id";
    String primaryKeyAttributes() default "integer primary key autoincrement";
}
