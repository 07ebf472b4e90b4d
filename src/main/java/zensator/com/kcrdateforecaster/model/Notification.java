/*
 * Holds one appointment: its date and time as separate ints, the doctor, comment, email, the two
 * switch flags, a local row id and a key. It travels between screens as a Parcelable. Only the
 * @Expose-marked strings reach Gson, not the ints, the flags or the id. DatabaseManager copies
 * every field except the id into its columns and sets the id after the insert, while setDate fills
 * the mail time from Static.getFormatedTime.
 */
package zensator.com.kcrdateforecaster.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import zensator.com.kcrdateforecaster.additional.Static;

/**
 * One appointment. The exposed fields are the body sent to the reminder-mail service.
 */
public class Notification implements Parcelable {

    /**
     * Not exposed to Gson. It holds the SQLite row id that DatabaseManager sets, and it stays 0
     * until that happens.
     */
    private int notification_id;

    @Expose
    public String email;

    @Expose
    private String trial;

    /**
     * Kept apart from date, which is the formatted mail time. The tests pass month 0 for January,
     * as Calendar counts months.
     */
    private int year, month, hour, minute;

    public int day;

    @Expose
    private String key;

    @Expose
    private String doctor;

    @Expose
    private String comment;

    public boolean isSendAlert;

    public boolean isSendMail;

    /**
     * "yyyy-MM-dd HH:mm:ss"; the reminder-mail service sends its mail at this time.
     */
    @Expose
    private String date;

    public Notification(String email, String trial, int year, int month, int day, int hour, int minute, String key,
                        String doctor, String comment, boolean isSendAlert, boolean isSendMail, String date) {
        this.email = email;
        this.trial = trial;
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.key = key;
        this.doctor = doctor;
        this.comment = comment;
        this.isSendAlert = isSendAlert;
        this.isSendMail = isSendMail;
        this.date = date;
    }

    protected Notification(Parcel in) {
        // Java evaluates arguments left to right, so these reads run in exactly the order
        // writeToParcel writes. Each flag comes back true only for 1. The id is written last, so
        // it is read after this call.
        this(in.readString(), in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                in.readString(), in.readString(), in.readString(), in.readInt() == 1, in.readInt() == 1, in.readString());
        notification_id = in.readInt();
    }

    public static final Creator<Notification> CREATOR = new Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel in) {
            return new Notification(in);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
        dest.writeString(trial);
        dest.writeInt(year);
        dest.writeInt(month);
        dest.writeInt(day);
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeString(key);
        dest.writeString(doctor);
        dest.writeString(comment);
        dest.writeInt(isSendAlert ? 1 : 0);
        dest.writeInt(isSendMail ? 1 : 0);
        dest.writeString(date);
        // Must stay last to match the read order of the parcel constructor. Adding a field means
        // changing both methods in step.
        dest.writeInt(notification_id);
    }

    public int getNotification_id() {
        return notification_id;
    }

    public void setNotification_id(int notification_id) {
        this.notification_id = notification_id;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDoctor() {
        return doctor;
    }

    public String getComment() {
        return comment;
    }

    public String getTrial() {
        return trial;
    }

    public boolean isSendAlert() {
        return isSendAlert;
    }

    public boolean isSendMail() {
        return isSendMail;
    }

    public String getDate() {
        return date;
    }

    /**
     * Formats the notification argument, not this object's own fields. To get this object's own
     * time, pass the object itself.
     */
    public void setDate(Notification notification, Context context) {
        this.date = Static.getFormatedTime(notification, context);
    }

    @Override
    public String toString() {
        return notification_id + " " + date + " " + doctor + " " + comment + " " + trial + " " + email
                + " alert=" + isSendAlert + " mail=" + isSendMail;
    }
}
