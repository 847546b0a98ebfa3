/*
 * Applies a common style to an AlertDialog: top placement, a larger black centred message with
 * padding, black button text and equal-width buttons. It looks up the message view and both
 * buttons, so it must be called after the dialog is shown.
 */
package tech.i4m.spreaderv2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Objects;

public class DialogFormatter {

    public static void format(AlertDialog dialog) {

        // put the dialog at the top of the screen
        Objects.requireNonNull(dialog.getWindow()).setGravity(Gravity.TOP);

        // Set message size, color and align
        TextView messageText = dialog.findViewById(android.R.id.message);
        messageText.setTextSize(28);
        messageText.setTextColor(Color.BLACK);
        messageText.setGravity(Gravity.CENTER);
        messageText.setPadding(40,40,40,40);

        // set button style
        Button btnNeg = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnNeg.setTextSize(28);
        btnNeg.setTextColor(Color.BLACK);

        Button btnPos = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPos.setTextSize(28);
        btnPos.setTextColor(Color.BLACK);

        // set button widths and proportions
        LinearLayout.LayoutParams btnParams = (LinearLayout.LayoutParams) btnPos.getLayoutParams();
        btnParams.weight = 10;
        btnPos.setLayoutParams(btnParams);
        btnNeg.setLayoutParams(btnParams);
    }
}
