/*
 * Shows CustomDialogFragment on a bare FragmentActivity under Robolectric with a plain
 * Application. The test checks that the title, the message and both button labels land in the
 * dialog's views, and that tapping OK reports to the listener and removes the dialog. The main
 * looper is idled after showing and after the click so that the fragment transactions queued on it
 * run.
 */
package com.pririto.custom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pririto.photoprint.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomDialogFragmentTest {

    @Test
    public void showsMessageAndButtonsAndReportsTheTappedButton() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // A one-element array lets the anonymous listener record which button was tapped.
        String[] tapped = new String[1];
        CustomDialogFragment.OnDialogButtonListener listener = new CustomDialogFragment.OnDialogButtonListener() {
            @Override
            public void onOkClicked(String data1, String data2) {
                tapped[0] = "ok";
            }

            @Override
            public void onCancelClicked(String data1, String data2) {
                tapped[0] = "cancel";
            }
        };
        // The arguments run title, message, cancel label, OK label: Keep lands on the cancel
        // button and Delete it on OK, as asserted below.
        assertTrue(CustomDialogFragment.showWithButtonListener(activity.getSupportFragmentManager(),
                "Delete", "Delete this photo?", "Keep", "Delete it", listener));
        // Runs the pending fragment transaction so the dialog and its view exist before they are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();

        // The dialog is registered under its class name as tag.
        CustomDialogFragment dialog = (CustomDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(CustomDialogFragment.class.getName());
        View view = dialog.requireView();
        assertEquals("Delete", ((TextView) view.findViewById(R.id.custom_dialog_title)).getText().toString());
        assertEquals("Delete this photo?", ((TextView) view.findViewById(R.id.custom_dialog_text)).getText().toString());
        TextView ok = view.findViewById(R.id.custom_btn_ok);
        assertEquals("Delete it", ok.getText().toString());
        assertEquals("Keep", ((TextView) view.findViewById(R.id.custom_btn_cancel)).getText().toString());

        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ok", tapped[0]);
        // After the click and the idle, no fragment with that tag is left, so the dialog was
        // dismissed.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(CustomDialogFragment.class.getName()));
    }
}
