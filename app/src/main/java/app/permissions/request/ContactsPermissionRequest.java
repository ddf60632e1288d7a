/*
 * Contacts variant of PermissionRequest, used with code 3; it only passes the non-null activity
 * up.
 */
package app.permissions.request;

import android.support.annotation.NonNull;

import org.priroto.snowflake.notes.ui.NotesEditActivity;

public class ContactsPermissionRequest extends PermissionRequest {
    public ContactsPermissionRequest(@NonNull NotesEditActivity activity) {
        super(activity);
    }
}
