/*
 * Builds a titleless dialog whose whole layout is made in code: Builder collects texts, a custom
 * view and button listeners, and create() stacks them top to bottom in a white vertical
 * LinearLayout, then applies the placement. The placement lives in the type field and is written
 * to the window by applyType, both in create and on each later setType call. Each button runs its
 * listener and then dismisses the dialog, so listeners never need to close it themselves.
 */
package com.dalrira.android.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An alert dialog: an optional title, a message or a custom view, and up to two buttons
 * (android.R.id.button1 positive, button2 negative) that run their listener and close it. Built
 * by QKAlertDialog.Builder. setType places it: TYPE_CENTER in the middle of the screen, TYPE_BOTTOM
 * along the bottom edge.
 */
public class QKAlertDialog extends Dialog {

    /**
     * Values for setType; any value other than TYPE_BOTTOM is placed in the centre.
     */
    public static final int TYPE_CENTER = 0;
    public static final int TYPE_BOTTOM = 1;

    private int type = TYPE_CENTER;

    protected QKAlertDialog(Context context) {
        super(context);
        // Window features must be requested before content is set, so this runs in the
        // constructor, ahead of the setContentView in create.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void setType(int type) {
        this.type = type;
        // Re-applies the window attributes at once, so the type can change after the dialog is
        // built or shown.
        applyType();
    }

    private void applyType() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        // A transparent window background drops the default frame, so only the white root layout
        // shows, stretched to full width and as tall as its content.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams params = window.getAttributes();
        // Gravity is the only thing the type changes; width and height are the same for both
        // placements.
        params.gravity = type == TYPE_BOTTOM ? Gravity.BOTTOM : Gravity.CENTER;
        window.setAttributes(params);
    }

    /**
     * Collects the dialog's parts; every setter returns the builder, and nothing is built until
     * create.
     */
    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private CharSequence positiveText;
        private OnClickListener positiveListener;
        private CharSequence negativeText;
        private OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleId) {
            title = context.getText(titleId);
            return this;
        }

        public Builder setMessage(int messageId) {
            message = context.getText(messageId);
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setPositiveButton(int textId, OnClickListener listener) {
            positiveText = context.getText(textId);
            positiveListener = listener;
            return this;
        }

        /**
         * A null listener just closes the dialog.
         */
        public Builder setNegativeButton(int textId, OnClickListener listener) {
            negativeText = context.getText(textId);
            negativeListener = listener;
            return this;
        }

        public QKAlertDialog create() {
            final QKAlertDialog dialog = new QKAlertDialog(context);
            // Pixel sizes come from dp: at density 2, pad is 40 px and the bottom padding 16 px.
            int pad = dp(20);

            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);
            root.setPadding(0, pad, 0, dp(8));

            // Title and message are skipped when their setter was never called, since addText
            // leaves out null or empty text.
            addText(root, android.R.id.title, title, 18, 0xFF212121, pad);
            addText(root, android.R.id.message, message, 16, 0xFF424242, pad);
            if (view != null) {
                FrameLayout custom = new FrameLayout(context);
                custom.setId(android.R.id.custom);
                custom.addView(view);
                root.addView(custom);
            }

            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            buttons.setGravity(Gravity.END);
            buttons.setPadding(dp(8), 0, dp(8), 0);
            // Negative is added before positive, so the positive button ends up last, at the row's
            // end edge.
            if (negativeText != null) {
                buttons.addView(createButton(dialog, android.R.id.button2, negativeText,
                        negativeListener, DialogInterface.BUTTON_NEGATIVE));
            }
            if (positiveText != null) {
                buttons.addView(createButton(dialog, android.R.id.button1, positiveText,
                        positiveListener, DialogInterface.BUTTON_POSITIVE));
            }
            // With no buttons set the empty row is left out, so it adds no height.
            if (buttons.getChildCount() > 0) {
                root.addView(buttons);
            }

            dialog.setContentView(root);
            // Placement is applied here even when setType is never called, which gives
            // TYPE_CENTER.
            dialog.applyType();
            return dialog;
        }

        private TextView createButton(final QKAlertDialog dialog, int id, CharSequence text,
                                      final OnClickListener listener, final int which) {
            TextView button = new TextView(context);
            button.setId(id);
            button.setText(text);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            button.setTextColor(which == DialogInterface.BUTTON_POSITIVE ? 0xFFE65100 : 0xFF616161);
            button.setPadding(dp(16), dp(12), dp(16), dp(12));
            button.setClickable(true);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The listener gets the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE,
                        // then the dialog is dismissed either way.
                        listener.onClick(dialog, which);
                    }
                    dialog.dismiss();
                }
            });
            return button;
        }

        /** A text line of the dialog (title or message), left out when the text is empty. */
        private void addText(LinearLayout root, int id, CharSequence text, int sizeSp, int color, int pad) {
            if (TextUtils.isEmpty(text)) {
                return;
            }
            TextView textView = new TextView(context);
            textView.setId(id);
            textView.setText(text);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
            textView.setTextColor(color);
            textView.setPadding(pad, 0, pad, dp(12));
            root.addView(textView);
        }

        private int dp(int value) {
            // Rounds to the nearest pixel: 8 dp at density 1.5 gives 12 px, 20 dp at 1.75 gives
            // 35.
            return Math.round(value * context.getResources().getDisplayMetrics().density);
        }
    }
}
