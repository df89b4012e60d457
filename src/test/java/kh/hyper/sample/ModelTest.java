/*
 * Tests the Person model under Robolectric against a fresh in-memory SQLite database for each
 * test: inserting and reading back, querying by column, updating, skipping clean saves, deleting
 * by id and by clause, and the not-null constraint.
 */
package kh.hyper.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import kh.hyper.db.ModelInfos;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    @Before
    public void setUp() {
        // Runs before each test, so no rows carry over from one test to the next.
        ModelInfos.init(SQLiteDatabase.create(null), Person.class);
    }

    @Test
    public void savesFindsAndUpdates() {
        Person ann = new Person().name("Ann").age(30);
        ann.save();
        new Person().name("Bob").age(40).save();
        assertNotEquals(0, ann.getId());

        assertEquals("Ann", Person.find(ann.getId()).name());
        assertEquals(30, Person.find(ann.getId()).age());
        // The clause uses the column name years, taken from @Column("years") on age, not the field
        // name.
        List<Person> older = Person.find("years>?", new String[]{"35"});
        assertEquals(1, older.size());
        assertEquals("Bob", older.get(0).name());
        assertEquals(2, Person.all().size());

        ann.age(31).save();
        assertEquals(31, Person.find(ann.getId()).age());
        assertNull(Person.find(ann.getId() + 100));
    }

    @Test
    public void savesOnlyDirtyModelsAndReinsertsMissingRows() {
        Person ann = new Person().name("Ann");
        ann.save();
        // Deletes every row, so ann keeps its id with no row behind it.
        Person.delete(null, null);

        // save cleared ann's dirty flag the first time, so this save writes nothing and the row
        // stays gone.
        ann.save();
        assertNull(Person.find(ann.getId()));
        // This save does write: update matches no row, so save inserts the row again under ann's
        // id.
        ann.age(3).save();
        assertEquals(3, Person.find(ann.getId()).age());
    }

    @Test
    public void deletes() {
        Person ann = new Person().name("Ann");
        ann.save();
        new Person().name("Bob").save();
        new Person().name("Bea").save();

        ann.delete();
        assertNull(Person.find(ann.getId()));
        // Matches Bob and Bea; delete returns the number of rows removed.
        assertEquals(2, Person.delete("name LIKE ?", new String[]{"B%"}));
        assertTrue(Person.all().isEmpty());
    }

    @Test
    public void notNullColumnLeftNullRefusesToSave() {
        try {
            // name is NOT NULL, so insertOrThrow throws SQLiteConstraintException and no row is
            // written.
            new Person().age(5).save();
            fail();
        } catch (SQLiteConstraintException expected) {
        }
        assertTrue(Person.all().isEmpty());
    }
}
