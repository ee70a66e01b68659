/*
 * Wraps one SQLite database holding three tables: memos placed in numbered cells on pages,
 * editable page titles, and clipboard entries. open() must run before any other call, because it
 * creates the helper and the mDb handle that every query uses; close() releases them. deleteMemo
 * and cleanPage keep the rows: they set is_deleted=1 and move the memos to page 0, cell 0, which
 * serves as a bin. From there, deleteDeletedMemo(s) removes them for good or moveDeletedMemo
 * brings one back. Adding, moving and deleting keep a page's live memos numbered 1..n with no
 * gaps, and getMemoMax supplies n.
 */
package com.miterix.memo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.sql.Timestamp;
import java.util.Date;

public class DbAdapter {
    private final Context mCtx;
    private SQLiteDatabase mDb;
    private DatabaseHelper mDbHelper;

    /**
     * Both strings go unchanged into the ORDER BY of fetchMemos and fetchMemo(page, cell). The
     * constructor sets "cell" and an empty direction, which SQLite treats as ascending.
     */
    private String orderBy;
    private String orderDirection;

    private static final String DATABASE_NAME = "memo_db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String TABLE_MEMO = "memos";
    private static final String TABLE_PAGE_TITLE = "page_title";
    private static final String TABLE_CLIPBOARD = "clipboard";

    /**
     * Builds the schema the first time the database is opened, and patches an older schema when
     * DATABASE_VERSION goes up.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * for insert initial page titles
         */
        private Context context;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);

            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The timestamp columns default to CURRENT_TIMESTAMP. createMemo puts its own
            // Timestamp.toString() values, so the defaults only apply to inserts that leave these
            // columns out, such as createClipboard.
            String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_MEMO + " ("
                    + "_id \t\tinteger primary key autoincrement, "
                    + "page \t\tinteger not null, "
                    + "cell \t\tinteger not null, "
                    + "color \t\tinteger not null, "
                    + "star \t\tinteger not null, "
                    + "title \t\ttext not null, "
                    + "content\ttext not null, "
                    + "is_deleted integer not null default 0, "
                    + "createat     timestamp NOT NULL default CURRENT_TIMESTAMP, "
                    + "lastmodified timestamp NOT NULL default CURRENT_TIMESTAMP "
                    + ");";
            db.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS " + TABLE_PAGE_TITLE + " ("
                    + "_id \t\tinteger primary key autoincrement, "
                    + "page \t\tinteger not null, "
                    + "title \t\ttext not null, "
                    + "createat     timestamp NOT NULL default CURRENT_TIMESTAMP, "
                    + "lastmodified timestamp NOT NULL default CURRENT_TIMESTAMP "
                    + ");";
            db.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS " + TABLE_CLIPBOARD + " ("
                    + "_id \t\t  integer primary key autoincrement, "
                    + "title \t\t  text not null, "
                    + "content      text not null, "
                    + "createat     timestamp NOT NULL default CURRENT_TIMESTAMP, "
                    + "lastmodified timestamp NOT NULL default CURRENT_TIMESTAMP "
                    + ");";
            db.execSQL(sql);

            // The count guard makes seeding run only once. onUpgrade calls onCreate again, and
            // without the guard each upgrade would add a second set of titles for pages 1 to 5.
            String sql_count = "SELECT count(title) as c FROM " + TABLE_PAGE_TITLE;
            Cursor mCursor = db.rawQuery(sql_count, null);
            mCursor.moveToFirst();
            int count = mCursor.getInt(0);
            mCursor.close();
            if(count <=0){
                // titles are bound as arguments so quotes in localized strings keep the SQL valid
                sql = "INSERT INTO "+TABLE_PAGE_TITLE+" (page, title) VALUES (1, ?); ";
                db.execSQL(sql, new Object[]{context.getString(R.string.page1)});
                sql = "INSERT INTO "+TABLE_PAGE_TITLE+" (page, title) VALUES (2, ?); ";
                db.execSQL(sql, new Object[]{context.getString(R.string.page2)});
                sql = "INSERT INTO "+TABLE_PAGE_TITLE+" (page, title) VALUES (3, ?); ";
                db.execSQL(sql, new Object[]{context.getString(R.string.page3)});
                sql = "INSERT INTO "+TABLE_PAGE_TITLE+" (page, title) VALUES (4, ?); ";
                db.execSQL(sql, new Object[]{context.getString(R.string.page4)});
                sql = "INSERT INTO "+TABLE_PAGE_TITLE+" (page, title) VALUES (5, ?); ";
                db.execSQL(sql, new Object[]{context.getString(R.string.page5)});
            }

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(Const.TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Re-running onCreate leaves existing tables alone because of IF NOT EXISTS, and it
            // creates any of the three tables that are missing.
            onCreate(db);

            boolean found = false;
            // check if column 'is_deleted' present in TABLE_MEMO
            String sql = "PRAGMA table_info("+ TABLE_MEMO+ ")";
            Cursor curCheck;

            curCheck = db.rawQuery(sql,null);
            if (curCheck.moveToFirst()) {
                do {
                    String column = curCheck.getString(1);
                    if (column.equalsIgnoreCase("is_deleted")) {
                        found = true;
                    }
                } while (curCheck.moveToNext());
            }
            curCheck.close();
            // The ALTER runs only when the column is absent, because adding an existing column
            // fails. Its default of 0 marks every earlier memo as live.
            if(!found){
                sql = "ALTER TABLE "+TABLE_MEMO+" ADD COLUMN is_deleted integer not null default 0";
                db.execSQL(sql);
            }
        }
    }

    public DbAdapter(Context context) {
        mCtx = context;
        orderBy = "cell";
        orderDirection = "";
    }

    /**
     * Each call builds a new helper and replaces mDb. Every other method needs this call first.
     */
    public DbAdapter open(){
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close(){
        mDbHelper.close();
    }

    /**
     * The new memo goes after the page's last live cell. If a page holds cells 1 to 3, getMemoMax
     * returns 3 and the memo takes cell 4. Returns the row id from insert, or -1 if the insert
     * fails.
     */
    public long createMemo(int page, String title, String content, int color, int star){
        Date dt = new Date();
        Timestamp timeStampNow = new Timestamp(dt.getTime());

        // calculate cell
        int maxCell = getMemoMax(page);
        int cell = maxCell+1;

        ContentValues initialValues = new ContentValues();
        initialValues.put("page", page);
        initialValues.put("cell", cell);
        initialValues.put("color", color);
        initialValues.put("star", star);
        initialValues.put("title", title);
        initialValues.put("content", content);
        initialValues.put("createat", timeStampNow.toString());
        initialValues.put("lastmodified", timeStampNow.toString());

        return mDb.insert(TABLE_MEMO, null, initialValues);
    }

    /*
     * Mark memo as deleted
     *  - create a deleted-page with page 0
     */
    public boolean deleteMemo(int page, int cell){
        // maxCell is the page's last live cell, read before this memo leaves the page; it bounds
        // the gap-closing loop below.
        int maxCell = getMemoMax(page);

        // mark as deleted / update to move memo to page 0
        ContentValues values = new ContentValues();
        values.put("is_deleted", 1);
        values.put("cell", 0);
        values.put("page", 0);
        Date dt = new Date();
        Timestamp timeStampNow = new Timestamp(dt.getTime());
        values.put("lastmodified", timeStampNow.toString());
        boolean isDeleted = mDb.update(TABLE_MEMO, values, "cell="+cell + " AND page="+page, null)>0;
        // Cells above the removed one each move down by one, lowest first, so every target cell is
        // already free. Deleting cell 2 of cells 1..4 turns 3 into 2 and 4 into 3. When the memo
        // was in the last cell there is no gap to close.
        if(isDeleted && cell!=maxCell){
            for(int i=(cell+1); i<=maxCell; i++){
                ContentValues updVals = new ContentValues();
                int newCell = i-1;
                updVals.put("cell", newCell);
                mDb.update(TABLE_MEMO, updVals, "cell="+i+" AND is_deleted=0 AND page="+page, null);
            }
            return true;
        }

        return isDeleted;
    }

    /**
     * Removes only rows already in the bin. A live memo with this id is left in place, and the
     * result is false.
     */
    public boolean deleteDeletedMemo(int id){
        return mDb.delete(TABLE_MEMO, "is_deleted=1 AND _id="+id, null) > 0;
    }

    public boolean deleteDeletedMemos(){
        return mDb.delete(TABLE_MEMO, "is_deleted=1", null) > 0;
    }

    public Cursor fetchMemos(int page){
        String sql =  "SELECT _id, page, cell, color, star, title, content, createat, lastmodified FROM "+TABLE_MEMO
                + " WHERE page="+page+" AND is_deleted=0 ORDER BY "+ orderBy +" "+orderDirection;
        return mDb.rawQuery(sql, null);
    }

    /**
     * Binned memos from every page, most recently deleted first. The lastmodified text comes from
     * Timestamp.toString(), whose fields run from year down to fraction, so sorting it as a string
     * gives time order.
     */
    public Cursor fetchDeletedMemos(){
        String sql =  "SELECT _id, page, cell, color, star, title, content, createat, lastmodified FROM "+TABLE_MEMO
                + " WHERE is_deleted=1 ORDER BY lastmodified DESC ";
        return mDb.rawQuery(sql, null);
    }

    public Cursor fetchMemo(long id){
        String sql =  "SELECT _id, page, cell, color, star, title, content, createat, lastmodified FROM "+TABLE_MEMO
                + " WHERE _id="+id;
        return mDb.rawQuery(sql, null);
    }

    /**
     * Looks a memo up by position. This gives at most one row as long as the page's cells stay
     * unique.
     */
    public Cursor fetchMemo(int page, int cell){
        String sql =  "SELECT _id, page, cell, color, star, title, content, createat, lastmodified FROM "+TABLE_MEMO
                + " WHERE page="+page+" AND cell="+cell+" AND is_deleted=0 ORDER BY "+ orderBy +" "+orderDirection;
        return mDb.rawQuery(sql, null);
    }

    public boolean moveMemo(int cell, int fromPage, int toPage){
        Date dt = new Date();
        Timestamp timeStampNow = new Timestamp(dt.getTime());

        // retrieve max cell
        int maxFrom = getMemoMax(fromPage);
        // Both maxima are read before the update. Example: cell 3 of a page holding 5 memos, moved
        // to a page holding 2, becomes cell 3 there. Cells 4 and 5 of the old page then become 3
        // and 4.
        int maxTo = getMemoMax(toPage);

        ContentValues initialValues = new ContentValues();
        initialValues.put("cell", (maxTo+1));
        initialValues.put("page", toPage);
        initialValues.put("lastmodified", timeStampNow.toString());

        boolean isMoved = mDb.update(TABLE_MEMO, initialValues, "cell="+cell + " AND is_deleted=0 AND page="+fromPage, null) > 0;
        if(isMoved){
            // if moved memo is the highest cell, there is nothing can do
            if(cell==maxFrom)
                return true;

            // reordering 'fromPage' cell number
            for(int i=(cell+1); i<=maxFrom; i++){
                ContentValues values = new ContentValues();
                int newCell = i-1;
                values.put("cell", newCell);
                mDb.update(TABLE_MEMO, values, "cell="+i + " AND is_deleted=0 AND page="+fromPage, null);
            }
        }

        return isMoved;
    }

    /*
     * Move deleted memo to a page
     */
    public boolean moveDeletedMemo(int id, int toPage){
        // The restored memo goes after toPage's last live cell and its flag is cleared. It is
        // matched by _id alone, so its old page is not needed.
        int maxToPage = getMemoMax(toPage);
        ContentValues values = new ContentValues();
        values.put("cell", (maxToPage + 1));
        values.put("page", toPage);
        values.put("is_deleted", 0);
        Date dt = new Date();
        Timestamp timeStampNow = new Timestamp(dt.getTime());
        values.put("lastmodified", timeStampNow.toString());
        return mDb.update(TABLE_MEMO, values, "_id="+id, null) > 0;
    }

    /**
     * Changes the live memo at this position and stamps lastmodified. Returns false when no live
     * memo is there.
     */
    public boolean updateContent(int page, int cell, String content){
        Date dt = new Date();
        Timestamp timeStampNow = new Timestamp(dt.getTime());

        ContentValues values = new ContentValues();
        values.put("content", content);
        values.put("lastmodified", timeStampNow.toString());
        return mDb.update(TABLE_MEMO, values, "cell="+cell + " AND is_deleted=0 AND page="+page, null) > 0;
    }

    /**
     * Uses the same position lookup as updateContent, but changes only star and the timestamp.
     */
    public boolean updateImportant(int page, int cell, int star){
        Date dt = new Date();
        Timestamp timeStampNow = new Timestamp(dt.getTime());

        ContentValues values = new ContentValues();
        values.put("star", star);
        values.put("lastmodified", timeStampNow.toString());
        return mDb.update(TABLE_MEMO, values, "cell="+cell + " AND is_deleted=0 AND page="+page, null) > 0;
    }


    /*
     * Mark all memos in the page as deleted
     *  - create a deleted-page with page 0
     */
    public boolean cleanPage(int page){

        // mark off all memos as deleted / update to move memos to page 0
        ContentValues values = new ContentValues();
        // Every row on the page goes to the bin in one update, each with cell 0, as a single
        // delete does. No renumbering is needed, because the page ends up empty.
        values.put("is_deleted", 1);
        values.put("cell", 0);
        values.put("page", 0);
        Date dt = new Date();
        Timestamp timeStampNow = new Timestamp(dt.getTime());
        values.put("lastmodified", timeStampNow.toString());

        return mDb.update(TABLE_MEMO, values, "page="+page, null)>0;
    }

    /**
     * Only live memos count. On an empty page, max() returns NULL, which Android's cursor reads as
     * 0, so the next free cell is 1.
     */
    public int getMemoMax(int page){
        String sqlMax = "SELECT max(cell) as m FROM "+TABLE_MEMO
                +" WHERE is_deleted=0 AND page="+page;
        Cursor cur = mDb.rawQuery(sqlMax, null);
        cur.moveToFirst();
        int maxCell = cur.getInt(0);
        cur.close();

        return maxCell;
    }

    public int getMemoCount(int page){
        String sql_count = "SELECT count(cell) as mc FROM "
                + TABLE_MEMO + " WHERE is_deleted=0 AND page="+page;
        // count of deleted memos (page = 0)
        if(page == 0){
            sql_count = "SELECT count(cell) as mc FROM "
                    + TABLE_MEMO + " WHERE is_deleted=1 ";
        }

        Cursor cur = mDb.rawQuery(sql_count, null);
        cur.moveToFirst();
        int count = cur.getInt(0);
        cur.close();

        return count;
    }

    /**
     * Takes effect on later fetchMemos and fetchMemo(page, cell) calls.
     */
    public void setOrder(String orderBy, String orderDirection){
        this.orderBy = orderBy;
        this.orderDirection = orderDirection;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public String getOrderDirection() {
        return orderDirection;
    }

    /**
     * Renumbers the page's live memos to 1..n in their current cell order; for example, cells 2, 5
     * and 7 become 1, 2 and 3. Moving upward, each new number is no larger than the old one. The
     * match on the old cell therefore never hits a row already renumbered, because those rows now
     * hold smaller numbers.
     */
    public void reorderMemos(int page){
        String sql =  "SELECT _id, page, cell, color, star, title, content, createat, lastmodified FROM "+TABLE_MEMO
                + " WHERE is_deleted=0 AND page="+page+" ORDER BY cell ASC";
        Cursor c = mDb.rawQuery(sql, null);
        int cell = 1;
        c.moveToFirst();
        int idx = c.getColumnIndex("cell");
        do{
            int oldCell = c.getInt(idx);
            ContentValues values = new ContentValues();
            values.put("cell", cell);
            mDb.update(TABLE_MEMO, values, "cell="+oldCell + " AND is_deleted=0 AND page="+page, null);
            cell++;

        }while(c.moveToNext());
        c.close();
    }


    /**
     * Exports the memos table only, through ImportExport, and returns that object's result text.
     */
    public String exportToXml(Uri uri){
        ImportExport impExp = new ImportExport();
        impExp.exportToXml(mDb, TABLE_MEMO, mCtx, uri);

        return impExp.getResult();
    }

    /**
     * Always runs in replace mode, and returns ImportExport's result text.
     */
    public String importFromXml(Uri uri){
        boolean isReplace = true;
        ImportExport impExp = new ImportExport();
        impExp.importFromXml(mDb, TABLE_MEMO, mCtx, isReplace, uri);

        return impExp.getResult();
    }

    /**
     * Online backup and restore cover all three tables and pass the email on to ImportExport. The
     * returned text comes from that object.
     */
    public String exportOnline(String email){
        String[] tables = {TABLE_MEMO, TABLE_PAGE_TITLE, TABLE_CLIPBOARD};
        ImportExport impExp =  new ImportExport();
        impExp.exportOnline(mDb, tables, mCtx, email);

        return impExp.getResult();
    }

    public String importOnline(String email){
        String[] tables = {TABLE_MEMO, TABLE_PAGE_TITLE, TABLE_CLIPBOARD};
        ImportExport impExp =  new ImportExport();
        impExp.importOnline(mDb, tables, mCtx, email);

        return impExp.getResult();
    }

    /**
     * Reads the title from the first row that matches the page.
     */
    public String getPageTitle(int page){
        String sql = "SELECT title FROM "+TABLE_PAGE_TITLE+" WHERE page="+page;
        Cursor cur = mDb.rawQuery(sql, null);
        cur.moveToFirst();
        String title = cur.getString(0);
        cur.close();

        return title;
    }

    public Cursor fetchPageTitles(){
        return mDb.rawQuery("SELECT * FROM "+TABLE_PAGE_TITLE+" ORDER BY page ASC ", null);
    }

    /**
     * Renames an existing page row only. Returns false when no row has this page number.
     */
    public boolean updatePageTitle(String title, int page){
        Date dt = new Date();
        Timestamp timeStampNow = new Timestamp(dt.getTime());
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("lastmodified", timeStampNow.toString());
        return mDb.update(TABLE_PAGE_TITLE, values, "page="+page, null) > 0;
    }

    /*
     * Retrieve all page_titles with the number of its memos
     */
    public Cursor fetchTitlesAndCount(){
        // The LEFT join keeps pages that have no memos, and count(m._id) skips the NULLs this
        // produces, so those pages show 0. The count takes every memo row on the page, live or
        // flagged. Binned memos sit on page 0, and onCreate seeds no title for page 0.
        String sql =  "SELECT t.title as title, t.page as page, count(m._id) as c FROM "+TABLE_PAGE_TITLE+" t " +
                "LEFT OUTER JOIN memos m ON t.page=m.page GROUP BY t.page ORDER BY t.page ";
        return mDb.rawQuery(sql, null);
    }

    /**
     * Only title and content are set; both timestamps come from CURRENT_TIMESTAMP, which SQLite
     * writes in UTC, whereas memo timestamps come from Timestamp.toString() in local time.
     */
    public long createClipboard(String title, String content){

        ContentValues initialValues = new ContentValues();
        initialValues.put("title", title);
        initialValues.put("content", content);

        return mDb.insert(TABLE_CLIPBOARD, null, initialValues);
    }

    public int getClipboardCount(){
        String sql_count = "SELECT count(_id) as c FROM "
                + TABLE_CLIPBOARD;
        Cursor cur = mDb.rawQuery(sql_count, null);
        cur.moveToFirst();
        int count = cur.getInt(0);
        cur.close();

        return count;
    }

    public Cursor fetchClipboard(long id){
        String sql =  "SELECT _id, title, content, createat, lastmodified FROM "+TABLE_CLIPBOARD+" WHERE _id="+id;
        return mDb.rawQuery(sql, null);
    }

    public Cursor fetchClipboards(){
        String sql =  "SELECT _id, title, content, createat, lastmodified FROM "+TABLE_CLIPBOARD
                + " ORDER BY createat DESC ";
        return mDb.rawQuery(sql, null);
    }

    public boolean deleteClipboards(){
        // An empty where clause deletes every row. Returns true if at least one row was removed.
        return mDb.delete(TABLE_CLIPBOARD, "", null) > 0;
    }

    public boolean deleteClipboard(long id){
        return mDb.delete(TABLE_CLIPBOARD, "_id="+id, null) > 0;
    }

    /**
     * Copies title and content into a new memo at the end of the page, with color 0 and star 0.
     * The clipboard row is deleted only if the insert did not return -1. The result is the outcome
     * of that delete, or false if the insert failed.
     */
    public boolean moveClipboardToMemo(long id, int page){
        Cursor cur = this.fetchClipboard(id);
        cur.moveToFirst();
        String title = cur.getString(cur.getColumnIndex("title"));
        String content = cur.getString(cur.getColumnIndex("content"));
        cur.close();
        long resId = this.createMemo(page, title, content, 0, 0);
        if(resId >= 0){
            return this.deleteClipboard(id);
        }
        return false;
    }

}
