package kh.hyper.db.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a field that holds the parent of a one-to-many relation, stored as its id.
 */
@Target(ElementType.FIELD)
public @interface BelongTo {
}
