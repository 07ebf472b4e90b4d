/*
 * Stateless helpers used across the app: AES encoding of values with a password built from the
 * device ID, boolean and string storage in one private preferences file, a Retrofit service
 * factory, date offset arithmetic and formatting on Calendar, reflection edits to picker labels,
 * and random key generation. Apart from the fixed prefix string, every call builds its own
 * Calendar, formatter, client or generator, so calls share no state. The offset-based date methods
 * catch any exception and return a fallback ("", -1, "error" or null), while the DatePicker and
 * Notification formatters let exceptions propagate.
 */
package zensator.com.kcrdateforecaster.additional;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.DatePicker;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.scottyab.aescrypt.AESCrypt;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.logging.HttpLoggingInterceptor;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

import zensator.com.kcrdateforecaster.model.Notification;
import zensator.com.kcrdateforecaster.network.ApiInterface;

public class Static {

    /**
     * Every getKey result starts with this prefix; getNumber skips its 8 characters.
     */
    private static String startString="android_";

    private static String getDeviceId(Context activity){
        TelephonyManager telephonyManager=((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE));
        // The password depends on the device ID, so a key made by getKey can only be decoded by
        // getNumber on the same device.
        String id=telephonyManager.getDeviceId()+"104";
        return id;
    }

    public static String getKey(int number,Context context){
        String password=getDeviceId(context);
        String cipher=null;
        try {
            // AESCrypt derives the AES key from the password and returns Base64 text; on
            // GeneralSecurityException cipher stays null and null is returned.
            String encryptedMsg = AESCrypt.encrypt(password, String.valueOf(number));
            cipher=startString+encryptedMsg;
        }catch (GeneralSecurityException e){
        }
        return cipher;
    }

    public static String getKey(long number,Context context){
        String password=getDeviceId(context);
        String cipher=null;
        try {
            // Same as the int overload; only the plaintext differs, here the decimal form of a
            // long.
            String encryptedMsg = AESCrypt.encrypt(password, String.valueOf(number));
            cipher=startString+encryptedMsg;
        }catch (GeneralSecurityException e){
        }
        return cipher;
    }

    public static String getKey(String text,Context context){
        String password=getDeviceId(context);
        String cipher=null;
        try {
            // The text is encrypted as given, without converting a number.
            String encryptedMsg = AESCrypt.encrypt(password, text);
            cipher=startString+encryptedMsg;
        }catch (GeneralSecurityException e){
        }
        return cipher;
    }

    public static String getNumber(String text,Context context){
        String password=getDeviceId(context);
        // skips the "android_" prefix
        String encryptedMsg=text.substring(8, 32);
        String message=null;
        try {
            // On GeneralSecurityException message stays null, so callers get null.
            message= AESCrypt.decrypt(password, encryptedMsg);
        }catch (GeneralSecurityException e){
        }
        return message;
    }

    public final static boolean isValidEmail(CharSequence target) {
        // Null or empty input returns false before the pattern runs.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean getFromSharedPreferences(Context context,String key,boolean def){
        // All four preference helpers use this one private file, so boolean and string keys share
        // a namespace; reading a key stored with the other type throws ClassCastException.
        String PREFS_NAME = "MyPrefsFile";

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        return settings.getBoolean(key, def);
    }

    public static void setToSharedPreferences(Context context,String key,boolean value){
        String PREFS_NAME = "MyPrefsFile";

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        // commit writes to disk synchronously on the calling thread, and its boolean result is
        // ignored.
        editor.commit();
    }

    public static String getFromSharedPreferences(Context context,String key,String def){
        String PREFS_NAME = "MyPrefsFile";

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        return settings.getString(key, def);
    }

    public static void setToSharedPreferences(Context context,String key,String value){
        String PREFS_NAME = "MyPrefsFile";

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Same storage path as the boolean setter, for string values.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static ApiInterface getApiInterface(){
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {}
        });
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Each call builds a fresh client, Gson and Retrofit instance.
        OkHttpClient httpClient = new OkHttpClient();
        httpClient.interceptors().add(logging);

        httpClient.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder()
                        .removeHeader("Pragma")
                        .header("Cache-Control", String.format("max-age=%d", 0))
                        .build();
            }
        });

        // Only fields marked @Expose are written or read.
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.example")
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        // Retrofit generates the ApiInterface implementation at runtime from its annotations.
        ApiInterface service = retrofit.create(ApiInterface.class);
        return service;
    }

    public static int[] getFormatedTime(DatePicker datePicker) {
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();
        // The month stays 0-based as DatePicker gives it, which matches Calendar.set in the
        // methods below.
        return new int[]{year, month, day};
    }

    public static String getFormatedTime(int years,int months, int day, int change_years, int change_months, int change_weeks,int change_days, Context context) {
        // Returned unchanged if anything in the try block throws.
        String formatedTime="";
        try {
            Calendar calendarStart = Calendar.getInstance();
            // Only year, month and day are set, so the time of day is kept from the current
            // moment; months are 0-based.
            calendarStart.set(years, months, day);
            calendarStart.add(Calendar.YEAR, change_years);
            // Offsets are applied in the order year, month, week, day, and adding months clamps to
            // the end of the month: day 31 of month 0 plus one month gives the last day of month 1
            // (28 or 29).
            calendarStart.add(Calendar.MONTH, change_months);
            calendarStart.add(Calendar.WEEK_OF_YEAR, change_weeks);
            calendarStart.add(Calendar.DAY_OF_YEAR, change_days);

            Date dateTimeStart = calendarStart.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);

            formatedTime=sdf.format(dateTimeStart);
        }catch (Exception e){

        }

        return formatedTime;
    }

    public static int checkDayOfWeek(int years,int months, int day, int change_years, int change_months, int change_weeks,int change_days) {
        // Stays -1 if anything throws; otherwise Calendar.DAY_OF_WEEK gives 1 for Sunday through 7
        // for Saturday.
        int day_of_week=-1;
        try {
            Calendar calendarStart = Calendar.getInstance(Locale.ENGLISH);
            calendarStart.set(years, months, day);
            calendarStart.add(Calendar.YEAR, change_years);
            calendarStart.add(Calendar.MONTH, change_months);
            calendarStart.add(Calendar.WEEK_OF_YEAR, change_weeks);
            calendarStart.add(Calendar.DAY_OF_YEAR, change_days);

            day_of_week= calendarStart.get(Calendar.DAY_OF_WEEK);
        }catch (Exception e){

        }

        return day_of_week;
    }

    public static String getFormatedTimeToServer(int years,int months, int day, int change_years, int change_months, int change_weeks,int change_days, Context context) {
        String formatedTime="";
        try {
            Calendar calendarStart = Calendar.getInstance(Locale.ENGLISH);
            calendarStart.set(years, months, day);
            calendarStart.add(Calendar.YEAR, change_years);
            calendarStart.add(Calendar.MONTH, change_months);
            calendarStart.add(Calendar.WEEK_OF_YEAR, change_weeks);
            calendarStart.add(Calendar.DAY_OF_YEAR, change_days);

            int dayOfMonth=calendarStart.get(Calendar.DAY_OF_MONTH);
            // Calendar months are 0-based, so 1 is added; no field is zero-padded, so day 5 of
            // month index 2 gives "5-3-" followed by the year.
            int month=calendarStart.get(Calendar.MONTH)+1;
            int year=calendarStart.get(Calendar.YEAR);

            formatedTime=dayOfMonth+"-"+month+"-"+year;
        }catch (Exception e){

        }

        return formatedTime;
    }

    public static String getFormatedTimeDay(int years,int months, int day, int change_years, int change_months, int change_weeks,int change_days, Context context) {
        // This fallback is "error" rather than the empty string used by the sibling methods.
        String formatedTime="error";
        try {
            Calendar calendarStart = Calendar.getInstance(Locale.ENGLISH);
            calendarStart.set(years, months, day);
            calendarStart.add(Calendar.YEAR, change_years);
            calendarStart.add(Calendar.MONTH, change_months);
            calendarStart.add(Calendar.WEEK_OF_YEAR, change_weeks);
            calendarStart.add(Calendar.DAY_OF_YEAR, change_days);

            Date dateTimeStart = calendarStart.getTime();
            // EEEE gives the full English day name, such as "Monday".
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.ENGLISH);

            formatedTime=sdf.format(dateTimeStart);
        }catch (Exception e){

        }

        return formatedTime;
    }

    public static int[] getFormatedTime(int years,int months, int day, int change_years, int change_months, int change_weeks,int change_days) {
       // Stays null if anything throws.
       int[] date=null;
        try {
            Calendar calendarStart = Calendar.getInstance(Locale.ENGLISH);
            calendarStart.set(years, months, day);
            calendarStart.add(Calendar.YEAR, change_years);
            calendarStart.add(Calendar.MONTH, change_months);
            calendarStart.add(Calendar.WEEK_OF_YEAR, change_weeks);
            calendarStart.add(Calendar.DAY_OF_YEAR, change_days);

            // The month stays 0-based, so the result can be fed back into these methods as their
            // start date.
            date=new int[]{calendarStart.get(Calendar.YEAR),calendarStart.get(Calendar.MONTH),calendarStart.get(Calendar.DAY_OF_MONTH)};
        }catch (Exception e){

        }

        return date;
    }

    public static String getFormatedTime(DatePicker datePicker, Context context) {
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();

        Calendar calendarStart = Calendar.getInstance(Locale.ENGLISH);
        calendarStart.set(year, month, day);

        Date dateTimeStart = calendarStart.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
        return sdf.format(dateTimeStart);
    }

    public static String getFormatedTime(Notification notification,Context context) {

        Calendar calendarStart = Calendar.getInstance(Locale.ENGLISH);
        // Seconds are set to 0 and milliseconds keep the current value, but the pattern below does
        // not print them; HH is 24-hour time.
        calendarStart.set(notification.getYear(), notification.getMonth(),notification.getDay(),notification.getHour(),notification.getMinute(),0);

        Date dateTimeStart = calendarStart.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);


        return sdf.format(dateTimeStart);
    }

    // Replaces the AM/PM or month strings shown by a picker through reflection
    public static void initPicker(Object object,String[] values){
        // Any exception ends the method quietly, and fields changed before the failure keep their
        // new values.
        try {
            Field[] pickerFields = object.getClass().getDeclaredFields();
            for (Field mField : pickerFields) {
                // If the picker keeps its state in an mDelegate object, the lookups below work on
                // that object; getDeclaredFields sees only the class's own fields, not inherited
                // ones.
                if (mField.getName().equals("mDelegate")) {
                    mField.setAccessible(true);
                    object = mField.get(object);
                    pickerFields = object.getClass().getDeclaredFields();
                    break;
                }
            }

            for (Field mField : pickerFields) {
                // Replaces the stored label array, so values the picker formats later use the new
                // strings.
                if(mField.getName().equals("mAmPmStrings") || mField.getName().equals("mShortMonths")) {
                    mField.setAccessible(true);
                    mField.set(object, values);
                }else
                if (mField.getName().equals("mAmPmSpinner") || mField.getName().equals("mMonthSpinner")) {
                    mField.setAccessible(true);
                    Object spinner = mField.get(object);
                    Method setDisplayedValues = spinner.getClass().getDeclaredMethod("setDisplayedValues", String[].class);
                    setDisplayedValues.setAccessible(true);
                    setDisplayedValues.invoke(spinner, new Object[]{values});

                }
            }

            Method[] pickerMethod = object.getClass().getDeclaredMethods();
            for (Method method : pickerMethod) {
                // Calls the first refresh method found so the picker redraws with the new labels;
                // break stops after one call.
                if(method.getName().equals("updateAmPmControl") || method.getName().equals("updateSpinners")) {
                    method.setAccessible(true);
                    method.invoke(object);
                    break;
                }
            }
        }catch (Exception e){
            // do nothing
        }
    }

    public static String randomKey() {
        // Each character is drawn uniformly from 36 symbols, and two 16-character halves give 32
        // characters, about 165 bits (32 × log2 36).
        SecureRandom random=new SecureRandom();
        char[] values = {'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z',
                '0','1','2','3','4','5','6','7','8','9'};
        String out = "";
        for (int i=0;i<16;i++) {
            int idx=random.nextInt(values.length);
            out += values[idx];
        }

        String out2 = "";
        for (int i=0;i<16;i++) {
            int idx=random.nextInt(values.length);
            out2 += values[idx];
        }
        return out+out2;
    }

}
