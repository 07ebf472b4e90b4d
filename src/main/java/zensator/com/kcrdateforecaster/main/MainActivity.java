/*
 * Lists the stored appointments and keeps that list in step with the edit screen. onCreate loads
 * every Notification from DatabaseManager into an AppointmentAdapter and shows the empty-state
 * text when there are none. Tapping a row opens AppointmentSettingsActivity for a result, passing
 * the Notification and its position. onActivityResult then removes that row or replaces it with
 * the returned Notification. The adapter's list and the row positions are the state that both
 * directions share.
 */
package zensator.com.kcrdateforecaster.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import zensator.com.kcrdateforecaster.R;
import zensator.com.kcrdateforecaster.additional.AppointmentAdapter;
import zensator.com.kcrdateforecaster.additional.AppointmentViewHolder;
import zensator.com.kcrdateforecaster.alarm.AlarmManagerBroadcastReceiver;
import zensator.com.kcrdateforecaster.model.Notification;
import zensator.com.kcrdateforecaster.sql.DatabaseManager;

public class MainActivity extends Activity {
    /**
     * Created in onCreate; not read anywhere else in this class.
     */
    private AlarmManagerBroadcastReceiver alarm;
    RecyclerView recyclerView;
    AppointmentAdapter appointmentAdapter;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // A delete result must carry both the "delete_action" flag and the row position; the
            // position was handed out by the click listener below.
            if(data.getExtras().containsKey("delete_action") && data.getExtras().containsKey("appointment_position")) {
                int position = data.getIntExtra("appointment_position", -1);
                // -1 is the default when the extra is not an int, so such a result changes
                // nothing.
                if(position != -1) {
                    appointmentAdapter.removeElement(position);
                    TextView no_appointments_text_view = (TextView) findViewById(R.id.no_appointments_text_view);
                    // The empty-state text reappears once the last row is deleted, for example
                    // when one row becomes zero.
                    no_appointments_text_view.setVisibility(appointmentAdapter.getNotificationList().size() == 0 ? View.VISIBLE : View.GONE);
                }
            }

            // An update needs the position plus the edited Notification, stored under the same
            // class-name key that the click listener used to send it.
            if(data.getExtras().containsKey("update_action") && data.getExtras().containsKey("appointment_position")) {
                int position = data.getIntExtra("appointment_position", -1);
                if(position != -1) {
                    if (data.getExtras().containsKey("zensator.com.kcrdateforecaster.model.Notification")) {
                        Notification notification = data.getParcelableExtra("zensator.com.kcrdateforecaster.model.Notification");
                        if(notification != null) {
                            // Removing and then inserting at the same index puts the edited
                            // appointment back in its old slot. The row count does not change, so
                            // the empty-state text is left as it is.
                            appointmentAdapter.removeElement(position);
                            appointmentAdapter.insertElement(position, notification);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        alarm = new AlarmManagerBroadcastReceiver();
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        appointmentAdapter = new AppointmentAdapter(MainActivity.this);
        recyclerView.setAdapter(appointmentAdapter);
        // The Notification goes out as a Parcelable, together with the "isedit" flag and its
        // position. Request code 2 routes the edit screen's reply into onActivityResult above.
        appointmentAdapter.clickListener = new AppointmentViewHolder.ClickListener() {
            @Override
            public void onClick(View v, int position) {
                if (appointmentAdapter.getNotificationList() != null) {
                    Intent i = new Intent(MainActivity.this, AppointmentSettingsActivity.class);
                    i.putExtra("isedit", true);
                    i.putExtra("zensator.com.kcrdateforecaster.model.Notification",
                            appointmentAdapter.getNotificationList().get(position));
                    i.putExtra("appointment","appointment");
                    i.putExtra("appointment_position", position);
                    startActivityForResult(i, 2);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        };

        // Read once at creation, so appointments added elsewhere appear only when this Activity is
        // created again.
        List<Notification> notifications = DatabaseManager.getInstance().getAllNotifications();
        for (Notification notification : notifications) {
            System.out.println("notification " + notification.toString());
        }
        appointmentAdapter.addList(notifications);

        TextView no_appointments_text_view = (TextView) findViewById(R.id.no_appointments_text_view);
        // The empty-state text is shown only when the database returned no notifications.
        no_appointments_text_view.setVisibility(appointmentAdapter.getNotificationList().size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens SettingsActivity without waiting for a result, sliding in from the right.
     */
    public void GoSettings(View view) {
        DatabaseManager.getInstance().getMaxId();
        Intent i = new Intent(this, SettingsActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Starts a new appointment at TodaysDateActivity. No result comes back here.
     */
    public void CreateAppointment(View view) {
        Intent i = new Intent(this, TodaysDateActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

}
