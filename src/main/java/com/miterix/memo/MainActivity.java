/*
 * Runs the memo screen: one grid shows the rows of a single view, which is a memo page 1 to 5, the
 * trash or the clipboard list, and show reloads it with a fresh cursor, title and menu. The
 * options menu switches views by item id and starts actions. Simple actions write through the
 * DbAdapter at once; the rest open a dialog or document picker whose answer comes back to a
 * listener method here. Taps and picker results first store page, cell, itemId or importUri, and
 * later dialog answers read them, so a memo must be tapped before save, move or delete act. Every
 * confirmed change ends with show(page).
 */
package com.miterix.memo;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * The app's start. Shows one view at a time in the grid: a memo page 1..5, the trash (page 0) or
 * the clipboard list, and answers the dialogs it opens.
 */
public class MainActivity extends Activity implements DialogOkCancel.DialogOkCancelListener,
        DialogRenamePage.DialogRenamePageListener, DialogRestoreDelete.DialogRestoreDeleteListener,
        DialogSelectDest.DialogSelectDestListener, DialogClipboardItem.DialogClipboardItemListener,
        AdapterView.OnItemClickListener {
    /** The view id of the clipboard list; 0 is the trash and 1..5 are the memo pages. */
    static final int CLIPBOARD = 6;

    /**
     * Opened in onCreate before the first show and closed in onDestroy; every read and write of
     * the screen goes through it.
     */
    private DbAdapter db;
    private TextView title;
    private EditText input;
    private GridView grid;
    /**
     * The shown view, set only by show; menu actions and dialog answers act on this view.
     */
    private int page;
    /** The selected memo's cell on the current page, 0 when none is. */
    private int cell;
    /** The tapped trash memo's or clipboard entry's id. */
    private long itemId;
    /**
     * Document picked for import, held from onActivityResult until the confirmation's OK reads it.
     */
    private Uri importUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        title = findViewById(R.id.title);
        input = findViewById(R.id.input);
        grid = findViewById(R.id.grid);
        grid.setOnItemClickListener(this);
        // Opened before show(1), which already fetches from it.
        db = new DbAdapter(this).open();
        show(1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.close();
    }

    /**
     * Switches the grid to a view: fetches its cursor, sets its title, swaps in a new adapter and
     * rebuilds the menu. Cell goes back to 0, so after any reload, even the one after a save, the
     * save, move and delete actions do nothing until a memo is tapped again.
     */
    private void show(int view) {
        page = view;
        cell = 0;
        // For example, view 6 fetches the clipboard entries, 0 the deleted memos and 3 the live
        // memos of page 3.
        Cursor c = view == CLIPBOARD ? db.fetchClipboards() : view == 0 ? db.fetchDeletedMemos() : db.fetchMemos(view);
        title.setText(view == CLIPBOARD ? getString(R.string.clipboard) : view == 0 ? getString(R.string.trash) : db.getPageTitle(view));
        ItemGridAdapter old = (ItemGridAdapter) grid.getAdapter();
        grid.setAdapter(new ItemGridAdapter(this, R.layout.one_memo, c, new String[]{"content"}, new int[]{R.id.content}));
        // The old cursor is closed only after the grid holds the new adapter, so the grid never
        // reads a closed cursor; on the first call there is no adapter yet.
        if (old != null) {
            old.getCursor().close();
        }
        // Makes the menu be prepared again so its counts match the data just loaded.
        invalidateOptionsMenu();
    }

    /**
     * Rebuilds the whole menu on every call. Page items take the page number from column 1 as item
     * id and are labelled with the title from column 0 and the live-memo count from column 2, as
     * in Page 1 (3); the trash gets id 0 and the clipboard id 6.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        Cursor c = db.fetchTitlesAndCount();
        while (c.moveToNext()) {
            menu.add(0, c.getInt(1), 0, c.getString(0) + " (" + c.getInt(2) + ")");
        }
        c.close();
        menu.add(0, 0, 0, getString(R.string.trash) + " (" + db.getMemoCount(0) + ")");
        menu.add(0, CLIPBOARD, 0, getString(R.string.clipboard) + " (" + db.getClipboardCount() + ")");
        // An action's item id is its label's string id.
        int[] actions = {R.string.add, R.string.save, R.string.move, R.string.delete, R.string.rename_page,
                R.string.clear, R.string.export_file, R.string.import_file, R.string.backup_online, R.string.restore_online};
        for (int action : actions) {
            // Uses the label resource as both id and title; onOptionsItemSelected tells these ids
            // apart from the view ids 0 to 6 because app resource ids are far larger.
            menu.add(0, action, 0, action);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids up to CLIPBOARD are views: 0 is the trash, 1 to 5 are pages and 6 is the clipboard.
        int id = item.getItemId();
        if (id <= CLIPBOARD) {
            show(id);
            return true;
        }
        // The input text is the memo or clipboard text for add and save, and the e-mail for online
        // backup.
        String text = input.getText().toString();
        // True only for the memo pages 1 to 5, not for the trash or clipboard.
        boolean onPage = page > 0 && page < CLIPBOARD;
        switch (id) {
            // Adds to the clipboard list or after the page's last memo; on the trash nothing is
            // written, but the view still reloads.
            case R.string.add:
                if (page == CLIPBOARD) {
                    db.createClipboard("", text);
                } else if (onPage) {
                    db.createMemo(page, "", text, 0, 0);
                }
                show(page);
                break;
            case R.string.save:
                // Needs a tapped memo; the content of that cell is replaced.
                if (onPage && cell > 0) {
                    db.updateContent(page, cell, text);
                    show(page);
                }
                break;
            case R.string.move:
                if (onPage && cell > 0) {
                    // The move answer works from page and cell, not from this id.
                    selectDest(Const.DIALOG_MOVE, itemId);
                }
                break;
            case R.string.delete:
                if (onPage && cell > 0) {
                    // Only asks; the OK answer deletes the memo at page and cell.
                    ask(Const.DIALOG_ASK_DELETE_MEMO, R.string.ask_delete_memo);
                }
                break;
            case R.string.rename_page:
                if (onPage) {
                    Bundle args = new Bundle();
                    args.putString("TITLE_OLD", db.getPageTitle(page));
                    // Dialog id 0 and no message; the new name arrives in onFinishEditDialog.
                    open(new DialogRenamePage(), 0, null, args);
                }
                break;
            case R.string.clear:
                // One menu item leads to three confirmations: the trash empties the bin, the
                // clipboard empties the list, and a memo page is cleared.
                if (page == 0) {
                    ask(Const.DIALOG_ASK_EMPTY_BIN, R.string.ask_empty_bin);
                } else if (page == CLIPBOARD) {
                    ask(Const.DIALOG_ASK_EMPTY_CLIPBOARD, R.string.ask_empty_clipboard);
                } else {
                    ask(Const.DIALOG_ASK_DELETE_PAGE, R.string.ask_delete_page);
                }
                break;
            case R.string.export_file:
                // The picked file comes back in onActivityResult under AR_BACKUP_OFFLINE and is
                // written there.
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("text/xml"), Const.AR_BACKUP_OFFLINE);
                break;
            case R.string.import_file:
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("text/xml"), Const.AR_RESTORE_OFFLINE);
                break;
            case R.string.backup_online:
                // Toasts the text exportOnline returns at once; the tests see a start message
                // first and the outcome later.
                toast(db.exportOnline(text));
                break;
            case R.string.restore_online:
                // The e-mail is read from the input only when OK is pressed.
                ask(Const.DIALOG_ASK_IMPORT_ONLINE, R.string.ask_import_online);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, or one without data, changes nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == Const.AR_BACKUP_OFFLINE) {
            toast(db.exportToXml(data.getData()));
        } else if (requestCode == Const.AR_RESTORE_OFFLINE) {
            // The tests show that an import replaces the memos, so the uri is kept and the user is
            // asked first.
            importUri = data.getData();
            ask(Const.DIALOG_ASK_IMPORT, R.string.ask_import);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter item is the cursor moved to the tapped row, so columns are read from it
        // directly.
        Cursor c = (Cursor) parent.getItemAtPosition(position);
        String content = c.getString(c.getColumnIndex("content"));
        // Kept for every view; the clipboard delete and move answers read it back later.
        itemId = id;
        if (page == CLIPBOARD) {
            open(new DialogClipboardItem(), Const.DIALOG_CLIPBOARD_ITEM, content, new Bundle());
        } else if (page == 0) {
            Bundle args = new Bundle();
            args.putInt("MEMO_ID", (int) id);
            open(new DialogRestoreDelete(), Const.DIALOG_ASK_RESTORE_DELETE, content, args);
        } else {
            // On a memo page a tap only selects: cell marks the memo for save, move and delete,
            // and its text goes to the input for editing.
            cell = c.getInt(c.getColumnIndex("cell"));
            input.setText(content);
        }
    }

    /**
     * Every dialog gets DIALOG_ID and MESSAGE in its arguments and is tagged with its dialog id as
     * a string, the tag onDialogClipboardItemClick finds it by.
     */
    private void open(DialogFragment dialog, int dialogId, String message, Bundle args) {
        args.putInt("DIALOG_ID", dialogId);
        args.putString("MESSAGE", message);
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), String.valueOf(dialogId));
    }

    private void ask(int dialogId, int message) {
        // The answer comes back to onDialogOkCancelClick with this dialog id.
        open(new DialogOkCancel(), dialogId, getString(message), new Bundle());
    }

    /**
     * Page ids and titles are added in the same order, so title i picks page id i; with pages
     * listed 1 to 5, index 2 is page 3, as the move test shows.
     */
    private void selectDest(int dialogId, long memoId) {
        ArrayList<Integer> pageIds = new ArrayList<>();
        ArrayList<String> pageTitles = new ArrayList<>();
        Cursor c = db.fetchPageTitles();
        while (c.moveToNext()) {
            pageIds.add(c.getInt(c.getColumnIndex("page")));
            pageTitles.add(c.getString(c.getColumnIndex("title")));
        }
        c.close();
        Bundle args = new Bundle();
        args.putIntegerArrayList("PAGE_IDS", pageIds);
        args.putStringArray("PAGE_TITLES", pageTitles.toArray(new String[0]));
        // Comes back in onDialogSelectDestClick, where the restore and clipboard moves use it.
        args.putInt("MEMO_ID", (int) memoId);
        open(new DialogSelectDest(), dialogId, getString(R.string.move_to), args);
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDialogOkCancelClick(int id, boolean ok) {
        // Cancel returns before show, so the selected cell stays and the same memo can be deleted
        // on a second try.
        if (!ok) {
            return;
        }
        switch (id) {
            case Const.DIALOG_ASK_DELETE_MEMO:
                // Page and cell come from the last tap; deleting cell 1 of a, b, c leaves b, c and
                // adds one to the trash count.
                db.deleteMemo(page, cell);
                break;
            case Const.DIALOG_ASK_DELETE_PAGE:
                // The tests find the page's memos in the trash after this.
                db.cleanPage(page);
                break;
            case Const.DIALOG_ASK_EMPTY_BIN:
                db.deleteDeletedMemos();
                break;
            case Const.DIALOG_ASK_EMPTY_CLIPBOARD:
                db.deleteClipboards();
                break;
            case Const.DIALOG_ASK_DELETE_CLIPBOARD:
                db.deleteClipboard(itemId);
                break;
            case Const.DIALOG_ASK_IMPORT:
                toast(db.importFromXml(importUri));
                break;
            case Const.DIALOG_ASK_IMPORT_ONLINE:
                // The answer's handler closes the database it restores into, so it gets its own.
                toast(new DbAdapter(this).open().importOnline(input.getText().toString()));
                break;
        }
        // Reloads the current view after each OK, which also refreshes the menu counts.
        show(page);
    }

    @Override
    public void onFinishEditDialog(String inputText) {
        // Renames the current page; the tests show that an empty name keeps the old one.
        db.updatePageTitle(inputText, page);
        show(page);
    }

    @Override
    public void onDialogRestoreDeleteClick(int dialogId, boolean permanent, int memoId) {
        // In the tests the dialog's negative button gives permanent and the positive button gives
        // restore.
        if (permanent) {
            db.deleteDeletedMemo(memoId);
            show(page);
        } else {
            // Restoring needs a target page, so the page chooser opens with the trash memo's id.
            selectDest(Const.DIALOG_ASK_RESTORE_TO, memoId);
        }
    }

    @Override
    public void onDialogSelectDestClick(int dialogId, int memoId, int memoPosition, int pageId) {
        // Moving a page memo uses the selected cell and page, so memoId is not read here.
        if (dialogId == Const.DIALOG_MOVE) {
            db.moveMemo(cell, page, pageId);
        } else if (dialogId == Const.DIALOG_ASK_RESTORE_TO) {
            db.moveDeletedMemo(memoId, pageId);
        } else if (dialogId == Const.DIALOG_MOVE_CLIPBOARD) {
            // Here memoId is the clipboard entry's id, taken from itemId; the tests see the entry
            // added after the chosen page's memos.
            db.moveClipboardToMemo(memoId, pageId);
        }
        show(page);
    }

    @Override
    public void onDialogClipboardItemClick(int id, int buttonClick) {
        // The clipboard item dialog leaves closing to its listener for these two buttons.
        ((DialogFragment) getFragmentManager().findFragmentByTag(String.valueOf(id))).dismiss();
        // Delete still asks first; move opens the page chooser with the tapped entry's id.
        if (buttonClick == Const.ACTION_DELETE) {
            ask(Const.DIALOG_ASK_DELETE_CLIPBOARD, R.string.ask_delete_clipboard);
        } else if (buttonClick == Const.ACTION_MOVE) {
            selectDest(Const.DIALOG_MOVE_CLIPBOARD, itemId);
        }
    }
}
