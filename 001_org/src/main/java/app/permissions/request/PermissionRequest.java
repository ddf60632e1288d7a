package app.permissions.request;

import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

import org.priroto.snowflake.notes.ui.NotesEditActivity;

public abstract class PermissionRequest implements PermissionCallback {
    /**
     * Held weakly so a pending request does not keep the activity from being collected.
     */
    private final WeakReference<NotesEditActivity> activityRef;
    private String[] permissions;
    private int requestCode;

    public PermissionRequest(@NonNull NotesEditActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setPermissions(@NonNull String[] permissions) {
        // Keeps the caller's array itself, not a copy.
        this.permissions = permissions;
    }
}
