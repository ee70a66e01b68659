/*
 * Drives MainActivity end to end under Robolectric through menu clicks, grid taps and dialog
 * buttons, checking the grid text, title, menu labels, system clipboard and toasts. Each helper
 * flushes fragment transactions and the main looper after it acts, because dialogs and reloads
 * appear only once that queued work has run. The online test runs BackupServer on a free local
 * port and points Const.BACKUP_URL at it, putting the old value back in a finally block.
 */
package com.miterix.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import backup.BackupServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;
    GridView grid;

    @Before
    public void start() {
        // Takes the activity from creation to resume, so page 1 is already shown.
        activity = Robolectric.setupActivity(MainActivity.class);
        grid = activity.findViewById(R.id.grid);
    }

    /**
     * Pending fragment transactions run first so dialogs get added, then queued main-thread work
     * runs.
     */
    void idle() {
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Ids are the ones MainActivity uses: 0 to 6 for views and label string ids for actions.
     */
    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    void type(String text) {
        ((EditText) activity.findViewById(R.id.input)).setText(text);
    }

    void add(String... texts) {
        for (String text : texts) {
            type(text);
            menu(R.string.add);
        }
    }

    /**
     * The dialog shown most recently, after idling so that a just-opened fragment has shown it.
     */
    AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Picks the page at this index in the shown DialogSelectDest. */
    void choose(int index) {
        shadowOf(dialog()).clickOnItem(index);
        idle();
    }

    /**
     * Builds the row view and clicks it with the adapter's item id, so onItemClick gets the same
     * position, row and id as a real tap.
     */
    void tap(int position) {
        ListAdapter adapter = grid.getAdapter();
        grid.performItemClick(adapter.getView(position, null, grid), position, adapter.getItemId(position));
        idle();
    }

    /**
     * Content texts in grid order.
     */
    List<String> shown() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            texts.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.content)).getText().toString());
        }
        return texts;
    }

    String title() {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    /**
     * Idles first so the work queued by the last action has run before the label is read.
     */
    String menuTitle(int id) {
        idle();
        return shadowOf(activity).getOptionsMenu().findItem(id).getTitle().toString();
    }

    /** Answers the document picker that the last menu item started with this file. */
    void pick(File file) {
        // The result is sent for the intent the activity started, so it arrives with that request
        // code.
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /**
     * Online backup and restore answer later, so this polls every 50 ms, idling the looper so the
     * answer is delivered, and fails after 10 seconds.
     */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("no answer from the backup server in time", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
            idle();
        }
    }

    boolean toasted(int message) {
        return activity.getString(message).equals(ShadowToast.getTextOfLatestToast());
    }

    /** Restores the backup of this e-mail and waits for the toast that tells the outcome. */
    void restoreOnline(String email, int outcome) throws InterruptedException {
        // The restore reads its e-mail from the input when OK is pressed.
        type(email);
        menu(R.string.restore_online);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> toasted(outcome));
    }

    /**
     * Posts a form straight to the server; used to plant a backup the app would not write.
     */
    void post(String url, String form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, http.getResponseCode());
    }

    @Test
    public void addsMemosInCellOrderAndCountsThem() {
        // Page 1 is the default title; each add fills the next cell, and the menu counts the live
        // memos of each page.
        assertEquals("Page 1", title());
        add("a", "b", "c");
        assertEquals(Arrays.asList("a", "b", "c"), shown());
        assertEquals("Page 1 (3)", menuTitle(1));
        assertEquals("Page 2 (0)", menuTitle(2));
    }

    @Test
    public void editsTheTappedMemo() {
        add("a", "b");
        // Position 1 is b; tapping it loads b into the input, and saving replaces only that cell.
        tap(1);
        assertEquals("b", ((EditText) activity.findViewById(R.id.input)).getText().toString());
        type("b2");
        menu(R.string.save);
        assertEquals(Arrays.asList("a", "b2"), shown());
    }

    @Test
    public void deleteAsksThenClosesUpTheCells() {
        add("a", "b", "c");
        tap(0);
        menu(R.string.delete);
        // Cancel keeps all three memos and keeps a selected, so the second delete needs no new
        // tap.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, shown().size());
        menu(R.string.delete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("b", "c"), shown());
        // The new memo follows the closed-up cells, and the deleted one counts in the trash.
        add("d");
        assertEquals(Arrays.asList("b", "c", "d"), shown());
        assertEquals("Trash (1)", menuTitle(0));
    }

    @Test
    public void movesAMemoToTheChosenPage() {
        add("a", "b", "c");
        tap(0);
        menu(R.string.move);
        // Index 2 in the chooser is page 3, so a leaves page 1 for page 3.
        choose(2);
        assertEquals(Arrays.asList("b", "c"), shown());
        menu(3);
        assertEquals(Arrays.asList("a"), shown());
        assertEquals("Page 3 (1)", menuTitle(3));
    }

    @Test
    public void renamesThePageAndKeepsTheOldNameForAnEmptyOne() {
        // Renames page 1, the page shown at start; the empty second name leaves the title and the
        // menu label as Work.
        menu(R.string.rename_page);
        ((EditText) dialog().findViewById(R.id.page_name)).setText("Work");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Work", title());
        menu(R.string.rename_page);
        ((EditText) dialog().findViewById(R.id.page_name)).setText("");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Work", title());
        assertEquals("Work (0)", menuTitle(1));
    }

    @Test
    public void clearsAPageIntoTheTrashThenRestoresAndDeletesForever() {
        add("a", "b", "c");
        // Clearing a page moves its three memos to the trash.
        menu(R.string.clear);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, shown().size());
        menu(0);
        assertEquals("Trash", title());
        assertEquals(3, shown().size());

        // Positions are looked up by text so the test does not depend on the order of the trash.
        tap(shown().indexOf("b"));
        // The positive answer restores through the page chooser, where index 1 is page 2; the
        // negative answer below deletes forever.
        press(DialogInterface.BUTTON_POSITIVE);
        choose(1);
        tap(shown().indexOf("a"));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("c"), shown());
        menu(2);
        assertEquals(Arrays.asList("b"), shown());

        menu(0);
        // Emptying the trash leaves no rows and a count of 0.
        menu(R.string.clear);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, shown().size());
        assertEquals("Trash (0)", menuTitle(0));
    }

    @Test
    public void clipboardListAddsCopiesAndClears() {
        menu(MainActivity.CLIPBOARD);
        // In the clipboard view, add creates clipboard entries; they are compared as a set since
        // the test does not fix their order.
        add("one", "two");
        assertEquals(new HashSet<>(Arrays.asList("one", "two")), new HashSet<>(shown()));
        assertEquals("Clipboard (2)", menuTitle(MainActivity.CLIPBOARD));
        tap(shown().indexOf("one"));
        // The top-left button copies the entry to the system clipboard.
        dialog().findViewById(R.id.btn_left_top).performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("one", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        menu(R.string.clear);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, shown().size());
    }

    @Test
    public void clipboardEntryBecomesAMemoOrIsDeleted() {
        add("m");
        menu(MainActivity.CLIPBOARD);
        add("x", "y", "z");
        tap(shown().indexOf("x"));
        // The top-centre button moves x to the page at index 0, which is page 1, where it follows
        // m.
        dialog().findViewById(R.id.btn_center_top).performClick();
        choose(0);
        assertEquals(new HashSet<>(Arrays.asList("y", "z")), new HashSet<>(shown()));
        tap(shown().indexOf("y"));
        // The top-right button asks first; cancel keeps y and OK deletes it.
        dialog().findViewById(R.id.btn_right_top).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, shown().size());
        tap(shown().indexOf("y"));
        dialog().findViewById(R.id.btn_right_top).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("z"), shown());
        menu(1);
        assertEquals(Arrays.asList("m", "x"), shown());
    }

    @Test
    public void exportsMemosToAFileAndImportsThemBack() throws Exception {
        File file = File.createTempFile("memos", ".xml");
        menu(R.string.export_file);
        // Exporting with no memos only toasts error_no_record.
        pick(file);
        assertEquals(activity.getString(R.string.error_no_record), ShadowToast.getTextOfLatestToast());
        add("a", "b");
        menu(R.string.export_file);
        pick(file);
        tap(0);
        type("changed");
        menu(R.string.save);
        // The edit and the new memo c are both gone after importing the a, b export, so an import
        // replaces the memos rather than adding to them.
        add("c");
        menu(R.string.import_file);
        pick(file);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.import_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("a", "b"), shown());

        // A file that breaks off after a row leaves the memos as they were.
        Files.write(file.toPath(), "<root><row page=\"1\" cell=\"1\" color=\"0\" star=\"0\" title=\"\" content=\"x\" /><".getBytes());
        // The file written just above stops mid-tag; importing it toasts the format error and
        // keeps a, b.
        menu(R.string.import_file);
        pick(file);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Invalid backup file format.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("a", "b"), shown());
    }

    @Test
    public void backsUpOnlineAndRestoresOnlyAWholeBackup() throws Exception {
        // Port 0 lets the system pick a free port, read back with port().
        BackupServer server = new BackupServer("127.0.0.1", 0);
        String url = Const.BACKUP_URL;
        // Const.BACKUP_URL points at the local server and is put back in finally so later tests
        // see the old address.
        Const.BACKUP_URL = "http://127.0.0.1:" + server.port() + "/memo/ajax.php";
        try {
            add("a", "b");
            type("me@example.com");
            menu(R.string.backup_online);
            // The start message is toasted at once, and the result only once the server answers.
            assertTrue(toasted(R.string.online_started));
            waitFor(() -> toasted(R.string.export_completed));
            tap(0);
            type("changed");
            menu(R.string.save);
            // An e-mail with no backup on the server fails to restore.
            restoreOnline("nobody@example.com", R.string.error_restore_online);

            // A backup without the page_title and clipboard tables restores nothing.
            post(Const.BACKUP_URL, "action=backup&email=part%40example.com&memos="
                    + URLEncoder.encode("[{\"page\":\"1\",\"cell\":\"1\",\"color\":\"0\",\"star\":\"0\",\"title\":\"\",\"content\":\"x\"}]", "UTF-8"));
            // The restore fails, and page 1 still shows changed, b.
            restoreOnline("part@example.com", R.string.error_restore_online);
            menu(1);
            assertEquals(Arrays.asList("changed", "b"), shown());

            // The whole backup restores a, b and undoes the edit.
            restoreOnline("me@example.com", R.string.import_completed);
            menu(1);
            assertEquals(Arrays.asList("a", "b"), shown());

            // A path the server has no handler for makes the backup fail with error_backup_online.
            Const.BACKUP_URL = "http://127.0.0.1:" + server.port() + "/missing";
            menu(R.string.backup_online);
            waitFor(() -> toasted(R.string.error_backup_online));
        } finally {
            Const.BACKUP_URL = url;
            server.stop();
        }
    }
}
