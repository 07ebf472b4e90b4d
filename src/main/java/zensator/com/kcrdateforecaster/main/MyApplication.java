/*
 * Initialises DatabaseManager once at process start, before any Activity calls
 * DatabaseManager.getInstance().
 */
package zensator.com.kcrdateforecaster.main;

import android.app.Application;

import zensator.com.kcrdateforecaster.sql.DatabaseManager;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DatabaseManager.init(this);
    }

}
