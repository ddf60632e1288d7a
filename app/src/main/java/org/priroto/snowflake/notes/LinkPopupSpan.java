/*
 * A tappable span over one link in note text whose tap handling depends on the link's scheme. http
 * and unknown schemes open a VIEW intent, mailto opens a dialog of email actions, and tel only
 * asks for contacts permission. The phone popup is built through showPhonePopup, which hands a
 * contact lookup and a dialog-filling Runnable to ContactQueryHelper. Both runnables share the
 * same title builder and intent, and the dialog Runnable reads the intent's action when it runs.
 * phoneDialog, emailDialog, popupPending and callRequested are shared state, read by
 * hasActivePopup and isCallRequested, and dismissPopups clears the dialogs.
 */
package org.priroto.snowflake.notes;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Browser;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.dalrira.android.memo.R;

import java.util.ArrayList;

import app.permissions.PermissionHelper;
import org.priroto.snowflake.notes.ui.NotesEditActivity;
import org.priroto.snowflake.notes.util.NoteUtil;
import org.priroto.snowflake.notes.util.StorageUtils;
import org.priroto.snowflake.notes.widget.popup.ContactQueryHelper;
import org.priroto.snowflake.notes.widget.popup.RunnableListDialog;

public class LinkPopupSpan extends ClickableSpan {
    /**
     * Created lazily by showPhonePopup and reused across calls until dismissPopups sets it back to
     * null.
     */
    private RunnableListDialog phoneDialog;
    /**
     * Built by showEmailPopup only while null, so the first mailto tap creates it and later taps
     * reshow the same dialog.
     */
    private RunnableListDialog emailDialog;
    /**
     * Created on the first phone popup, and only when context is an Activity; otherwise it stays
     * null and showContactPopup does nothing.
     */
    private ContactQueryHelper contactQueryHelper;
    /**
     * The tel tap and the call item cast this to NotesEditActivity, so the span must be created
     * with that activity as context.
     */
    private Context context;
    private final String text;
    private DialogInterface.OnDismissListener dismissListener;
    private LinkPopupListener listener;
    private boolean clickable = true;
    /**
     * Set while the contact query for the phone popup is running, cleared once the
     * popup items are built.
     */
    private boolean popupPending = false;
    /**
     * Cleared only by the constructor; it gates onClick and switches updateDrawState to the plain,
     * non-link look.
     */
    private boolean enabled = true;
    /**
     * Set by the call item of the phone popup and never cleared in this class.
     */
    private boolean callRequested;

    /**
     * dismissListener is attached to both the email and the phone dialog when they are shown.
     */
    public LinkPopupSpan(Context context, String text, DialogInterface.OnDismissListener dismissListener, LinkPopupListener listener) {
        this.context = context;
        this.text = text;
        this.dismissListener = dismissListener;
        this.listener = listener;

        // Telephone links of 20 or more characters, or with fewer than 7 characters
        // after the "tel:" prefix, are not treated as active links.
        if (text != null && "tel".equals(Uri.parse(text).getScheme())) {
            // Example: "tel:123456" has length 10, and 10 - 4 = 6 < 7, so the link is disabled;
            // "tel:5551234567" has length 14 and 10 digits, so it stays enabled.
            if (text.length() >= 20 || text.length() - 4 < 7) {
                enabled = false;
            }
        }
    }

    /**
     * Returns the Runnable that ends the pending state and fills phoneDialog. The menu array
     * depends on the intent's action at run time: VIEW, set after a contact match, picks the
     * phone-view menu, and anything else picks the insert menu.
     */
    private Runnable createPhoneActions(final String link, final String phoneNumber,
                                        final StringBuilder title, final Intent intent) {
        return new Runnable() {

            @Override
            public void run() {
                popupPending = false;
                if (phoneDialog != null) {
                    // Three item runnables are passed in this order: request a call, send an SMS,
                    // start the contact intent.
                    phoneDialog.setTitleAndItems(
                            title,
                            Intent.ACTION_VIEW.equals(intent.getAction()) ?
                                    R.array.menu_mask_phone_view :
                                    R.array.menu_mask_phone_insert,
                            new ArrayList<Runnable>() {
                                {
                                    add(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Only records the request and asks for the
                                            // permission; no call intent is started here, and
                                            // isCallRequested reports the flag.
                                            callRequested = true;
                                            PermissionHelper.ensurePhonePermissions((NotesEditActivity) context);
                                        }
                                    });
                                    // Send an SMS.
                                    add(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
                                            // Example: phoneNumber "5551234567" gives the URI
                                            // "smsto:5551234567".
                                            smsIntent.setData(Uri.parse("smsto:" + phoneNumber));
                                            startIntent(smsIntent);
                                        }
                                    });
                                    add(new Runnable() {
                                        @Override
                                        public void run() {
                                            // This is the add-phone-contact intent from NoteUtil,
                                            // or the VIEW intent for the matched contact if the
                                            // lookup changed it.
                                            startIntent(intent);
                                        }
                                    });
                                }
                            });

                    phoneDialog.setOnDismissListener(dismissListener);
                    // Avoids calling show on a dialog that is already visible.
                    if (!phoneDialog.isShowing()) {
                        phoneDialog.show();
                    }
                }
            }
        };
    }
    /**
     * Find the contact with the given phone number.
     */
    private ContactInfo findContact(final Context context, final String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            // Normalize the phone number.
            String normalizedNumber = phoneNumber.replace(" ", "").replace("-", "");

            Cursor cursor = context.getContentResolver().query(
                    Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                            Uri.encode(normalizedNumber)),
                    new String[] {ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.PhoneLookup.DISPLAY_NAME},
                    null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        // The column indexes follow the projection above: 0 is the contact id, 1
                        // the number, 2 the display name.
                        if (PhoneNumberUtils.compare(normalizedNumber, cursor.getString(1))) {
                            // The stored number is the normalized input, not the number from the
                            // contact row.
                            return new ContactInfo(cursor.getString(2), normalizedNumber, cursor.getLong(0));
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }

    private void startIntent(Intent intent) {
        context.startActivity(intent);
        // When launched from an Activity, the start is followed by the pop_up_in and fake_anim
        // transition.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.pop_up_in, R.anim.fake_anim);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Always builds a new dialog. The title is the text after the first colon, cut to 25
     * characters plus "..." when longer, so a 30-character address shows its first 25 characters
     * and then "...".
     */
    private void showEmailPopup(final String mailto) {
        emailDialog = new RunnableListDialog(context);
        String title = mailto.split(":")[1];

        if (title.length() > 25) {
            title = title.substring(0, 25) + "...";
        }

        emailDialog.setTitleAndItems(title, R.array.menu_mask_email, new ArrayList<Runnable>() {{

            // Send an email.
            add(new Runnable() {
                @Override
                public void run() {
                    Intent intent;
                    // Either send to the address directly or follow the mailto link.
                    if (StorageUtils.shouldSendEmailDirectly()) {
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("message/rfc822");
                        intent.putExtra(Intent.EXTRA_EMAIL,
                                new String[]{mailto.split(":")[1]});
                    } else {
                        intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailto));
                    }
                    // setFlags replaces any flags and is applied to both intent variants before
                    // the application id extra is added.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                    NoteUtil.startActivityWithAnim(context, intent);
                }
            });
            // Create the email contact.
            add(new Runnable() {
                @Override
                public void run() {
                    // The second item passes the address after "mailto:" to NoteUtil's
                    // add-email-contact intent.
                    NoteUtil.startActivityWithAnim(context,
                            NoteUtil.createAddEmailContactIntent(mailto.split(":")[1]));
                }
            });
        }});
        emailDialog.setOnDismissListener(dismissListener);
        emailDialog.show();
    }

    /**
     * popupPending is set before the work is handed off and is cleared only by the
     * createPhoneActions Runnable. Without a helper (non-Activity context) nothing is shown and
     * popupPending stays false.
     */
    private void showContactPopup(final String link, final String phoneNumber,
                                  final StringBuilder title, final Intent intent,
                                  final boolean queryContact) {
        if (contactQueryHelper == null && context instanceof Activity) {
            contactQueryHelper = new ContactQueryHelper((Activity) context);
        }
        if (contactQueryHelper != null) {
            popupPending = true;
            contactQueryHelper.runWithProgress(new Runnable() {
                @Override
                public void run() {
                    ContactInfo contact = null;
                    // With queryContact false the title and intent keep their initial values, so
                    // the insert menu is used.
                    if (queryContact) {
                        contact = findContact(LinkPopupSpan.this.context, phoneNumber);
                    }
                    if (contact != null) {
                        // Exist in contact, use contact name.
                        title.append('-').append(contact.getName());
                        // Turning the insert intent into VIEW of the contact URI is what makes
                        // createPhoneActions pick the phone-view menu.
                        intent.setAction(Intent.ACTION_VIEW).setData(ContentUris.withAppendedId(
                                ContactsContract.Contacts.CONTENT_URI, contact.getContactId()));
                        intent.putExtra("com.android.contacts.extra.PHONE_NUMBERS", phoneNumber);
                    }
                }
            }, createPhoneActions(link, phoneNumber, title, intent), R.string.querying_contacts);
        }
    }

    /**
     * Each dialog is dismissed and then set to null, so the next show builds a new one;
     * popupPending is not touched.
     */
    public void dismissPopups() {
        if (emailDialog != null) {
            emailDialog.dismiss();
            emailDialog = null;
        }
        if (phoneDialog != null) {
            phoneDialog.dismiss();
            phoneDialog = null;
        }
    }

    /**
     * Display popup for call/view the phone link.
     *
     * @param queryContact whether try to find the contact name for the phone link.
     */
    public final void showPhonePopup(boolean queryContact) {
        if (phoneDialog == null) {
            phoneDialog = new RunnableListDialog(context);
        }
        String phoneNumber = text.split(":")[1];
        StringBuilder title = new StringBuilder();
        if (phoneNumber.length() > 15) {
            title.append(phoneNumber.substring(0, 15)).append("...");
        } else {
            title.append(phoneNumber);
        }

        Intent intent = NoteUtil.createAddPhoneContactIntent(phoneNumber);
        showContactPopup(text, phoneNumber, title, intent, queryContact);
    }

    /**
     * Notify the listener and, if requested, call the linked number.
     */
    public final void callNumber(boolean dial) {
        if (listener != null) {
            listener.onPopupClosed(this);
        }
        if (dial) {
            startIntent(new Intent(Intent.ACTION_CALL, Uri.parse(text)));
        }
    }

    /**
     * True while either dialog is showing or while a contact query has been started and its dialog
     * Runnable has not run yet.
     */
    public boolean hasActivePopup() {
        return emailDialog != null && emailDialog.isShowing()
                || phoneDialog != null && phoneDialog.isShowing()
                || popupPending;
    }

    public boolean isCallRequested() {
        return callRequested;
    }

    @Override
    public void onClick(View widget) {
        // Disabled tel links ignore taps entirely.
        if (!clickable || !enabled) {
            return;
        }
        // The scheme match is exact and case-sensitive, so "https" links fall through to the last
        // branch, which builds the same VIEW intent.
        if (Uri.parse(text).getScheme().equals("http")) {
            Context context = widget.getContext();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(text));
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
            context.startActivity(intent);
        } else if (Uri.parse(text).getScheme().equals("tel")) {
            // A tel tap only requests contacts permission here; it does not build the phone popup.
            PermissionHelper.ensureContactsPermissions((NotesEditActivity) context);
        } else if (Uri.parse(text).getScheme().equals("mailto")) {
            // emailDialog is built only on the first mailto tap; later taps reuse it.
            if (emailDialog == null) {
                showEmailPopup(text);
            }
            // After showEmailPopup the dialog is already showing, so show is not called a second
            // time.
            if (!emailDialog.isShowing()) {
                emailDialog.show();
            }
        } else {
            Context context = widget.getContext();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(text));
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
            context.startActivity(intent);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Enabled spans get ClickableSpan's default link styling; disabled ones get no underline
        // and the detail_color text color.
        if (enabled) {
            super.updateDrawState(ds);
        } else {
            ds.setUnderlineText(false);
            ds.setColor(context.getResources().getColor(R.color.detail_color));
        }
    }

    /**
     * Called by callNumber before any call is placed.
     */
    public interface LinkPopupListener {
        void onPopupClosed(LinkPopupSpan span);
    }

    /**
     * Result of findContact; showContactPopup reads the name and contact id.
     */
    public static class ContactInfo {
        private String name;
        private String number;
        private long contactId;

        public ContactInfo(String name, String number, long contactId) {
            this.name = name;
            this.number = number;
            this.contactId = contactId;
        }

        public String getName() {
            return name;
        }

        public long getContactId() {
            return contactId;
        }
    }
}
