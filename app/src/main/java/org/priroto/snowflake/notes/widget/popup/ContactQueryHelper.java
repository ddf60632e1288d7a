/*
 * Shows a progress dialog that cannot be cancelled and runs the background Runnable on AsyncTask's
 * thread pool. Back on the main thread, it closes the dialog and runs the follow-up, skipping both
 * once the activity is finishing.
 */
package org.priroto.snowflake.notes.widget.popup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * Runs a query off the main thread behind a progress dialog, then a follow-up on the main thread.
 */
public class ContactQueryHelper {

    private final Activity activity;

    public ContactQueryHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param background runs on a worker thread
     * @param thenOnUi   runs on the main thread once background is done, after the progress closes
     * @param messageRes message of the progress dialog
     */
    public void runWithProgress(final Runnable background, final Runnable thenOnUi, int messageRes) {
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage(activity.getText(messageRes));
        progress.setCancelable(false);
        progress.show();
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // waiting behind them on the default serial executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // An exception from background is only printed and onPostExecute still runs, so
                // thenOnUi runs after a failed query too.
                try {
                    background.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (progress.isShowing() && !activity.isFinishing()) {
                    progress.dismiss();
                }
                // A finishing activity gets no follow-up, since thenOnUi may touch its views or
                // show dialogs.
                if (!activity.isFinishing()) {
                    thenOnUi.run();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
