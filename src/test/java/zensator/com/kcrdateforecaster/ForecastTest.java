/*
 * Drives the date screens end to end: today's date is chosen on the first screen and carried in
 * the intent to the date screen. Each number-picker pick there produces a forecast date, and the
 * Next button passes that date on to the settings screen. Holiday checks go to a mock server that
 * gives canned answers by query text and counts the requests it receives. This lets the tests
 * prove how many checks ran, when a failure shows a dialog, and that a check is dropped once a
 * newer pick or leaving the screen has made it stale.
 */
package zensator.com.kcrdateforecaster;

import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

import zensator.com.kcrdateforecaster.additional.Static;
import zensator.com.kcrdateforecaster.main.AppointmentDateActivity;
import zensator.com.kcrdateforecaster.main.AppointmentSettingsActivity;
import zensator.com.kcrdateforecaster.main.TodaysDateActivity;
import zensator.com.kcrdateforecaster.model.Country;
import zensator.com.kcrdateforecaster.sql.DatabaseManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ForecastTest extends AppTestBase {

    /** Opens the date screen from today's date, 31 December 2026 (a Thursday). */
    private AppointmentDateActivity dateScreen() {
        TodaysDateActivity today = start(TodaysDateActivity.class, new Intent());
        DatePicker picker = (DatePicker) today.findViewById(R.id.datePicker);
        // The month argument is zero-based as in Calendar, so 11 is December; every pick on the
        // date screen below is counted from this day.
        today.onSelectedDayChange(picker.getCalendarView(), 2026, 11, 31);
        click(today, R.string.next);
        return next(today, AppointmentDateActivity.class);
    }

    /**
     * Picks a value and waits for the progress bar to hide, which the tests treat as the end of
     * the forecast. It returns the date label and the weekday label joined by one space, e.g. "Jan
     * 05, 2027 Tuesday".
     */
    private String forecast(AppointmentDateActivity screen, int picker, int value) throws Exception {
        pick(screen, picker, value);
        await(() -> screen.findViewById(R.id.progressbar_default).getVisibility() == View.GONE);
        return text(screen.findViewById(R.id.dateSelection)) + " " + text(screen.findViewById(R.id.dateDaySelection));
    }

    @Test
    public void todaysDateLabelFollowsThePickerAndIsPassedOn() {
        TodaysDateActivity today = start(TodaysDateActivity.class, new Intent());
        DatePicker picker = (DatePicker) today.findViewById(R.id.datePicker);
        // With zero-based months, 2 is March, hence "Mar 08, 2027".
        today.onSelectedDayChange(picker.getCalendarView(), 2027, 2, 8);
        assertEquals("Mar 08, 2027", text(today.findViewById(R.id.dateTextView)));
        click(today, R.string.next);
        AppointmentDateActivity date = next(today, AppointmentDateActivity.class);
        // The extra keeps the picker's zero-based month, {2027, 2, 8}, not the calendar month
        // number 3.
        assertArrayEquals(new int[]{2027, 2, 8}, date.getIntent().getIntArrayExtra("todays_date"));
        assertEquals("Mar 08, 2027", text(date.findViewById(R.id.dateTextView)));
    }

    @Test
    public void forecastShowsTheDateOfOneUnitAndPassesItOn() throws Exception {
        AppointmentDateActivity screen = dateScreen();
        // Counted from Thursday 31 December 2026: 5 days gives Tuesday 5 January, 2 weeks (14
        // days) gives Thursday 14 January, and 1 month gives Sunday 31 January.
        assertEquals("Jan 05, 2027 Tuesday", forecast(screen, R.id.daysNumberPicker, 5));
        assertEquals("Jan 14, 2027 Thursday", forecast(screen, R.id.weeksNumberPicker, 2));
        assertEquals("Jan 31, 2027 Sunday", forecast(screen, R.id.monthsNumberPicker, 1));
        // The months pick alone makes Jan 31, without the earlier 2 weeks or 5 days added, and the
        // weeks picker is back at 0, so a pick clears the other units.
        assertEquals(0, ((NumberPicker) screen.findViewById(R.id.weeksNumberPicker)).getValue());
        click(screen, R.string.next);
        AppointmentSettingsActivity settings = next(screen, AppointmentSettingsActivity.class);
        assertEquals("Jan 31, 2027", text(settings.findViewById(R.id.dateTextView)));
    }

    @Test
    public void weekendsAreSkippedWhenTheirTogglesAreOn() throws Exception {
        // Only Sundays are avoided at first: +2 lands on Saturday 2 January and stays, while +3
        // lands on Sunday 3 January and moves on to Monday 4.
        Static.setToSharedPreferences(app, "avoid_sundays_toggle", true);
        AppointmentDateActivity screen = dateScreen();
        assertEquals("Jan 02, 2027 Saturday", forecast(screen, R.id.daysNumberPicker, 2));
        assertEquals("Jan 04, 2027 Monday", forecast(screen, R.id.daysNumberPicker, 3));
        // Turning Saturdays on after the screen is open still applies to the next pick, so +2 now
        // skips both Saturday 2 and Sunday 3 and reaches Monday 4.
        Static.setToSharedPreferences(app, "avoid_saturdays_toggle", true);
        assertEquals("Jan 04, 2027 Monday", forecast(screen, R.id.daysNumberPicker, 2));
        click(screen, R.string.next);
        AppointmentSettingsActivity settings = next(screen, AppointmentSettingsActivity.class);
        assertEquals("Jan 04, 2027", text(settings.findViewById(R.id.dateTextView)));
    }

    @Test
    public void publicHolidaysOfEveryStoredCountryAreSkipped() throws Exception {
        // Countries are checked in the order they were stored, aa then bb.
        DatabaseManager.getInstance().addCountry(new Country("aa", "A"));
        DatabaseManager.getInstance().addCountry(new Country("bb", "B"));
        answers.put("date=1-1-2027&country=aa", json(200, "{\"isPublicHoliday\":true}"));
        answers.put("date=2-1-2027&country=bb", json(200, "{\"isPublicHoliday\":true}"));
        answers.put("date=3-1-2027&country=aa", json(200, "{\"isPublicHoliday\":true}"));
        // Every date and country without an entry of its own is meant to be answered "not a
        // holiday" through this more general entry.
        answers.put("action=isPublicHoliday", json(200, "{\"isPublicHoliday\":false}"));
        AppointmentDateActivity screen = dateScreen();
        assertEquals("Jan 01, 2027 Friday", forecast(screen, R.id.daysNumberPicker, 1));
        // With the days-off toggle still off, no holiday check is sent at all.
        assertEquals(0, requests.size());

        Static.setToSharedPreferences(app, "avoid_days_off_toggle", true);
        // Jan 1 is a holiday for aa, Jan 2 for bb and Jan 3 for aa, so the forecast moves on to
        // Monday 4. Weekends are not avoided here; only the holidays move it.
        assertEquals("Jan 04, 2027 Monday", forecast(screen, R.id.daysNumberPicker, 1));
        // Six requests means each date stops at the first country that answers holiday: Jan 1 asks
        // aa only, Jan 2 asks aa then bb, Jan 3 asks aa only and Jan 4 asks both, so 1+2+1+2.
        // Asking every country for every date would make 8.
        assertEquals(6, requests.size());
        assertNull(dialog());
    }

    @Test
    public void aFailedHolidayCheckShowsTheDateReachedAndADialog() throws Exception {
        DatabaseManager.getInstance().addCountry(new Country("aa", "A"));
        Static.setToSharedPreferences(app, "avoid_days_off_toggle", true);
        answers.put("date=1-1-2027", json(200, "{\"isPublicHoliday\":true}"));
        answers.put("date=2-1-2027", json(500, "{}"));
        AppointmentDateActivity screen = dateScreen();
        // Jan 1 is a holiday, so the forecast moves to Jan 2, whose check gets a 500. The label
        // keeps the date reached when the check failed, and a dialog asks to try again.
        assertEquals("Jan 02, 2027 Saturday", forecast(screen, R.id.daysNumberPicker, 1));
        assertEquals("An error occurred: Please try again", dialog());

        server.shutdown();
        // With the server shut down, the first check, for Monday 4 January, cannot connect. The
        // label still shows the picked date and the timeout dialog appears.
        assertEquals("Jan 04, 2027 Monday", forecast(screen, R.id.daysNumberPicker, 4));
        assertEquals("Connection timeout: The server could not be reached. Check your connection and try again.", dialog());
    }

    @Test
    public void aCheckIsDroppedOnceAQuickerPickALateAnswerOrBackReplacedIt() throws Exception {
        DatabaseManager.getInstance().addCountry(new Country("aa", "A"));
        Static.setToSharedPreferences(app, "avoid_days_off_toggle", true);
        Static.setToSharedPreferences(app, "avoid_saturdays_toggle", true);
        // Saturdays and days off are avoided here. The Jan 1 check answers "not a holiday" but
        // only after half a second, and the Jan 3 check never answers.
        answers.put("date=1-1-2027", json(200, "{\"isPublicHoliday\":false}").setBodyDelay(500, TimeUnit.MILLISECONDS));
        answers.put("date=3-1-2027", new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        answers.put("action=isPublicHoliday", json(200, "{\"isPublicHoliday\":false}"));
        AppointmentDateActivity screen = dateScreen();
        // +2 lands on Saturday 2 January, which is avoided, and reaches Sunday 3, whose check
        // hangs. The +5 pick made at once must still give Tuesday 5, and that is the date Next
        // carries.
        pick(screen, R.id.daysNumberPicker, 2);
        assertEquals("Jan 05, 2027 Tuesday", forecast(screen, R.id.daysNumberPicker, 5));
        click(screen, R.string.next);
        assertEquals("Jan 05, 2027", text(next(screen, AppointmentSettingsActivity.class).findViewById(R.id.dateTextView)));

        // +1 is Friday 1 January, whose answer arrives late. The +4 pick made meanwhile sets
        // Monday 4, and after settling, the late answer must not have replaced it with Jan 01.
        pick(screen, R.id.daysNumberPicker, 1);
        await(() -> requests.size() == 2);
        assertEquals("Jan 04, 2027 Monday", forecast(screen, R.id.daysNumberPicker, 4));
        settle();
        assertEquals("Jan 04, 2027", text(screen.findViewById(R.id.dateSelection)));

        // +2 again hangs on the Jan 3 check. Leaving the screen and then shutting the server makes
        // that check fail, and no dialog may appear for a screen already left.
        pick(screen, R.id.daysNumberPicker, 2);
        await(() -> requests.size() == 4);
        screen.onBackPressed();
        server.shutdown();
        settle();
        assertNull(dialog());
    }
}
