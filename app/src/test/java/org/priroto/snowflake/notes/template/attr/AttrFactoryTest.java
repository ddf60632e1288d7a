/*
 * Checks AttrFactory, which turns a template attribute name and resource value into a ViewHandler
 * that sets a view property when applied. Phantom attributes carry their value as a string
 * resource, parsed into gravity or style flags or a line-spacing float. Plain attributes read a
 * dimension or colour resource. Each test builds a view, creates an applier, calls apply and reads
 * the view back.
 */
package org.priroto.snowflake.notes.template.attr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrira.android.memo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.priroto.snowflake.notes.template.view.chain.ViewHandler;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttrFactoryTest {

    /**
     * Rules: phantom attributes are recognised by name and value; their strings are '|'-joined
     * flag names or a float; an unknown flag or a non-number is refused.
     */
    @Test
    public void parsesPhantomStringsIntoFlagsAndMultiplier() {
        // Recognition needs both the phantom_attr_ name and a @string/phantom_string_ reference;
        // either one alone is rejected.
        assertTrue(AttrFactory.isPhantomAttr("phantom_attr_gravity", "@string/phantom_string_gravity__x"));
        assertFalse(AttrFactory.isPhantomAttr("gravity", "@string/phantom_string_gravity__x"));
        assertFalse(AttrFactory.isPhantomAttr("phantom_attr_gravity", "@string/template_description"));

        TextView text = new TextView(RuntimeEnvironment.getApplication());
        // A name that is not a phantom attribute gives null instead of an applier.
        assertNull(AttrFactory.createPhantomAttr(text, "textColor", R.string.template_description, "string"));
        AttrFactory.createPhantomAttr(text, "phantom_attr_gravity",
                R.string.phantom_string_gravity__detail_note_item_text, "string").apply(text);
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.START, text.getGravity());
        AttrFactory.createPhantomAttr(text, "phantom_attr_linespacingmutiplier",
                R.string.phantom_string_linespacingmutiplier__detail_note_item_text, "string").apply(text);
        assertEquals(1.0f, text.getLineSpacingMultiplier(), 0.001f);
        // Making the text bold first means a NORMAL result can only come from the textstyle
        // applier.
        text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        AttrFactory.createPhantomAttr(text, "phantom_attr_textstyle",
                R.string.phantom_string_textstyle__detail_note_item_text, "string").apply(text);
        assertEquals(Typeface.NORMAL, text.getTypeface().getStyle());

        for (String name : new String[]{"phantom_attr_gravity", "phantom_attr_textstyle", "phantom_attr_linespacingmutiplier"}) {
            try {
                AttrFactory.createPhantomAttr(text, name, R.string.template_description, "string").apply(text);
                fail(name + " took \"Default\"");
            } catch (IllegalArgumentException expected) {
                // "Default" is no flag name and no float
            }
        }
    }

    /**
     * Whatever the attribute, the value is always the detail_notes_padding_top dimension, so every
     * check compares against that one pixel size.
     */
    private static ViewHandler dimen(View view, String attrName) {
        return AttrFactory.createAttr(view, attrName, R.dimen.detail_notes_padding_top, "detail_notes_padding_top", "dimen");
    }

    /**
     * Rules: each margin and padding applier sets its own side from the dimension and keeps the
     * other sides; a new margin shows at once on a view already laid out.
     */
    @Test
    public void marginAndPaddingAppliersSetOnlyTheirSide() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        int px = (int) activity.getResources().getDimension(R.dimen.detail_notes_padding_top);
        FrameLayout root = new FrameLayout(activity);
        View view = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(10, 10);
        params.setMargins(1, 2, 3, 4);
        root.addView(view, params);
        activity.setContentView(root);
        // Idling runs layout; FrameLayout places the child at its top margin, so the view's top is
        // 2 before any change.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, view.getTop());

        dimen(view, "layout_marginTop").apply(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(px, params.topMargin);
        // the view is laid out again with the new margin
        assertEquals(px, view.getTop());
        assertEquals(4, params.bottomMargin);
        assertEquals(1, params.leftMargin);
        assertEquals(3, params.rightMargin);
        dimen(view, "layout_marginBottom").apply(view);
        // Set by hand after the bottom applier ran; idling afterwards shows that nothing queued by
        // the applier writes an old top margin back.
        params.topMargin = 2;
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, params.topMargin);
        assertEquals(px, params.bottomMargin);

        // left to right: start is the left side, end the right one
        String[] names = {"paddingLeft", "paddingTop", "paddingRight", "paddingBottom", "paddingStart", "paddingEnd"};
        int[] sides = {0, 1, 2, 3, 0, 2};
        for (int n = 0; n < names.length; n++) {
            // Padding is reset each round, so an untouched side i keeps 11 + i. For paddingTop
            // (side 1) the expected values are 11, px, 13 and 14.
            view.setPadding(11, 12, 13, 14);
            dimen(view, names[n]).apply(view);
            int[] got = {view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()};
            for (int i = 0; i < 4; i++) {
                assertEquals(names[n] + " side " + i, i == sides[n] ? px : 11 + i, got[i]);
            }
        }
    }

    /**
     * Rule: a list's selector, divider and divider height, which canApply accepts, are re-applied;
     * the divider keeps the list's divider height.
     */
    @Test
    public void listAttributesAreReapplied() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        int color = activity.getResources().getColor(R.color.colorAccent);
        ListView list = new ListView(activity);
        // Set before the divider is applied; since ListView.setDivider takes the drawable's own
        // height, still reading 5 afterwards shows the applier keeps the list's height.
        list.setDividerHeight(5);
        for (String name : new String[]{"listSelector", "divider"}) {
            assertTrue(AttrFactory.canApply(list, name));
            AttrFactory.createAttr(list, name, R.color.colorAccent, "colorAccent", "color").apply(list);
        }
        assertEquals(color, ((ColorDrawable) list.getSelector()).getColor());
        assertEquals(color, ((ColorDrawable) list.getDivider()).getColor());
        assertEquals(5, list.getDividerHeight());
        // Unlike the divider, dividerHeight does change the height, to the dimension's pixel size.
        dimen(list, "dividerHeight").apply(list);
        assertEquals((int) activity.getResources().getDimension(R.dimen.detail_notes_padding_top), list.getDividerHeight());
    }
}
