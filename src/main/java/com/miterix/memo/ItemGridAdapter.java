/*
 * Binds a cursor of memos to grid cells, setting each cell's content text and memo id text from
 * the row at that position.
 */
package com.miterix.memo;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class ItemGridAdapter extends SimpleCursorAdapter {
    private Cursor cursor;
    private Context context;
    private int ciMemoId;
    private int ciContent;

    public ItemGridAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
        this.cursor = c;
        // Column indexes are looked up once here, so the cursor must have _id and content columns;
        // getColumnIndex returns -1 for a missing one.
        this.ciMemoId = c.getColumnIndex("_id");
        this.ciContent = c.getColumnIndex("content");
        this.context = context;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);

        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.one_memo, null);
        }

        // Moves the shared cursor to this cell's row before reading it, then sets both text views
        // again over what super.getView bound.
        cursor.moveToPosition(position);
        int memoId = cursor.getInt(ciMemoId);
        String content = cursor.getString(ciContent);

        TextView contentView = v.findViewById(R.id.content);
        contentView.setText(content);
        TextView memoIdView = v.findViewById(R.id.memo_id);
        memoIdView.setText(Integer.toString(memoId));
        return v;
    }
}
