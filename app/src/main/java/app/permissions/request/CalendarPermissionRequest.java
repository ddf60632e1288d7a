/*
 * Calendar variant of PermissionRequest; it adds nothing and only passes the activity up.
 */
package app.permissions.request;

import org.priroto.snowflake.notes.ui.NotesEditActivity;

public class CalendarPermissionRequest extends PermissionRequest {
    public CalendarPermissionRequest(NotesEditActivity activity) {
        super(activity);
    }
}
