/*
 * Marks an action method as needing space administration rights. Runtime retention lets the base
 * action find it by reflection on the invoked method.
 */
package com.galbevel.confluence.plugin.archiving.web.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.METHOD)
public @interface TrustedActionMethod
{
}
