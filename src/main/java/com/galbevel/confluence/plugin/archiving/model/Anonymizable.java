/*
 * Declares a shared placeholder user name and a method that returns an anonymized copy of type T.
 */
package com.galbevel.confluence.plugin.archiving.model;

public interface Anonymizable<T> {

	String ANONYMIZED_USER_NAME_PLACEHOLDER = "undisclosed user";

	T anonymized();

}
