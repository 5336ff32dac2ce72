/*
 * A method annotation kept at run time that tags the method with one ZenMethod constant.
 */
package com.velsavan.annotation;

import com.velsavan.enums.ZenMethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodType {
    /**
     * Has no default, so every annotated method must name a constant.
     */
    ZenMethod value();
}
