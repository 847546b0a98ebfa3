/*
 * Remembers the latest dialog and toast so each new popup first clears the old toast, and a toast
 * is shown only while no remembered dialog is on screen.
 */
package tech.i4m.spreaderv2;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class PopupManager{

    private AlertDialog alertDialog;
    private Toast toast;

    public void display(AlertDialog newAlertDialog){
        alertDialog = newAlertDialog;
        cancelToastImmediately();
        alertDialog.show();
        DialogFormatter.format(alertDialog);
    }

    public void display(Toast newToast){
        cancelToastImmediately();
        toast = newToast;
        if(alertDialog == null) {
            newToast.show();
        }else if(alertDialog.isShowing() == false){
            toast.show();
        }
    }

    private void cancelToastImmediately(){
        if(toast == null){
            return;
        }
        // The background and text are made transparent so the toast is invisible before cancel()
        // removes it.
        View v = toast.getView();
        v.setBackgroundColor(Color.TRANSPARENT);
        TextView textView = v.findViewById(android.R.id.message);
        textView.setTextColor(Color.TRANSPARENT);
        toast.cancel();
    }

    public void dismiss(){
        cancelToastImmediately();
        if(alertDialog == null){
            return;
        }
        alertDialog.dismiss();
    }
}
