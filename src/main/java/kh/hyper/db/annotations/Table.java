package kh.hyper.db.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a class from which a model class is generated. The value is the table name.
 */
@Target(ElementType.TYPE)
public @interface Table {
    String value();
}
