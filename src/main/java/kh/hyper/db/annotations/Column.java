package kh.hyper.db.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a field stored in a column. An empty value means the column takes the field name.
 */
@Target(ElementType.FIELD)
public @interface Column {
    String value() default "";

    boolean not_null() default false;

    boolean auto_increment() default false;

    boolean primary_key() default false;
}
