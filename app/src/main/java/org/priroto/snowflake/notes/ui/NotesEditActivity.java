/*
 * Hosts one DetailFragment and forwards back presses, state changes and the outcome of each
 * runtime permission request to it. PermissionHelper calls the public rationale, grant and denial
 * methods by request code; a rationale shows a dialog whose buttons resume or drop the request,
 * and an outcome goes to the fragment's handler for that feature. Every forward checks
 * detailFragment for null, so a call arriving before onCreate has set it is dropped.
 */
package org.priroto.snowflake.notes.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.dalrira.android.memo.R;

import java.util.ArrayList;

import app.permissions.PermissionHelper;
import app.permissions.request.PermissionRequest;
import org.priroto.snowflake.notes.DetailFragment;
import org.priroto.snowflake.notes.template.base.SkinAppCompatActivity;
import org.priroto.snowflake.notes.ui.state.NotesStateMachine;

/**
 * The note editor screen: the edit toolbar above a {@link DetailFragment}.
 * Extras: notes_id (long, -1 for a new note), template_resource_path, search_words. Finishes with
 * RESULT_OK and Notes_Id_Stash when the note left the list (recycle bin, restore, delete).
 * PermissionHelper's results come back here by request code: 0 storage, 1 calendar, 2 camera,
 * 3 contacts, 4 phone.
 */
public class NotesEditActivity extends SkinAppCompatActivity {

    /**
     * Ties the fragment to this activity across recreation; onCreate finds the restored fragment
     * by it.
     */
    private static final String FRAGMENT_TAG = "detail";

    private DetailFragment detailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes_edit);
        // Only a fresh start builds the fragment; adding it again after recreation would stack a
        // second fragment over the restored one.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // The shared stream uris go in last, null when the intent carried none.
            detailFragment = DetailFragment.newInstance(intent.getLongExtra("notes_id", -1L),
                    intent.getStringExtra("template_resource_path"),
                    intent.getStringExtra("search_words"), getSharedUris(intent));
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, detailFragment, FRAGMENT_TAG).commit();
        } else {
            // The fragment manager brings the fragment back with its saved arguments.
            detailFragment = (DetailFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        }
    }

    /**
     * The stream uris of an ACTION_SEND / ACTION_SEND_MULTIPLE intent, or null.
     */
    private Uri[] getSharedUris(Intent intent) {
        ArrayList<Uri> uris = new ArrayList<>();
        // ACTION_SEND carries one EXTRA_STREAM and ACTION_SEND_MULTIPLE a list; any other action
        // leaves the list empty.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Parcelable stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // instanceof also rejects a missing extra (null) and any parcelable that is not a Uri.
            if (stream instanceof Uri) {
                uris.add((Uri) stream);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Parcelable> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) {
                for (Parcelable stream : streams) {
                    if (stream instanceof Uri) {
                        uris.add((Uri) stream);
                    }
                }
            }
        }
        // Example: a send with one image uri gives an array of length 1, while a plain launch
        // gives null, never an empty array.
        return uris.isEmpty() ? null : uris.toArray(new Uri[uris.size()]);
    }

    public void changeState(NotesStateMachine.STATES state) {
        if (detailFragment != null) {
            // The state is passed straight on; nothing is kept here.
            detailFragment.changeState(state);
        }
    }

    @Override
    public void onBackPressed() {
        if (detailFragment != null) {
            // The fragment sees back first, then the default back always runs, so the fragment
            // cannot keep the screen open from here.
            detailFragment.onBackPressed();
        }
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After super, PermissionHelper maps requestCode and grantResults onto the grant and
        // denial methods below.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Tells why the permission is needed; OK asks the system, Cancel leaves things as they are.
     */
    private void showRationale(int messageRes, final PermissionRequest request) {
        // No cancel listener is set, so dismissing the dialog by back or an outside touch calls
        // neither proceed nor cancel.
        new AlertDialog.Builder(this)
                .setMessage(messageRes)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                })
                .show();
    }

    // ===== rationale requests =====

    /** Code 0, storage. */
    public void showStorageRationale(PermissionRequest request) {
        // Each rationale differs only in its message string; the dialog itself comes from
        // showRationale.
        showRationale(R.string.permission_rationale_storage, request);
    }

    /** Code 1, calendar. */
    public void showCalendarRationale(PermissionRequest request) {
        showRationale(R.string.permission_rationale_calendar, request);
    }

    /** Code 2, camera. */
    public void showCameraRationale(PermissionRequest request) {
        showRationale(R.string.permission_rationale_camera, request);
    }

    /** Code 3, contacts. */
    public void showContactsRationale(PermissionRequest request) {
        showRationale(R.string.permission_rationale_contacts, request);
    }

    /** Code 4, phone. */
    public void showPhoneRationale(PermissionRequest request) {
        showRationale(R.string.permission_rationale_phone, request);
    }

    // ===== grants =====

    /** Code 0 granted: storage, read the shared text files or pick a picture. */
    public void onStoragePermissionGranted() {
        if (detailFragment != null) {
            detailFragment.onStoragePermissionGranted();
        }
    }

    /** Code 1 granted: calendar, the reminder. */
    public void onCalendarPermissionGranted() {
        if (detailFragment != null) {
            detailFragment.onCalendarPermissionGranted();
        }
    }

    /** Code 2 granted: camera, take a photo. */
    public void onCameraPermissionGranted() {
        if (detailFragment != null) {
            // The camera grant starts the photo at once instead of passing a grant on.
            detailFragment.takePhoto();
        }
    }

    /** Code 3 granted: contacts, the phone link's popup with the contact lookup. */
    public void onContactsPermissionGranted() {
        if (detailFragment != null) {
            // Contacts and phone share one result method with a flag: true from the grant, false
            // from both denial kinds, so the fragment cannot tell a plain denial from a permanent
            // one.
            detailFragment.onContactsPermissionResult(true);
        }
    }

    /** Code 4 granted: phone, the phone link's call dials. */
    public void onPhonePermissionGranted() {
        if (detailFragment != null) {
            detailFragment.onPhonePermissionResult(true);
        }
    }

    // ===== denials: the note stays as it was =====

    /** Code 3 denied for good: the phone link's popup without the contact lookup. */
    public void onContactsPermissionDeniedForGood() {
        if (detailFragment != null) {
            detailFragment.onContactsPermissionResult(false);
        }
    }

    /** Code 3 denied: the phone link's popup without the contact lookup. */
    public void onContactsPermissionDenied() {
        if (detailFragment != null) {
            detailFragment.onContactsPermissionResult(false);
        }
    }

    /** Code 4 denied for good: the call is dropped. */
    public void onPhonePermissionDeniedForGood() {
        if (detailFragment != null) {
            detailFragment.onPhonePermissionResult(false);
        }
    }

    /** Code 4 denied: the call is dropped. */
    public void onPhonePermissionDenied() {
        if (detailFragment != null) {
            detailFragment.onPhonePermissionResult(false);
        }
    }

    /** Code 0 denied: no picture is inserted. */
    public void onStoragePermissionDenied() {
    }

    /** Code 0 denied for good: no picture is inserted. */
    public void onStoragePermissionDeniedForGood() {
    }

    /** Code 1 denied for good: the reminder stays as it was. */
    public void onCalendarPermissionDeniedForGood() {
    }

    /** Code 1 denied: the reminder stays as it was. */
    public void onCalendarPermissionDenied() {
    }

    /** Code 2 denied for good: no photo is taken. */
    public void onCameraPermissionDeniedForGood() {
    }

    /** Code 2 denied: no photo is taken. */
    public void onCameraPermissionDenied() {
    }
}
