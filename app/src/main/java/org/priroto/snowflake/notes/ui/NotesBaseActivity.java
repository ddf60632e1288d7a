/*
 * Base activity that adds one helper for registering broadcast receivers in code.
 */
package org.priroto.snowflake.notes.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;

/**
 * The base of the app's activities.
 */
public class NotesBaseActivity extends AppCompatActivity {

    /**
     * Registers a receiver that only this app's broadcasts (and the system's) reach, as targets
     * from Android 14 on require of receivers registered in code.
     */
    protected Intent registerReceiverNotExported(BroadcastReceiver receiver, IntentFilter filter) {
        // The overload taking RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU); below that the
        // two-argument form is used, which takes no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return registerReceiver(receiver, filter);
    }
}
