package org.priroto.snowflake.notes.template.base;

import android.app.Fragment;

/**
 * The base of the app's fragments (framework fragments, in the activity's getFragmentManager()).
 */
public class BaseFragment extends Fragment {
}
