/*
 * Applies a gravity given by name in a phantom string to a TextView. getFlagMap is the table of
 * recognized names for the inherited resolveFlags, whose int result applyGravity passes to
 * setGravity.
 */
package org.priroto.snowflake.notes.template.attr;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.priroto.snowflake.notes.template.view.chain.FlagHandler;
import org.priroto.snowflake.notes.template.view.chain.ViewHandler;

public class GravityAttr extends FlagHandler {

    public GravityAttr(ViewHandler next) {
        super(next);
    }

    private void applyGravity(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Views other than TextView are skipped without a log, and AttrFactory does not check
            // the view type for gravity.
            textView.setGravity(resolveFlags());
        }
    }

    @Override
    protected Map<String, Integer> getFlagMap() {
        // Built fresh on every call, so a caller may change the returned map without affecting
        // later lookups.
        Map<String, Integer> gravityMap = new HashMap<>();

        gravityMap.put("top", Gravity.TOP); // 48 0x30
        gravityMap.put("bottom", Gravity.BOTTOM); // 80 0x50
        gravityMap.put("left", Gravity.LEFT); // 3 0x03
        gravityMap.put("right", Gravity.RIGHT); // 5 0x05
        gravityMap.put("center_vertical", Gravity.CENTER_VERTICAL); // 16 0x10
        gravityMap.put("fill_vertical", Gravity.FILL_VERTICAL); // 112 0x70
        gravityMap.put("center_horizontal", Gravity.CENTER_HORIZONTAL); // 1 0x01
        gravityMap.put("fill_horizontal", Gravity.FILL_HORIZONTAL); // 7 0x07
        gravityMap.put("center", Gravity.CENTER); // 17 0x11
        gravityMap.put("fill", Gravity.FILL); // 119  0x77
        gravityMap.put("clip_vertical", Gravity.CLIP_VERTICAL); // 128 0x80
        gravityMap.put("clip_horizontal", Gravity.CLIP_HORIZONTAL); // 8 0x08
        // start and end include the relative-direction bit, so they resolve to left or right by
        // the view's layout direction, unlike left and right.
        gravityMap.put("start", Gravity.START); // 8388611 0x00800003
        gravityMap.put("end", Gravity.END); // 8388613 0x00800005

        return gravityMap;
    }

    @Override
    public void apply(View view) {
        super.apply(view);

        applyGravity(view);
    }

}
