/*
 * Checks three kinds of note text rules. The first is the provider's search filter, reached
 * through the same query NoteQueryHelper.search builds. The second is how the title is taken from
 * a note's content. The third is how picture tags are resolved, listed, and replaced. The search
 * helper adds the keyword twice, once for the detail column and once for the title, and returns
 * matching titles sorted. It relies on NotesEditActivityTest.insertNote to store notes first.
 */
package org.priroto.snowflake.notes.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.insertNote;

import android.content.ContentResolver;
import android.database.Cursor;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.priroto.snowflake.notes.data.DatabaseHelper;
import org.priroto.snowflake.notes.data.NotesProvider;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The note text rules the list rests on: the search filter of the provider, the title
 * of a note, and image sources.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteUtilTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** The query NoteQueryHelper.search sends, in all notes. */
    private List<String> search(String keywords) {
        // The folder selection comes as a where clause plus its arguments; the keyword arguments
        // are appended after them, so the placeholders are filled in order: folder first, then
        // detail, then title.
        Pair<String, String[]> folder = DatabaseHelper.getNotesSelection(1);
        List<String> args = new ArrayList<>(Arrays.asList(folder.second));
        // Wrapping the keyword in % on both sides turns the LIKE into a substring match anywhere
        // in the column.
        args.add("%" + keywords + "%");
        args.add("%" + keywords + "%");
        // Title is the fifth projected column, which is why index 4 is read below.
        Cursor c = resolver.query(NotesProvider.userSearchUri,
                new String[]{"_id", "modify_time", "alarm_time", "favorite", "title", "detail", "thumb_pic", "template"},
                folder.first + " AND (detail LIKE ? COLLATE NOCASE OR title LIKE ? COLLATE NOCASE)",
                args.toArray(new String[0]), "modify_time DESC");
        List<String> titles = new ArrayList<>();
        while (c.moveToNext()) {
            titles.add(c.getString(4));
        }
        c.close();
        // Sorting makes the result independent of the modify_time order the query returns.
        Collections.sort(titles);
        return titles;
    }

    @Test
    public void searchMatchesTextAndTitleInAnyCaseButNotPictureTags() {
        // The word dogs appears in this note only inside the picture tag's alt attribute, so the
        // search for dogs matching only the second note shows that tag text is not searched.
        insertNote("Cats\nwith a <img w=1 h=1 alt=dogs src=Notes_IMG_a.jpg> picture", null);
        insertNote("DOGS and more", null);
        insertNote("Price: 1+1 [two]", null);
        // This near-miss differs from the note above only where + and brackets would act as
        // pattern syntax, so only a literal match picks the right note.
        insertNote("Price: 11 two", null);

        assertEquals(Collections.singletonList("DOGS and more"), search("dogs"));
        assertEquals(Collections.singletonList("Cats"), search("PICTURE"));
        // "with A" matches "with a" across case, and it sits on the second line, so the detail
        // column is searched, not only the title.
        assertEquals(Collections.singletonList("Cats"), search("with A"));
        // keywords are text, not patterns
        assertEquals(Collections.singletonList("Price: 1+1 [two]"), search("1+1 [two]"));
        // src= occurs only inside the picture tag, so an empty result means tags are kept out of
        // the searchable text.
        assertEquals(Collections.emptyList(), search("src="));
    }

    @Test
    public void titleIsTheFirstLineWithTextAndImagePathsResolveOnce() {
        // The picture-tag line is skipped, and so is a line holding only a space and an
        // ideographic space (U+3000); the first line with visible text, Hello, becomes the title.
        assertEquals("Hello", NoteUtil.getTitleFromContent("<img w=1 h=1 alt=x src=a.jpg>\n \u3000\nHello\nWorld"));
        assertEquals("", NoteUtil.getTitleFromContent(null));
        // When no line holds visible text, the title is empty, just as for null content.
        assertEquals("", NoteUtil.getTitleFromContent(" \n<img w=1 h=1 alt=x src=a.jpg>"));
        // Trimming removes the no-break space (U+00A0), the ideographic space, and the newline as
        // well as ordinary spaces, but keeps the inner space of "a b".
        assertEquals("a b", NoteUtil.trimWhitespace("\u00a0 a b\u3000\n"));

        // An absolute path inside the picture folder, to be shortened to its bare file name.
        String inCache = new File(StorageUtils.getImagesDir(), "Notes_IMG_x.png").getAbsolutePath();
        String content = "A <img w=1 h=2 alt=p src=" + inCache + "> B <img w=3 h=4 alt=q src=content://media/9>";
        // Only the tag whose path lies in the picture folder is shortened; the content uri is left
        // as it is.
        String resolved = NoteUtil.resolveImagePaths(content);
        assertEquals("A <img w=1 h=2 alt=p src=Notes_IMG_x.png> B <img w=3 h=4 alt=q src=content://media/9>", resolved);
        // Running the resolver again changes nothing, so it is safe to apply to content that is
        // already resolved.
        assertEquals(resolved, NoteUtil.resolveImagePaths(resolved));
        assertEquals(Arrays.asList("Notes_IMG_x.png", "content://media/9"), NoteUtil.getImageSources(resolved));
        // Each whole tag is replaced by the given string, so the text around the tags stays in
        // place: "A ", newline, " B ", newline.
        assertEquals("A \n B \n", NoteUtil.replaceImageTags(resolved, "\n"));
    }
}
