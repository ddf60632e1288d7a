/*
 * Camera variant of PermissionRequest, used with code 2; it only passes the non-null activity up.
 */
package app.permissions.request;

import android.support.annotation.NonNull;

import org.priroto.snowflake.notes.ui.NotesEditActivity;

public class CameraPermissionRequest extends PermissionRequest {
    public CameraPermissionRequest(@NonNull NotesEditActivity activity) {
        super(activity);
    }
}
