package io.github.alrimex.common.orm.annotation;

import io.github.alrimex.common.orm.IdGenerateStrategy;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 主键字段注解
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface Id {
    /**
     * 列名，为空时按属性名查找
     */
    String columnName() default "";

    /**
     * 主键生成策略
     */
    IdGenerateStrategy generateStrategy() default IdGenerateStrategy.SNOW_FLAKE;

    /**
     * 生成策略为 SEQUENCE 时使用的序列名
     */
    String sequence() default "";
}
