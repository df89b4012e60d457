/*
 * Declares the comments table: a text column and the post it belongs to.
 */
package kh.hyper.sample;

import kh.hyper.db.annotations.BelongTo;
import kh.hyper.db.annotations.Column;
import kh.hyper.db.annotations.Table;

@Table("comments")
public class Comment_ {
    @Column
    String text;
    @BelongTo
    Post post;
}
