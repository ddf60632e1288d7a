package app.permissions.request;

import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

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

    /**
     * Asks the system for the stored permissions; the result comes back to the activity's
     * onRequestPermissionsResult with the stored code.
     */
    @Override
    public void proceed() {
        NotesEditActivity activity = activityRef.get();
        if (activity != null && permissions != null) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /**
     * Nothing is asked; the note stays as it was.
     */
    @Override
    public void cancel() {
        activityRef.clear();
    }
}
