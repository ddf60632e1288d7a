/*
 * Keeps a fragment's own state in its arguments Bundle, under a key equal to the runtime class
 * name, so it outlives view teardown. onDestroyView and onSaveInstanceState both capture state
 * through the onSaveState hook. onActivityCreated later hands a stored bundle to onRestoreState,
 * or calls onFirstTimeLaunched when none exists. The Activity kept from onAttach serves as a
 * fallback for getActivity and getResources.
 */
package org.priroto.snowflake.notes;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import org.priroto.snowflake.notes.template.base.BaseFragment;

public class SavedStateFragment extends BaseFragment {
    private Bundle savedState;
    protected Activity mActivity;
    public SavedStateFragment() {
        // Make sure there are arguments to hold the saved state.
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
    }

    private void restoreState(Bundle state) {
        if (state != null) {
            onRestoreState(state);
        }
    }

    private boolean restoreStateFromArguments() {
        Bundle b = getArguments();
        if (b != null) {
            // The key is the concrete subclass name, so each subclass reads only the bundle it
            // wrote.
            savedState = b.getBundle(getClass().getName());
            if (savedState != null) {
                restoreState(savedState);
                return true;
            }
        }

        return false;
    }

    private Bundle saveState() {
        Bundle state = new Bundle();
        onSaveState(state);

        return state;
    }

    public Activity getActivityWrapper() {
        Activity activity = super.getActivity();
        if (activity == null) {
            // Falls back to the Activity recorded in onAttach when getActivity returns null.
            return mActivity;
        }
        return activity;
    }

    protected Resources getResourcesWrapper() {
        Resources r;
        try{
            r =super.getResources();
        } catch (java.lang.IllegalStateException e) {
            e.printStackTrace();
            // If getResources throws IllegalStateException, the application resources of the
            // stored Activity are used.
            r = getActivityWrapper().getApplicationContext().getResources();
        }
        return r;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restore the state
        if (!restoreStateFromArguments()) {
            // If there is no saved state, call the method that happens when this
            // is the first time the fragment layout is created.
            onFirstTimeLaunched();
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast assumes the fragment is always attached to an Activity context.
        mActivity = (Activity) activity;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        saveStateToArguments();
    }

    /**
     * Items to be initialized the very first time the fragment is opened
     */
    protected void onFirstTimeLaunched() {

    }

    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveStateToArguments();
    }

    protected void onSaveState(Bundle outState) {

    }

    protected void saveStateToArguments() {
        // Save the state
        if (getView() != null) {
            savedState = saveState();
        }
        if (savedState != null) {
            Bundle b = getArguments();
            if (b != null) {
                b.putBundle(getClass().getName(), savedState);
            }
        }
    }

}
