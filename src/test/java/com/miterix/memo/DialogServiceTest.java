/*
 * Starts DialogService with text under the URL extra and checks the dialog it pops up: the text is
 * copied and shown, and the open button works only when the text is a link.
 */
package com.miterix.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogServiceTest {
    /**
     * Creates the service, delivers one start command and returns the dialog shown last.
     */
    AlertDialog start(String text) {
        Robolectric.buildService(DialogService.class, new Intent().putExtra("URL", text)).create().startCommand(0, 1);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void popsUpTheCopiedTextAndOpensOnlyALink() {
        AlertDialog dialog = start("https://example.com/a");
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        assertEquals("https://example.com/a", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("https://example.com/a", ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        assertTrue(dialog.findViewById(R.id.btn_center).isEnabled());
        // The overlay window type lets the dialog appear over other apps, since a service has no
        // activity window of its own.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, dialog.getWindow().getAttributes().type);

        dialog = start("not a link");
        // Plain text disables the centre button and sets its icon to ic_earth_off.
        assertFalse(dialog.findViewById(R.id.btn_center).isEnabled());
        ImageView icon = dialog.findViewById(R.id.ic_center);
        assertEquals(R.drawable.ic_earth_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
