// Stand-in for the host app's push tip dialog: shows the tip as a toast.
package com.fenvolin.qualator.buyer.push;

import android.content.Context;
import android.widget.Toast;

public class PushTipDialogActivity {
    /**
     * The scene names where the tip was asked for; the toast does not use it.
     */
    public static void showNow(String tip, Context context, String scene) {
        Toast.makeText(context, tip, Toast.LENGTH_LONG).show();
    }
}
