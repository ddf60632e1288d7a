/*
 * Keeps a title, an item array loaded from resources and a parallel list of runnables, and builds
 * a fresh AlertDialog on every show. Changes made through the setters therefore take effect at the
 * next show. The dismiss listener is stored and applied both to the dialog already built and to
 * each one built later.
 */
package org.priroto.snowflake.notes.widget.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled list dialog whose items run the runnable at the same index. The items come from a
 * string array, so the runnables must follow the order of its entries.
 */
public class RunnableListDialog {

    private final Context context;
    private CharSequence title;
    /**
     * Starts as an empty array and list, so a show before any setter gives an untitled dialog with
     * no items.
     */
    private CharSequence[] items = new CharSequence[0];
    private List<Runnable> actions = new ArrayList<>();
    private DialogInterface.OnDismissListener dismissListener;
    private AlertDialog dialog;

    public RunnableListDialog(Context context) {
        this.context = context;
    }

    public void setTitleAndItemsRes(int titleRes, int itemsRes, List<Runnable> actions) {
        setTitleAndItems(context.getText(titleRes), itemsRes, actions);
    }

    /**
     * The actions list is kept by reference, not copied, so later edits to it change what taps
     * run.
     */
    public void setTitleAndItems(CharSequence title, int itemsRes, List<Runnable> actions) {
        this.title = title;
        this.items = context.getResources().getTextArray(itemsRes);
        this.actions = actions;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
        // Also applied to a dialog already built, because show sets the stored listener only on
        // dialogs it creates.
        if (dialog != null) {
            dialog.setOnDismissListener(listener);
        }
    }

    /**
     * Shows the dialog with the current title and items. The dialog closes on a tap, then the
     * item's runnable runs.
     */
    public void show() {
        // A dialog still up from an earlier show is closed first, so at most one is on screen; its
        // dismiss listener fires.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Guards a null list or one shorter than the array: with three items and
                        // two runnables, tapping the third does nothing.
                        if (actions != null && which >= 0 && which < actions.size()) {
                            actions.get(which).run();
                        }
                    }
                })
                .create();
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Hide only makes the window invisible, so the dismiss listener does not fire.
     */
    public void hide() {
        if (dialog != null) {
            dialog.hide();
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
