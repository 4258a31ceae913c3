// Stand-in for the Presage SDK class io.presage.PresageService: the SDK's service.
package io.presage;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PresageService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
