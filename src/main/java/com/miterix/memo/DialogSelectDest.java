/*
 * Offers a single-choice list of page titles as destinations for a memo and reports the chosen
 * page id to the host through DialogSelectDestListener. PAGE_TITLES and PAGE_IDS must be parallel
 * lists, because one list index picks both the title shown and the id sent.
 */
package com.miterix.memo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class DialogSelectDest extends DialogFragment {

    public interface DialogSelectDestListener {
        void onDialogSelectDestClick(int dialogId, int memoId, int memoPosition, int pageId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int dialogId = getArguments().getInt("DIALOG_ID");
        String message = getArguments().getString("MESSAGE");
        final ArrayList<Integer> pageIds = getArguments().getIntegerArrayList("PAGE_IDS");
        String [] pageTitles = getArguments().getStringArray("PAGE_TITLES");
        final int memoId = getArguments().getInt("MEMO_ID");
        // Always 0 here; the listener still receives it as the memo position.
        final int memoPosition = 0;
        return new AlertDialog.Builder(getActivity())
                .setTitle(message)
                .setSingleChoiceItems(pageTitles, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogSelectDestListener hostActivity = (DialogSelectDestListener) getActivity();
                        // Example: tapping the third title (which = 2) sends pageIds.get(2).
                        hostActivity.onDialogSelectDestClick(dialogId, memoId, memoPosition, pageIds.get(which));
                        DialogSelectDest.this.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DialogSelectDestListener hostActivity = (DialogSelectDestListener) getActivity();
                        hostActivity.onDialogSelectDestClick(dialogId, memoId, memoPosition, pageIds.get(0));
                    }
                })
                .create();
    }
}
