/*
 * Shows a rename dialog pre-filled with the title passed under the "TITLE_OLD" argument, and
 * reports the result to the hosting activity, which must implement DialogRenamePageListener. The
 * user can confirm in two ways: the OK button, or the keyboard's Done action handled in
 * onEditorAction. Both read the same EditText field that onCreateDialog sets up. An empty entry
 * shows a toast near the top of the screen; the OK path then hands back the old title, while the
 * Done path keeps the dialog open for another try.
 */
package com.miterix.memo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

public class DialogRenamePage extends DialogFragment implements TextView.OnEditorActionListener{
    /**
     * Set in onCreateDialog and read later by both confirmation paths, so onEditorAction relies on
     * the dialog having been built first.
     */
    private EditText pageNameET;

    /**
     * The host activity implements this callback; the casts of getActivity() below throw
     * ClassCastException if it does not.
     */
    public interface DialogRenamePageListener {
        void onFinishEditDialog(String inputText);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_rename, null);
        pageNameET = view.findViewById(R.id.page_name);
        // Kept as a final local so the OK listener can send it back unchanged when the field has
        // been emptied.
        final String oldTitle = getArguments().getString("TITLE_OLD");
        pageNameET.setText(oldTitle);
        pageNameET.requestFocus();
        pageNameET.setOnEditorActionListener(this);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rename_page)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String newTitle = pageNameET.getText().toString();
                        if (newTitle == null || newTitle.length() == 0) { // error
                            Toast toast = Toast.makeText(getActivity(), R.string.error_empty_page_name, Toast.LENGTH_SHORT);
                            // Places the toast 200 pixels down from the top edge, centred
                            // horizontally.
                            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
                            toast.show();
                            // reset to keep old title
                            DialogRenamePageListener hostActivity = (DialogRenamePageListener) getActivity();
                            // Even an empty field ends in a callback, with the old title, so the
                            // host hears back every time OK is pressed.
                            hostActivity.onFinishEditDialog(oldTitle);
                        } else {
                            DialogRenamePageListener hostActivity = (DialogRenamePageListener) getActivity();
                            hostActivity.onFinishEditDialog(pageNameET.getText().toString());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel sends no callback; the AlertDialog closes on its own.
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .create();
    }

    /**
     * Lets Done on the keyboard act like OK when the text is non-empty: it sends the text,
     * dismisses the dialog itself and returns true to consume the action.
     */
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            // 檢查欄位無誤就會和按下確認一樣可用...暫時這樣作
            String newTitle = pageNameET.getText().toString();
            if (newTitle == null || newTitle.length() == 0) { // error
                Toast toast = Toast.makeText(getActivity(), R.string.error_empty_page_name, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
                toast.show();
            } else {
                // Return input text back to activity through the implemented listener
                DialogRenamePageListener hostActivity = (DialogRenamePageListener) getActivity();
                hostActivity.onFinishEditDialog(pageNameET.getText().toString());
                this.dismiss();
                return true;
            }
        }
        // Returning false, for other actions or an empty field, leaves the dialog open and passes
        // the event on to default handling.
        return false;
    }
}
