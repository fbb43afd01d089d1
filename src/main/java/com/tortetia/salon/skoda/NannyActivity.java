/*
 * Holds a binding to WorkerService while the screen is off. The binding is made in onCreate and
 * released when the screen turns on, and the activity then finishes. A screen-on receiver
 * registered in onCreate drives the release. The isBound flag tells onDestroy whether it still has
 * to unbind.
 */
package com.tortetia.salon.skoda;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.tortetia.salon.skoda.service.WorkerService;

public class NannyActivity extends Activity {
    private final static String TAG = "NannyActivity";


    /**
     * Screen-on broadcasts reach only receivers registered at runtime, which is why this one is
     * registered in onCreate and not declared statically.
     */
    private BroadcastReceiver mBRScreen = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                unbindService(mConnection);
                // Cleared before finishing, so onDestroy does not unbind a second time.
                isBound = false;

                NannyActivity.this.finish();
            }
        }
    };

    private boolean isBound = false;

    private ServiceConnection mConnection = new ServiceConnection() {
        boolean mBound = false;

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBound = true;


        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.e(TAG, "onServiceDisconnected");
            mBound = false;

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nanny);

        Log.d(TAG, "NannyActivity binding to bg service");
        Intent intent = new Intent(this, WorkerService.class);
        // bindService reports whether the bind was started. If it returns false, isBound stays
        // false and onDestroy skips unbinding.
        isBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // Unbind and close once the screen turns on
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(mBRScreen, screenFilter);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mBRScreen);
        // Closed before the screen came on: the binding is still held.
        if (isBound) {
            unbindService(mConnection);
        }
    }
}
