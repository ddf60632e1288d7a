/*
 * Phone-call variant of PermissionRequest, used with code 4; it only passes the non-null activity
 * up.
 */
package app.permissions.request;

import android.support.annotation.NonNull;

import org.priroto.snowflake.notes.ui.NotesEditActivity;

public class CallPhonePermissionRequest extends PermissionRequest {
    public CallPhonePermissionRequest(@NonNull NotesEditActivity activity) {
        super(activity);
    }
}
