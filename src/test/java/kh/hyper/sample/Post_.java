/*
 * Declares the posts table: a title, an author column holding a Person, comments as one-to-many
 * and tags as many-to-many.
 */
package kh.hyper.sample;

import kh.hyper.db.HList;
import kh.hyper.db.annotations.Column;
import kh.hyper.db.annotations.HasAndBelongToMany;
import kh.hyper.db.annotations.HasMany;
import kh.hyper.db.annotations.Table;

@Table("posts")
public class Post_ {
    @Column
    String title;
    @Column
    Person author;
    @HasMany
    HList<Comment> comments;
    @HasAndBelongToMany
    HList<Tag> tags;
}
