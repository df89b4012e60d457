package kh.hyper.db.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a field that holds the children of a one-to-many relation, an HList of the child type.
 */
@Target(ElementType.FIELD)
public @interface HasMany {
}
