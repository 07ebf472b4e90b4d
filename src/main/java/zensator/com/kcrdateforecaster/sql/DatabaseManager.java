/*
 * Keeps appointments and chosen countries in two SQLite tables behind one shared instance. init
 * must run before getInstance returns anything but null, and it builds a fresh instance when the
 * application object changes. Appointments are read back in id order and rebuilt into Notification
 * objects column by column. They are written through getValues, whose column names must match
 * onCreate. Countries are keyed by code, so adding one twice replaces it.
 */
package zensator.com.kcrdateforecaster.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

import zensator.com.kcrdateforecaster.model.Country;
import zensator.com.kcrdateforecaster.model.Notification;

/**
 * The app's SQLite store of appointments and of the countries whose holidays are avoided.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "kcrdateforecaster.db";
    /**
     * onCreate runs only when the database file does not exist yet. Raising this number calls
     * onUpgrade instead, which leaves the tables as they are.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_NOTIFICATIONS = "notifications";
    private static final String TABLE_COUNTRIES = "countries";

    private static DatabaseManager instance;

    private final Context context;

    private DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Called by the application at start and again by the boot receiver; the instance is kept
     * while the application stays the same.
     */
    public static synchronized void init(Context context) {
        Context applicationContext = context.getApplicationContext();
        // This compares references, not equality. A new application context, as each Robolectric
        // test gets, opens a new helper on that context. A repeated call with the same application
        // keeps the open helper.
        if (instance == null || instance.context != applicationContext) {
            instance = new DatabaseManager(applicationContext);
        }
    }

    public static synchronized DatabaseManager getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids start at 1 and are never reused, even after deletes, so an id of 0
        // only ever marks an unsaved Notification. Flags are stored as 1 or 0.
        db.execSQL("CREATE TABLE " + TABLE_NOTIFICATIONS + " (notification_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "email TEXT, trial TEXT, year INTEGER, month INTEGER, day INTEGER, hour INTEGER, minute INTEGER, "
                + "key TEXT, doctor TEXT, comment TEXT, send_alert INTEGER, send_mail INTEGER, date TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_COUNTRIES + " (country_code TEXT PRIMARY KEY, full_name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Notification> getAllNotifications() {
        List<Notification> notifications = new LinkedList<>();
        // Ordered by notification_id, so rows come back oldest insert first, and an empty table
        // gives an empty list. Columns are looked up by name, so their order in onCreate does not
        // matter here.
        Cursor cursor = getReadableDatabase().query(TABLE_NOTIFICATIONS, null, null, null, null, null, "notification_id");
        while (cursor.moveToNext()) {
            Notification notification = new Notification(
                    cursor.getString(cursor.getColumnIndex("email")),
                    cursor.getString(cursor.getColumnIndex("trial")),
                    cursor.getInt(cursor.getColumnIndex("year")),
                    cursor.getInt(cursor.getColumnIndex("month")),
                    cursor.getInt(cursor.getColumnIndex("day")),
                    cursor.getInt(cursor.getColumnIndex("hour")),
                    cursor.getInt(cursor.getColumnIndex("minute")),
                    cursor.getString(cursor.getColumnIndex("key")),
                    cursor.getString(cursor.getColumnIndex("doctor")),
                    cursor.getString(cursor.getColumnIndex("comment")),
                    cursor.getInt(cursor.getColumnIndex("send_alert")) == 1,
                    cursor.getInt(cursor.getColumnIndex("send_mail")) == 1,
                    cursor.getString(cursor.getColumnIndex("date")));
            // The constructor has no id parameter, so the row id is set afterwards.
            notification.setNotification_id(cursor.getInt(cursor.getColumnIndex("notification_id")));
            notifications.add(notification);
        }
        cursor.close();
        return notifications;
    }

    /**
     * Stores the notification and returns it with its new id, or null when the insert fails.
     */
    public Notification addNotification(Notification notification, Context context) {
        // SQLiteDatabase.insert returns -1 on failure. On success the given object itself gets the
        // new id and is returned, so the caller's reference and the result are the same object.
        long id = getWritableDatabase().insert(TABLE_NOTIFICATIONS, null, getValues(notification));
        if (id == -1) {
            return null;
        }
        notification.setNotification_id((int) id);
        return notification;
    }

    public void updateNotification(Notification notification) {
        // Rows are matched by id only, so a notification whose id is still 0 matches no row and
        // nothing changes. Every other column is overwritten from the object.
        getWritableDatabase().update(TABLE_NOTIFICATIONS, getValues(notification), "notification_id = ?",
                new String[]{String.valueOf(notification.getNotification_id())});
    }

    public void removeNotification(Notification notification) {
        getWritableDatabase().delete(TABLE_NOTIFICATIONS, "notification_id = ?",
                new String[]{String.valueOf(notification.getNotification_id())});
    }

    public int getMaxId() {
        // MAX over an empty table still yields one row holding NULL, so moveToFirst succeeds.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT MAX(notification_id) FROM " + TABLE_NOTIFICATIONS, null);
        int maxId = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return maxId;
    }

    public List<Country> getAllCountries() {
        List<Country> countries = new LinkedList<>();
        // rowid order follows insertion. CONFLICT_REPLACE in addCountry deletes the old row and
        // inserts a new one, so a re-added country can move later in the list.
        Cursor cursor = getReadableDatabase().query(TABLE_COUNTRIES, null, null, null, null, null, "rowid");
        while (cursor.moveToNext()) {
            countries.add(new Country(cursor.getString(cursor.getColumnIndex("country_code")),
                    cursor.getString(cursor.getColumnIndex("full_name"))));
        }
        cursor.close();
        return countries;
    }

    public void addCountry(Country country) {
        ContentValues values = new ContentValues();
        values.put("country_code", country.countryCode);
        values.put("full_name", country.fullName);
        // Replacing instead of failing means that adding a code already present overwrites its
        // full name rather than raising a conflict.
        getWritableDatabase().insertWithOnConflict(TABLE_COUNTRIES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeCountry(Country country) {
        // Deletes by code only; fullName plays no part.
        getWritableDatabase().delete(TABLE_COUNTRIES, "country_code = ?", new String[]{country.countryCode});
    }

    /**
     * Shared by add and update. notification_id is left out, so SQLite assigns it on insert and
     * update keeps the existing one.
     */
    private ContentValues getValues(Notification notification) {
        ContentValues values = new ContentValues();
        values.put("email", notification.email);
        values.put("trial", notification.getTrial());
        values.put("year", notification.getYear());
        values.put("month", notification.getMonth());
        values.put("day", notification.getDay());
        values.put("hour", notification.getHour());
        values.put("minute", notification.getMinute());
        values.put("key", notification.getKey());
        values.put("doctor", notification.getDoctor());
        values.put("comment", notification.getComment());
        values.put("send_alert", notification.isSendAlert() ? 1 : 0);
        values.put("send_mail", notification.isSendMail() ? 1 : 0);
        values.put("date", notification.getDate());
        return values;
    }
}
