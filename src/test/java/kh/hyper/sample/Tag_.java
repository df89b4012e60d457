/*
 * Declares the tags table: a name column and the tags' side of the many-to-many relation with
 * posts.
 */
package kh.hyper.sample;

import kh.hyper.db.HList;
import kh.hyper.db.annotations.Column;
import kh.hyper.db.annotations.HasAndBelongToMany;
import kh.hyper.db.annotations.Table;

@Table("tags")
public class Tag_ {
    @Column
    String name;
    @HasAndBelongToMany
    HList<Post> posts;
}
