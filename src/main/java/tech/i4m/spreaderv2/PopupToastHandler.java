package tech.i4m.spreaderv2;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class PopupToastHandler{

    private final Activity activity;
    private final PopupManager popupManager;

    public PopupToastHandler(Activity activity, PopupManager popupManager){
        this.activity = activity;
        this.popupManager = popupManager;
    }

    /**
     * Can be called from any thread; the toast is built and shown on the UI thread through the
     * popup manager, since a toast can only be made on a thread with a looper.
     */
    public void show(String text){
        activity.runOnUiThread(() -> {
            Toast toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
            format(toast);
            popupManager.display(toast);
        });
    }

    private void format(Toast toast){
        // Shown at the top, 30 px down, so it does not sit over the bottom of the screen.
        toast.setGravity(Gravity.TOP, 0, 30);

        View v = toast.getView();
        // White at alpha 140 of 255, so the toast is partly see-through.
        v.setBackgroundColor(Color.argb(140, 255, 255, 255));
        v.setPadding(60, 50, 60, 50);

        TextView textView = v.findViewById(android.R.id.message);
        textView.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);
        textView.setTextColor(Color.rgb(80, 80, 80));
        textView.setTextSize(30);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    }
}
