/*
 * Runtime-retained field annotation carrying a view id; the default of -1 applies when no id is
 * given.
 */
package com.fenlalio.waifu2x.helper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BindView {
  public int value() default -1;

}
