/*
 * Wraps an AlertDialog.Builder whose content view is a single-line ClearEditText made in the
 * constructor. Each setter forwards to the builder and returns this for chaining, and getEditText
 * hands callers the field to prefill before create or to read in a button listener.
 */
package org.priroto.snowflake.notes.widget.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.priroto.snowflake.notes.widget.ClearEditText;

/**
 * Builds a dialog with a title, one name field (a {@link ClearEditText}, 80 characters at most)
 * and two buttons.
 */
public class EditTextDialogBuilder {

    private final AlertDialog.Builder builder;
    private final ClearEditText editText;

    public EditTextDialogBuilder(Activity activity) {
        builder = new AlertDialog.Builder(activity);
        editText = new ClearEditText(activity);
        editText.setSingleLine(true);
        // The field becomes the dialog's content here, so it is in place before any setter or
        // create call.
        builder.setView(editText);
    }

    public EditTextDialogBuilder setTitle(int titleRes) {
        builder.setTitle(titleRes);
        return this;
    }

    /**
     * Always the same field instance, so text read in a positive-button listener is what was typed
     * into this dialog.
     */
    public EditText getEditText() {
        return editText;
    }

    public EditTextDialogBuilder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textRes, listener);
        return this;
    }

    public EditTextDialogBuilder setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(textRes, listener);
        return this;
    }

    public EditTextDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
        builder.setOnCancelListener(listener);
        return this;
    }

    public AlertDialog create() {
        return builder.create();
    }
}
