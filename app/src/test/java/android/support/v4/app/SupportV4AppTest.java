/*
 * Checks SupportV4App's accessors into fragment managers. The activity's active list holds a
 * fragment added to it, and the parent's child list holds a fragment added through its child
 * manager. fragmentIndex gives the parent's position in the activity list.
 */
package android.support.v4.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportV4AppTest {

    @Test
    public void reachesTheActiveFragments() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment parent = new Fragment();
        // commitNow applies the transaction at once, so the lists are filled before the asserts
        // without idling the looper.
        activity.getSupportFragmentManager().beginTransaction().add(parent, "parent").commitNow();
        Fragment child = new Fragment();
        parent.getChildFragmentManager().beginTransaction().add(child, "child").commitNow();

        assertTrue(SupportV4App.activityFragmentsActive(activity).contains(parent));
        assertTrue(SupportV4App.fragmentChildFragmentManagerActive(parent).contains(child));
        assertEquals(parent, SupportV4App.activityFragmentsActive(activity).get(SupportV4App.fragmentIndex(parent)));
    }
}
