package zensator.com.kcrdateforecaster.alarm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by AlarmManagerBroadcastReceiver at boot, while the receiver schedules the alarms again.
 */
public class AlarmManagerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
