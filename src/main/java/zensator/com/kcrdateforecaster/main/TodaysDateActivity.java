/*
 * Lets the user pick today's date and passes it on to the appointment-date step. The DatePicker's
 * calendar is set up with week numbers hidden and this Activity as its day listener.
 * Static.initPicker receives the months_values string array. The date text is rebuilt from the
 * picker after each change. SetAppointmentDate forwards the picked date as the "todays_date" extra
 * to AppointmentDateActivity.
 */
package zensator.com.kcrdateforecaster.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.TextView;

import zensator.com.kcrdateforecaster.R;
import zensator.com.kcrdateforecaster.additional.Static;

public class TodaysDateActivity extends Activity implements CalendarView.OnDateChangeListener {

    TextView dateTextView;
    DatePicker datePicker;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todays_date);
        dateTextView = (TextView) findViewById(R.id.dateTextView);
        datePicker = (DatePicker) findViewById(R.id.datePicker);

        // Both calls reach the CalendarView inside the DatePicker. Taps on it arrive in
        // onSelectedDayChange.
        datePicker.getCalendarView().setShowWeekNumber(false);
        datePicker.getCalendarView().setOnDateChangeListener(this);
        Static.initPicker(datePicker, getResources().getStringArray(R.array.months_values));
        // The label uses the form of getFormatedTime that also takes this Activity, so it shows
        // the picker's date as soon as the screen opens.
        dateTextView.setText(Static.getFormatedTime(datePicker, this));
    }

    @Override
    public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
        // This listener replaces the picker's own, so the tapped day is handed on to the picker,
        // and the text is read from it.
        datePicker.updateDate(year, month, dayOfMonth);
        dateTextView.setText(Static.getFormatedTime(datePicker, this));
    }

    public void SetAppointmentDate(View view) {
        Intent i = new Intent(this, AppointmentDateActivity.class);
        // The extra is built with the single-argument getFormatedTime, not the form used for the
        // on-screen text.
        i.putExtra("todays_date", Static.getFormatedTime(datePicker));
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Closes the screen like the back key does, with the same slide-out animation.
     */
    public void GoBackClick(View view) {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
