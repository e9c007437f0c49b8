/*
 * Resets the shared MyndCast.events list to a new empty list each time this receiver gets a
 * broadcast.
 */
package com.miderio.rate_this;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class NotificationDeleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MyndCast.events = new ArrayList<String>();
    }
}
