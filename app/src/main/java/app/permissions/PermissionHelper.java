/*
 * Runs runtime permission prompts for NotesEditActivity across five groups (storage, calendar,
 * camera, contacts and phone), each tied to a fixed request code from 0 to 4. Each ensure method
 * calls the activity's granted callback at once when hasPermissions reports the group held.
 * Otherwise it either gives the activity a prepared PermissionRequest to show behind a rationale,
 * or asks the system directly. The activity must pass the system's answer into
 * onRequestPermissionsResult, which maps the code back to the group's granted, denied or
 * denied-for-good callback. That is why every code used for asking must match its case in the
 * switch.
 */
package app.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import app.permissions.request.CalendarPermissionRequest;
import app.permissions.request.CallPhonePermissionRequest;
import app.permissions.request.CameraPermissionRequest;
import app.permissions.request.ContactsPermissionRequest;
import app.permissions.request.PermissionRequest;
import app.permissions.request.StoragePermissionRequest;

import org.priroto.snowflake.notes.ui.NotesEditActivity;

public final class PermissionHelper {
    /**
     * Each array is asked for as one request, so the user answers the whole group at once.
     */
    public static final String[] STORAGE_PERMISSIONS = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    private static final String[] CALENDAR_PERMISSIONS = { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR };
    private static final String[] CAMERA_PERMISSIONS = { Manifest.permission.CAMERA };
    private static final String[] CONTACTS_PERMISSIONS = { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS };
    private static final String[] PHONE_PERMISSIONS = { Manifest.permission.CALL_PHONE };

    /**
     * Requests the storage permissions from the user
     */
    public static void requestStoragePermissions(final Activity activity) {
        // Code 0 is the storage code; case 0 in onRequestPermissionsResult turns the answer into
        // storage callbacks, so the two values must stay equal.
        int requestCode = 0;
        ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, requestCode);
    }

    /**
     * Runs onStoragePermissionGranted at once if the storage permissions are held. Otherwise it
     * asks, and the action then runs from onRequestPermissionsResult when a grant arrives.
     */
    public static void ensureStoragePermissions(final NotesEditActivity activity) {
        if (!PermissionUtils.hasPermissions(activity, STORAGE_PERMISSIONS)) {
            // The rationale check runs only when the permissions are missing; if they are already
            // held, no prompt or rationale ever appears.
            boolean shouldProvideRationale = PermissionUtils.shouldShowRationale(activity, STORAGE_PERMISSIONS);
            if (shouldProvideRationale) {
                // Nothing is requested yet on this path: the prepared request asks only if the
                // activity's rationale later calls proceed on it, and it uses the same permissions
                // and code as the direct branch, so either way the answer lands in case 0.
                PermissionRequest permissionRequest = new StoragePermissionRequest(activity);
                permissionRequest.setPermissions(STORAGE_PERMISSIONS);
                permissionRequest.setRequestCode(0);
                activity.showStorageRationale(permissionRequest);
            } else {
                // The request is asynchronous, so the granted callback does not run here; it comes
                // later through onRequestPermissionsResult.
                int requestCode = 0;
                ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, requestCode);
            }
        } else {
            activity.onStoragePermissionGranted();
        }
    }

    /**
     * Handle the result of permissions requests
     */
    public static void onRequestPermissionsResult(NotesEditActivity activity, int requestCode, int[] grantResults) {
        // Dispatches on the code the permissions were asked with; every case splits the outcome
        // the same way into granted, denied-for-good and denied.
        switch (requestCode) {
            case 0:
                // Granted only when verifyPermissions accepts the grant results; otherwise the
                // rationale check, made after the denial, decides which denial callback fires.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onStoragePermissionGranted();
                } else if (!PermissionUtils.shouldShowRationale(activity, STORAGE_PERMISSIONS)) {
                    // No rationale wanted right after a denial is treated as a permanent refusal,
                    // so the activity should stop asking for storage.
                    activity.onStoragePermissionDeniedForGood();
                } else {
                    // Rationale still wanted: the user declined this time but may be asked again.
                    activity.onStoragePermissionDenied();
                }
                break;
            case 1:
                // Same three-way split as case 0, checked against the calendar group.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onCalendarPermissionGranted();
                } else if (!PermissionUtils.shouldShowRationale(activity, CALENDAR_PERMISSIONS)) {
                    activity.onCalendarPermissionDeniedForGood();
                } else {
                    activity.onCalendarPermissionDenied();
                }
                break;
            case 2:
                // Camera group, same split.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onCameraPermissionGranted();
                } else if (!PermissionUtils.shouldShowRationale(activity, CAMERA_PERMISSIONS)) {
                    activity.onCameraPermissionDeniedForGood();
                } else {
                    activity.onCameraPermissionDenied();
                }
                break;
            case 3:
                // Contacts group, same split.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onContactsPermissionGranted();
                } else if (!PermissionUtils.shouldShowRationale(activity, CONTACTS_PERMISSIONS)) {
                    activity.onContactsPermissionDeniedForGood();
                } else {
                    activity.onContactsPermissionDenied();
                }
                break;
            case 4:
                // Phone group, same split.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onPhonePermissionGranted();
                } else if (!PermissionUtils.shouldShowRationale(activity, PHONE_PERMISSIONS)) {
                    activity.onPhonePermissionDeniedForGood();
                } else {
                    activity.onPhonePermissionDenied();
                }
                break;
            default:
                // A code not issued by this class ends here, so the activity must route only codes
                // 0 to 4 into this method, or catch the exception.
                throw new IllegalArgumentException("Unexpected permission request code -> " + requestCode);
        }
    }

    public static boolean hasCalendarPermissions(final Context context) {
        // Only checks; it never prompts and never calls back into an activity.
        return PermissionUtils.hasPermissions(context, CALENDAR_PERMISSIONS);
    }

    public static void requestCalendarPermissions(final Activity activity) {
        // Code 1 must match case 1 in onRequestPermissionsResult.
        int requestCode = 1;
        ActivityCompat.requestPermissions(activity, CALENDAR_PERMISSIONS, requestCode);
    }

    /**
     * Same flow as ensureStoragePermissions, using code 1; the action when already granted is
     * onCalendarPermissionGranted.
     */
    public static void ensureCalendarPermissions(final NotesEditActivity activity) {
        if (!PermissionUtils.hasPermissions(activity, CALENDAR_PERMISSIONS)) {
            boolean shouldProvideRationale = PermissionUtils.shouldShowRationale(activity, CALENDAR_PERMISSIONS);
            if (shouldProvideRationale) {
                // As with storage, the request is sent only if the activity later calls proceed on
                // this object; cancel leaves the calendar permissions unasked.
                PermissionRequest permissionRequest = new CalendarPermissionRequest(activity);
                permissionRequest.setPermissions(CALENDAR_PERMISSIONS);
                permissionRequest.setRequestCode(1);
                activity.showCalendarRationale(permissionRequest);
            } else {
                // Direct ask with the same code as the rationale path, so both reach case 1.
                int requestCode = 1;
                ActivityCompat.requestPermissions(activity, CALENDAR_PERMISSIONS, requestCode);
            }
        } else {
            activity.onCalendarPermissionGranted();
        }
    }

    public static void requestCameraPermissions(final Activity activity) {
        // Code 2 pairs with case 2 in onRequestPermissionsResult.
        int requestCode = 2;
        ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, requestCode);
    }

    /**
     * Same flow, using code 2; the action when already granted is onCameraPermissionGranted.
     */
    public static void ensureCameraPermissions(final NotesEditActivity activity) {
        if (!PermissionUtils.hasPermissions(activity, CAMERA_PERMISSIONS)) {
            boolean shouldProvideRationale = PermissionUtils.shouldShowRationale(activity, CAMERA_PERMISSIONS);
            if (shouldProvideRationale) {
                // The camera request, built for code 2, waits for the activity's rationale to call
                // proceed.
                PermissionRequest permissionRequest = new CameraPermissionRequest(activity);
                permissionRequest.setPermissions(CAMERA_PERMISSIONS);
                permissionRequest.setRequestCode(2);
                activity.showCameraRationale(permissionRequest);
            } else {
                int requestCode = 2;
                ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, requestCode);
            }
        } else {
            activity.onCameraPermissionGranted();
        }
    }

    public static void requestContactsPermissions(final Activity activity) {
        // Code 3 pairs with case 3 in onRequestPermissionsResult.
        int requestCode = 3;
        ActivityCompat.requestPermissions(activity, CONTACTS_PERMISSIONS, requestCode);
    }

    /**
     * Same flow, using code 3; the action when already granted is onContactsPermissionGranted.
     */
    public static void ensureContactsPermissions(final NotesEditActivity activity) {
        if (!PermissionUtils.hasPermissions(activity, CONTACTS_PERMISSIONS)) {
            boolean shouldProvideRationale = PermissionUtils.shouldShowRationale(activity, CONTACTS_PERMISSIONS);
            if (shouldProvideRationale) {
                // Built with code 3, so its eventual result reaches the contacts case.
                PermissionRequest permissionRequest = new ContactsPermissionRequest(activity);
                permissionRequest.setPermissions(CONTACTS_PERMISSIONS);
                permissionRequest.setRequestCode(3);
                activity.showContactsRationale(permissionRequest);
            } else {
                int requestCode = 3;
                ActivityCompat.requestPermissions(activity, CONTACTS_PERMISSIONS, requestCode);
            }
        } else {
            activity.onContactsPermissionGranted();
        }
    }

    public static void requestPhonePermissions(final Activity activity) {
        // Code 4 pairs with case 4 in onRequestPermissionsResult.
        int requestCode = 4;
        ActivityCompat.requestPermissions(activity, PHONE_PERMISSIONS, requestCode);
    }

    /**
     * Same flow, using code 4; the action when already granted is onPhonePermissionGranted.
     */
    public static void ensurePhonePermissions(final NotesEditActivity activity) {
        if (!PermissionUtils.hasPermissions(activity, PHONE_PERMISSIONS)) {
            boolean shouldProvideRationale = PermissionUtils.shouldShowRationale(activity, PHONE_PERMISSIONS);
            if (shouldProvideRationale) {
                // Built with code 4, so its eventual result reaches the phone case.
                PermissionRequest permissionRequest = new CallPhonePermissionRequest(activity);
                permissionRequest.setPermissions(PHONE_PERMISSIONS);
                permissionRequest.setRequestCode(4);
                activity.showPhoneRationale(permissionRequest);
            } else {
                int requestCode = 4;
                ActivityCompat.requestPermissions(activity, PHONE_PERMISSIONS, requestCode);
            }
        } else {
            activity.onPhonePermissionGranted();
        }
    }
}
