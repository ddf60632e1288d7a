/*
 * Runs the folder picker on the note detail screen: a dropdown list of folders under the folder
 * label, a dialog for naming a new folder, and an alert when creation fails. It implements
 * FolderMoveView, so the FolderActionHandler it builds reports title changes, selection and
 * failures back to it. attach() must run first, because it creates the popup, stores the fragment
 * and sets the anchor's click handler. selectedFolderId is written only by updateTitle. The list
 * uses it to mark the current folder and to treat a tap on that folder as a plain close.
 */
package org.priroto.snowflake.notes.folder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dalrira.android.app.QKAlertDialog;
import com.dalrira.android.memo.R;

import java.util.ArrayList;

import org.priroto.snowflake.notes.DetailFragment;
import org.priroto.snowflake.notes.data.FolderChangeObserver;
import org.priroto.snowflake.notes.data.NotesData;
import org.priroto.snowflake.notes.data.NotesProvider;
import org.priroto.snowflake.notes.template.manager.TemplateManager;
import org.priroto.snowflake.notes.util.AppPrefs;
import org.priroto.snowflake.notes.util.NoteUtil;
import org.priroto.snowflake.notes.util.ViewUtils;
import org.priroto.snowflake.notes.widget.KeyboardRelativeLayout;
import org.priroto.snowflake.notes.widget.popup.EditTextDialogBuilder;

public class FolderMoveController implements FolderMoveView {

    // ===== 依赖 =====
    private Activity activity;
    private DetailFragment detailFragment;
    /**
     * A separate FolderQueryHandler instance from the one FolderActionHandler builds; this one
     * only lists and counts folders.
     */
    private FolderQueryHandler folderLoader;
    private FolderActions folderActions;
    /**
     * The same instance is passed to registerObserver and unregisterObserver, so the two calls
     * must be paired on one controller.
     */
    private FolderChangeObserver folderObserver;
    // ===== View =====
    private FolderPopupWindow folderPopup;
    // ===== 状态 =====
    private long selectedFolderId = -1;
    /**
     * Set when the label is tapped while the keyboard must first be hidden; the keyboard-hidden
     * listener then opens the popup and clears the flag.
     */
    private boolean pendingMove = false;

    /**
     * The popup and detailFragment only exist after attach(), so attach must run before any other
     * call.
     */
    public FolderMoveController(Activity activity) {
        this.activity = activity;
        folderLoader = new FolderQueryHandler();
        folderActions = new FolderActionHandler(this);
        folderObserver = new FolderChangeObserver();
    }

    private void loadFolders(final boolean resetPosition) {
        folderLoader.queryAllFolders(new FolderQueryHandler.FolderListCallback() {
            @Override
            public void onFoldersLoaded(ArrayList<FolderBean> folders) {
                // Preset folders are dropped here, so the list shows only user folders.
                FolderBean.removePresetFolders(folders);
                folderPopup.setFolders(folders, selectedFolderId);
                // 恢复列表滚动位置到顶部
                if (resetPosition) {
                    // Only a true argument scrolls to the top; showPopup passes false, so the list
                    // keeps its previous scroll position.
                    folderPopup.scrollToTop();
                }
            }
        });
    }

    private void initPopup() {
        folderPopup = new FolderPopupWindow(activity);
        folderPopup.setCreateListener(new FolderPopupWindow.OnCreateClickListener() {
            @Override
            public void onCreateClick(boolean fromMenuItem, View v) {
                dismissPopup();

                // The dialog opens only from the count callback, so it waits until the count query
                // answers.
                folderLoader.countFolders(new FolderQueryHandler.CountCallback() {
                    @Override
                    public void onCountLoaded(int count) {
                        showCreateDialog(detailFragment.getNotesData());
                    }
                });
            }
        });
        folderPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are FolderBean objects supplied by the adapter set in FolderPopupWindow.
                FolderBean folder = (FolderBean) parent.getItemAtPosition(position);
                // 如果文件夹没变，则直接关闭文件夹面板
                if (folder.getId() == selectedFolderId) {
                    dismissPopup();
                } else {
                    // 否则，移动文件夹
                    folderActions.moveNote(detailFragment.getNotesData().getId(), folder);
                    // 由回收站移动文件夹给恢复
                    if (detailFragment != null && NoteUtil.isRecycleBinFolder()) {
                        // Runs after moveNote has stored the new folder id, and only while the
                        // recycle bin folder is current.
                        detailFragment.restoreFromRecycleBin();
                    }
                    if (detailFragment != null) {
                        detailFragment.moveNoteToFolder(folder.getId());
                    }
                    dismissPopup();
                }
            }
        });
    }

    /**
     * On small screens at most 2 rows fit, otherwise 5. Below that limit the height is the top and
     * bottom item heights plus one row per folder. At or above it the height is (limit + 1) rows
     * with no top or bottom item. For example, on a small screen 1 folder gives top + bottom + 1
     * row, while 3 folders give 3 rows. The content view's vertical padding is then added.
     */
    private void adjustPopupHeight() {
        Resources res = activity.getResources();
        int folderCount = countFolders();
        int topItemHeight = res.getDimensionPixelSize(R.dimen.folder_popup_window_height_top_detail);
        int rowHeight = res.getDimensionPixelSize(R.dimen.folder_popup_window_height_center);
        int bottomItemHeight = res.getDimensionPixelSize(R.dimen.folder_popup_window_height_bottom);
        int fixedHeight = topItemHeight + bottomItemHeight;
        int height;
        int maxLines = ViewUtils.isSmallScreen(activity) ? 2 : 5;
        if (folderCount < maxLines) {
            height = fixedHeight + rowHeight * folderCount;
        } else {
            height = (maxLines + 1) * rowHeight;
        }

        View popupContent = folderPopup.getContentView();
        // Padding is added in both branches, so the rows themselves get the full computed height.
        int paddingHeight = popupContent.getPaddingBottom() + popupContent.getPaddingTop();
        height += paddingHeight;
        folderPopup.setHeight(height);
    }

    /**
     * 统计文件夹数量
     */
    private int countFolders() {
        // Runs a synchronous query on the calling thread and counts rows that are neither deleted
        // nor preset. It returns 0 when the cursor is null or the query throws.
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = activity.getContentResolver()
                    .query(NotesProvider.folderUri, new String[]{"_id"},
                            "deleted != ? AND preset != ?", new String[]{"1", "1"}, null);
            if (cursor != null) count += cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return count;
    }

    /**
     * Registered on the application context's resolver, so the observer does not depend on this
     * activity's resolver.
     */
    public void registerObserver() {
        activity.getApplicationContext().getContentResolver().registerContentObserver(
                NotesProvider.folderCountChangeUri, false, folderObserver);
    }

    /**
     * Both moves the fragment to the folder and saves it as the last folder selection in AppPrefs.
     */
    @Override
    public void onFolderSelected(long folderId) {
        detailFragment.moveToFolder(folderId);
        AppPrefs.setLastFolderSelection(folderId);
    }

    /**
     * The height is set before showing because it is computed from the folder count. The list is
     * loaded after the popup appears, so rows fill in when the query reports.
     */
    public void showPopup(View anchorView) {
        NoteUtil.hideKeyboard(activity.getCurrentFocus());
        adjustPopupHeight();
        folderPopup.showBelow(anchorView);
        loadFolders(false);
    }

    @Override
    public void updateTitle(String folderName, long folderId) {
        Context context = activity.getApplicationContext();
        // Ids 0, 1 and 4 show the generic select label, 2 the star folder name, and 3 the recycle
        // bin name with the label made unclickable. Other ids show folderName. Every id but 3
        // gives the label back its colour and its click.
        selectedFolderId = folderId;
        // 更新detail页移动标签
        String title = folderName;
        // The label view lives inside the anchor returned by the detail fragment, so this requires
        // attach() to have run.
        final TextView titleView = (TextView) getAnchorView().findViewById(R.id.textview_folder_move);
        // Colour and clickability are reset on every call, so leaving the recycle bin restores a
        // normal, clickable label.
        titleView.setTextColor(TemplateManager.getInstance().getColor(
                R.color.detail_note_header_folder__textview_folder_move__text_color));
        titleView.setClickable(true);
        switch ((int) folderId) {
            case FolderBean.FOLDER_PRESET_ID_UNCLASSIFIED:
            case FolderBean.FOLDER_PRESET_ID_ALL_NOTES:
            case FolderBean.FOLDER_PRESET_ID_REMIND:
                title = context.getString(R.string.folder_select);
                break;
            case FolderBean.FOLDER_PRESET_ID_RECYCLE:
                // 回收站移动标签，“Recycle bin”不可点击
                titleView.setTextColor(context.getResources().getColor(R.color.recycle_detail_folder_name));
                titleView.setClickable(false);
                title = context.getString(R.string.folder_recycle_bin);
                break;
            case FolderBean.FOLDER_PRESET_ID_STAR:
                title = context.getString(R.string.folder_star);
                break;
            default:
                break;
        }
        // An empty folderName on a non-preset id leaves the previous text in place.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }

    /**
     * Must run before showPopup or getAnchorView, since both use detailFragment and the popup.
     */
    public void attach(DetailFragment fragment) {
        // The popup is created before anything else, because the listeners below and later
        // showPopup calls assume it exists.
        initPopup();

        // Must be stored before getAnchorView() is used below, because it reads the fragment.
        detailFragment = fragment;

        fragment.getRootLayout().addKeyboardListener(new KeyboardRelativeLayout.OnKeyboardStateListener() {

            @Override
            public void onKeyboardShown(int keyboardHeight, int screenHeight) {
                // do nothing
            }

            @Override
            public void onKeyboardHidden() {
                if (pendingMove) {
                    showPopup(getAnchorView());
                    pendingMove = false;
                }
            }
        });

        getAnchorView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Small screens are always treated as state 1. States 1 and 2 open the popup at
                // once. Any other state hides the keyboard and defers the popup until
                // onKeyboardHidden fires.
                final int keyboardState = ViewUtils.isSmallScreen(activity) ?
                        1 :
                        detailFragment.getRootLayout().getKeyBoardState();

                if (keyboardState == 2
                        || keyboardState == 1) {
                    showPopup(v);
                } else {
                    pendingMove = true;
                    NoteUtil.hideKeyboard(activity.getCurrentFocus());
                }
            }
        });
    }

    // 文件夹名输入框
    public void showCreateDialog(final NotesData note) {
        // The list is closed first so the dialog never shows on top of the popup.
        dismissPopup();
        final View content = activity.findViewById(android.R.id.content);
        final EditTextDialogBuilder dialogBuilder = new EditTextDialogBuilder(activity);
        dialogBuilder.setTitle(R.string.folder_create);
        dialogBuilder.getEditText().setText(R.string.folder_create);
        // 文件夹名默认为“新建文件夹”并选中全部文本
        dialogBuilder.getEditText().setSelection(dialogBuilder.getEditText().length());
        dialogBuilder.getEditText().selectAll();
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NoteUtil.hideKeyboardDelayed(content);
            }
        });
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // 先收起输入法
                NoteUtil.hideKeyboardDelayed(content);

                // Trimmed here and cleaned again in createFolder, which also rejects a name that
                // ends up empty.
                final String name = dialogBuilder.getEditText().getText()
                        .toString().trim();
                folderActions.createFolder(note, name);
            }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                NoteUtil.hideKeyboardDelayed(content);
            }
        });
        dialogBuilder.create().show();
        // The keyboard is requested only after show(), so the EditText is on screen when it opens.
        ViewUtils.showKeyboardDelayed(dialogBuilder.getEditText());
    }

    /**
     * Choosing OK reopens the name dialog for the same note, except when the message is
     * create_notes_fail_too_many, where retrying would fail again.
     */
    @Override
    public void onCreateFailed(final NotesData note, final int messageRes) {
        // Alert dialog for folder failure
        final QKAlertDialog.Builder builder = new QKAlertDialog.Builder(activity);
        builder.setTitle(R.string.folder_create_failed);
        builder.setMessage(messageRes);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 创建便签记录达到上限时，不再提示创建文件夹
                if (messageRes != R.string.create_notes_fail_too_many) {
                    showCreateDialog(note);
                }
            }
        });
        builder.create().show();
    }

    public void unregisterObserver() {
        activity.getApplicationContext().getContentResolver()
                .unregisterContentObserver(folderObserver);
    }

    /**
     * Behaves exactly like updateTitle; FolderActionHandler calls it for notes that are not yet
     * stored.
     */
    @Override
    public void refreshTitle(String folderName, long folderId) {
        updateTitle(folderName, folderId);
    }

    public FolderQueryHandler getFolderLoader() {
        return folderLoader;
    }

    /**
     * 关闭并重新显示popup列表
     */
    public void dismissAndRefresh() {
        // Does nothing when the popup is hidden. Otherwise it reopens through showPopup, which
        // recomputes the height and reloads the folders.
        if (folderPopup != null && folderPopup.isShowing()) {
            folderPopup.dismiss();
            showPopup(getAnchorView());
        }
    }

    /**
     * 关闭popup列表
     */
    public void dismissPopup() {
        if (folderPopup != null && folderPopup.isShowing()) {
            folderPopup.dismiss();
        }
    }

    /**
     * Reads the fragment stored by attach(), so calling this earlier fails.
     */
    public View getAnchorView() {
        return detailFragment.getFolderMoveView();
    }

}
