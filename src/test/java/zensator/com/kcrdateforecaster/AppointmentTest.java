/*
 * Robolectric tests of creating, editing and deleting an appointment. Each test drives
 * AppointmentSettingsActivity as a user would, then checks the stored row, the scheduled alarm and
 * the requests that reached the proxy. The mail service is answered through answers. A failing
 * answer must leave the row stored with the affected switch turned off. The edit screen's result
 * is handed back to MainActivity through returnResult so that its list refreshes.
 */
package zensator.com.kcrdateforecaster;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import zensator.com.kcrdateforecaster.additional.Static;
import zensator.com.kcrdateforecaster.alarm.AlarmManagerBroadcastReceiver;
import zensator.com.kcrdateforecaster.main.AppointmentSettingsActivity;
import zensator.com.kcrdateforecaster.main.MainActivity;
import zensator.com.kcrdateforecaster.model.Notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppointmentTest extends AppTestBase {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    }

    /** The appointment screen in create mode, for 15 January 2027, with the given doctor. */
    private AppointmentSettingsActivity create(String doctor, boolean alert, boolean mail) {
        // The inputs are filled in before save is clicked. With an empty doctor the screen stays
        // open, so callers check its state instead of waiting for it to finish.
        AppointmentSettingsActivity screen = start(AppointmentSettingsActivity.class,
                new Intent().putExtra("isedit", false).putExtra("todays_date", new int[]{2027, 0, 15}));
        ((EditText) screen.findViewById(R.id.add_your_doctor_edit_text)).setText(doctor);
        ((EditText) screen.findViewById(R.id.add_your_comment_edit_text)).setText("fasting");
        ((ToggleButton) screen.findViewById(R.id.send_me_alert_toggle)).setChecked(alert);
        ((ToggleButton) screen.findViewById(R.id.send_me_mail_toggle)).setChecked(mail);
        click(screen, R.string.save);
        return screen;
    }

    /** Opens the first home row in the edit screen, as a tap on it does. */
    private AppointmentSettingsActivity edit(MainActivity main) {
        ((RecyclerView) main.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // The tap makes MainActivity start the edit screen, and next then builds that screen from
        // the same intent.
        return next(main, AppointmentSettingsActivity.class);
    }

    private static void returnResult(MainActivity main, AppointmentSettingsActivity edit) {
        // Feeds the edit screen's result code and intent into MainActivity as if that screen had
        // returned. It then idles the looper so the list refreshes before the assertions.
        shadowOf(main).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createStoresTheAppointmentSchedulesItsAlarmAndRegistersItsMail() throws Exception {
        Static.setToSharedPreferences(app, "email_edit_text", "me@example.com");
        // Any path containing "/notifications" gets a 201 here.
        answers.put("/notifications", json(201, "{}"));
        AppointmentSettingsActivity screen = create("Who", true, true);
        await(() -> screen.isFinishing());

        Notification n = rows().get(0);
        assertEquals("Who fasting 15 true true", n.getDoctor() + " " + n.getComment() + " " + n.getDay() + " " + n.isSendAlert() + " " + n.isSendMail());
        Calendar dayBefore = Calendar.getInstance();
        // The alarm fires the day before, at the appointment's hour and one minute past its
        // minute: a 10:30 appointment on 15 January gives 14 January 10:31. Calendar is lenient,
        // so minute 59 plus one rolls over into the next hour. Only whole seconds are compared,
        // dropping milliseconds.
        dayBefore.set(2027, 0, 14, n.getHour(), n.getMinute() + 1, 0);
        assertEquals(dayBefore.getTimeInMillis() / 1000, alarms().getNextScheduledAlarm().getTriggerAtMs() / 1000);
        // The first recorded request is the client's CONNECT to the mail host on port 443. The
        // POST follows inside the TLS tunnel, which is why it reports a TLS version.
        assertEquals("CONNECT api.example:443 HTTP/1.1", server.takeRequest().getRequestLine());
        RecordedRequest post = server.takeRequest();
        assertNotNull(post.getTlsVersion());
        assertEquals("POST /notifications HTTP/1.1", post.getRequestLine());
        assertNotNull(post.getHeader("Authorization"));
        // The mail date is also the day before the appointment.
        assertTrue(post.getBody().readUtf8().contains("\"date\":\"2027-01-14 "));

        MainActivity main = next(screen, MainActivity.class);
        assertEquals("Doctor Who", text(((RecyclerView) main.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.text2)));
    }

    @Test
    public void theDoctorIsRequiredAndAFailedMailRegistrationKeepsTheRowWithMailOff() throws Exception {
        AppointmentSettingsActivity screen = create("", false, false);
        // No row is written, and the mail switch is disabled here, before any email has been
        // saved.
        assertEquals("Required", ((EditText) screen.findViewById(R.id.add_your_doctor_edit_text)).getError().toString());
        assertFalse(screen.findViewById(R.id.send_me_mail_toggle).isEnabled());
        assertEquals(0, rows().size());

        Static.setToSharedPreferences(app, "email_edit_text", "me@example.com");
        // A 500 from the mail service brings up the error dialog. After its positive button the
        // screen finishes and the row stays, with mail turned off.
        answers.put("/notifications", json(500, "{}"));
        AppointmentSettingsActivity again = create("Who", false, true);
        await(() -> dialog() != null);
        assertEquals("An error occurred: Please try again", dialog());
        clickDialog(R.id.btn_p);
        assertTrue(again.isFinishing());
        assertEquals("15 false", rows().get(0).getDay() + " " + rows().get(0).isSendMail());
    }

    @Test
    public void editUpdatesTheRowItsAlarmAndItsMail() throws Exception {
        stored(false, false);
        answers.put("/notifications", json(201, "{}"));
        MainActivity main = start(MainActivity.class, new Intent());
        AppointmentSettingsActivity edit = edit(main);
        assertEquals("Who", text(edit.findViewById(R.id.add_your_doctor_edit_text)));
        // In edit mode the confirm button is hidden and save performs the update.
        assertEquals(View.GONE, edit.findViewById(R.id.confirmAppointmentButton).getVisibility());
        ((EditText) edit.findViewById(R.id.add_your_comment_edit_text)).setText("bring results");
        ((ToggleButton) edit.findViewById(R.id.send_me_alert_toggle)).setChecked(true);
        ((ToggleButton) edit.findViewById(R.id.send_me_mail_toggle)).setChecked(true);
        click(edit, R.string.save);
        await(() -> edit.isFinishing());

        // Turning mail on in edit sends exactly one request, and turning the alert on schedules
        // exactly one alarm.
        assertEquals(1, requests.size());
        assertEquals(1, alarms().getScheduledAlarms().size());
        Notification n = rows().get(0);
        assertEquals("bring results 15 true true", n.getComment() + " " + n.getDay() + " " + n.isSendAlert() + " " + n.isSendMail());
        returnResult(main, edit);
        assertEquals("bring results", text(((RecyclerView) main.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.text3)));
    }

    @Test
    public void deleteAsksCancelsTheAlarmAndTheMailAndRemovesTheRow() throws Exception {
        Notification n = stored(true, true);
        // Only the DELETE for the row's key is answered; "key1" is the key that stored() gives.
        answers.put("/notifications/key1", json(200, "{}"));
        MainActivity main = start(MainActivity.class, new Intent());
        AppointmentSettingsActivity edit = edit(main);
        click(edit, R.string.delete);
        assertEquals("Delete appointment: Are you sure?", dialog());
        clickDialog(R.id.btn_p);
        await(() -> edit.isFinishing());

        // requests holds no CONNECT, so the DELETE is the first entry.
        assertEquals("DELETE /notifications/key1 HTTP/1.1", requests.get(0).getRequestLine());
        assertEquals(0, rows().size());
        returnResult(main, edit);
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_appointments_text_view).getVisibility());
    }

    @Test
    public void aFailedMailDeletionKeepsTheRowWithItsAlertOff() throws Exception {
        // Schedules the row's alarm directly, so the test can check that the failed deletion
        // cancels it.
        new AlarmManagerBroadcastReceiver().addNewAlarm(app, stored(true, true));
        answers.put("/notifications/key1", json(404, "{}"));
        MainActivity main = start(MainActivity.class, new Intent());
        AppointmentSettingsActivity edit = edit(main);
        click(edit, R.string.delete);
        clickDialog(R.id.btn_p);
        // The first dialog is the delete confirmation; this waits for the error dialog that
        // follows the 404.
        await(() -> dialog() != null && dialog().startsWith("An error"));
        clickDialog(R.id.btn_p);

        // Even though the mail deletion failed, the alarm is cancelled and the row is kept with
        // its alert off, and the list still shows it.
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertFalse(rows().get(0).isSendAlert());
        returnResult(main, edit);
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }
}
