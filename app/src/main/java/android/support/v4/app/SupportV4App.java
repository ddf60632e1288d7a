/*
 * Sits in the support library's own package so that its static methods can read package-private
 * members of FragmentActivity, Fragment and the fragment manager for callers outside the package.
 */
package android.support.v4.app;

import java.util.ArrayList;

/** Мост для доступа к полям из пакета android.support.v4.app  */
public class SupportV4App {
    public static ArrayList<Fragment> activityFragmentsActive(FragmentActivity activity) {
        return (ArrayList) activity.mFragments.getActiveFragments(null);
    }

    public static void activityFragmentsNoteStateNotSaved(FragmentActivity activity) {
        activity.mFragments.noteStateNotSaved();
    }

    public static ArrayList<Fragment> fragmentChildFragmentManagerActive(Fragment fragment) {
        // Assumes the child manager is a FragmentManagerImpl; any other type would throw
        // ClassCastException here.
        return ((FragmentManagerImpl) fragment.getChildFragmentManager()).mActive;
    }

    public static int fragmentIndex(Fragment fragment) {
        return fragment.mIndex;
    }
}
