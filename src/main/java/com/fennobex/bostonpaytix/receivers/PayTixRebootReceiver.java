/*
 * Reschedules one RTC_WAKEUP alarm for each stored NotificationEntity whenever this receiver runs.
 * Each alarm carries the extras that PayTixAlarmReceiver reads.
 */
package com.fennobex.bostonpaytix.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import models.NotificationEntity;

import com.orm.query.Select;

import java.util.List;

public class PayTixRebootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        List<NotificationEntity> entities = Select.from(NotificationEntity.class).list();
        for (NotificationEntity notificationEntity: entities) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent targetIntent = new Intent(context, PayTixAlarmReceiver.class);
            targetIntent.putExtra("notification_id", notificationEntity.notificationId);
            targetIntent.putExtra("ticket_number", notificationEntity.ticketNumber);
            targetIntent.putExtra("client_code", notificationEntity.clientCode);
            targetIntent.putExtra("ticket_id", notificationEntity.ticketId);
            // The request code is the alarm time cast to int, the same one TicketList uses to
            // cancel. Two entities whose times cast to the same int share one PendingIntent, and
            // FLAG_UPDATE_CURRENT gives it the later entity's extras.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), (int) notificationEntity.alarmTime, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, notificationEntity.alarmTime, pendingIntent);
        }
    }

}
