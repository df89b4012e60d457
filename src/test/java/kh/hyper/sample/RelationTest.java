/*
 * Tests relations on a fresh in-memory database: one-to-many and many-to-many links set through
 * HList, one instance per row within a single query, and a column that stores a model's id.
 */
package kh.hyper.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import kh.hyper.db.ModelInfos;
import kh.hyper.db.Post_Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RelationTest {
    @Before
    public void setUp() {
        // Post_Tag is listed as well, so init creates the join table that the many-to-many
        // relation writes to.
        ModelInfos.init(SQLiteDatabase.create(null), Person.class, Post.class, Comment.class, Tag.class, Post_Tag.class);
    }

    @Test
    public void oneToMany() {
        Post post = new Post().title("First");
        post.save();
        Comment comment = new Comment().text("Nice");
        // Only add is called on the comment; the reads below show it was stored with its post
        // anyway.
        post.comments().add(comment);

        Post found = Post.find(post.getId());
        assertEquals(1, found.comments().size());
        Comment foundComment = found.comments().get(0);
        assertEquals("Nice", foundComment.text());
        // Holds because Select hands back the post it is still loading, keyed by table and id,
        // instead of building a second one.
        assertSame(found, foundComment.post());

        found.comments().remove(foundComment);
        // The comment's row remains but has no post.
        assertNull(Comment.find(comment.getId()).post());
        assertTrue(Post.find(post.getId()).comments().isEmpty());
    }

    @Test
    public void manyToMany() {
        Post post = new Post().title("First");
        post.save();
        Tag tag = new Tag().name("news");
        tag.save();
        post.tags().add(tag);

        Post foundPost = Post.find(post.getId());
        assertEquals("news", foundPost.tags().get(0).name());
        // The tag's posts list holds the very post being loaded, through the same loading map.
        assertSame(foundPost, foundPost.tags().get(0).posts().get(0));
        assertEquals("First", Tag.find(tag.getId()).posts().get(0).title());
        tag.name("world");
        // Saving the post also writes the tag's changed name, as the next find shows.
        post.title("Second").save();
        assertEquals("world", Tag.find(tag.getId()).name());

        foundPost.tags().remove(foundPost.tags().get(0));
        assertTrue(Post.find(post.getId()).tags().isEmpty());
        assertTrue(Tag.find(tag.getId()).posts().isEmpty());

        Tag other = new Tag().name("old");
        other.save();
        post.tags().add(other);
        post.delete();
        // Deleting the post removes its join rows, so the tag lists no posts and Post_Tag.delete
        // finds nothing left.
        assertTrue(Tag.find(other.getId()).posts().isEmpty());
        assertEquals(0, Post_Tag.delete(null, null));
    }

    @Test
    public void columnOfModelTypeStoresItsId() {
        Person ann = new Person().name("Ann");
        ann.save();
        Post post = new Post().title("First").author(ann);
        post.save();

        // The author column holds Ann's id, so a where clause matches it as a number.
        assertEquals(1, Post.find("author=?", new String[]{String.valueOf(ann.getId())}).size());
        assertEquals("Ann", Post.find(post.getId()).author().name());
    }
}
