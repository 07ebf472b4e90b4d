/*
 * Lets the user pick an offset in days, weeks or months from a base date, shows the resulting
 * date, and passes it on to AppointmentSettingsActivity. Each picker change resets the other two
 * pickers and starts a check that runs on the UI thread. When the user's preferences ask for it,
 * the check pushes the date forward one day at a time past Saturdays, Sundays and public holidays.
 * Holidays are looked up through a web service, once per stored country code. The static offsets
 * are shared by the picker handler, the check and the hand-off. The check adds each skipped day to
 * change_days, and isReplaced compares against these statics to drop checks that a newer picker
 * change has made stale.
 */
package zensator.com.kcrdateforecaster.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

import zensator.com.kcrdateforecaster.R;
import zensator.com.kcrdateforecaster.additional.Static;
import zensator.com.kcrdateforecaster.model.Country;
import zensator.com.kcrdateforecaster.model.PublicHoliday;
import zensator.com.kcrdateforecaster.network.ApiInterface;
import zensator.com.kcrdateforecaster.sql.DatabaseManager;

public class AppointmentDateActivity extends Activity implements NumberPicker.OnValueChangeListener {

    /**
     * Static, so these values outlive the activity instance. change_days also includes any days
     * the check skipped, and GoAppointmentSettings sends that total on.
     */
    static int change_months = 0, change_weeks = 0, change_days = 0;
    Context context;

    TextView dateSelection;

    TextView dateTextView;

    TextView dateDaySelection;

    /**
     * Base date from the "todays_date" extra; all three stay 0 when the extra is absent.
     */
    int years, months, days;

    ApiInterface service;

    ProgressBar progressbar_default;

    /**
     * Codes of every stored Country, read once in onCreate. Holiday checks work on copies because
     * runMethod removes entries from the list it is given.
     */
    List<String> countryList;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reverse of the slide used when GoAppointmentSettings moves forward.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_date);

        context = this;

        dateTextView = (TextView) findViewById(R.id.dateTextView);
        dateDaySelection = (TextView) findViewById(R.id.dateDaySelection);
        dateSelection = (TextView) findViewById(R.id.dateSelection);
        progressbar_default = (ProgressBar) findViewById(R.id.progressbar_default);
        progressbar_default.setVisibility(View.GONE);
        countryList = new LinkedList<String>();
        List<Country> countries = DatabaseManager.getInstance().getAllCountries();
        if(countries!=null){
            for(Country country : countries){
                countryList.add(country.countryCode);
            }
        }

        service = Static.getApiInterface();
        // Expects year, month and day at indices 0, 1 and 2 of the array.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getIntArray("todays_date") != null) {
                int[] array = getIntent().getExtras().getIntArray("todays_date");
                if (array != null) {
                    dateTextView.setText(Static.getFormatedTime(array[0], array[1], array[2], 0, 0, 0, 0, this));
                    years = array[0];
                    months = array[1];
                    days = array[2];
                }
            }
        }


        // Ranges: days 0–365, weeks 0–51, months 0–23.
        setNumberPicker(0, 365, R.id.daysNumberPicker);
        setNumberPicker(0, 51, R.id.weeksNumberPicker);
        setNumberPicker(0, 23, R.id.monthsNumberPicker);

    }

    private void setNumberPicker(int minValue, int maxValue, int id) {
        NumberPicker numberPicker = (NumberPicker) findViewById(id);
        // Blocks focus on the picker's inner text field, so values change only through the wheel
        // and no keyboard opens.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setMinValue(minValue);
        numberPicker.setMaxValue(maxValue);
        numberPicker.setWrapSelectorWheel(true);
        numberPicker.setOnValueChangedListener(this);
    }

    /**
     * Uses reflection to replace NumberPicker's private divider drawable with a plain colour. If
     * no field has that name, nothing changes; failures are only printed.
     */
    private void setDividerColor(NumberPicker picker, int color) {

        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    public void GoBackClick(View view) {
        onBackPressed();
    }

    /**
     * With every offset at 0 there is nothing to check, so the result area is reset to "no
     * selection" and the spinner is hidden.
     */
    private void changeDate() {
        if (change_months != 0 || change_weeks != 0 || change_days != 0) {
            progressbar_default.setVisibility(View.VISIBLE);
            // runMethod consumes its list head by head, so it gets a copy and countryList keeps
            // all codes for later checks.
            final List<String> copy = new LinkedList<String>();
            copy.addAll(countryList);
            checkDate(years, months, days, 0, change_months, change_weeks, change_days, this, copy);
        } else {
            dateSelection.setText(getResources().getString(R.string.no_selection));
            dateDaySelection.setVisibility(View.INVISIBLE);
            progressbar_default.setVisibility(View.GONE);
        }

    }

    private void setBottomDates(int years, int months, int days, int change_years, int change_months, int change_weeks, int change_days, Context context) {

        dateSelection.setText(Static.getFormatedTime(years, months, days, change_years, change_months, change_weeks, change_days, this));
        dateDaySelection.setVisibility(View.VISIBLE);
        dateDaySelection.setText(Static.getFormatedTimeDay(years, months, days, change_years, change_months, change_weeks, change_days, this));
    }

    /**
     * The thread only posts runMethod to the UI thread, so runMethod and its network callbacks
     * always touch views on that thread. runMethod starts after the current picker callback has
     * returned.
     */
    private void checkDate(final int years, final int months, final int days, final int change_years, final int change_months, final int change_weeks, final int change_days, final Context context, final List<String> countryList) {

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    synchronized (this) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                runMethod(years,months,days,change_years,change_months,change_weeks,change_days,context,countryList);
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        thread.start();

    }

    /**
     * True once a later picker change has replaced this offset, so a check still running for it
     * is dropped.
     */
    private boolean isReplaced(int change_months, int change_weeks, int change_days) {
        return change_months != AppointmentDateActivity.change_months || change_weeks != AppointmentDateActivity.change_weeks || change_days != AppointmentDateActivity.change_days;
    }

    /**
     * Runs on the UI thread and calls itself, adding one day to change_days each time the date
     * lands on an avoided Saturday, Sunday or public holiday. Country codes are taken from the
     * head of countryList one at a time; a holiday moves the date and starts again with every
     * stored country. The result is shown only once the list is empty or no holiday check applies.
     */
    private void runMethod(final int years, final int months, final int days, final int change_years, final int change_months, final int change_weeks, final int change_days, final Context context, final List<String> countryList){
        if (isReplaced(change_months, change_weeks, change_days)) {
            return;
        }

        // The code treats 7 as Saturday and 1 as Sunday, as in Calendar.DAY_OF_WEEK.
        int numberOfDay = Static.checkDayOfWeek(years, months, days, change_years, change_months, change_weeks, change_days);
        boolean isSaturdayToggleOn = Static.getFromSharedPreferences(this, "avoid_saturdays_toggle", false);
        boolean isSundayToggleOn = Static.getFromSharedPreferences(this, "avoid_sundays_toggle", false);
        boolean isAvoidDayOffToggleOn;
        // Holiday checks need both the toggle and at least one stored country; this reads the
        // field, not the list passed in.
        if(Static.getFromSharedPreferences(this, "avoid_days_off_toggle", false)&&this.countryList.size()>0)
            isAvoidDayOffToggleOn = true;
        else
            isAvoidDayOffToggleOn = false;


         if (numberOfDay == 7 && isSaturdayToggleOn) {
            // The static is raised before the call, so isReplaced sees this skip as current.
            // Example: a 5-day offset landing on a Saturday becomes 6, and if that Sunday is
            // avoided as well, it becomes 7.
            AppointmentDateActivity.change_days = change_days+1;
            runMethod(years, months, days, change_years, change_months, change_weeks, change_days+1, context,countryList);
        } else if (numberOfDay == 1 && isSundayToggleOn) {
            AppointmentDateActivity.change_days = change_days+1;
             runMethod(years, months, days, change_years, change_months, change_weeks, change_days+1, context,countryList);

        } else if(isAvoidDayOffToggleOn){
            // The list is not empty here: an emptied list ends the check with setBottomDates
            // instead of calling runMethod again.
            final String countryCode = countryList.get(0);
            String date = Static.getFormatedTimeToServer(years, months, days, change_years, change_months, change_weeks, change_days, context);
            final Call<PublicHoliday> publicHolidayCall = service.isPublicHoliday("https://www.kayaposoft.com/enrico/json/v1.0/?action=isPublicHoliday&date="+date+"&country="+countryCode);
            // The call runs in the background, and Retrofit hands the result to the main thread,
            // so the callbacks may update views.
            publicHolidayCall.enqueue(new Callback<PublicHoliday>() {
                @Override
                public void onResponse(Response<PublicHoliday> response, Retrofit retrofit) {
                    // Drops the answer if the screen is closing or the user has since picked
                    // another offset.
                    if (isFinishing() || isReplaced(change_months, change_weeks, change_days)) {
                        return;
                    }
                    try {
                        PublicHoliday ph = response.body();
                        // The date moves one day on, and a fresh copy of every country is used
                        // because the new date needs the weekend and holiday checks again.
                        if (ph.isPublicHoliday) {
                            AppointmentDateActivity.change_days = change_days+1;
                             runMethod(years, months, days, change_years, change_months, change_weeks, change_days + 1, context, new LinkedList<String>(AppointmentDateActivity.this.countryList));
                        }
                        else {
                            // This country has no holiday on the date, so it is dropped; once none
                            // remain, the date is clear everywhere and is shown.
                            countryList.remove(0);
                            if(countryList.size()==0) {
                                AppointmentDateActivity.this.setBottomDates(years, months, days, change_years, change_months, change_weeks, change_days, context);

                                AppointmentDateActivity.this.progressbar_default.setVisibility(View.GONE);
                            } else {
                                 runMethod(years, months, days, change_years, change_months, change_weeks, change_days, context,countryList);
                            }
                        }
                    }
                    catch (Exception ex){
                        // Any failure while reading the answer, such as a missing body, shows the
                        // date reached so far and an error dialog.
                        AppointmentDateActivity.this.setBottomDates(years, months, days, change_years, change_months, change_weeks, change_days, context);

                        AppointmentDateActivity.this.progressbar_default.setVisibility(View.GONE);
                        final MaterialDialog mMaterialDialog = new MaterialDialog(context);
                        mMaterialDialog.setTitle(AppointmentDateActivity.this.getResources().getString(R.string.error_occured));
                        mMaterialDialog.setMessage(AppointmentDateActivity.this.getResources().getString(R.string.try_again));
                        mMaterialDialog.setPositiveButton("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();
                            }
                        });
                        mMaterialDialog.show();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    if (isFinishing() || isReplaced(change_months, change_weeks, change_days)) {
                        return;
                    }
                    // On a network failure the date reached so far is still shown, followed by a
                    // timeout dialog.
                    AppointmentDateActivity.this.setBottomDates(years, months, days, change_years, change_months, change_weeks, change_days, context);

                    AppointmentDateActivity.this.progressbar_default.setVisibility(View.GONE);
                    final MaterialDialog mMaterialDialog = new MaterialDialog(context);
                    mMaterialDialog.setTitle(AppointmentDateActivity.this.getResources().getString(R.string.connection_timeout));
                    mMaterialDialog.setMessage(AppointmentDateActivity.this.getResources().getString(R.string.connection_timeout_content));
                    mMaterialDialog.setPositiveButton("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mMaterialDialog.dismiss();
                        }
                    });
                    mMaterialDialog.show();
                }
            });

        }
        else {
            // No weekend or holiday check applies, so the date is final.
            setBottomDates(years, months, days, change_years, change_months, change_weeks, change_days, context);

            progressbar_default.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the pickers' own values to decide whether an offset was chosen, but passes the static
     * offsets on, so skipped days are included in the date sent on.
     */
    public void GoAppointmentSettings(View view) {

        System.out.println("fff "+change_months+" "+change_weeks+" "+change_days);
        int d = ((NumberPicker) findViewById(R.id.daysNumberPicker)).getValue();
        int w = ((NumberPicker) findViewById(R.id.weeksNumberPicker)).getValue();
        int m = ((NumberPicker) findViewById(R.id.monthsNumberPicker)).getValue();
        if (d !=0||w!=0||m!=0) {
            Intent i = new Intent(this, AppointmentSettingsActivity.class);
            i.putExtra("isedit",false);
            i.putExtra("todays_date", Static.getFormatedTime(years, months, days, 0, change_months, change_weeks, change_days));
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }


    }

    /**
     * Only one picker holds a nonzero value at a time. Example: setting weeks to 2 after days was
     * 5 resets days to 0 and checks a 14-day offset. Calls to setValue don't notify listeners, so
     * resetting the other pickers does not run this method again.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if (picker.getId() == R.id.daysNumberPicker) {
            change_days = newVal;
            ((NumberPicker) findViewById(R.id.weeksNumberPicker)).setValue(0);
            change_weeks = 0;
            ((NumberPicker) findViewById(R.id.monthsNumberPicker)).setValue(0);
            change_months = 0;
            changeDate();
        } else if (picker.getId() == R.id.weeksNumberPicker) {
            change_weeks = newVal;
            ((NumberPicker) findViewById(R.id.daysNumberPicker)).setValue(0);
            change_days = 0;
            ((NumberPicker) findViewById(R.id.monthsNumberPicker)).setValue(0);
            change_months = 0;
            changeDate();
        } else if (picker.getId() == R.id.monthsNumberPicker) {
            change_months = newVal;
            ((NumberPicker) findViewById(R.id.daysNumberPicker)).setValue(0);
            change_days = 0;
            ((NumberPicker) findViewById(R.id.weeksNumberPicker)).setValue(0);
            change_weeks = 0;
            changeDate();
        }
    }

}
