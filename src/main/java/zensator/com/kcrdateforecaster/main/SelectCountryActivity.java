/*
 * Lets the user pick one country to add, from those the remote service supports and the database
 * does not yet hold. onCreate sets up the list, fires the asynchronous request and covers the
 * screen with a wait dialog. The callback removes the dialog and fills both the adapter and
 * countryList with the same countries in the same order, so a tapped position can be looked up in
 * countryList. A tap sends the chosen Country back to the caller as the result. A failed or
 * unreadable response shows a dialog whose OK closes the screen.
 */
package zensator.com.kcrdateforecaster.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

import zensator.com.kcrdateforecaster.R;
import zensator.com.kcrdateforecaster.additional.CountryAdapter;
import zensator.com.kcrdateforecaster.additional.CountryViewHolder;
import zensator.com.kcrdateforecaster.additional.Static;
import zensator.com.kcrdateforecaster.model.Country;
import zensator.com.kcrdateforecaster.network.ApiInterface;
import zensator.com.kcrdateforecaster.sql.DatabaseManager;

public class SelectCountryActivity extends Activity {
    RecyclerView recyclerView;
    CountryAdapter countryAdapter;
    /**
     * Mirrors the adapter rows one for one. The click listener reads the chosen Country from here
     * by position.
     */
    List<Country> countryList;
    MaterialDialog waitDialog;
    Context context;
    /**
     * Kept so onDestroy can cancel the request if the screen closes first.
     */
    Call<List<Country>> list;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SelectCountryActivity.this.finish();
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_country);
        context = SelectCountryActivity.this;
        countryList = new LinkedList<>();
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(SelectCountryActivity.this));
        // Uses mode 0, where SettingsActivity uses 1 for its own list.
        countryAdapter = new CountryAdapter(0);
        recyclerView.setAdapter(countryAdapter);

        countryAdapter.clickListener = new CountryViewHolder.ClickListener() {
            @Override
            public void onClick(View v, int position) {
                Intent i = getIntent();
                // A result is returned only when the caller set the "country" extra to "country",
                // as SettingsActivity.SelectCountry does. The same Intent is reused to carry the
                // Country back.
                if (i.getStringExtra("country").contentEquals("country")) {
                    i.putExtra("zensator.com.kcrdateforecaster.model.Country", countryList.get(position));
                    setResult(Activity.RESULT_OK, i);
                    finish();
                    overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
                }
            }
        };

        ApiInterface service = Static.getApiInterface();
        getSupportedCountries(service);
        // The wait dialog is assigned after the request is enqueued, which is why the callbacks
        // check it for null before dismissing it.
        waitDialog = new MaterialDialog(context);
        waitDialog.setMessage(getResources().getString(R.string.please_wait));
        waitDialog.show();
    }

    public void GoBack(View view) {
        onBackPressed();
    }

    /**
     * A request still running is cancelled, so its callback lets go of this screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        list.cancel();
    }

    private void getSupportedCountries(final ApiInterface service) {
        list = service.getSupportedCountries("https://www.kayaposoft.com/enrico/json/v1.0/?action=getSupportedCountries");
        list.enqueue(new Callback<List<Country>>() {
            @Override
            public void onResponse(Response<List<Country>> response, Retrofit retrofit) {
                // A screen the user has left shows nothing more.
                if(isFinishing()) {
                    return;
                }
                // The dialog is dismissed first, whether the body turns out usable or not.
                if(SelectCountryActivity.this.waitDialog != null) {
                    SelectCountryActivity.this.waitDialog.dismiss();
                }
                try {
                    List<Country> list = response.body();
                    // The stored countries are what SettingsActivity already lists; the API result
                    // is filtered against them.
                    List<Country> dbList = DatabaseManager.getInstance().getAllCountries();
                    if (dbList != null && dbList.size() != 0) {
                        // Offer only countries that are not stored yet
                        for (Country country : list) {
                            boolean decision = true;
                            for (Country dbCountry : dbList) {
                                // A returned country is dropped when its code contains any stored
                                // code, whether equal to it or as a substring. If no stored code
                                // matches, decision stays true and the country is offered.
                                if(country.countryCode.contains(dbCountry.countryCode)) {
                                    decision = false;
                                    break;
                                }
                            }
                            if(decision) {
                                SelectCountryActivity.this.countryAdapter.addElement(country);
                                SelectCountryActivity.this.countryList.add(country);
                            }
                        }
                    } else {
                        // With nothing stored yet, every returned country is shown unfiltered.
                        countryAdapter.addList(list);
                        countryList.addAll(list);
                    }
                } catch (Exception e) {
                    final MaterialDialog mMaterialDialog = new MaterialDialog(context);
                    mMaterialDialog.setTitle(getResources().getString(R.string.error_occured));
                    mMaterialDialog.setMessage(getResources().getString(R.string.try_again));
                    mMaterialDialog.setPositiveButton("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mMaterialDialog.dismiss();
                            SelectCountryActivity.this.onBackPressed();
                        }
                    });
                    mMaterialDialog.show();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if(isFinishing()) {
                    return;
                }
                if(SelectCountryActivity.this.waitDialog != null) {
                    SelectCountryActivity.this.waitDialog.dismiss();
                }
                final MaterialDialog mMaterialDialog = new MaterialDialog(context);
                mMaterialDialog.setTitle(getResources().getString(R.string.connection_timeout));
                mMaterialDialog.setMessage(getResources().getString(R.string.connection_timeout_content));
                mMaterialDialog.setPositiveButton("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMaterialDialog.dismiss();
                        SelectCountryActivity.this.onBackPressed();
                    }
                });
                mMaterialDialog.show();
            }
        });
    }
}
