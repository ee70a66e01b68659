/*
 * Backs up and restores SQLite tables in two ways: as an XML file written to or read from a
 * content Uri, and as JSON posted to or fetched from Const.BACKUP_URL with Volley. Each public
 * operation returns a boolean and leaves a user-facing message in the result field, which callers
 * read afterwards through getResult. The XML path runs synchronously: export writes one <row>
 * element per record with the columns as attributes, and import inserts those rows back, minus
 * _id, inside one transaction. The online methods return as soon as the request is queued and
 * report the real outcome later by toast from Volley callbacks.
 */
package com.miterix.memo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ImportExport{

    /**
     * Message from the most recent operation; when exportToXml fails on writing, the message comes
     * from writeFile.
     */
    private String result = "";
    private String filenameFull;
    private String backupFilename;

    /**
     * Reads every column of every row with SELECT * and escapes &, double quotes and < so values
     * survive as attribute text; NULL columns are written as empty strings and come back as empty
     * text on import. Example: a value of a<b & "c" is written as a&lt;b &#38; &quot;c&quot;.
     */
    public boolean exportToXml(SQLiteDatabase db, String tableName, Context context, Uri uri) {
        Cursor c = db.rawQuery("SELECT * FROM " + tableName, null);
        if (c != null) {
            if (c.getCount() > 0) {
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root>\n");
                String columnNames[] = c.getColumnNames();
                // Moves from before the first row onto the first; getCount() > 0 guarantees that
                // row exists, so the do-while body runs at least once.
                c.moveToNext();
                do {
                    xml.append("<row ");
                    for (int i = 0; i < columnNames.length; i++) {
                        String value = c.isNull(i) ? "" : c.getString(i);
                        xml.append(columnNames[i] + "=\"" + value.replaceAll("&", "&#38;").replaceAll("\"", "&quot;").replaceAll("<", "&lt;") + "\" ");
                    }
                    xml.append(" />\n");
                } while (c.moveToNext());
                c.close();
                xml.append("</root>");

                // On failure writeFile has already set result, so nothing is set here.
                boolean writeSuccess = writeFile(context, uri, xml.toString());
                if (writeSuccess) {
                    this.result = context.getString(R.string.export_completed_prefix) + " " + context.getString(R.string.export_completed_suffix);
                    return true;
                }
                else {
                    return false;
                }
            } else {
                c.close();
                this.result = context.getString(R.string.error_no_record);
                return false;
            }
        } else {
            this.result = "Invalid query.";
            return false;
        }
    }

    public String getResult(){
        return this.result;
    }

    /**
     * Turns each <row> start tag into one insert, with attribute names as column names and
     * attribute values as strings, and passes over other elements such as <root>. _id is dropped
     * so the database assigns new ids. With clear=false the rows are added to what the table
     * already holds.
     */
    public boolean importFromXml(SQLiteDatabase db, String tableName, Context context, boolean clear, Uri uri){
        // The clearing and the rows read go in one transaction, so a file that fails keeps the table as it was.
        db.beginTransaction();
        if (clear) {
            db.delete(tableName, null, null);
        }
        try (ParcelFileDescriptor pfd = context.getContentResolver()
                    .openFileDescriptor(uri, "r");
             FileReader fileReader = new FileReader(pfd.getFileDescriptor())) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            String elementName;
            xpp.setInput(fileReader);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    elementName = xpp.getName();
                    if (elementName != null && elementName.equals("row")) {
                        String columnName, columnValue;
                        ContentValues cValues = new ContentValues();
                        int attributeCount = xpp.getAttributeCount();
                        for (int i = 0; i < attributeCount; i++) {
                            columnName = xpp.getAttributeName(i);
                            columnValue = xpp.getAttributeValue(i);
                            if (columnName != null && !columnName.equals("_id")) {
                                cValues.put(columnName, columnValue);
                            }
                        }
                        // Returning here skips setTransactionSuccessful, so endTransaction in the
                        // finally block rolls back the delete and every row inserted so far.
                        if (db.insert(tableName, null, cValues) < 0) {
                            this.result = context.getString(R.string.error_fail_to_insert);
                            return false;
                        }
                    }
                }
                eventType = xpp.next();
            }
            // Reached only when the whole document parsed and every insert succeeded; this marks
            // the transaction for commit at endTransaction.
            db.setTransactionSuccessful();
        } catch (XmlPullParserException e) {
            this.result = "Invalid backup file format.";
            return false;
        } catch (IOException e) {
            // Appends the Uri's last path segment so the user sees which file could not be read.
            this.result = context.getString(R.string.error_fail_to_read_file) + " " + uri.getLastPathSegment();
            return false;
        } finally {
            // Runs on every exit, the early returns included, so the transaction is always ended,
            // and is committed only when marked successful above.
            db.endTransaction();
        }
        this.result = context.getString(R.string.import_completed);
        return true;
    }

    /**
     * Opens the Uri in "w" mode through the content resolver and writes the whole string in one
     * call; try-with-resources closes the writer and the descriptor on each path.
     */
    private boolean writeFile(Context context, Uri uri, String content){
        try (ParcelFileDescriptor pfd = context.getContentResolver().
                    openFileDescriptor(uri, "w");
             FileWriter fileWriter = new FileWriter(pfd.getFileDescriptor())) {
            fileWriter.write(content);
            fileWriter.close();
            return true;

        } catch (IOException e) {
            this.result = context.getString(R.string.error_fail_to_write_file);
            return false;
        }
    }

    /**
     * Writes to a fixed file name under the external storage root and records the full path in
     * filenameFull; it fails with the no-SD-card message when the storage state is "removed".
     */
    private boolean writeFileV1(Context context, String bkFile, String xml){
        if (Environment.getExternalStorageState().equals("removed")) {
            this.result = context.getString(R.string.error_no_sdcard);
            return false;
        }
        else {
            File sdCardDirectory = Environment.getExternalStorageDirectory();
            try {
                this.filenameFull = sdCardDirectory.getParent() + "/" + sdCardDirectory.getName() + "/" + bkFile;
                FileWriter fileWriter = new FileWriter(filenameFull);
                fileWriter.write(xml);
                fileWriter.close();
                return true;
            } catch (IOException e) {
                this.result = context.getString(R.string.error_fail_to_write_file);
                return false;
            }
        }
    }

    /**
     * Turns each table into a JSON array of row objects, mapping column names to string values
     * with NULL as an empty string. It then POSTs them as form fields: action=backup, email, and
     * one field per table name holding that table's JSON text. A true return only means the
     * request was queued.
     */
    public boolean exportOnline(final SQLiteDatabase db, final String[] backupTables, final Context context, final String email) {

        final ArrayList<String> data = new ArrayList<>();
        for (int i = 0; i < backupTables.length; i++){
            String query = "SELECT  * FROM " + backupTables[i];
            Cursor rs = db.rawQuery(query, null);
            JSONArray resultSet     = new JSONArray();

            // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and the table is sent as [].
            rs.moveToFirst();
            while (!rs.isAfterLast()) {
                int totalColumn = rs.getColumnCount();
                JSONObject rowObject = new JSONObject();
                for (int ii = 0; ii < totalColumn; ii++) {
                    if (rs.getColumnName(ii) != null) {
                        try {
                            if (rs.getString(ii) != null) {
                                rowObject.put(rs.getColumnName(ii), rs.getString(ii));
                            } else {
                                rowObject.put(rs.getColumnName(ii), "");
                            }
                        } catch (JSONException e) {
                            this.result = "Fail to backup, JSONException";
                            return false;
                        }
                    }
                }
                resultSet.put(rowObject);
                rs.moveToNext();
            }
            rs.close();
            // data.get(i) must line up with backupTables[i], because getParams below pairs them by
            // index.
            data.add(resultSet.toString());
        }

        // Lifts all StrictMode checks for the calling thread before the request queue is created.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        final RequestQueue rq = Volley.newRequestQueue(context);
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Const.BACKUP_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Display the first 500 characters of the response string.
                        Log.e("TEST","Response is: "+ response.substring(0, Math.min(500, response.length())));
                        // Stops this call's own queue after its one answer.
                        rq.stop();
                        Toast.makeText(context, R.string.export_completed, Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TEST","That didn't work!");
                rq.stop();
                Toast.makeText(context, R.string.error_backup_online, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("action","backup");
                params.put("email",email);
                for (int i=0; i<backupTables.length; i++){
                    params.put(backupTables[i], data.get(i));
                }

                return params;
            }
        };

        // Add the request to the RequestQueue.
        rq.add(stringRequest);
        // The outcome is shown when the server answers.
        this.result = context.getString(R.string.online_started);
        return true;
    }

    /**
     * POSTs action=restore with the email, and on a reply replaces each listed table with the rows
     * in the JSON member of the same name. The reply must be an object with a boolean "result"
     * and, when that is true, one array per name in restoreTables. A missing array throws
     * JSONException, which rolls back every table.
     */
    public boolean importOnline(final SQLiteDatabase db,final String[] restoreTables, final Context context, final String email) {

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        final RequestQueue rq = Volley.newRequestQueue(context);
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Const.BACKUP_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Display the first 500 characters of the response string.
                        Log.e(Const.TAG,"Response is: "+ response.substring(0, Math.min(500, response.length())));
                        rq.stop();
                        // The tables are replaced in one transaction, so a bad answer keeps the local data.
                        db.beginTransaction();
                        try {
                            JSONObject resultRoot = new JSONObject(response);
                            boolean result = resultRoot.getBoolean("result");
                            if (result) { //OK
                                for (String tableName: restoreTables) {
                                    db.delete(tableName, null, null);
                                    JSONArray resultTable =  resultRoot.getJSONArray(tableName);
                                    for (int i = 0; i < resultTable.length(); i++) {
                                        ContentValues cValues = new ContentValues();
                                        JSONObject obj = resultTable.getJSONObject(i);
                                        // Every value is read with getString, so numbers arrive as
                                        // text; _id is skipped so the restored rows get fresh ids.
                                        int attributeCount = obj.names().length();
                                        for (int ii = 0; ii < attributeCount; ii++) {
                                            String columnName = obj.names().getString(ii);
                                            if (!columnName.equals("_id")) {
                                                String columnValue = obj.getString(columnName);
                                                cValues.put(columnName, columnValue);
                                            }
                                        }
                                        if (db.insert(tableName, null, cValues) < 0) {
                                            Log.e(Const.TAG,"Fail to restore, fail to insert");
                                            // Throwing, rather than returning, reaches the catch
                                            // below with the transaction unmarked, so
                                            // endTransaction restores every table deleted so far.
                                            throw new SQLException("Fail to restore, fail to insert");
                                        }
                                    }
                                }
                                db.setTransactionSuccessful();
                                Toast.makeText(context, R.string.import_completed, Toast.LENGTH_SHORT).show();
                            }
                            else {
                                Log.e(Const.TAG,"Fail to restore, api result is false");
                                Toast.makeText(context, R.string.error_restore_online, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Log.e(Const.TAG, e.toString());
                            Toast.makeText(context, R.string.error_restore_online, Toast.LENGTH_SHORT).show();
                        } finally {
                            db.endTransaction();
                            // The database passed in is closed here after any server reply, so the
                            // caller must not reuse that handle; the error listener below does not
                            // close it.
                            db.close();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(Const.TAG,"That didn't work!");
                rq.stop();
                Toast.makeText(context, R.string.error_restore_online, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("action","restore");
                params.put("email",email);

                return params;
            }
        };

        // Add the request to the RequestQueue.
        rq.add(stringRequest);
        // As in exportOnline, true only means the request was queued; the toasts in the listeners
        // give the outcome.
        this.result = context.getString(R.string.online_started);
        return true;
    }
}
