/*
 * Shows a dialog offering to open the Wi-Fi settings when requests keep failing. The dialog is
 * built once in the constructor and reused. Callers report each outcome through responseFailed or
 * responseSucceeded. The first failure of a session shows the popup at once; later failures are
 * counted only while it is hidden, and each run of more than 20 brings it back. A success resets
 * the count and closes the dialog.
 */
package tech.i4m.spreaderv2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

public class PopupWiFiDisconnectedHandler {
    private int failedResponseCounter = 0;
    private boolean thisIsFirstResponse = true;
    private final Activity activity;
    private final PopupManager popupManager;
    private final AlertDialog dialog;

    public PopupWiFiDisconnectedHandler(Activity activity, PopupManager popupManager) {
        this.activity = activity;
        this.popupManager = popupManager;
        AlertDialog.Builder builder = generateBuilder();
        dialog = builder.create();
    }

    private AlertDialog.Builder generateBuilder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Machine Wi-Fi does not appear to be connected. Would you like to open the Wi-Fi settings now?\n");
        builder.setPositiveButton("Yes", (dialogInterface, i) -> activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)));
        builder.setNegativeButton("No", (dialogInterface, i) -> {});
        return builder;
    }

    public void responseFailed() {
        //first request of the session has failed so show pop-up
        if (thisIsFirstResponse) {
            thisIsFirstResponse = false;
            showPopup();
            return;
        }
        // Failures while the dialog is on screen are not counted, so closing it starts a fresh
        // run.
        if (!dialog.isShowing()) {
            failedResponseCounter++;
        }
        // With the counter at 20, the 21st counted failure shows the popup and resets it to 0, so
        // the next popup needs another 21.
        if (failedResponseCounter > 20) {
            failedResponseCounter = 0;
            showPopup();
        }
    }

    public void responseSucceeded() {
        //request was successful, so reset counter and dismiss popup if necessary
        failedResponseCounter = 0;
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void showPopup() {
        // The dialog was built on this activity's context, so nothing is shown once the activity
        // is destroyed.
        if (activity.isDestroyed()) {
            return;
        }
        // Posted to the UI thread so a failure can be reported from a background thread.
        activity.runOnUiThread(() -> popupManager.display(dialog));
    }
}
