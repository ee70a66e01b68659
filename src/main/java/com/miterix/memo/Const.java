/*
 * Shared constants for the app: preference keys, action codes, dialog ids, screen values and the
 * backup address. Most fields are final. MAX_CELL and BACKUP_URL are plain statics, so any code
 * may reassign them while the app runs, and every reader then sees the new value.
 */
package com.miterix.memo;

public class Const {
    public static final String SERVER = "www.memoapp.example";
    public static final String SENDER_ID = "YOUR_SENDER_ID";
    public static final String TAG = "MEMO";
    public static final boolean DEBUG = false;
    public static final String EMAIL_ADDRESS = "support@memoapp.example";

    /**
     * The SP_ strings that follow are used by their literal values. SP_SHOW_SHORTCUT and
     * SP_SHORTCUT_STYLE hold strings that differ from their field names, so renaming a field keeps
     * the stored key, but editing a string changes it.
     */
    public static final String SP_FILENAME = "PREF_DATA";
    public static final String SP_APP_VERSION = "SP_APP_VERSION";
    public static final String SP_LOCALE_LANGUAGE = "SP_LOCALE_LANGUAGE";
    public static final String SP_LOCALE_COUNTRY = "SP_LOCALE_COUNTRY";
    public static final String SP_REGISTRATION_ID = "SP_REGISTRATION_ID";
    public static final String SP_SHOW_SHORTCUT = "SHOW_SHORTCUT";
    public static final String SP_SHORTCUT_STYLE = "SHORTCUT_STYLE";
    public static final String SP_EMAIL = "SP_EMAIL";
    public static final String SP_IS_ACCEPT_PP = "SP_IS_ACCEPT_PP";

    public static final double SCREEN_ASPECT_RATIO_NORMAL = 1.5;
    public static final int SCREEN_HEIGHT_NORMAL = 480;
    /**
     * These are the buttonClick values passed to DialogClipboardItemListener: the delete button
     * sends ACTION_DELETE and the edit button sends ACTION_MOVE.
     */
    public static final int ACTION_DELETE = 1;
    public static final int ACTION_MOVE = 2;

    /**
     * Codes 3 to 9, distinct within this group. They reuse numbers from the DIALOG_ and ACTION_
     * groups, so a value only means something alongside its group.
     */
    public static final int AR_RESTORE_OFFLINE = 3;
    public static final int AR_BACKUP_OFFLINE = 4;
    public static final int AR_RESTORE_ONLINE = 5;
    public static final int AR_BACKUP_ONLINE = 6;
    public static final int AR_REFRESH = 7;
    public static final int AR_CHANGED_LANGUAGE = 8;
    public static final int AR_CLOSE_ALL = 9;

    /**
     * Dialog ids 1 to 16, with no repeats in this group.
     */
    public static final int DIALOG_ASK_DELETE_PAGE = 1;
    public static final int DIALOG_ABOUT = 2;
    public static final int DIALOG_MENU = 3;
    public static final int DIALOG_ASK_DELETE_MEMO = 4;
    public static final int DIALOG_MOVE = 5;
    public static final int DIALOG_GENERAL = 6;
    public static final int DIALOG_ASK_IMPORT = 7;
    public static final int DIALOG_ASK_EMPTY_BIN = 8;
    public static final int DIALOG_ASK_RESTORE_DELETE = 9;
    public static final int DIALOG_ASK_RESTORE_TO = 10;
    public static final int DIALOG_ASK_EMPTY_CLIPBOARD = 11;
    public static final int DIALOG_CLIPBOARD_ITEM = 12;
    public static final int DIALOG_ASK_DELETE_CLIPBOARD = 13;
    public static final int DIALOG_MOVE_CLIPBOARD = 14;
    public static final int DIALOG_ASK_IMPORT_ONLINE = 15;
    public static final int DIALOG_ACCEPT_PP = 16;

    public static final int VIBRATE_TIME_MS = 50;

    /**
     * Not final, unlike the values above, so code may change it at run time.
     */
    public static int MAX_CELL = 9;
    /** The online backup server's address; a run may point it elsewhere, such as at this machine. */
    public static String BACKUP_URL = "https://backup.example/memo/ajax.php";
}
