/*
 * Asks whether a memo should be restored or deleted for good, using the message, dialog id and
 * memo id passed as arguments. It then forwards the choice to the host activity through
 * DialogRestoreDeleteListener, which the activity must implement.
 */
package com.miterix.memo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class DialogRestoreDelete extends DialogFragment {

    public interface DialogRestoreDeleteListener {
        void onDialogRestoreDeleteClick(int dialogId, boolean permanent, int memoId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog id is handed back unchanged in the callback, so the host can match the answer
        // to the request that opened this dialog.
        final int dialogId = getArguments().getInt("DIALOG_ID");
        String message = getArguments().getString("MESSAGE");
        final int memoId = getArguments().getInt("MEMO_ID");
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.restore, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DialogRestoreDeleteListener hostActivity = (DialogRestoreDeleteListener) getActivity();
                        // Restore sends permanent=false; the negative button below sends true for
                        // delete forever, with the same dialog id and memo id.
                        hostActivity.onDialogRestoreDeleteClick(dialogId, false, memoId);
                    }
                })
                .setNegativeButton(R.string.delete_forever, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DialogRestoreDeleteListener hostActivity = (DialogRestoreDeleteListener) getActivity();
                        hostActivity.onDialogRestoreDeleteClick(dialogId, true, memoId);
                    }
                })
                .create();
    }
}
