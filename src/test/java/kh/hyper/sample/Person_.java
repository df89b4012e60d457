/*
 * Declares the people table: an autoincrementing id column named person_id, a non-null name, and
 * age stored as years.
 */
package kh.hyper.sample;

import kh.hyper.db.annotations.Column;
import kh.hyper.db.annotations.Table;

@Table("people")
public class Person_ {
    @Column(value = "person_id", primary_key = true, auto_increment = true)
    long id;
    @Column(not_null = true)
    String name;
    @Column("years")
    int age;
}
