/*
 * Runtime annotation placed on controller types that names an access role, either as a ZenRole
 * value defaulting to CONSOLE or as a name defaulting to empty.
 */
package com.velsavan.annotation;

import com.velsavan.enums.ZenRole;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标识访问角色，可以在控制器上指定
 * 访问角色是一个比较怪异的东西，支持两种自定义模式，可以指定枚举，也可以给一个名称进行更粗粒度的识别管理
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AccessRole
{
	ZenRole value() default ZenRole.CONSOLE;

	String name() default "";

}
