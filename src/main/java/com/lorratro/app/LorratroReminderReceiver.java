/*
 * Reschedules the inactivity reminder after boot or app update, creating the notification channel
 * first, and delivers the reminder when its own action arrives; other actions are ignored.
 */
package com.lorratro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LorratroReminderReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null) return;
    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
        || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
      LorratroNotificationManager.createChannel(context);
      LorratroNotificationManager.schedule(context);
    } else if (LorratroNotificationManager.ACTION_INACTIVITY.equals(intent.getAction())) {
      LorratroNotificationManager.deliverReminder(context);
    }
  }
}
