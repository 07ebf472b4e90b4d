/*
 * Robolectric checks of the alarm path. A boot broadcast makes the app start AlarmManagerService
 * and schedule alarms again from the stored rows. A fired alarm posts a status-bar reminder whose
 * tap opens the edit screen for that row. Static's key helpers round-trip a number. Each broadcast
 * or PendingIntent only takes effect once the main looper is idled.
 */
package zensator.com.kcrdateforecaster;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import zensator.com.kcrdateforecaster.additional.Static;
import zensator.com.kcrdateforecaster.alarm.AlarmManagerService;
import zensator.com.kcrdateforecaster.main.AppointmentSettingsActivity;
import zensator.com.kcrdateforecaster.model.Notification;
import zensator.com.kcrdateforecaster.sql.DatabaseManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlarmTest extends AppTestBase {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    }

    @Test
    public void rebootStartsTheServiceAndSchedulesTheComingAlarmsAgain() {
        stored(true, false);
        stored(false, false);
        // NEXT_YEAR - 2 is last year, so this alert-on row lies in the past. Together with the
        // alert-off row, that leaves exactly one alarm to schedule.
        DatabaseManager.getInstance().addNotification(new Notification("", "", NEXT_YEAR - 2, 0, 15, 10, 30, "key2", "Past",
                "", true, false, ""), app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AlarmManagerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void aFiredAlarmPostsTheReminderThatOpensTheAppointmentWhoseEditItCarries() throws Exception {
        stored(true, false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Sends the PendingIntent the alarm holds, as the system would at trigger time.
        alarms().getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
        // The reminder is looked up under notification id 0.
        android.app.Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("You have a doctor's visit tomorrow", shadowOf(shown).getContentText());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(AppointmentSettingsActivity.class.getName(), open.getComponent().getClassName());
        AppointmentSettingsActivity edit = start(AppointmentSettingsActivity.class, open);
        assertEquals("Who", text(edit.findViewById(R.id.add_your_doctor_edit_text)));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.deleteAppointmentEditButton).getVisibility());

        ((EditText) edit.findViewById(R.id.add_your_comment_edit_text)).setText("bring results");
        click(edit, R.string.save);
        // Saving the edit replaces the row's alarm rather than adding a second one. The next
        // firing carries the updated Notification as a parcelable extra named after its class.
        assertEquals(1, alarms().getScheduledAlarms().size());
        alarms().getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        open = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
        assertEquals("bring results", ((Notification) open.getParcelableExtra("zensator.com.kcrdateforecaster.model.Notification")).getComment());
    }

    @Test
    public void deviceKeyedValuesAreReadBack() {
        // getNumber reverses getKey for the same context: the key made for 1234 gives back "1234".
        String key = Static.getKey(1234, app);
        assertTrue(key.startsWith("android_"));
        assertEquals("1234", Static.getNumber(key, app));
    }
}
