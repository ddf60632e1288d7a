/*
 * Sets a TextView's line spacing multiplier parsed from a phantom string, keeping its current
 * extra spacing.
 */
package org.priroto.snowflake.notes.template.attr;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import org.priroto.snowflake.notes.template.view.chain.FlagHandler;
import org.priroto.snowflake.notes.template.view.chain.ViewHandler;

public class LineSpacingMultiplierAttr extends FlagHandler {

    public LineSpacingMultiplierAttr(ViewHandler next) {
        super(next);
    }

    private void applyLineSpacingMultiplier(View view) {
        // view 如果也是 TextView 的实例，则继续应用自定义属性
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            Log.d("tsd2", "SpacingExtra -> " + textView.getLineSpacingExtra() + ", PhantomString -> " + getPhantomString());
            textView.setLineSpacing(textView.getLineSpacingExtra(), parseMultiplier());
        }
    }

    /**
     * A phantom string of 1.2 gives 1.2f; a non-numeric one prints the stack trace and then throws
     * IllegalArgumentException, so apply fails instead of using a default.
     */
    private float parseMultiplier() {
        try {
            return Float.parseFloat(getPhantomString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        throw new IllegalArgumentException("LineSpacingMultiplier parseFloat() exception");
    }

    @Override
    protected Map<String, Integer> getFlagMap() {
        return null;
    }

    @Override
    public void apply(View view) {
        super.apply(view);

        applyLineSpacingMultiplier(view);
    }

}
