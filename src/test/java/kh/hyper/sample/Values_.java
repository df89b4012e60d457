/*
 * Declares one column of each field type: every primitive beside its boxed form, plus byte arrays
 * and String.
 */
package kh.hyper.sample;

import kh.hyper.db.annotations.Column;
import kh.hyper.db.annotations.Table;

@Table("value_sets")
public class Values_ {
    /**
     * Gives PRIMARY KEY without AUTOINCREMENT in the column definition that FieldInfo builds.
     */
    @Column(primary_key = true) int id;
    @Column boolean flag;
    @Column Boolean boxedFlag;
    @Column byte small;
    @Column Byte boxedSmall;
    @Column short medium;
    @Column Short boxedMedium;
    @Column char letter;
    @Column Character boxedLetter;
    @Column byte[] bytes;
    @Column Byte[] boxedBytes;
    @Column String text;
    @Column int number;
    @Column Integer boxedNumber;
    @Column long large;
    @Column Long boxedLarge;
    @Column float ratio;
    @Column Float boxedRatio;
    @Column double precise;
    @Column Double boxedPrecise;
}
