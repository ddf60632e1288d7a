package org.priroto.snowflake.notes.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The base of the app's activities. It follows the device's low-storage state in storageLow.
 */
public class NotesBaseActivity extends AppCompatActivity {

    /**
     * True while the device storage is low (the sticky ACTION_DEVICE_STORAGE_LOW, until
     * ACTION_DEVICE_STORAGE_OK).
     */
    protected boolean storageLow;

    private final BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            storageLow = Intent.ACTION_DEVICE_STORAGE_LOW.equals(intent.getAction());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
        filter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
        // The sticky low-storage intent, if any, reaches the receiver at once.
        registerReceiverNotExported(storageReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(storageReceiver);
    }

    /**
     * Registers a receiver that only this app's broadcasts (and the system's) reach, as targets
     * from Android 14 on require of receivers registered in code.
     */
    protected Intent registerReceiverNotExported(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return registerReceiver(receiver, filter);
    }
}
