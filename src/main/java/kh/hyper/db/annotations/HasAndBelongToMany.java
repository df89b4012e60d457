package kh.hyper.db.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a field that holds one side of a many-to-many relation, an HList of the other type.
 */
@Target(ElementType.FIELD)
public @interface HasAndBelongToMany {
}
