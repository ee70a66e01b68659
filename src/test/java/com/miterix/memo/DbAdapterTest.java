/*
 * Checks DbAdapter rules on a database that is opened before each test and closed after it. The
 * create helper adds memos, and column reads one column of a cursor and closes it.
 */
package com.miterix.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** DbAdapter's rules that the screens rest on but do not reach. */
@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {
    DbAdapter db;

    @Before
    public void open() {
        db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
    }

    @After
    public void close() {
        db.close();
    }

    /**
     * Adds memos in argument order, so on an empty page they take cells 1, 2, 3.
     */
    void create(int page, String... contents) {
        for (String content : contents) {
            db.createMemo(page, "", content, 0, 0);
        }
    }

    /**
     * Values are read as strings, so numeric columns compare as "1".
     */
    List<String> column(Cursor c, String name) {
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) {
            values.add(c.getString(c.getColumnIndex(name)));
        }
        c.close();
        return values;
    }

    @Test
    public void setOrderChangesTheOrderOfFetchMemos() {
        create(1, "a", "b", "c");
        // Sorting by cell in descending order reverses a, b, c.
        db.setOrder("cell", "DESC");
        assertEquals(Arrays.asList("c", "b", "a"), column(db.fetchMemos(1), "content"));
    }

    @Test
    public void moveMemoReportsItsMoveAndReorderMemosClosesGaps() {
        create(1, "a", "b", "c");
        // Moving cell 1 onto its own page counts as a move; cell 9 does not exist, so nothing
        // moves.
        assertTrue(db.moveMemo(1, 1, 1));
        assertFalse(db.moveMemo(9, 1, 2));
        // The cells are 1, 2 and 4 afterwards; reorderMemos renumbers them 1, 2, 3 and keeps the
        // order b, c, a.
        assertEquals(Arrays.asList("1", "2", "4"), column(db.fetchMemos(1), "cell"));
        db.reorderMemos(1);
        assertEquals(Arrays.asList("1", "2", "3"), column(db.fetchMemos(1), "cell"));
        assertEquals(Arrays.asList("b", "c", "a"), column(db.fetchMemos(1), "content"));
    }

    @Test
    public void updateImportantStarsOnlyTheLiveMemoInThatCell() {
        create(1, "a", "b");
        // Cell 2 holds b, so b is starred; cell 3 is empty, so the call reports false.
        assertTrue(db.updateImportant(1, 2, 1));
        assertFalse(db.updateImportant(1, 3, 1));
        assertEquals(Arrays.asList("0", "1"), column(db.fetchMemos(1), "star"));
    }

    @Test
    public void fetchTitlesAndCountCountsLiveMemosOfEachPage() {
        create(1, "a", "b");
        create(3, "c");
        db.deleteMemo(1, 1);
        // One count per page 1 to 5 in column c; the deleted a no longer counts on page 1.
        assertEquals(Arrays.asList("1", "0", "1", "0", "0"), column(db.fetchTitlesAndCount(), "c"));
    }
}
