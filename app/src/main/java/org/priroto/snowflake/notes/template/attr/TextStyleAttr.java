package org.priroto.snowflake.notes.template.attr;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.priroto.snowflake.notes.template.view.chain.FlagHandler;
import org.priroto.snowflake.notes.template.view.chain.ViewHandler;

/**
 * Sets the style of a TextView's current typeface from named flags (normal, bold, italic).
 */
public class TextStyleAttr extends FlagHandler {

    public TextStyleAttr(ViewHandler next) {
        super(next);
    }

    private void applyTextStyle(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Keeps the current typeface family and changes only its style. Resolved flags of 3 (1
            // | 2) give Typeface.BOLD_ITALIC; "normal" derives the plain face, so a style set before
            // is undone.
            int style = resolveFlags();
            textView.setTypeface(Typeface.create(textView.getTypeface(), style), style);
        }
    }

    @Override
    protected Map<String, Integer> getFlagMap() {
        Map<String, Integer> styleMap = new HashMap<>();

        styleMap.put("normal", Typeface.NORMAL); // 0 0x00
        styleMap.put("bold", Typeface.BOLD); // 1 0x01
        styleMap.put("italic", Typeface.ITALIC); // 2 0x02

        return styleMap;
    }

    @Override
    public void apply(View view) {
        super.apply(view);

        applyTextStyle(view);
    }

}
