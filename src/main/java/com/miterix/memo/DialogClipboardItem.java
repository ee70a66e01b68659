/*
 * Shows one clipboard text, passed in the MESSAGE argument, in a custom layout. Its buttons copy
 * the text to the system clipboard, send edit or delete requests to the host activity together
 * with the DIALOG_ID argument, open the text when it is a valid URL, share it as plain text, or
 * close. The edit and delete handlers cast getActivity() to DialogClipboardItemListener, so the
 * host must implement it. Copy, open, share and close each dismiss the dialog.
 */
package com.miterix.memo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

public class DialogClipboardItem extends DialogFragment{
    public interface DialogClipboardItemListener {
        void onDialogClipboardItemClick(int id, int buttonClick);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both arguments must be set before the dialog is shown, because getArguments() returns
        // null otherwise.
        final int dialogId = getArguments().getInt("DIALOG_ID");
        final String message = getArguments().getString("MESSAGE");

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_clipboard, null);

        TextView tv = view.findViewById(R.id.content);
        tv.setText(message);

        Button copy = view.findViewById(R.id.btn_left_top);
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the text-only android.text.ClipboardManager, whose setText replaces the
                // current clip.
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(message);
                Toast t = Toast.makeText(getActivity(), R.string.copy, Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
                dismiss();
            }
        });

        Button edit = view.findViewById(R.id.btn_center_top);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Throws ClassCastException if the host activity does not implement the listener.
                DialogClipboardItemListener listener = (DialogClipboardItemListener)getActivity();
                // Edit sends ACTION_MOVE and delete ACTION_DELETE. This dialog does not dismiss itself
                // for these, so the listener decides whether to close it.
                listener.onDialogClipboardItemClick(dialogId, Const.ACTION_MOVE);
            }
        });

        Button del = view.findViewById(R.id.btn_right_top);
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogClipboardItemListener listener = (DialogClipboardItemListener)getActivity();
                listener.onDialogClipboardItemClick(dialogId, Const.ACTION_DELETE);
            }
        });

        Button btnClose = view.findViewById(R.id.btn_right);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button btnCenter = view.findViewById(R.id.btn_center);
        // URLUtil.isValidUrl checks for a known scheme prefix. Only then is the open button wired
        // up; otherwise it is disabled and shows ic_earth_off.
        if(URLUtil.isValidUrl(message)){
            btnCenter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_VIEW with the parsed URI lets the system choose an app for the link,
                    // and startActivity throws if none can handle it.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(message));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    dismiss();
                }
            });
        }else{
            btnCenter.setEnabled(false);
            ImageView imgCenter = view.findViewById(R.id.ic_center);
            imgCenter.setImageResource(R.drawable.ic_earth_off);
        }

        Button share = view.findViewById(R.id.btn_left);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain-text ACTION_SEND puts the message in EXTRA_TEXT for whichever app the
                // user picks.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                dismiss();
            }
        });

        // The builder adds no buttons of its own, so every action comes from the inflated layout.
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
    }

}
