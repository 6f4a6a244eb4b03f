package net.java.ao.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in of the host: the ActiveObjects column length annotation on entity getters (absent from the served
 * activeobjects 0.8.2). 1..255 gives a VARCHAR of that length, {@link #UNLIMITED} a large text column.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface StringLength {

    /** Length of a column without a limit (a large text column). */
    int UNLIMITED = -1;

    /** Maximum length of the column, or {@link #UNLIMITED}. */
    int value();
}
