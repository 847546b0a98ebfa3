/*
 * Builds, shows and styles an alert dialog in one call: it pins the dialog to the top of the
 * screen, enlarges and blackens its message, buttons and optional text field, can set a fixed
 * width, and can close the dialog itself after a timeout. Styling comes after show() because the
 * dialog's message and button views exist only once it is shown.
 */
package tech.i4m.spreaderv2;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MyDialogHandler{

    static void showDialog(AlertDialog.Builder builder, EditText editText, Integer dialogWidth, Integer timeout, boolean cancelable){
        try {
            final  AlertDialog dialog = builder.create();
            dialog.getWindow().setGravity(Gravity.TOP);
            if (editText != null){dialog.setView(editText, 50, 50, 50, 20);}                                       //add an editText
            // Both are turned off so neither back nor a touch outside closes the dialog; with
            // cancelable true the builder's own settings stay.
            if(cancelable == false) {dialog.setCancelable(false); dialog.setCanceledOnTouchOutside(false); }                                    //removes alert on touch outside alert window
            dialog.show();

            //format message widget
            final TextView alertMessage = dialog.findViewById(android.R.id.message);
            // If the dialog has no message view this is null, and the exception is caught and
            // logged, so the width and timeout steps below are skipped.
            alertMessage.setTextSize(28);
            alertMessage.setTextColor(Color.BLACK);
            alertMessage.setGravity(Gravity.CENTER);
            alertMessage.setPadding(40, 40, 40, 40);                                                  //padding mean distance of view from border (ie text is further from edge of alert window)

            final Button noButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            noButton.setTextSize(28);
            noButton.setTextColor(Color.BLACK);
            final Button yesButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            yesButton.setTextSize(28);
            yesButton.setTextColor(Color.BLACK);

            // One params object with weight 10 is shared by both buttons, so they take equal
            // shares of the button row.
            final LinearLayout.LayoutParams paramsYN = (LinearLayout.LayoutParams)yesButton.getLayoutParams();
            paramsYN.weight = 10;
            yesButton.setLayoutParams(paramsYN);
            noButton.setLayoutParams(paramsYN);

            // set the dialog width
            WindowManager.LayoutParams alertLayout = new WindowManager.LayoutParams();
            // Copies the window's current attributes first so only the width changes; a null width
            // keeps the existing value.
            alertLayout.copyFrom(dialog.getWindow().getAttributes());
            if(dialogWidth != null){
                alertLayout.width =  dialogWidth;}
            dialog.getWindow().setAttributes(alertLayout);

            if (editText != null){
                editText.setTextSize(28);
                editText.setTextColor(Color.BLACK);
            }
            if(timeout != null) {
                // The interval equals the timeout, so onTick has no work and onFinish runs once
                // after timeout ms; for example, 3000 closes the dialog after 3 s unless it is
                // already gone.
                new CountDownTimer(timeout, timeout) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
                }.start();
            }
        }catch (Exception e){Log.d("console","error at showDialog" , e);}
    }
}
