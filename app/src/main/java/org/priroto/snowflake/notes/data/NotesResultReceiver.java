/*
 * Passes each result delivered to this ResultReceiver on to an optional listener, after the base
 * handling, on the Handler given to the constructor.
 */
package org.priroto.snowflake.notes.data;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.os.ResultReceiver;

public class NotesResultReceiver extends ResultReceiver {

    private ResultListener listener;

    public NotesResultReceiver(Handler handler) {
        super(handler);
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        // A result that arrives before setListener is called is dropped.
        if (listener != null) listener.onResult(resultCode, resultData);
    }

    public interface ResultListener {
        void onResult(int resultCode, Bundle resultData);
    }
}
