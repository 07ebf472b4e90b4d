/*
 * Carries one country's code and display name between Android components as a Parcelable, and to
 * Gson through its @Expose-marked fields. The parcel constructor reads the two strings in the same
 * order that writeToParcel writes them.
 */
package zensator.com.kcrdateforecaster.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * A country of the holiday API's supported-countries list.
 */
public class Country implements Parcelable {

    @Expose
    public String countryCode;

    @Expose
    public String fullName;

    public Country(String countryCode, String fullName) {
        this.countryCode = countryCode;
        this.fullName = fullName;
    }

    protected Country(Parcel in) {
        countryCode = in.readString();
        fullName = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR, which rebuilds a Country through the parcel
     * constructor.
     */
    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(countryCode);
        dest.writeString(fullName);
    }
}
