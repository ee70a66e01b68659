/*
 * Yes/no dialog showing the MESSAGE argument as its title. Each button passes the DIALOG_ID
 * argument to the host activity, with true for OK and false for Cancel. The host must implement
 * DialogOkCancelListener, and the id lets one class serve many different questions.
 */
package com.miterix.memo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class DialogOkCancel extends DialogFragment{
    public interface DialogOkCancelListener {
        void onDialogOkCancelClick(int id, boolean ok);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once and captured by both click handlers, so each reports the same id.
        final int dialogId = getArguments().getInt("DIALOG_ID");
        String message = getArguments().getString("MESSAGE");

        return new AlertDialog.Builder(getActivity())
                .setTitle(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((DialogOkCancelListener)getActivity()).onDialogOkCancelClick(dialogId, true);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((DialogOkCancelListener)getActivity()).onDialogOkCancelClick(dialogId, false);
                    }
                })
                .create();
    }

}
