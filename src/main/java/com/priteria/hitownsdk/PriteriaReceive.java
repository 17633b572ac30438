/*
 * Listens for the USB OTG key broadcast and, on the first one a receiver instance gets, starts
 * whatever activity handles a custom action in a new task.
 */
package com.priteria.hitownsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PriteriaReceive extends BroadcastReceiver {

    public static final String ACTION_USB_OTG_KEY = "android.intent.ACTION_USB_OTG_KEY";
    // Ensures the activity is launched only once per receiver instance
    private Boolean one = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling equals on the constant keeps a null action from throwing.
        if (ACTION_USB_OTG_KEY.equals(intent.getAction())) {
            if (one) {
                one = false;
                Intent i = new Intent("android.intent.action.aas");
                // The receiver's context is not an Activity, so starting an activity from it needs
                // this flag.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
    }
}
