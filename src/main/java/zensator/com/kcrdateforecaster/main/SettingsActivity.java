/*
 * Edits the settings that other screens read: four on/off options and an e-mail address kept in
 * shared preferences, plus the list of countries stored in DatabaseManager. Each toggle writes its
 * own preference the moment it changes. The e-mail is written when the field loses focus and again
 * when the user leaves. Leaving is refused while the field holds a non-empty invalid address.
 * Countries are added by opening SelectCountryActivity for a result, and removed by tapping a
 * row's image; each change is applied to both the adapter and the database.
 */
package zensator.com.kcrdateforecaster.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import zensator.com.kcrdateforecaster.R;
import zensator.com.kcrdateforecaster.additional.CountryAdapter;
import zensator.com.kcrdateforecaster.additional.CountryViewHolder;
import zensator.com.kcrdateforecaster.additional.FullyLinearLayoutManager;
import zensator.com.kcrdateforecaster.additional.Static;
import zensator.com.kcrdateforecaster.model.Country;
import zensator.com.kcrdateforecaster.sql.DatabaseManager;

public class SettingsActivity extends Activity implements CompoundButton.OnCheckedChangeListener,
        TextWatcher, View.OnTouchListener, View.OnFocusChangeListener {

    /**
     * Each toggle is restored from the preference key equal to its field name, defaulting to
     * false, and saved under that key in onCheckedChanged.
     */
    ToggleButton avoid_saturdays_toggle;
    ToggleButton avoid_sundays_toggle;
    ToggleButton avoid_days_off_toggle;
    ToggleButton send_me_alert_toggle;
    RecyclerView recyclerView;
    CountryAdapter countryAdapter;
    EditText email_edit_text;
    LinearLayout mainCont;
    ImageView imageEditText;
    RelativeLayout imageEditTextCont;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // Any returned Intent carrying a Country extra adds that Country to the visible list
            // and stores it, so it will also be filtered out of SelectCountryActivity next time.
            if (data.getExtras().containsKey("zensator.com.kcrdateforecaster.model.Country")) {
                Country country = data.getParcelableExtra("zensator.com.kcrdateforecaster.model.Country");
                if (countryAdapter != null)
                    countryAdapter.addElement(country);
                DatabaseManager.getInstance().addCountry(country);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving has three outcomes. A valid address is saved and the screen closes. An invalid
        // non-empty one shows an error dialog and the screen stays open. An empty field clears the
        // stored address and closes.
        if (email_edit_text.getText().length() != 0) {
            if (Static.isValidEmail(email_edit_text.getText())) {
                Static.setToSharedPreferences(SettingsActivity.this, "email_edit_text", email_edit_text.getText().toString());
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else {
                final MaterialDialog mMaterialDialog = new MaterialDialog(this);
                mMaterialDialog.setMessage(getResources().getString(R.string.error_email));
                mMaterialDialog.setPositiveButton("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMaterialDialog.dismiss();
                    }
                });
                mMaterialDialog.show();
            }
        } else {
            Static.setToSharedPreferences(SettingsActivity.this, "email_edit_text", "");
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        avoid_saturdays_toggle = (ToggleButton) findViewById(R.id.avoid_saturdays_toggle);
        // The saved state is set before the listener is attached, so restoring it does not fire
        // onCheckedChanged and write the value back.
        avoid_saturdays_toggle.setChecked(Static.getFromSharedPreferences(this, "avoid_saturdays_toggle", false));
        avoid_saturdays_toggle.setOnCheckedChangeListener(this);

        avoid_sundays_toggle = (ToggleButton) findViewById(R.id.avoid_sundays_toggle);
        avoid_sundays_toggle.setChecked(Static.getFromSharedPreferences(this, "avoid_sundays_toggle", false));
        avoid_sundays_toggle.setOnCheckedChangeListener(this);

        avoid_days_off_toggle = (ToggleButton) findViewById(R.id.avoid_days_off_toggle);
        avoid_days_off_toggle.setChecked(Static.getFromSharedPreferences(this, "avoid_days_off_toggle", false));
        avoid_days_off_toggle.setOnCheckedChangeListener(this);

        send_me_alert_toggle = (ToggleButton) findViewById(R.id.send_me_alert_toggle);
        send_me_alert_toggle.setChecked(Static.getFromSharedPreferences(this, "send_me_alert_toggle", false));
        send_me_alert_toggle.setOnCheckedChangeListener(this);

        email_edit_text = (EditText) findViewById(R.id.email_edit_text);
        // Empty string is the default when no address has been saved.
        email_edit_text.setText(Static.getFromSharedPreferences(this, "email_edit_text", ""));
        email_edit_text.setOnFocusChangeListener(this);
        email_edit_text.addTextChangedListener(this);
        mainCont = (LinearLayout) findViewById(R.id.mainCont);
        // Touches on the main container run onTouch, which lets a tap outside the e-mail field end
        // editing.
        mainCont.setOnTouchListener(this);
        imageEditText = (ImageView) findViewById(R.id.imageEditText);
        imageEditTextCont = (RelativeLayout) findViewById(R.id.imageEditTextCont);
        // The button beside the field toggles editing. If the field has focus, it loses it and the
        // keyboard is hidden, which triggers the save in onFocusChange. Otherwise the field takes
        // focus and the keyboard is forced open.
        imageEditTextCont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (email_edit_text.isFocused()) {
                    email_edit_text.clearFocus();
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } else {
                    email_edit_text.requestFocus();
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new FullyLinearLayoutManager(SettingsActivity.this));
        // Mode 1 here, where SelectCountryActivity uses 0, so the rows differ between the two
        // screens.
        countryAdapter = new CountryAdapter(1);
        recyclerView.setAdapter(countryAdapter);

        countryAdapter.clickListener = new CountryViewHolder.ClickListener() {
            @Override
            public void onClick(View v, int position) {
                // Only taps on a row's image or its container remove a country. Other taps on the
                // row are ignored.
                if (v.getId() == R.id.imageCont || v.getId() == R.id.image1) {
                    if (countryAdapter.getCountryList() != null) {
                        // The Country is read before removeElement so the database is told which
                        // one went. After removal the positions shift.
                        Country country = countryAdapter.getCountryList().get(position);
                        countryAdapter.removeElement(position);
                        DatabaseManager.getInstance().removeCountry(country);
                    }
                }
            }
        };

        List<Country> countryList = DatabaseManager.getInstance().getAllCountries();
        // A null result from the database leaves the list empty.
        if (countryList != null)
            countryAdapter.addList(countryList);
    }

    public void GoBack(View view) {
        onBackPressed();
    }

    public void SelectCountry(View view) {
        Intent i = new Intent(SettingsActivity.this, SelectCountryActivity.class);
        i.putExtra("country", "country");
        // The reply is handled in onActivityResult, which checks only for the Country extra and
        // not this request code.
        startActivityForResult(i, 0);
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Maps the toggle's view id to its preference key. Any other id is ignored.
        switch (buttonView.getId()) {
            case R.id.avoid_saturdays_toggle:
                Static.setToSharedPreferences(this, "avoid_saturdays_toggle", isChecked);
                break;

            case R.id.avoid_sundays_toggle:
                Static.setToSharedPreferences(this, "avoid_sundays_toggle", isChecked);
                break;

            case R.id.avoid_days_off_toggle:
                Static.setToSharedPreferences(this, "avoid_days_off_toggle", isChecked);
                break;

            case R.id.send_me_alert_toggle:
                Static.setToSharedPreferences(this, "send_me_alert_toggle", isChecked);
                break;

            default:

                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the initial press is examined. Returning false leaves the touch unconsumed, so the
        // views underneath still get it.
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            if (email_edit_text.isFocused()) {
                // Touching outside the e-mail field removes its focus and hides the keyboard
                Rect outRect = new Rect();
                email_edit_text.getGlobalVisibleRect(outRect);
                // getGlobalVisibleRect and getRawX/getRawY both use screen coordinates. A press
                // inside the field keeps it focused.
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    email_edit_text.clearFocus();
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.email_edit_text) {
            // Losing focus shows the plus icon and restores the hint; gaining focus shows the
            // minus icon and clears the hint.
            if (!hasFocus) {
                imageEditText.setImageResource(R.drawable.grey_plus_button);
                // A non-empty invalid entry clears the stored address, while a valid or empty
                // entry is stored as typed. For example, "abc" stores "" and an empty field also
                // stores "".
                if (!Static.isValidEmail(email_edit_text.getText()) && email_edit_text.getText().length() != 0)
                    Static.setToSharedPreferences(SettingsActivity.this, "email_edit_text", "");
                else
                    Static.setToSharedPreferences(SettingsActivity.this, "email_edit_text", email_edit_text.getText().toString());
                email_edit_text.setHint(getResources().getString(R.string.add_email));
            } else {
                imageEditText.setImageResource(R.drawable.minus_button);
                email_edit_text.setHint("");
            }
        }
    }
}
