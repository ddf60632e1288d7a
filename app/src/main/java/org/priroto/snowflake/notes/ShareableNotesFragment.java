/*
 * Adds a share menu to note fragments. createSharePopup builds a RunnableListDialog titled with
 * the options string, with the menu_share entries and two runnables: one opens a picture preview
 * of the note's detail, the other launches a chooser that shares getShareText plus any given file
 * URIs as images. Subclasses supply the note and the text. progressDialog is created once by
 * getProgressDialog and only hidden by dismissProgress, so the same dialog is reused.
 */
package org.priroto.snowflake.notes;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;

import com.dalrira.android.app.QKAlertDialog;
import com.dalrira.android.memo.R;
import com.dalrira.android.widget.QkProgressView;

import java.util.ArrayList;
import java.util.List;

import org.priroto.snowflake.notes.data.NotesData;
import org.priroto.snowflake.notes.ui.NotesEditActivity;
import org.priroto.snowflake.notes.ui.PicturePreviewActivity;
import org.priroto.snowflake.notes.ui.state.StateMachineFragment;
import org.priroto.snowflake.notes.util.DebugLog;
import org.priroto.snowflake.notes.util.FileCopier;
import org.priroto.snowflake.notes.util.NoteUtil;
import org.priroto.snowflake.notes.util.TextUtil;
import org.priroto.snowflake.notes.widget.popup.RunnableListDialog;

public abstract class ShareableNotesFragment<T extends NotesData> extends StateMachineFragment {
    private RunnableListDialog sharePopup;
    protected QKAlertDialog progressDialog;

    /**
     * @return The note to share.
     */
    public abstract T getNotesData();
    /**
     * @return The content of the share
     */
    public abstract String getShareText();

    /**
     * The order is preview first, then share.
     */
    private List<Runnable> buildShareActions(final ArrayList<Uri> uris) {
        return new ArrayList<Runnable>() {
            {

                add(new Runnable() {
                    @Override
                    public void run() {
                        // Does nothing while no note is available; otherwise it hides the progress
                        // dialog first, then opens the preview.
                        if (getNotesData() != null) {
                            dismissProgress();
                            openPicturePreview(getNotesData().getDetail());
                        }
                    }
                });
                add(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // An empty list gives a plain-text share with ACTION_SEND.
                            boolean sharePicture = !uris.isEmpty();

                            Intent intent = new Intent();
                            intent.putExtra(Intent.EXTRA_TEXT, getShareText());
                            if (sharePicture) {
                                intent.setType("image/*");
                                Activity activity = getActivity();
                                // Streams and the send action are attached only when an activity
                                // exists and some app resolves the image intent.
                                if (activity != null && intent.resolveActivity(activity.getPackageManager()) != null) {
                                    ArrayList<Uri> shareUris;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        // From N on, convert the URIs to shareable ones and
                                        // grant read access to them.
                                        shareUris = new ArrayList<>(uris.size());
                                        for (Uri uri: uris) {
                                            // URIs with schemes other than file or content are
                                            // dropped. Example: three URIs with one "http" gives
                                            // two copies and ACTION_SEND_MULTIPLE.
                                            if (isShareableUri(uri)) {
                                                shareUris.add(FileCopier.copyForShare(uri, activity));
                                            }
                                        }
                                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    } else {
                                        shareUris = uris;
                                    }

                                    // Exactly one URI goes as a single EXTRA_STREAM with
                                    // ACTION_SEND; any other count, including zero after
                                    // filtering, goes as a list with ACTION_SEND_MULTIPLE.
                                    if (shareUris.size() == 1) {
                                        intent.putExtra(Intent.EXTRA_STREAM, shareUris.get(0));
                                        intent.setAction(Intent.ACTION_SEND);
                                    } else {
                                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
                                        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                    }
                                }
                            } else {
                                intent.setType("text/plain");
                                intent.setAction(Intent.ACTION_SEND);
                            }
                            // An extra named after the package carries the current time in
                            // milliseconds.
                            intent.putExtra(NotesApplication.getAppContext().getPackageName(), System.currentTimeMillis());
                            startActivity(Intent.createChooser(intent, TextUtil.getShareLabel()));
                        } catch(Exception e) {
                            e.printStackTrace();
                            DebugLog.error("Share Original Exception -> " + e);
                        }
                    }
                });
            }
        };
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // hide rather than dismiss keeps the dialog object for later reuse by
            // getProgressDialog.
            progressDialog.hide();
        }
    }

    private void openPicturePreview(String content) {
        // The host must be a NotesEditActivity; its skin key is passed to the preview.
        NotesEditActivity activity = (NotesEditActivity) getActivityWrapper();
        Intent intent = new Intent();
        intent.putExtra("content", content);
        intent.putExtra("template_foreground_token", activity.getSkinKey());
        intent.setClass(activity, PicturePreviewActivity.class);
        NoteUtil.startActivityWithAnim(activity, intent);
    }

    private boolean isShareableUri(Uri u) {
        return (u != null) && ("file".equals(u.getScheme()) || "content".equals(u.getScheme()));
    }

    /**
     * Creates a popup to choose the sharing options.
     *
     * @param nid The id of the note.
     * @param uris The list of file URIs to be shared
     * @return A menu popup that offers the share options.
     */
    protected RunnableListDialog createSharePopup(long nid, ArrayList<Uri> uris) {
        // Each call builds a new popup and replaces the field, so dismissSharePopup affects only
        // the latest one.
        sharePopup = new RunnableListDialog(getActivityWrapper());
        sharePopup.setTitleAndItemsRes(R.string.menu_title_options, R.array.menu_share,
                buildShareActions(uris));
        return sharePopup;
    }

    public void dismissSharePopup() {
        if (sharePopup != null) {
            sharePopup.hide();
        }
    }

    protected QKAlertDialog getProgressDialog() {
        // The view and dialog are built once; the cancel settings below are reapplied on every
        // call.
        if (null == progressDialog) {
            View progressView = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog_progressview, null);
            ((QkProgressView) progressView.findViewById(R.id.circle_progress)).setType(QkProgressView.TYPE_CIRCLE);
            QKAlertDialog.Builder builder = new QKAlertDialog.Builder(getActivity());
            builder.setView(progressView);
            progressDialog = builder.create();
        }
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setCancelable(true);
        return progressDialog;
    }
}
