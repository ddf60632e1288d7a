/*
 * Every constructor ends in the two-argument one with R.attr.textFieldStyle as the default style,
 * so a TextField made in code with no attributes still takes that style.
 */
package org.priroto.snowflake.notes.template.calligraphyconfig;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalrira.android.memo.R;

/**
 * A TextView styled by the theme's textFieldStyle, the custom style Calligraphy maps to it.
 */
public class TextField extends TextView {

    public TextField(Context context) {
        this(context, null);
    }

    public TextField(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.textFieldStyle);
    }
}
