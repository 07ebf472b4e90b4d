/*
 * Schedules, moves and cancels one AlarmManager alarm per stored Notification, set for one day
 * before its appointment time, and turns each fired alarm into a status-bar notification. Each
 * alarm is a broadcast back to this same receiver with the Notification attached as a Parcelable
 * extra. onReceive either restores the alarms after a boot or, for an alarm broadcast, shows the
 * notification. addNewAlarm, editAlarm and deleteAlarm each build a PendingIntent keyed by the
 * notification id, so all three act on the same alarm for a given Notification.
 */
package zensator.com.kcrdateforecaster.alarm;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import zensator.com.kcrdateforecaster.R;
import zensator.com.kcrdateforecaster.main.AppointmentSettingsActivity;
import zensator.com.kcrdateforecaster.model.Notification;
import zensator.com.kcrdateforecaster.sql.DatabaseManager;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {
    /**
     * Extra key that is set to TRUE on every alarm intent built in this class.
     */
    public static final String ONE_TIME = "onetime";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms do not survive a reboot, so every notification with sendAlert set is scheduled
        // again here, unless its reminder time has passed: that reminder has already fired.
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            Intent pushIntent = new Intent(context, AlarmManagerService.class);
            context.startService(pushIntent);

            // Initialised here because at boot this receiver may run before any other part of the
            // app has set up the database.
            DatabaseManager.init(context);

            List<Notification> notifications = DatabaseManager.getInstance().getAllNotifications();

            for(Notification notification : notifications){
                // Example: an appointment at 10:00 tomorrow gives 10:01 tomorrow from
                // getTimeMillis, and minus one day that is 10:01 today; the alarm is added again
                // only if that moment is still ahead of now.
                if(notification.isSendAlert()&&getTimeMillis(notification)-TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS)>System.currentTimeMillis()){
                    addNewAlarm(context, notification);
                }
            }
        } else {
            // Any other broadcast is acted on only when it carries a Notification parcel;
            // otherwise nothing happens.
            if(intent.getExtras()!=null&&intent.getExtras().getParcelable("zensator.com.kcrdateforecaster.model.Notification")!=null){
                Notification notification = intent.getExtras().getParcelable("zensator.com.kcrdateforecaster.model.Notification");
                if(notification!=null){
                    showNotification(context, notification);
                }
            }
        }
    }

    /**
     * Tapping the notification opens AppointmentSettingsActivity in edit mode for the Notification
     * that fired.
     */
    private void showNotification(Context context, Notification notification){
        Intent i = new Intent(context, AppointmentSettingsActivity.class);
        i.putExtra("isedit", true);
        i.putExtra("zensator.com.kcrdateforecaster.model.Notification",notification);
        i.putExtra("appointment", "appointment");
// The current time cut to an int serves as the request code, so each shown notification gets its
// own PendingIntent rather than one shared with earlier extras.
PendingIntent pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), i, 0);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.action_bar_icon)
                        .setContentIntent(pIntent)
                        .setSound(alarmSound)
                        .setColor(0xff03397d)
                        .setContentTitle(context.getResources().getString(R.string.kcr_forecaster))
                        .setContentText(context.getResources().getString(R.string.visit_tommorow))
                        .setAutoCancel(true);

// Gets an instance of the NotificationManager service
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
// Builds the notification and issues it.
        mNotificationManager.notify(0, mBuilder.build());
    }

    /**
     * Builds the appointment moment in the default time zone from the Notification's fields with
     * seconds set to zero, then adds one minute, so an appointment at 9:30 gives 9:31:00.
     */
    private long getTimeMillis(Notification notification){
        long datetime;
        try {
            Calendar calendarStart =  Calendar.getInstance();
            calendarStart.set(notification.getYear(), notification.getMonth(), notification.getDay(), notification.getHour(), notification.getMinute(), 0);

            calendarStart.add(Calendar.MINUTE, 1);
            Date dateTimeStart = calendarStart.getTime();

            datetime = dateTimeStart.getTime();
        }
        catch (Exception e) {
            // If the fields can't be applied, the current time is used, so callers that subtract a
            // day get a time in the past.
            datetime = Calendar.getInstance().getTime().getTime();
        }

        return datetime;
    }

    /**
     * Sets the reminder for appointment time plus one minute minus 24 hours, waking the device if
     * needed.
     */
    public void addNewAlarm(Context context, Notification notification) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        intent.putExtra(ONE_TIME, Boolean.TRUE);

        intent.putExtra("zensator.com.kcrdateforecaster.model.Notification", notification);


        // The request code is the notification id, so add, edit and delete build PendingIntents
        // that match the same alarm. Extras play no part in that match, so cancel works whatever
        // Notification is attached, and FLAG_UPDATE_CURRENT puts this Notification in place of an
        // earlier one.
        PendingIntent pi = PendingIntent.getBroadcast(context, notification.getNotification_id(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

// Set the alarm 1 day before.
        am.set(AlarmManager.RTC_WAKEUP, getTimeMillis(notification)-TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS), pi);
    }

    /**
     * Cancels the alarm under this notification id, then sets it again with the Notification's
     * current fields and attached data.
     */
    public void editAlarm(Context context, Notification notification){
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        intent.putExtra(ONE_TIME, Boolean.TRUE);
        intent.putExtra("zensator.com.kcrdateforecaster.model.Notification", notification);

        PendingIntent pi = PendingIntent.getBroadcast(context, notification.getNotification_id(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        am.cancel(pi);

// Set the alarm 1 day before.
        am.set(AlarmManager.RTC_WAKEUP, getTimeMillis(notification)-TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS), pi);
    }

    /**
     * Flags 0 still match the PendingIntent made by addNewAlarm or editAlarm, because the request
     * code and intent target are the same, so cancel removes that alarm.
     */
    public void deleteAlarm(Context context, Notification notification){
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        intent.putExtra(ONE_TIME, Boolean.TRUE);
        intent.putExtra("zensator.com.kcrdateforecaster.model.Notification", notification);

        PendingIntent pi = PendingIntent.getBroadcast(context, notification.getNotification_id(), intent, 0);

        am.cancel(pi);
    }
}
