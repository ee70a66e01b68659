/*
 * Runs as a started service that takes a string from the intent extra "URL", copies it to the
 * clipboard and shows it in a floating dialog drawn over other apps. The dialog has three buttons:
 * share the text, open it when it is a valid URL, or close. The single dialog field is shared by
 * onStartCommand and by each button listener. onStartCommand dismisses any earlier dialog so only
 * one stays on screen, and each button dismisses it after acting.
 */
package com.miterix.memo;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.ClipboardManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class DialogService extends Service{
    /**
     * Holds the dialog currently shown; the button listeners dismiss whatever instance this field
     * refers to at click time.
     */
    private AlertDialog dialog;

    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeat start replaces the earlier dialog instead of stacking a second one.
        if (dialog != null) {
            dialog.dismiss();
        }
        final String url = intent.getStringExtra("URL");

        // copy to clipboard
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setText(url);

        showBox(this, url);
        // With START_NOT_STICKY, the system does not recreate the service with a null intent after
        // killing it, so getStringExtra above always has an intent to read.
        return Service.START_NOT_STICKY;
    }

    private void showBox(Context context, final String url){
        View view = View.inflate(context, R.layout.dialog_popup, null);

        TextView textView = view.findViewById(R.id.content);
        textView.setText(url);
        Button btnRight = view.findViewById(R.id.btn_right);
        btnRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final Button btnCenter = view.findViewById(R.id.btn_center);
        // Text that URLUtil does not accept as a URL disables the open button and swaps its icon,
        // leaving only share and close.
        boolean isValid =  URLUtil.isValidUrl(url);
        if (isValid) {
            btnCenter.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                    // Service, which has no task of its own.
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(myIntent);
                    dialog.dismiss();
                }
            });
        }
        else {
            btnCenter.setEnabled(false);
            ImageView imgCenter = view.findViewById(R.id.ic_center);
            imgCenter.setImageResource(R.drawable.ic_earth_off);
        }
        Button btnLeft = view.findViewById(R.id.btn_left);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(sharingIntent);
                dialog.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        dialog = builder.create();
        // Android 8 refuses TYPE_SYSTEM_ALERT to apps; the overlay type needs the same permission.
        dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; any client gets null.
        return null;
    }

}
