/*
 * Shows and edits one note. On first launch a new note is built in memory or an existing one is
 * queried through NotePersister; then the content list, header and toolbar are filled and the
 * state machine moves to edit or preview mode. The state callbacks switch the list and toolbar
 * between those modes. saveNote compares the list's content with savedContent and persists only
 * changes, after which pictures are copied through a service. Permission results reach the public
 * on…Permission methods, which start the reminder pickers, the shared-text reader, the picture
 * picker or the camera.
 */
package org.priroto.snowflake.notes;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dalrira.android.memo.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Arrays;
import java.util.Calendar;

import app.permissions.PermissionHelper;
import org.priroto.snowflake.notes.choosetemplate.TemplateChooserActivity;
import org.priroto.snowflake.notes.data.CacheManager;
import org.priroto.snowflake.notes.data.CalendarIntentService;
import org.priroto.snowflake.notes.data.FilePersistIntentService;
import org.priroto.snowflake.notes.data.NoteDatabaseOps;
import org.priroto.snowflake.notes.data.NotePersister;
import org.priroto.snowflake.notes.data.NotesData;
import org.priroto.snowflake.notes.data.NotesResultReceiver;
import org.priroto.snowflake.notes.folder.FolderBean;
import org.priroto.snowflake.notes.folder.FolderMoveController;
import org.priroto.snowflake.notes.folder.FolderQueryHandler;
import org.priroto.snowflake.notes.template.manager.TemplateManager;
import org.priroto.snowflake.notes.ui.NotesEditActivity;
import org.priroto.snowflake.notes.ui.state.NotesStateMachine;
import org.priroto.snowflake.notes.ui.task.TextFileLoader;
import org.priroto.snowflake.notes.ui.widget.ToolbarEdit;
import org.priroto.snowflake.notes.util.DebugLog;
import org.priroto.snowflake.notes.util.NoteUtil;
import org.priroto.snowflake.notes.util.TextUtil;
import org.priroto.snowflake.notes.util.ViewUtils;
import org.priroto.snowflake.notes.widget.KeyboardRelativeLayout;
import org.priroto.snowflake.notes.widget.NoteAlarmTextView;
import org.priroto.snowflake.notes.widget.mixed.DetailMixedDSLV;
import org.priroto.snowflake.notes.widget.mixed.MixedNoteLineEditView;
import org.priroto.snowflake.notes.widget.popup.RunnableListDialog;

/**
 * The note editor: the note's content list (preview or edit mode, driven by the state machine),
 * the header with folder label, character count and reminder, and the edit toolbar's actions.
 * A note with id -1 is new and is inserted on its first save; a blank new note is never saved.
 */
public class DetailFragment extends ShareableNotesFragment<NotesData> implements
        DetailMixedDSLV.ContentExceedListener, DetailMixedDSLV.EditViewClickListener {

    /**
     * These are the argument keys. A notes id of -1, which is also the default when the argument
     * is absent, opens a new note.
     */
    public static final String ARG_NOTES_ID = "notes_id";
    public static final String ARG_TEMPLATE = "template_resource_path";
    public static final String ARG_SEARCH_WORDS = "search_words";
    public static final String ARG_PENDING_URIS = "pending_uris";

    /**
     * These keys name the state written by onSaveState and read back by onRestoreState.
     */
    private static final String STATE_NOTE = "state_note";
    private static final String STATE_CONTENT = "state_content";
    private static final String STATE_SAVED_CONTENT = "state_saved_content";
    private static final String STATE_EDIT_MODE = "state_edit_mode";
    private static final String STATE_LIST = "state_list";

    /**
     * Request codes that onActivityResult tells apart.
     */
    private static final int REQUEST_PICK_IMAGE = 100;
    private static final int REQUEST_TAKE_PHOTO = 101;
    private static final int REQUEST_TEMPLATE = 102;

    private KeyboardRelativeLayout rootLayout;
    private DetailMixedDSLV listView;
    private View folderMoveView;
    private NoteAlarmTextView alarmView;
    private TextView modifyTimeView;
    private ToolbarEdit toolbar;

    private NotesData note;
    /**
     * The content as last loaded or saved; a save with the same content is skipped.
     */
    private String savedContent;
    private NotePersister persister;
    private FolderMoveController folderMoveController;
    /**
     * Set once the shared text files have been read, so that later storage grants pick a picture
     * instead.
     */
    private boolean sharedTextLoaded;

    public static DetailFragment newInstance(long notesId, String templatePath, String searchWords, Uri[] pendingUris) {
        DetailFragment fragment = new DetailFragment();
        // Writes into the Bundle that getArguments returns, so the fragment must already hold one
        // when it is constructed.
        Bundle args = fragment.getArguments();
        args.putLong(ARG_NOTES_ID, notesId);
        args.putString(ARG_TEMPLATE, templatePath);
        args.putString(ARG_SEARCH_WORDS, searchWords);
        args.putParcelableArray(ARG_PENDING_URIS, pendingUris);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One persister serves the note query and every save.
        persister = new NotePersister();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_detail, container, false);
        rootLayout = (KeyboardRelativeLayout) root;
        listView = (DetailMixedDSLV) root.findViewById(R.id.listview_content);
        folderMoveView = root.findViewById(R.id.textview_folder_move);
        alarmView = (NoteAlarmTextView) root.findViewById(R.id.textview_alarm);
        alarmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notes in the recycle bin take no reminder. Otherwise the date and time pickers
                // open from onCalendarPermissionGranted, not here.
                if (!isInRecycleBin()) {
                    PermissionHelper.ensureCalendarPermissions((NotesEditActivity) getActivityWrapper());
                }
            }
        });
        // The listeners are handed to the adapter when setContent first builds it.
        listView.setEditViewClickListener(this);
        listView.setContentExceedListener(this);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Activity activity = getActivityWrapper();
        // The toolbar and the time view live in the activity's layout, not in this fragment's.
        // Both, and the folder controller, must exist before super.onActivityCreated, because
        // loading the note calls showNote, which uses them.
        toolbar = (ToolbarEdit) activity.findViewById(R.id.toolbar_edit);
        modifyTimeView = (TextView) activity.findViewById(R.id.textview_modify_time);
        bindToolbar();
        folderMoveController = new FolderMoveController(activity);
        folderMoveController.attach(this);
        folderMoveController.registerObserver();
        // Loads the note, or restores it from the arguments after a configuration change.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // These fields are null when view or activity setup never ran.
        if (folderMoveController != null) {
            folderMoveController.dismissPopup();
            folderMoveController.unregisterObserver();
        }
        dismissSharePopup();
        if (listView != null) {
            listView.dismissLinkPopups();
            listView.shutdownExecutor();
        }
        super.onDestroy();
    }

    private void bindToolbar() {
        toolbar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivityWrapper().onBackPressed();
            }
        });
        toolbar.setOnSendOrFinishClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode this button saves and returns to preview. In preview the same
                // button saves and opens the share popup, with id -1 when no note is loaded.
                if (isEditing()) {
                    saveNote();
                    changeState(NotesStateMachine.STATES.DetailState);
                } else {
                    saveNote();
                    createSharePopup(note != null ? note.getId() : -1, listView.getImageUris()).show();
                }
            }
        });
        toolbar.setOnDelOrAddPicClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button does two jobs: it inserts a picture while editing and moves the note
                // to the recycle bin in preview.
                if (isEditing()) {
                    choosePictureSource();
                } else {
                    moveToRecycleBin();
                }
            }
        });
        toolbar.setOnRestoreClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreFromRecycleBin();
                finishWithResult();
            }
        });
        toolbar.setOnTemplateClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until the note has been built or loaded.
                if (note == null) {
                    return;
                }
                Intent intent = new Intent(getActivityWrapper(), TemplateChooserActivity.class);
                intent.putExtra(TemplateChooserActivity.EXTRA_NOTES_ID, note.getId());
                intent.putExtra(TemplateChooserActivity.EXTRA_TEMPLATE_PATH, note.getTemplate());
                startActivityForResult(intent, REQUEST_TEMPLATE);
            }
        });
        toolbar.setDeleteClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a note that has a row is deleted; a new note just closes.
                if (note != null && note.getId() != -1) {
                    NoteDatabaseOps.deleteFromRecycleBin(note.getId());
                }
                finishWithResult();
            }
        });
    }

    private boolean isEditing() {
        return getCurrentNoteState() == NotesStateMachine.STATES.CreateOrEditState;
    }

    private boolean isInRecycleBin() {
        return note != null && note.getStashed() == 1;
    }

    @Override
    protected void onFirstTimeLaunched() {
        Bundle args = getArguments();
        long id = args.getLong(ARG_NOTES_ID, -1);
        final String searchWords = args.getString(ARG_SEARCH_WORDS);
        if (id == -1) {
            long folderId = NoteUtil.getCurrentFolderId();
            // A new note opened from a system folder (all notes, recycle bin, ...) goes to all notes.
            if (NoteUtil.isSystemFolder(folderId)) {
                folderId = FolderBean.FOLDER_PRESET_ID_ALL_NOTES;
            }
            // The new note starts blank in the chosen folder. Because savedContent is empty, an
            // untouched new note equals its saved content, so saveNote never inserts it.
            note = NotesData.newNote(folderId, "");
            note.setTemplate(args.getString(ARG_TEMPLATE));
            wearTemplate();
            savedContent = "";
            listView.setContent("", true);
            showNote();
            changeState(NotesStateMachine.STATES.CreateOrEditState);
            if (getPendingUris() != null) {
                // Text files shared into the app: read once storage may be read.
                PermissionHelper.ensureStoragePermissions((NotesEditActivity) getActivityWrapper());
            }
            // Posted to the list's message queue, so focusing and the keyboard run after the
            // current setup steps finish.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.focusLastLine();
                    ViewUtils.showKeyboardDelayed(listView.findFocus());
                }
            });
        } else {
            // The note arrives asynchronously. Everything below runs in the callback in this
            // order: template, content, highlight, header, reminder, then preview mode.
            persister.queryNote(id, new NotePersister.QueryCallback() {
                @Override
                public void onNoteLoaded(NotesData loaded) {
                    if (listView == null) {
                        return;
                    }
                    note = loaded;
                    // The editor's content ends without the newlines the loaded detail is padded with.
                    String detail = loaded.getDetail() == null ? "" : loaded.getDetail();
                    // E.g. a detail of abc followed by two newlines leaves abc, and saveNote
                    // compares the list's content against that.
                    savedContent = detail.substring(0, detail.length() - TextUtil.countTrailingNewlines(detail));
                    // A template passed in the arguments replaces the loaded note's own template.
                    String template = getArguments().getString(ARG_TEMPLATE);
                    if (template != null) {
                        loaded.setTemplate(template);
                    }
                    wearTemplate();
                    listView.setContent(loaded.getDetail(), true);
                    // The words are marked once the rows of the loaded text exist.
                    if (!TextUtils.isEmpty(searchWords)) {
                        listView.setSearchHighLight(searchWords);
                    }
                    showNote();
                    // Only a note tied to a calendar event asks the service for that event's
                    // current time.
                    if (loaded.getCalendarEventId() != 0) {
                        refreshReminder(loaded);
                    }
                    changeState(NotesStateMachine.STATES.DetailState);
                }
            });
        }
    }

    /**
     * The editor wears the note's template (the default one when it has none).
     */
    private void wearTemplate() {
        // The template is loaded before the list reinflates, so the rows take the new template.
        TemplateManager.getInstance().loadTemplate(note.getTemplate());
        listView.reinflateTemplates();
    }

    /**
     * Fills the header and the toolbar time from the note.
     */
    private void showNote() {
        toolbar.setRecycleBinMode(isInRecycleBin());
        if (modifyTimeView != null) {
            modifyTimeView.setText(NoteUtil.formatDisplayTime(note.getModifyTime()));
        }
        alarmView.setAlarmTime(note.getAlarmTime());
        // A note in the recycle bin shows the recycle bin as its folder, whatever folder id it
        // keeps.
        final long folderId = isInRecycleBin() ? FolderBean.FOLDER_PRESET_ID_RECYCLE : note.getNotesFolderId();
        if (NoteUtil.isSystemFolder(folderId)) {
            // System folders get their title from the id alone. The names of other folders are
            // queried and set when they arrive.
            folderMoveController.updateTitle(null, folderId);
        } else {
            folderMoveController.getFolderLoader().queryFolderName(folderId, new FolderQueryHandler.NameCallback() {
                @Override
                public void onNameLoaded(String name) {
                    if (listView != null) {
                        folderMoveController.updateTitle(name, folderId);
                    }
                }
            });
        }
    }

    @Override
    protected void onSaveState(Bundle outState) {
        outState.putParcelable(STATE_NOTE, note);
        // The content comes from the list, not from note, so unsaved edits survive a configuration
        // change. The saved savedContent still tells whether those edits are unsaved.
        outState.putString(STATE_CONTENT, listView.getContentWithEscapedImages());
        outState.putString(STATE_SAVED_CONTENT, savedContent);
        outState.putBoolean(STATE_EDIT_MODE, isEditing());
        outState.putBundle(STATE_LIST, listView.saveState());
    }

    @Override
    protected void onRestoreState(Bundle state) {
        note = state.getParcelable(STATE_NOTE);
        // A null note means the state was saved before the note was built or loaded, so loading
        // starts over.
        if (note == null) {
            onFirstTimeLaunched();
            return;
        }
        savedContent = state.getString(STATE_SAVED_CONTENT);
        wearTemplate();
        String searchWords = getArguments().getString(ARG_SEARCH_WORDS);
        if (!TextUtils.isEmpty(searchWords)) {
            listView.setSearchHighLight(searchWords);
        }
        listView.setContent(state.getString(STATE_CONTENT), true);
        showNote();
        changeState(state.getBoolean(STATE_EDIT_MODE) ?
                NotesStateMachine.STATES.CreateOrEditState : NotesStateMachine.STATES.DetailState);
        // The list's own state is restored last, once content and mode are set.
        listView.restoreState(state.getBundle(STATE_LIST));
    }

    @Override
    public void onStateEnter(NotesStateMachine.STATES previousState, NotesStateMachine.STATES currentState) {
        if (listView == null || toolbar == null) {
            return;
        }
        // True only for the first state the editor enters after it opens.
        boolean fromStart = previousState == NotesStateMachine.STATES.NotesInitState;
        if (currentState == NotesStateMachine.STATES.CreateOrEditState) {
            listView.setEditMode();
            // Gallery and confirm: at once when the editor opens in edit mode, faded otherwise.
            toolbar.showEditButtons(!fromStart);
        } else if (currentState == NotesStateMachine.STATES.DetailState) {
            NoteUtil.hideKeyboard(listView);
            listView.setPreviewMode();
            if (isInRecycleBin()) {
                toolbar.showPreviewButtons(false);
            } else if (fromStart) {
                toolbar.showNormalButtons();
            } else {
                toolbar.showPreviewButtons(true);
            }
        }
    }

    /**
     * Saves the content when it changed since it was loaded or last saved. A new blank note is not
     * inserted, and an existing note left blank is marked deleted (NotePersister).
     */
    public void saveNote() {
        // Nothing is saved from here for a note in the recycle bin, or before the note exists.
        if (note == null || listView == null || isInRecycleBin()) {
            return;
        }
        String content = listView.getContentWithEscapedImages();
        if (content.equals(savedContent)) {
            return;
        }
        final NotesData updated = note.copyWithDetail(content, note.getFavorite(), true);
        // note and savedContent change before the asynchronous persist, so a second save with the
        // same content returns early instead of persisting twice.
        note = updated;
        savedContent = content;
        persister.persistNotes(updated, new NotePersister.PersistCallback() {
            @Override
            public void onComplete(Object cookie) {
                // A Uri cookie carries the row id, which the note copy takes; any other cookie
                // leaves the id as it was.
                if (cookie instanceof Uri) {
                    updated.setId(ContentUris.parseId((Uri) cookie));
                }
                // This runs after persisting, so the service gets the note's id in notes_id.
                persistImages(updated);
            }
        });
        if (modifyTimeView != null) {
            modifyTimeView.setText(NoteUtil.formatDisplayTime(updated.getModifyTime()));
        }
    }

    /**
     * Pictures still referenced by a content: or file: uri are copied into the app's storage;
     * the editor then takes their new names.
     */
    private void persistImages(NotesData saved) {
        String detail = saved.getDetail();
        // There is nothing to copy when the detail is null or no picture still points at a
        // content: or file: source.
        if (detail == null || !(detail.contains("src=content:") || detail.contains("src=file:"))) {
            return;
        }
        Intent intent = new Intent(getActivityWrapper(), FilePersistIntentService.class);
        intent.putExtra("notes_id", saved.getId());
        startServiceForResult(intent, new NotesResultReceiver.ResultListener() {
            @Override
            public void onResult(int resultCode, Bundle resultData) {
                if (listView != null && resultData != null) {
                    listView.updateImageSources(resultData);
                    // Re-read after the list took the new sources, so that rewrite alone does not
                    // count as an unsaved change.
                    savedContent = listView.getContentWithEscapedImages();
                }
            }
        });
    }

    /**
     * Starts the service with a receiver that hands its answer to the listener on the main thread.
     */
    private void startServiceForResult(Intent intent, NotesResultReceiver.ResultListener listener) {
        // A Handler on the main looper makes the listener run on the UI thread, where it touches
        // views.
        NotesResultReceiver receiver = new NotesResultReceiver(new Handler(Looper.getMainLooper()));
        receiver.setListener(listener);
        // The receiver travels in the intent under its class's simple name, so the service must
        // read that same key.
        intent.putExtra(NotesResultReceiver.class.getSimpleName(), receiver);
        getActivityWrapper().startService(intent);
    }

    /**
     * Back: saves, then closes the editor.
     */
    public void onBackPressed() {
        // The method itself only saves.
        saveNote();
    }

    private void moveToRecycleBin() {
        // Saves first so the latest edits stay with the note; a note whose id is still -1 only
        // closes.
        saveNote();
        if (note != null && note.getId() != -1) {
            NoteDatabaseOps.moveToRecycleBin(note.getId());
        }
        finishWithResult();
    }

    /**
     * Closes the editor with RESULT_OK and the note id under Notes_Id_Stash, so the list can
     * animate the row away.
     */
    private void finishWithResult() {
        Activity activity = getActivityWrapper();
        Intent data = new Intent();
        // -1 when no note was loaded.
        data.putExtra("Notes_Id_Stash", note != null ? note.getId() : -1L);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    /**
     * Takes the note out of the recycle bin, back into its folder.
     */
    public void restoreFromRecycleBin() {
        if (note == null) {
            return;
        }
        // 0 takes the note out of the bin, since isInRecycleBin tests for 1.
        note.setStashed(0);
        // A new note keeps this change in memory only.
        if (note.getId() != -1) {
            persister.persistNotes(note, null);
        }
    }

    /**
     * The folder picked in the popup; FolderActionHandler has already moved a saved note.
     */
    public void moveNoteToFolder(long folderId) {
        moveToFolder(folderId);
    }

    /**
     * The note takes the folder; an unsaved new note takes it at its first save.
     */
    public void moveToFolder(long folderId) {
        if (note != null) {
            // This changes the folder only in memory; it reaches storage with the next persist of
            // this note.
            note.setNotesFolderId(folderId);
        }
    }

    public Uri[] getPendingUris() {
        // The elements are cast one by one because the array itself is a Parcelable[], and casting
        // it to Uri[] would throw ClassCastException.
        Parcelable[] parcels = getArguments().getParcelableArray(ARG_PENDING_URIS);
        if (parcels == null) {
            return null;
        }
        Uri[] uris = new Uri[parcels.length];
        for (int i = 0; i < parcels.length; i++) {
            uris[i] = (Uri) parcels[i];
        }
        return uris;
    }

    public KeyboardRelativeLayout getRootLayout() {
        return rootLayout;
    }

    public View getFolderMoveView() {
        return folderMoveView;
    }

    @Override
    public NotesData getNotesData() {
        return note;
    }

    @Override
    public String getShareText() {
        // Image tags are removed, so the shared text carries only the words.
        return NoteUtil.stripImageTags(listView.getContentWithEscapedImages());
    }

    // ===== editor callbacks =====

    @Override
    public void onContentExceed() {
        Toast.makeText(getActivityWrapper(), R.string.detail_content_exceed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEditLineClick(MixedNoteLineEditView view) {
        editOnTap();
    }

    @Override
    public void onEditViewClick(View view) {
        editOnTap();
    }

    private void editOnTap() {
        // A tap enters edit mode only from preview, and never for a note in the recycle bin.
        if (!isInRecycleBin() && getCurrentNoteState() == NotesStateMachine.STATES.DetailState) {
            changeState(NotesStateMachine.STATES.CreateOrEditState);
        }
    }

    // ===== what the activity's permission results drive =====

    /**
     * Contacts (code 3): with the permission the phone link's popup looks the number up;
     * without it the popup shows without the lookup.
     */
    public void onContactsPermissionResult(boolean granted) {
        listView.showPhonePopups(granted);
    }

    /**
     * Phone (code 4): the pending call of the phone link's popup dials only with the permission.
     */
    public void onPhonePermissionResult(boolean granted) {
        listView.finishPendingCall(granted);
    }

    /**
     * Calendar (code 1) held: pick the reminder's date, then its time; the note keeps it (a saved
     * note at once, a new one at its first save).
     */
    public void onCalendarPermissionGranted() {
        final Calendar calendar = Calendar.getInstance();
        // The pickers start at the existing reminder when it lies in the future, and at the
        // current time otherwise.
        if (note != null && note.getAlarmTime() > System.currentTimeMillis()) {
            calendar.setTimeInMillis(note.getAlarmTime());
        }
        new DatePickerDialog(getActivityWrapper(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // set(year, month, day) leaves the hour and minute as they were, so the time
                // picker below starts from them.
                calendar.set(year, month, dayOfMonth);
                // The final true argument shows the time picker in 24-hour form.
                new TimePickerDialog(getActivityWrapper(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        // Seconds and milliseconds are cleared so the reminder falls on the whole
                        // minute; e.g. picking 9:30 gives 09:30:00.000.
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        setAlarmTime(calendar.getTimeInMillis());
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * A reminder moved or removed in the calendar shows in the note: the calendar service re-reads
     * the event's time (action 1) and answers with it.
     */
    private void refreshReminder(final NotesData loaded) {
        Intent intent = new Intent(getActivityWrapper(), CalendarIntentService.class);
        intent.putExtra("CalendarServiceAction", 1);
        intent.putExtra("AlarmTime", loaded.getAlarmTime());
        intent.putExtra("CalendarEventId", loaded.getCalendarEventId());
        intent.putExtra("CalendarNotesId", loaded.getId());
        startServiceForResult(intent, new NotesResultReceiver.ResultListener() {
            @Override
            public void onResult(int resultCode, Bundle resultData) {
                // The header changes only when setCalendarAndAlarm returns true for the event id
                // and DT_START that the service sent.
                if (listView != null && note != null && resultData != null
                        && note.setCalendarAndAlarm(resultData.getLong("CalendarEventId"), resultData.getLong("DT_START"))) {
                    alarmView.setAlarmTime(note.getAlarmTime());
                }
            }
        });
    }

    private void setAlarmTime(long time) {
        if (note == null) {
            return;
        }
        note.setAlarmTime(time);
        alarmView.setAlarmTime(time);
        if (note.getId() != -1) {
            persister.persistNotes(note, null);
        }
    }

    /**
     * Storage (code 0) held: the shared text files are read into the new note once; after that
     * the picture button picks a picture.
     */
    public void onStoragePermissionGranted() {
        if (!sharedTextLoaded && getPendingUris() != null) {
            loadSharedText();
        } else {
            pickImage();
        }
    }

    private void loadSharedText() {
        // Set before loading starts, so a second grant cannot begin a second read.
        sharedTextLoaded = true;
        TextFileLoader loader = new TextFileLoader(this);
        loader.setListener(new TextFileLoader.TextLoadCallback() {
            @Override
            public void onTextLoaded(CharSequence text) {
                if (listView != null && !TextUtils.isEmpty(text)) {
                    // Replaces the list's content with the file text; empty text leaves the blank
                    // note as it is.
                    listView.setContent(text.toString(), true);
                }
            }

            @Override
            public void onProgress(Object noReadableText) {
                // true: none of the shared files is readable text.
                if (Boolean.TRUE.equals(noReadableText)) {
                    Toast.makeText(getActivityWrapper(), R.string.detail_share_no_text, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String msg) {
                DebugLog.error(msg);
            }
        });
        loader.startLoading();
    }

    /**
     * The picture button in edit mode: pick a picture (storage, code 0) or take a photo (camera,
     * code 2), in the order of R.array.menu_insert_picture.
     */
    private void choosePictureSource() {
        final NotesEditActivity activity = (NotesEditActivity) getActivityWrapper();
        RunnableListDialog dialog = new RunnableListDialog(activity);
        // The runnables pair with the array's items by position, so both must keep the same order.
        dialog.setTitleAndItemsRes(R.string.menu_title_options, R.array.menu_insert_picture, Arrays.<Runnable>asList(
                new Runnable() {
                    @Override
                    public void run() {
                        PermissionHelper.ensureStoragePermissions(activity);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        PermissionHelper.ensureCameraPermissions(activity);
                    }
                }));
        dialog.show();
    }

    /**
     * Storage (code 0) held: pick a picture to insert at the caret.
     */
    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            // A failure to start, such as no app handling the intent, is only logged.
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Camera (code 2) held: take a photo into the cache, inserted at the caret.
     */
    public void takePhoto() {
        Uri output = CacheManager.createImageFile();
        // Without an output file no photo is taken.
        if (output == null) {
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // Lets the camera app write the photo to the output uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results change nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_TEMPLATE) {
            // The chooser has made it the active template and stored it on a saved note.
            if (note != null && data != null) {
                note.setTemplate(data.getStringExtra(TemplateChooserActivity.EXTRA_TEMPLATE_PATH));
                // Redraws the rows with the template the chooser returned.
                listView.refreshItems();
            }
            return;
        }
        Uri uri = null;
        if (requestCode == REQUEST_PICK_IMAGE && data != null) {
            uri = data.getData();
        } else if (requestCode == REQUEST_TAKE_PHOTO) {
            // The photo's uri comes from CacheManager.lastImageUri, not from data.
            uri = CacheManager.lastImageUri;
        }
        if (uri != null) {
            // The picture is loaded synchronously and inserted with its uri string as its source.
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(uri.toString());
            listView.insertImage(bitmap, uri.toString(), -1);
        }
    }
}
