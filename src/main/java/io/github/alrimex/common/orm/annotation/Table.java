/*
 * Marks a class with a table name; value and tableName are Spring @AliasFor mirrors, so either may
 * be set and both read the same when resolved through Spring annotation utilities.
 */
package io.github.alrimex.common.orm.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;

/**
 * 表的注解
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface Table {
    @AliasFor("tableName")
    String value() default "";
    @AliasFor("value")
    String tableName() default "";
}
