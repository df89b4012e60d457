/*
 * Saves one Values row with every field type set, then reads it back by id and checks that each
 * field equals what was written.
 */
package kh.hyper.sample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import kh.hyper.db.ModelInfos;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValuesTest {
    @Test
    public void everyColumnTypeReadsBackItsValue() {
        // Calls init here rather than in a setup method, since only this test and only this table
        // are needed.
        ModelInfos.init(SQLiteDatabase.create(null), Values.class);
        // Each value tests its type: negative bytes and shorts, a non-ASCII char, a long beyond 32
        // bits, and an int beyond the short range.
        Values saved = new Values().flag(true).boxedFlag(false).small((byte) -7).boxedSmall((byte) 120)
                .medium((short) -30000).boxedMedium((short) 1234).letter('q').boxedLetter('\u00e9')
                .bytes(new byte[]{0, 1, -1}).boxedBytes(new Byte[]{2, -2}).text("text").number(-5).boxedNumber(70000)
                .large(1L << 40).boxedLarge(-3L).ratio(1.5f).boxedRatio(-0.25f).precise(Math.PI).boxedPrecise(1e-9);
        saved.save();

        Values found = Values.find(saved.getId());
        assertEquals(true, found.flag());
        assertEquals(false, found.boxedFlag());
        assertEquals(-7, found.small());
        assertEquals(Byte.valueOf((byte) 120), found.boxedSmall());
        assertEquals(-30000, found.medium());
        assertEquals(Short.valueOf((short) 1234), found.boxedMedium());
        assertEquals('q', found.letter());
        assertEquals(Character.valueOf('\u00e9'), found.boxedLetter());
        // assertArrayEquals compares contents, so both arrays must keep their order and signed
        // values.
        assertArrayEquals(new byte[]{0, 1, -1}, found.bytes());
        assertArrayEquals(new Byte[]{2, -2}, found.boxedBytes());
        assertEquals("text", found.text());
        assertEquals(-5, found.number());
        assertEquals(Integer.valueOf(70000), found.boxedNumber());
        assertEquals(1L << 40, found.large());
        assertEquals(Long.valueOf(-3L), found.boxedLarge());
        // A delta of 0 means the float and the double must come back exactly equal, not merely
        // close.
        assertEquals(1.5f, found.ratio(), 0);
        assertEquals(Float.valueOf(-0.25f), found.boxedRatio());
        assertEquals(Math.PI, found.precise(), 0);
        assertEquals(Double.valueOf(1e-9), found.boxedPrecise());
    }
}
