/*
 * Tests the settings screen and the country picker it opens. Switches and the e-mail field write
 * to shared preferences, and stored countries appear in a list whose rows can delete them. The
 * picker fetches the supported countries from the mock server, hides those already stored, and
 * hands the tapped one back to settings to be added. The failure paths check the error dialog, and
 * check that a screen the user has already left shows no connection dialog.
 */
package zensator.com.kcrdateforecaster;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import org.junit.Test;

import zensator.com.kcrdateforecaster.additional.Static;
import zensator.com.kcrdateforecaster.main.SelectCountryActivity;
import zensator.com.kcrdateforecaster.main.SettingsActivity;
import zensator.com.kcrdateforecaster.model.Country;
import zensator.com.kcrdateforecaster.sql.DatabaseManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recyclerView);
    }

    /**
     * Joins the stored country codes with spaces in storage order; trim drops the last space, so
     * one country gives "fr" and none gives an empty string.
     */
    private static String countries() {
        StringBuilder codes = new StringBuilder();
        for (Country country : DatabaseManager.getInstance().getAllCountries()) {
            codes.append(country.countryCode).append(' ');
        }
        return codes.toString().trim();
    }

    @Test
    public void settingsStoreTogglesEmailAndCountries() {
        DatabaseManager.getInstance().addCountry(new Country("de", "Germany"));
        DatabaseManager.getInstance().addCountry(new Country("fr", "France"));
        SettingsActivity settings = start(SettingsActivity.class, new Intent());
        int[] toggles = {R.id.avoid_saturdays_toggle, R.id.avoid_sundays_toggle, R.id.avoid_days_off_toggle, R.id.send_me_alert_toggle};
        // Each key is the id name of its switch; one click must turn each switch from the default
        // false to true.
        String[] keys = {"avoid_saturdays_toggle", "avoid_sundays_toggle", "avoid_days_off_toggle", "send_me_alert_toggle"};
        for (int i = 0; i < toggles.length; i++) {
            settings.findViewById(toggles[i]).performClick();
            assertTrue(keys[i], Static.getFromSharedPreferences(app, keys[i], false));
        }

        EditText email = (EditText) settings.findViewById(R.id.email_edit_text);
        // The address is stored when the field loses focus, so the text is set between gaining
        // focus and losing it.
        email.requestFocus();
        email.setText("me@example.com");
        email.clearFocus();
        assertEquals("me@example.com", Static.getFromSharedPreferences(app, "email_edit_text", ""));

        assertEquals(2, list(settings).getChildCount());
        // The delete icon on the first row removes the first stored country, de. The main looper
        // is idled so the work posted to it runs before the checks.
        list(settings).getChildAt(0).findViewById(R.id.image1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fr", countries());
        assertEquals(1, list(settings).getChildCount());

        click(settings, R.string.add_country);
        // The add button's intent must carry the same extra that the picker tests below start the
        // picker with.
        assertEquals("country", shadowOf(settings).getNextStartedActivity().getStringExtra("country"));
    }

    @Test
    public void anInvalidEmailIsRefusedOnBack() {
        SettingsActivity settings = start(SettingsActivity.class, new Intent());
        ((EditText) settings.findViewById(R.id.email_edit_text)).setText("not an e-mail");
        // Back with an invalid address shows a dialog and keeps the screen open instead of
        // finishing.
        settings.onBackPressed();
        assertTrue(dialog().endsWith("The e-mail address is not valid"));
        assertFalse(settings.isFinishing());
        // Nothing was written, so the default empty string comes back.
        assertEquals("", Static.getFromSharedPreferences(app, "email_edit_text", ""));
    }

    @Test
    public void thePickerOffersTheCountriesNotStoredAndReturnsTheTappedOne() throws Exception {
        DatabaseManager.getInstance().addCountry(new Country("de", "Germany"));
        // The server offers de and fr; de is already stored, so only France should be listed.
        answers.put("action=getSupportedCountries", json(200,
                "[{\"countryCode\":\"de\",\"fullName\":\"Germany\"},{\"countryCode\":\"fr\",\"fullName\":\"France\"}]"));
        SettingsActivity settings = start(SettingsActivity.class, new Intent());
        click(settings, R.string.add_country);
        SelectCountryActivity picker = next(settings, SelectCountryActivity.class);
        // The list fills only once the answer is in, so the test waits for its single row.
        await(() -> list(picker).getChildCount() == 1);
        assertEquals("France", text(list(picker).getChildAt(0).findViewById(R.id.text1)));

        list(picker).getChildAt(0).performClick();
        assertTrue(picker.isFinishing());
        // The picker's result is fed back to settings by hand, then the looper is idled so the new
        // country shows; fr is stored after de and appears in list row 1.
        shadowOf(settings).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("de fr", countries());
        assertEquals("France", text(list(settings).getChildAt(1).findViewById(R.id.text1)));
    }

    @Test
    public void aFailedCountryListShowsADialogWhoseOkLeavesUnlessTheUserLeftFirst() throws Exception {
        answers.put("action=getSupportedCountries", json(500, "{}"));
        SelectCountryActivity picker = start(SelectCountryActivity.class, new Intent().putExtra("country", "country"));
        await(() -> dialog() != null && dialog().startsWith("An error"));
        // A 500 answer shows the error dialog, and its positive button must close the picker.
        clickDialog(R.id.btn_p);
        assertTrue(picker.isFinishing());

        answers.put("action=getSupportedCountries", new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        SelectCountryActivity left = start(SelectCountryActivity.class, new Intent().putExtra("country", "country"));
        // This request never gets an answer; a count of two means it has reached the server, after
        // the first picker's request.
        await(() -> requests.size() == 2);
        left.onBackPressed();
        server.shutdown();
        // The user leaves before any answer arrives. Shutting the server then makes the hung
        // request fail, and settling lets that failure run.
        settle();
        // String.valueOf lets a missing dialog pass as "null"; leaving must not be followed by a
        // connection dialog.
        assertFalse(String.valueOf(dialog()).startsWith("Connection"));
    }
}
