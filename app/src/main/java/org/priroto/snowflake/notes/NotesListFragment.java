/*
 * Shows the note list for the current folder or for a search, and drives batch selection and
 * deletion. NoteQueryHelper runs folder or keyword queries and returns cursors through onResult,
 * which hands them to applyCursor to swap into the NotesListView. The adapter callback and the
 * search TextWatcher both re-issue queries, choosing a keyword search when the box has text. A
 * long press enters batch mode, shows the delete bar and makes taps toggle selection; confirming
 * the delete dialog stashes the selected notes. When the edit screen returns a stashed note id,
 * the next result is held back until that row's removal animation ends.
 */
package org.priroto.snowflake.notes;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.android.app.QKAlertDialog;
import com.dalrira.android.memo.R;

import java.util.Arrays;
import java.util.HashSet;

import org.priroto.snowflake.notes.data.NoteDatabaseOps;
import org.priroto.snowflake.notes.data.NoteQueryHelper;
import org.priroto.snowflake.notes.data.NotesData;
import org.priroto.snowflake.notes.data.NotesProvider;
import org.priroto.snowflake.notes.folder.FolderBean;
import org.priroto.snowflake.notes.ui.NotesEditActivity;
import org.priroto.snowflake.notes.ui.NotesMainActivity;
import org.priroto.snowflake.notes.ui.widget.NotesListAdapter;
import org.priroto.snowflake.notes.ui.widget.NotesListView;
import org.priroto.snowflake.notes.util.DebugLog;
import org.priroto.snowflake.notes.util.NoteUtil;
import org.priroto.snowflake.notes.util.ViewUtils;
import org.priroto.snowflake.notes.widget.ListNotesItemLayout;

public class NotesListFragment extends SavedStateFragment implements NoteQueryHelper.ResultCallback {

    /**
     * The arguments bundle is left empty; no state is passed in.
     */
    public static NotesListFragment newInstance() {
        NotesListFragment fragment = new NotesListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private NoteQueryHelper queryHelper;
    private NotesListAdapter adapter;
    /**
     * Set in onCreateView; handleBackPressed also looks it up if it is still null while a view
     * exists.
     */
    private NotesListView listView;
    /**
     * Null until the toolbar search stub inflates. Uses outside that inflate callback are guarded
     * by a null check or by hasSearchText.
     */
    private EditText searchEdit;
    private View searchClear;
    /**
     * Cast from getActivityWrapper in onCreate, so the host must be a NotesMainActivity.
     */
    private NotesMainActivity mainActivity;

    /**
     * The empty-text stub is inflated at once in initBottomBar; the bottom-bar stub inflates only
     * when a long press first makes it visible.
     */
    private ViewStub emptyTextStub;
    private ViewStub bottomBarStub;

    /**
     * Null until the bottom-bar stub inflates.
     */
    private View bottomBar;

    private QKAlertDialog deleteDialog;
    private CursorListener cursorListener;
    private ReadyListener readyListener;

    /**
     * When the adapter reports that its content changed, re-runs the query the list is showing. A
     * trimmed, non-empty search box gives a keyword search; otherwise the current folder is
     * queried.
     */
    private final NotesListAdapter.AdapterCallback queryListener = new NotesListAdapter.AdapterCallback() {
        @Override
        public void onAdapterContentChanged(NotesListAdapter adapter) {
            String keywords = null;
            if (searchEdit != null) {
                keywords = searchEdit.getText().toString().trim();
            }
            if (TextUtils.isEmpty(keywords)) {
                queryHelper.queryFolder(NoteUtil.getCurrentFolderId());
            } else {
                queryHelper.search(keywords);
            }
        }
    };

    private final NotesListAdapter.DataChangeListener dataChangeListener = new NotesListAdapter.DataChangeListener() {
        @Override
        public void onDataChanged(Cursor cursor, HashSet<Long> selectedIds) {
            // The toolbar count is updated only in batch mode.
            if (!(getActivityWrapper() == null)) {
                if (listView.isInBatchMode()) {
                    mainActivity.setToolbarCount(cursor.getCount(), selectedIds.size());
                }
            }

            // The delete bar shows whenever at least one note is selected. The empty text shows
            // only when the cursor has no rows.
            ViewUtils.setVisible(bottomBar, selectedIds != null && selectedIds.size() > 0);
            emptyTextStub.setVisibility(cursor.getCount() > 0 ? View.GONE : View.VISIBLE);
        }
    };

    /**
     * Time of the last accepted openNoteWithTemplate call, used to drop taps that come within one
     * second of it.
     */
    private long lastClickTime = 0;
    /**
     * Bound to the looper of the thread that constructs the fragment. Used to return from the
     * delete job and to defer work.
     */
    private final Handler handler = new Handler();

    // note that has just stashed
    private long pendingNoteId = -1;

    /**
     * Puts a query result on screen. An empty result in one of the preset folders, with no search
     * text, switches to All Notes and closes the unused cursor. Otherwise, if the fragment is
     * attached, the cursor goes to the list along with the search text.
     */
    private void applyCursor(int token, Cursor cursor) {
        try {
            if (cursor == null) {
                DebugLog.error("ListFragment, token:" + token + " cursor is null");
                // Returning here skips the pendingNoteId reset, but the finally block still calls
                // cursorListener, with null.
                return;
            }

            if (isSpecialFolder() && cursor.getCount() == 0 && isSearchEmpty()) {
                openAllNotes();
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            } else if (isAdded()) {
                String keywords = null;
                // Keywords are passed whenever the box is focused, even if it is empty, so an
                // empty string can be passed rather than null.
                if (hasSearchText()) {
                    keywords = searchEdit.getText().toString();
                }
                listView.swapCursorWithKeyword(cursor, keywords);
            }
            // Clears the pending stashed note so later results are shown without the removal
            // animation.
            pendingNoteId = -1;
        } finally {
            // Runs for every result, so the listener can receive a null cursor or one already
            // closed in the special-folder branch.
            if (cursorListener != null) {
                cursorListener.onCursorReady(cursor);
            }
        }
    }

    /**
     * Sets up the delete bar's inflate listener and inflates the empty-text stub at once. The
     * bar's views exist only after the first setVisibility(VISIBLE) on bottomBarStub.
     */
    private void initBottomBar(View view) {
        bottomBarStub = (ViewStub) view.findViewById(R.id.viewstub_bottom_bar);
        bottomBarStub.setOnInflateListener(new ViewStub.OnInflateListener() {
            @Override
            public void onInflate(ViewStub stub, View inflated) {
                bottomBar = inflated.findViewById(R.id.bottom_bar_linearlayout);
                ImageView deleteIcon = (ImageView) inflated.findViewById(R.id.bottom_bar_imageview);
                deleteIcon.setImageResource(R.drawable.ic_delete);
                bottomBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // do delete
                        confirmDeleteSelected();
                    }
                });
                TextView message = (TextView) inflated.findViewById(R.id.bottom_bar_textview);
                message.setText(R.string.delete);
            }
        });

        emptyTextStub = (ViewStub) view.findViewById(R.id.viewstub_empty_text);
        // Calling setVisibility on an uninflated ViewStub inflates it, so the empty text exists
        // from the start and dataChangeListener only toggles it.
        emptyTextStub.setVisibility(View.VISIBLE);
    }

    /**
     * Callers reach this only when searchEdit exists. Setting empty text fires searchWatcher,
     * which re-queries the current folder.
     */
    private void clearSearch() {
        searchEdit.setText("");
        searchEdit.clearFocus();
        hideKeyboard();
        mainActivity.showTitleBar();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
    }

    private boolean hasSearchText() {
        // True while the box is focused even if it is empty. Merely entering search therefore
        // counts for back handling and for the text sent to the edit screen.
        return searchEdit != null && (searchEdit.isFocused() || !TextUtils.isEmpty(searchEdit.getText()));
    }

    private boolean isSearchEmpty() {
        // Unlike hasSearchText, focus is ignored and only the text matters.
        return searchEdit == null || TextUtils.isEmpty(searchEdit.getText().toString());
    }

    /**
     * The four preset folders that applyCursor leaves for All Notes when they are empty and no
     * search is typed.
     */
    private boolean isSpecialFolder() {
        long folderId = NoteUtil.getCurrentFolderId();
        return folderId == FolderBean.FOLDER_PRESET_ID_REMIND || folderId == FolderBean.FOLDER_PRESET_ID_RECYCLE
                || folderId == FolderBean.FOLDER_PRESET_ID_STAR || folderId == FolderBean.FOLDER_PRESET_ID_UNCLASSIFIED;
    }

    private void hideKeyboardOnScroll() {
        InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(listView.getWindowToken(), 0);
    }

    /**
     * Does nothing without a selection. Otherwise it shows a centred confirm dialog whose Delete
     * button stashes the selected notes.
     */
    private void confirmDeleteSelected() {
        final HashSet<Long> selectedIds = listView.getSelectedIds();

        if (selectedIds != null && selectedIds.size() > 0) {
            View messageView = LayoutInflater.from(getActivityWrapper()).inflate(R.layout.alertdialog_messageview, null);
            TextView message = (TextView) messageView.findViewById(R.id.textview_alert_message);
            message.setText(R.string.delete_dialog_confirm);

            deleteDialog = new QKAlertDialog.Builder(getActivityWrapper())
                    .setView(messageView)
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NoteDatabaseOps.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mainActivity != null) {

                                        // Deleting marks notes as stashed and clears their
                                        // favourite flag instead of removing rows.
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("stashed", 1);
                                        contentValues.put("favorite", 0);

                                        // The id set becomes an SQL list through Arrays.toString:
                                        // ids 3 and 7 give "[3, 7]", then "(3, 7)", so the where
                                        // clause reads _id IN (3, 7). The set's iteration order
                                        // does not affect the result.
                                        mainActivity.getContentResolver().update(NotesProvider.notesUri, contentValues, "_id"
                                                + " IN " + Arrays.toString(selectedIds.toArray()).replace("[", "(").replace("]", ")"), null);

                                        try {
                                            // The back press is posted to the fragment's handler
                                            // rather than run inside the posted job, and it is
                                            // skipped if the activity is already finishing.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!mainActivity.isFinishing()) {
                                                        mainActivity.onBackPressed();
                                                    }
                                                }
                                            });
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            deleteDialog.setType(QKAlertDialog.TYPE_CENTER);
            deleteDialog.show();
        }
    }

    /**
     * Applies the cursor at once unless a stashed note is pending. If one is, the note's visible
     * row is hidden after 200 ms, and after another 200 ms listView animates its removal; the
     * cursor is applied only when that animation ends. If the row is not on screen, the cursor is
     * applied right after the first delay.
     */
    @Override
    public void onResult(final int token, final Cursor cursor) {
        if (pendingNoteId == -1) {
            applyCursor(token, cursor);
        } else {
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final Pair<View, Integer> pair = findNoteItemView(pendingNoteId);
                    if (pair != null) {
                        pair.first.setVisibility(View.INVISIBLE);
                        listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listView.animateRemoval(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        applyCursor(token, cursor);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                }, pair.first, pair.second);
                            }
                        }, 200);
                    } else {
                        applyCursor(token, cursor);
                    }
                }
            }, 200);
        }
    }

    /**
     * Checks only the rows currently attached as children of the list. The returned index is the
     * child index among visible rows, not the adapter position, and null means the note is not on
     * screen.
     */
    private Pair<View, Integer> findNoteItemView(long notesId) {
        int visibleItemCount = listView.getChildCount();
        for (int i = 0; i < visibleItemCount; i++) {
            View child = listView.getChildAt(i);
            ListNotesItemLayout itemLayout = (ListNotesItemLayout) child.findViewById(R.id.list_item);
            if (itemLayout != null && itemLayout.getNotesData() != null && itemLayout.getNotesData().getId() == notesId) {
                return new Pair<>(child, i);
            }
        }
        return null;
    }

    public void openNote(long id) {
        openNoteWithTemplate(id, null);
    }

    /**
     * Taps within 1000 ms of the last accepted one are dropped. For example, after a call accepted
     * at 5000 ms, a call at 5600 ms returns early and one at 6000 ms opens. The time is updated
     * only on an accepted call.
     */
    public void openNoteWithTemplate(long id, String templateName) {
        long currentClickTime = SystemClock.elapsedRealtime();
        if (currentClickTime - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        hideKeyboard();

        Intent intent = new Intent(mainActivity, NotesEditActivity.class);
        intent.putExtra("notes_id", id);
        intent.putExtra("template_resource_path", templateName);
        // The edit screen gets the current search text, or an empty string when no search is
        // active.
        intent.putExtra("search_words", hasSearchText() ? searchEdit.getEditableText().toString() : "");
        // Request code 1 is the one onActivityResult reads the stashed note id for.
        startActivityForResult(intent, 1);
    }

    /**
     * Swaps in a cursor supplied from outside using listView's animated swap, bypassing
     * applyCursor and cursorListener.
     */
    public void setListCursor(Cursor cursor) {
        listView.swapCursorAnimated(cursor);
    }

    /**
     * The search and batch toolbar listeners attach only when their stubs inflate, so this must
     * run before those stubs are inflated for the listeners to take effect.
     */
    public void initSearchBar(View topView) {
        ViewStub searchStub = (ViewStub) topView.findViewById(R.id.viewstub_toolbar_search_layout);
        searchStub.setOnInflateListener(new ViewStub.OnInflateListener() {
            @Override
            public void onInflate(ViewStub stub, View inflated) {
                searchEdit = (EditText) inflated.findViewById(R.id.edittext_search);
                searchEdit.addTextChangedListener(searchWatcher);
                searchEdit.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        searchEdit.requestFocus();
                        return false;
                    }
                });

                searchEdit.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // A touch on the box moves the list back to its first row and gives focus
                        // to the list. Returning false lets the EditText still handle the touch.
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            listView.setSelection(0);
                            listView.requestFocus();
                        }
                        return false;
                    }
                });

                View searchCancel = inflated.findViewById(R.id.text_search_cancel);
                searchCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearSearch();
                    }
                });
                searchClear = inflated.findViewById(R.id.search_clear);
                // Widens the clear button's hit area through ViewUtils, using the value 100.
                ViewUtils.enlargeTouchArea(searchClear, 100);
                searchClear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Emptying the text makes searchWatcher show the folder again, while focus
                        // and the keyboard stay for a new search.
                        searchEdit.setText("");
                        searchEdit.requestFocus();
                        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });
        ViewStub batchStub = (ViewStub) topView.findViewById(R.id.viewstub_toolbar_batch_layout);
        batchStub.setOnInflateListener(new ViewStub.OnInflateListener() {
            @Override
            public void onInflate(ViewStub stub, View inflated) {
                // Once the batch toolbar inflates, its action selects every item in the list.
                mainActivity.setBatchListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listView.selectAllItems();
                    }
                });
            }
        });
    }

    public void setCursorListener(CursorListener listener) {
        cursorListener = listener;
    }

    public void setReadyListener(ReadyListener listener) {
        readyListener = listener;
    }

    public void scrollToTop() {
        // Skipped when the fragment is hidden or has no view, because listView may be null before
        // onCreateView.
        if (isVisible() && getView() != null) {
            listView.smoothScrollToPosition(0);
        }
    }

    /**
     * The title is updated before the query, so both the toolbar and the list move to All Notes.
     */
    public void openAllNotes() {
        mainActivity.updateFolderTitle(FolderBean.FOLDER_PRESET_ID_ALL_NOTES, getResources().getString(R.string.folder_all_notes));
        queryHelper.queryFolder(FolderBean.FOLDER_PRESET_ID_ALL_NOTES);
    }

    /**
     * Returns true when the back press is consumed, either by leaving batch mode or, failing that,
     * by clearing an active search. Returning false lets the activity handle it.
     */
    public boolean handleBackPressed() {
        if (listView == null && getView() != null) {
            listView = (NotesListView) getView().findViewById(R.id.listview_notes);
        }
        if (listView != null && listView.isInBatchMode()) {
            listView.clearSelection();
            mainActivity.exitBatchMode();
            // Undoes the long-press setup by hiding the bar and removing the bottom margin that
            // was added for it.
            bottomBarStub.setVisibility(View.GONE);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
            params.bottomMargin = 0;
            listView.setLayoutParams(params);

            // An active search bar is shown again when batch mode ends.
            if (hasSearchText()) {
                mainActivity.showSearchBar();
            }

            return true;
        } else if (hasSearchText()) {
            clearSearch();
            return true;
        }
        return false;
    }

    public void refreshList() {
        if (adapter != null) {
            // Refreshes the adapter's stored current year before the rows are redrawn.
            adapter.refreshCurrentYear();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    // The edit screen reports a stashed note id under this key. The value is -1 if
                    // the key is absent, which leaves the next result shown without animation.
                    pendingNoteId = data.getLongExtra("Notes_Id_Stash", -1);
                    if (pendingNoteId != -1) {
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);

        // The helper exists and has its callback before the first query, so the initial All Notes
        // result reaches onResult.
        queryHelper = new NoteQueryHelper();
        queryHelper.setResultCallback(this);
        mainActivity = (NotesMainActivity) getActivityWrapper();

        queryHelper.queryFolder(FolderBean.FOLDER_PRESET_ID_ALL_NOTES);

        // Runs on the handler's next pass, after the initial query was issued. It resets the
        // stored current folder to All Notes if it differs, so NoteUtil agrees with the list being
        // shown.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (NoteUtil.getCurrentFolderId() != FolderBean.FOLDER_PRESET_ID_ALL_NOTES) {
                    NoteUtil.openAllNotesFolder();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstance) {
        DebugLog.debug("ListFragment -> onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        listView = (NotesListView) rootView.findViewById(R.id.listview_notes);

        // The adapter starts with no cursor; rows appear once applyCursor swaps one in.
        adapter = new NotesListAdapter(mainActivity, null);
        adapter.setAdapterCallback(queryListener);
        adapter.setChangeListener(dataChangeListener);

        listView.setAdapter(adapter);
        listView.setScrollStateListener(new NotesListView.ScrollStateListener() {
            @Override
            public void onScrollStateChanged(int state) {
                switch (state) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        // Starting a touch scroll hides the keyboard; other scroll states are
                        // ignored.
                        hideKeyboardOnScroll();
                        break;
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListNotesItemLayout itemLayout = (ListNotesItemLayout) view.findViewById(R.id.list_item);
                if (itemLayout != null) {
                    NotesData data = itemLayout.getNotesData();
                    if (data != null) {
                        long itemId = data.getId();
                        // Outside batch mode a tap opens the note with its template. In batch mode
                        // it toggles the note's selection.
                        if (!listView.isInBatchMode()) {
                            openNoteWithTemplate(itemId, data.getTemplate());
                        } else {
                            listView.toggleSelection(itemId);
                        }
                    }
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean ret = true;
                // Only a long press outside batch mode acts. It enters batch mode, selects that
                // note, shows the delete bar and adds a bottom margin equal to the bar's height.
                if (!listView.isInBatchMode()) {
                    ListNotesItemLayout itemLayout = (ListNotesItemLayout) view.findViewById(R.id.list_item);
                    if (itemLayout != null && itemLayout.getNotesData() != null) {

                        mainActivity.enterBatchMode();

                        long itemId = itemLayout.getNotesData().getId();
                        listView.toggleSelection(itemId);

                        // The first call inflates the stub, which runs the inflate listener set in
                        // initBottomBar.
                        bottomBarStub.setVisibility(View.VISIBLE);

                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
                        params.bottomMargin = getResourcesWrapper().getDimensionPixelSize(R.dimen.common_bottom_bar_height);
                        listView.setLayoutParams(params);

                        hideKeyboardOnScroll();
                    }
                } else {
                    // In batch mode the long press is not consumed.
                    ret = false;
                }
                return ret;
            }
        });
        // The list itself takes focus ahead of its rows, and then requests it.
        listView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        listView.requestFocus();
        initBottomBar(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses an open delete dialog so it does not outlive the fragment.
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        // Detaches the cursor from the list before the view hierarchy is torn down.
        listView.swapCursor(null);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hasSearchText()) {
            searchEdit.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Only a listener set before the view is created gets this call; one set later is never
        // told.
        if (readyListener != null) {
            readyListener.onReady();
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        if (searchEdit != null) {
            // disable search before super() called
            searchEdit.setFocusable(false);
        }
        super.onViewStateRestored(savedInstanceState);
        // Focus is given back 50 ms after the restore. This keeps the restore itself from leaving
        // the box focused, which hasSearchText would count as an active search.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (searchEdit != null) {
                    searchEdit.setFocusableInTouchMode(true);
                    searchEdit.setFocusable(true);
                }
            }
        }, 50);
    }

    /**
     * Every text change re-queries. Empty text hides the clear button and shows the current
     * folder; any other text shows the button and searches the untrimmed text.
     */
    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (TextUtils.isEmpty(s)) {
                searchClear.setVisibility(View.GONE);
                queryHelper.queryFolder(NoteUtil.getCurrentFolderId());
            } else {
                searchClear.setVisibility(View.VISIBLE);
                queryHelper.search(s.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Told after every applyCursor call with the cursor it received, which may be null or already
     * closed.
     */
    public interface CursorListener {
        void onCursorReady(Cursor cursor);
    }

    /**
     * Told from onViewCreated, once the fragment's view exists.
     */
    public interface ReadyListener {
        void onReady();
    }

}
