/*
 * Checks on a background thread whether any asset templates exist, then reports to a callback on
 * the main thread. If listing fails, the result is false, and onError is sent first with the
 * exception's message.
 */
package org.priroto.snowflake.notes.ui.task;

import android.os.AsyncTask;

import org.priroto.snowflake.notes.choosetemplate.TemplateFileManager;

/**
 * Describe: 检查模板文件是否存在任务。
 */

public class TemplateCheckTask extends AsyncTask<Void, Void, Boolean> {

    private final TemplateCheckCallback listener;
    private Exception error;

    public TemplateCheckTask(TemplateCheckCallback listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            final String[] files = TemplateFileManager.getInstance().listAssetTemplates();
            // A null or empty listing counts as no templates.
            return files != null && files.length > 0;
        } catch (Exception e) {
            e.printStackTrace();
            // Reported to the listener on the main thread, in onPostExecute.
            error = e;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (listener != null) {
            if (error != null) {
                listener.onError(error.getMessage());
            }
            // This is always called once a listener is set, including after onError, when the
            // result is false.
            listener.onResult(result);
        }
    }

    public interface TemplateCheckCallback {

        /**
         * 检查完后的回调
         *
         * @param result 是否检测到了模板文件
         */
        void onResult(boolean result);

        /**
         * 检测出错的回调
         *
         * @param msg 提示信息
         */
        void onError(String msg);
    }
}
