/*
 * Checks the home screen in two states. With nothing stored, it shows the empty-list text and its
 * buttons open settings and a new appointment; once an appointment is stored, a fresh start lists
 * it as a row.
 */
package zensator.com.kcrdateforecaster;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

import zensator.com.kcrdateforecaster.main.MainActivity;
import zensator.com.kcrdateforecaster.main.SettingsActivity;
import zensator.com.kcrdateforecaster.main.TodaysDateActivity;

import static org.junit.Assert.assertEquals;

public class HomeTest extends AppTestBase {

    @Test
    public void homeListsAppointmentsAndOpensTheOtherScreens() {
        MainActivity main = start(MainActivity.class, new Intent());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_appointments_text_view).getVisibility());
        click(main, R.string.settings);
        next(main, SettingsActivity.class);
        click(main, R.string.new_appointment);
        next(main, TodaysDateActivity.class);

        stored(false, false);
        main = start(MainActivity.class, new Intent());
        assertEquals(View.GONE, main.findViewById(R.id.no_appointments_text_view).getVisibility());
        View row = ((RecyclerView) main.findViewById(R.id.recyclerView)).getChildAt(0);
        // The first row shows the stored appointment's date, doctor and comment in its three text
        // views.
        assertEquals("Jan 15, " + NEXT_YEAR, text(row.findViewById(R.id.text1)));
        assertEquals("Doctor Who", text(row.findViewById(R.id.text2)));
        assertEquals("fasting", text(row.findViewById(R.id.text3)));
    }
}
