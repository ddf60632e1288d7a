/*
 * Base for the template loaders: starting always forces a new background load, and stopping
 * cancels the load in flight, so a stopped loader delivers no late result to its callbacks.
 */
package org.priroto.snowflake.notes.choosetemplate;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads on every start, caching nothing; subclasses do the work in loadInBackground.
 */
public abstract class TemplateAsyncLoader extends AsyncTaskLoader<Object> {

    public TemplateAsyncLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

    @Override
    public void stopLoading() {
        super.stopLoading();
        cancelLoad();
    }
}
