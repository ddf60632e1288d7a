/*
 * Edits a note as a vertical, drag-sortable sequence of text and image blocks, each held as a
 * NoteLineItem in a MixedNoteAdapter. setContent parses the raw string through
 * NoteContentLayoutHelper; the first call creates the adapter and drag controller, and later calls
 * only swap the adapter's items. Edits come back through textChangeListener, which writes each
 * editor's text into its item and rejects growth past a height limit and a character limit.
 * Inserting, deleting and dropping blocks change the adapter's list in place, while a
 * single-thread executor recounts the characters. Layout stretches the last row so a short note
 * fills the list, and shrinking height, taken as the soft keyboard appearing, scrolls the focused
 * line into view.
 */
package org.priroto.snowflake.notes.widget.mixed;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.dalrira.android.memo.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.priroto.snowflake.notes.NotesApplication;
import org.priroto.snowflake.notes.template.manager.TemplateManager;
import org.priroto.snowflake.notes.util.DebugLog;
import org.priroto.snowflake.notes.util.NoteUtil;
import org.priroto.snowflake.notes.util.ReflectUtils;
import org.priroto.snowflake.notes.util.TextUtil;
import org.priroto.snowflake.notes.util.ViewUtils;
import org.priroto.snowflake.notes.widget.dragsortlistview.DragSortItemView;
import org.priroto.snowflake.notes.widget.dragsortlistview.DragSortListView;
import org.priroto.snowflake.notes.widget.mixed.MixedNoteAdapter.ViewMode;

/**
 * Registers itself as recycler listener in initView, so recycled rows lose any stretched height,
 * and as drop listener once the adapter exists, so a finished drag reorders the items.
 */
public class
        DetailMixedDSLV extends DragSortListView implements AbsListView.RecyclerListener, DragSortListView.DropListener,
    MixedNoteLineEditView.PasteImageListener {
    /**
     * Bundle key for the list position (first visible position plus child index, header included)
     * of the child that had focus, written by saveFocusState and read by restoreFocusState.
     */
    public static final String LAST_FOCUS = "last_focus";
    /**
     * Bundle key for the selection end of the focused row's editor; restoreFocusState places the
     * cursor there if the text is still long enough.
     */
    public static final String LAST_SELECTION = "last_selection";
    /**
     * Key under which saveState stores the list's own onSaveInstanceState parcelable and
     * restoreState reads it back.
     */
    private static final String RESTORE_STATE_KEY = "killed_instance_state";
    private Context context;
    private View editItemTemplate;
    private View imageItemTemplate;
    private View footerView;
    /**
     * Child of the footer with a repeating tile background; hideFooter makes it INVISIBLE and
     * showFooter makes it GONE, so it is shown by neither.
     */
    private View footerFillView;
    /**
     * Single thread, so text counts submitted by updateTextCount finish in submission order and a
     * later count overwrites an earlier one.
     */
    private ExecutorService executor;
    private View headerView;
    private NoteContentLayoutHelper layoutHelper;
    private MixedNoteAdapter adapter;
    /**
     * Height budget in pixels: maximum line count times the line height taken from the edit
     * template, computed once in initView. exceedsLimit compares the sum of all item line offsets
     * with it.
     */
    private int maxContentHeight;
    /**
     * Character budget; exceedsLimit reports an overflow once textCount plus the pending growth
     * reaches this value, so the count can never be equal to it.
     */
    private int maxContentCount;
    private EditFocusChangeListener editFocusListener;
    private TextChangeListener textChangeListener;
    private ContentExceedListener contentExceedListener;
    private EditViewClickListener editViewClickListener;
    /**
     * Whether the item templates have been measured for the current width; onMeasure measures them
     * once and sets it, and resetMeasured, onWidthChanged and reinflateTemplates clear it.
     */
    private boolean measured = false;
    /**
     * While true, dispatchTouchEvent consumes every touch event without passing it to the list or
     * its rows.
     */
    public boolean touchBlocked = false;
    private MixedNoteDragController dragManager;

    /**
     * Code points in all text blocks. Written on the executor thread by updateTextCount and read
     * on the UI thread by exceedsLimit and getTextCountNum, hence volatile.
     */
    private volatile int textCount;
    /**
     * This is updated only as a side effect of getContent and getContentWithEscapedImages.
     */
    private int imgCount;

    private String searchWords;
    /**
     * True from the start to the end of a scroll started by scrollByDelayed, so the scroll
     * listener leaves the soft keyboard open during it.
     */
    private boolean programmaticScroll = false;
    /**
     * Set when the list shrinks in onSizeChanged and by ScrollToPositionTask.setPosition, cleared
     * when the list grows again. It decides whether the footer height is added in layoutChildren,
     * whether recycled rows lose focus and whether the focused child may be removed.
     */
    private boolean keyboardVisible = false;
    /**
     * One reusable task; calling setPosition again changes the target of any post of it still
     * waiting in the queue.
     */
    private ScrollToPositionTask scrollTask;
    private boolean scrollIdle;
    /**
     * Once true, setContent stops splitting long content into a quick partial load and a delayed
     * full load.
     */
    private boolean contentLoaded;
    /**
     * Starts as PREVIEW; setContentInternal hands it to the adapter when creating it, so a mode
     * chosen before the first setContent still applies.
     */
    private ViewMode viewMode = ViewMode.PREVIEW;

    /**
     * Applies searchWords to every attached editor. setScrollStateIdle posts it when scrolling
     * stops in preview mode and removes it when scrolling starts, so highlights are only computed
     * for rows that stay on screen.
     */
    private final Runnable highlightTask = new Runnable() {
        public void run() {
            for (int i = 0; i < getChildCount(); i++) {
                View textView = getChildAt(i).findViewById(R.id.detail_note_editor);
                if (textView != null) {
                    ((MixedNoteLineEditView) textView).setHighLight(searchWords);
                }
            }
        }
    };

    /**
     * Wrapped in the PauseOnScrollListener set in initView, which forwards these callbacks after
     * handling image loading.
     */
    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                // At rest the list takes focus before its rows and dragging is allowed; while the
                // list moves, rows get focus first and dragging is turned off.
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    setScrollStateIdle(true);
                    setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                    if (dragManager != null) {
                        dragManager.setDragEnabled(true);
                    }
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    setScrollStateIdle(false);
                    setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                    if (dragManager != null) {
                        dragManager.setDragEnabled(false);
                    }
                    // A user scroll hides the soft keyboard; a scroll started by scrollByDelayed
                    // keeps it.
                    if (!programmaticScroll) {
                        NoteUtil.hideKeyboard(DetailMixedDSLV.this);
                    }
                    break;
                default:
                    // Any state other than the three known ones throws.
                    throw new IllegalArgumentException("Unknown Scroll State -> " + scrollState);
            }
        }

    };

    public DetailMixedDSLV(Context context) {
        this(context, null);
    }

    /**
     * Both constructors build the list through initView, so every instance has its templates,
     * header, footer and listeners before any content is set.
     */
    public DetailMixedDSLV(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Initializes views
     */
    private void initView(Context context) {
        // Starts idle because no scroll callback has arrived yet; setScrollStateIdle changes it
        // later.
        scrollIdle = true;
        setDivider(null);
        this.context = context;
        setItemsCanFocus(true);
        executor = Executors.newSingleThreadExecutor();

        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The templates are never added to the list. They are measured by measureTemplates, and
        // layoutHelper takes its metrics from their views.
        editItemTemplate = inflater.inflate(R.layout.detail_note_item_edittext, this, false);
        imageItemTemplate = inflater.inflate(R.layout.detail_note_item_image, this, false);
        // The helper takes its text and image metrics from the template views, so it must exist
        // before maxContentHeight, which reads its line height.
        layoutHelper = new NoteContentLayoutHelper(context, (TextView) editItemTemplate.findViewById(R.id.detail_note_editor),
                (ImageView) imageItemTemplate.findViewById(R.id.detail_note_image));
        //设置头尾填充视图,设置填充位置
        headerView = inflater.inflate(R.layout.detail_note_header_dummy, this, false);
        footerView = inflater.inflate(R.layout.detail_note_footer, this, false);
        footerFillView = footerView.findViewById(R.id.detail_note_footer_fill_up);
        footerFillView.setBackground(new RepeatingTileDrawable(footerFillView.getResources(),
                R.drawable.detail_line_background__view_mode__image));
        //允许添加的最大内容高度（最大行数 * 行高）
        maxContentHeight = context.getResources().getInteger(R.integer.detail_note_content_max_line) * layoutHelper.getLineHeight();
        maxContentCount = context.getResources().getInteger(R.integer.detail_note_content_max_count);

        // Header and footer are added here, before setContentInternal calls setAdapter; the header
        // counts in getHeaderViewsCount, which insertImage adds to adapter indexes when scrolling.
        addHeaderView(headerView);
        addFooterView(footerView);

        ImageLoader imageLoader = ImageLoader.getInstance();

        // The image loader singleton is initialised through the application object when no earlier
        // code has done so.
        if (!imageLoader.isInited()) {
            ((NotesApplication) NotesApplication.getAppContext()).initImageLoader();
        }
        // listView滑动时不加载图片
        PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, false, true, scrollListener);
        // Resumed in case an earlier fling left the shared loader paused.
        imageLoader.resume();
        setOnScrollListener(listener);

        setRecyclerListener(this);

        // Handed to the adapter in setContentInternal. It copies each editor's text into the row's
        // NoteLineItem, keeps the item's pixel height up to date and undoes growth that would pass
        // the limits.
        textChangeListener = new TextChangeListener() {
            
            @Override
            public void onTextChanged(CharSequence text, View row, int changeDelta, String changedText, int lengthDelta) {
                // Nothing changed: zero change delta and no changed text.
                if (changeDelta == 0 && TextUtils.isEmpty(changedText)){
                    return;
                }
                NoteLineItem lineItem = (NoteLineItem) row.getTag();
                TextView editor = (TextView) row.findViewById(R.id.detail_note_editor);
                // The row tag is the NoteLineItem. When the text already equals the stored source
                // nothing is done; the callback caused by restoring the source further down ends
                // here, so the revert does not loop.
                if (lineItem == null || editor == null || lineItem.getSource().equals(text.toString())){
                    return;
                }
                // Height of the item in pixels: e.g. 3 laid-out lines at 40 px give 120. Empty
                // text gives 0, and a line count of 0, when the editor has not been laid out,
                // keeps the previous offset.
                if (TextUtils.isEmpty(text)){
                    lineItem.setLineOffset(0);
                } else if (editor.getLineCount() != 0){
                    lineItem.setLineOffset(editor.getLineCount() * layoutHelper.getLineHeight());
                }
                // A negative length delta, a deletion, is accepted without a limit check.
                if (lengthDelta < 0) {
                    lineItem.setSource(text.toString());
                    if (!TextUtils.isEmpty(changedText))
                        updateTextCount();
                } else {
                    // 超过限制时恢复原文本并重新定位光标
                    if (exceedsLimit(lineItem, lengthDelta)) {
                        // Cursor moved back by the rejected growth: typing 5 characters that leave
                        // the cursor at 12 puts it at 7 in the restored text, and it is only set
                        // if it still fits that text.
                        int position = Selection.getSelectionEnd(text) - lengthDelta;
                        editor.setText(lineItem.getSource());
                        if (!TextUtils.isEmpty(editor.getText())
                                && position <= editor.getText().length()) {
                            Selection.setSelection((Spannable) editor.getText(), position);
                        }

                    } else {
                        lineItem.setSource(text.toString());
                        // The count is only recomputed when some text was actually changed.
                        if (!TextUtils.isEmpty(changedText))
                            updateTextCount();
                    }
                }
            }
        };
    }

    /**
     * Set raw content
     *
     * @param content the raw note content
     * @param updateTextCount whether the text count is recalculated afterwards
     */
    private void setContentInternal(String content, boolean updateTextCount) {
        Log.d("t12", "--------------setContentExactly--------------" + System.currentTimeMillis() + "  text = " + content);
        List<NoteLineItem> items = layoutHelper.parseContent(content);
        if (adapter == null) {
            adapter = new MixedNoteAdapter(this, context, items, layoutHelper);
            adapter.setPreviewMode(viewMode == ViewMode.PREVIEW);
            dragManager = new MixedNoteDragController(this, adapter, layoutHelper);
            // The drag controller both draws the floating row and receives the list's touch
            // events.
            setFloatViewCallback(dragManager);
            setOnTouchListener(dragManager);
            adapter.setFocusListener(editFocusListener);
            adapter.setClickListener(editViewClickListener);
            adapter.setTextListener(textChangeListener);
            setAdapter(adapter);
            setDropListener(this);
        }else {
            adapter.setItems(items);
        }
        if (updateTextCount)
        updateTextCount();
    }

    /**
     * 如果再添加content字符数为{@code delta}的文字，是否会超过限制
     */
    private boolean exceedsLimit(NoteLineItem focusedItem, int delta) {
        if (adapter != null) {
            int totalHeight = focusedItem.getLineOffset();
            int textCount = this.textCount + delta;
            for (NoteLineItem lineItem : adapter.getItems()) {
                 totalHeight =  lineItem != focusedItem ? (totalHeight + lineItem.getLineOffset()) : totalHeight;
            }
            if (totalHeight > maxContentHeight || textCount >= maxContentCount) {
                contentExceedListener.onContentExceed();
                return true;
            }
        }
        return false;
    }

    /**
     * Measures the item templates against the given width spec.
     */
    private void measureTemplates(int parentWidthMeasureSpec) {
        int childHeightMeasureSpec = 0;
        ViewGroup.LayoutParams lp = editItemTemplate.getLayoutParams();
        if (lp == null) {
            // A template without layout params is measured as match-parent width and wrap-content
            // height.
            lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        int childHorizontalPadding = this.getPaddingStart() + this.getPaddingEnd();
        int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec, childHorizontalPadding, lp.width);
        int heightHint = lp.height;
        if (heightHint > 0) {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightHint, MeasureSpec.EXACTLY);
        } else {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        editItemTemplate.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        imageItemTemplate.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    /**
     * @param item the item which contains or is attached to the view.
     */
    private void deleteItem(NoteLineItem item) {
        int index = indexOfItem(item);
        if (index < 0)
            return;
        List<NoteLineItem> data = adapter.getItems();
        if (index != 0 && index < adapter.getCount() -1) { //删除的是中间部分
            NoteLineItem beforeLineItem = adapter.getItemAt(index - 1);
            NoteLineItem afterLineItem = adapter.getItemAt(index + 1);
            String beforeSource = beforeLineItem.getSource();
            if(beforeLineItem.getType() == NoteContentLayoutHelper.BlockType.TEXT && afterLineItem.getType() == NoteContentLayoutHelper.BlockType.TEXT){
                // The earlier text already ends in a newline, so no separator is added.
                if (!TextUtils.isEmpty(beforeSource) && beforeSource.charAt(beforeSource.length() - 1) == '\n'){
                    beforeLineItem.setSource(beforeSource + afterLineItem.getSource());
                } else if (TextUtils.isEmpty(beforeSource)) {
                    beforeLineItem.setSource(afterLineItem.getSource());
                } else {
                    beforeSource += '\n';
                    beforeLineItem.setSource(beforeSource + afterLineItem.getSource());
                }
                int beforeOffset = beforeLineItem.getLineOffset();
                beforeLineItem.setLineOffset(beforeOffset + afterLineItem.getLineOffset());
                // Removing at the same index twice drops the deleted item and then the later text
                // block, which has moved into its place.
                data.remove(index);
                data.remove(index);
            } else {
                data.remove(index);
            }
            adapter.notifyDataSetChanged();
            NoteUtil.deleteImageAsync(item.getSource());
        }else{
            data.remove(index);
            adapter.notifyDataSetChanged();
            NoteUtil.deleteImageAsync(item.getSource());
        }

    }

    /**
     * @return the adapter index of the given item, or -1
     */
    private int indexOfItem(NoteLineItem item) {
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (item == adapter.getItemAt(i)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * A new width invalidates the template measurements; they are remeasured at once with the
     * exact new width.
     */
    private void onWidthChanged(int width) {
        resetMeasured();
        measureTemplates(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
    }

    /**
     *  delay:ms
     *  distance: scroll by delta y distance
     *  duration: ms
     */
    public void scrollByDelayed(long delay, final int distance, final int duration){
        postDelayed(new Runnable() {
            public void run() {
                programmaticScroll = true;
            }
        }, delay);
        final Runnable startScrollTask = new Runnable() {
            public void run() {
                smoothScrollBy(distance, duration);
            }
        };
        removeCallbacks(startScrollTask);
        // mark start scroll by delta distance
        postDelayed(startScrollTask, delay);

        // mark scrolling ended
        postDelayed(new Runnable() {
            public void run() {
                programmaticScroll = false;
            }
        }, duration + delay);
    }

    /**
     * Checks whether the content including the given item exceeds the limits
     */
    private boolean exceedsLimit(final NoteLineItem focusedItem) {
        return exceedsLimit(focusedItem, 0);
    }

    /**
     * @return the {text} content of this note
     */
    private String collectText() {
        StringBuilder sb = new StringBuilder();
        for (NoteLineItem lineItem : adapter.getItems()) {
            if (lineItem.getType() == NoteContentLayoutHelper.BlockType.TEXT) {
                sb.append(lineItem.getSource());
            }
        }
        return sb.toString();
    }

    /**
     * @return row which contains the focused view
     */
    private View getFocusedRow() {
        int size = getChildCount();
        for (int i = 0; i < size; i++) {
            View item = getChildAt(i);
            TextView editView = (TextView) item.findViewById(R.id.detail_note_editor);
            if (editView != null) {
                if (editView.isFocused())
                    return item;
            }
        }
        return null;
    }

    /**
     * This util method will check the focused content of this note
     *
     * @return the currently focused editor view
     */
    private View getFocusedEditor() {
        Activity parent = ViewUtils.getActivity(context);
        View focusedView = parent.getCurrentFocus();
        int indexOfFocused = indexOfView(focusedView);
        if (adapter != null && indexOfFocused >= 0 && indexOfFocused < adapter.getCount()) {
            NoteLineItem lineItem = adapter.getItemAt(indexOfFocused);
            View viewAtPosition = getViewForItem(lineItem);
            if (viewAtPosition != null  && viewAtPosition instanceof MixedNoteImageContainer)
                return null;
            if (viewAtPosition != null && viewAtPosition instanceof ViewGroup)
                return viewAtPosition.findViewById(R.id.detail_note_editor);
        }
        return null;
    }
    
    /**
     * Acts only when the first clip item has text. It does not insert the text itself; it performs
     * a long click on each attached editor found under a row's first child. requireNonNull throws
     * with its message if the clipboard service is missing.
     */
    private void pasteFromClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        Objects.requireNonNull(clipboard, "Why getSystemService(Context.CLIPBOARD_SERVICE) return NULL?");
        ClipData clipData = clipboard.getPrimaryClip();
        if (clipData != null && clipData.getItemCount() > 0
                && !TextUtils.isEmpty(clipData.getItemAt(0).getText())) {
            for (int i = 0; i < getChildCount(); i++) {
                MixedNoteLineEditView mixedNoteLineEditView = (MixedNoteLineEditView)  ((ViewGroup) getChildAt(i)).getChildAt(0).findViewById(R.id.detail_note_editor);
                if (mixedNoteLineEditView != null) {
                    mixedNoteLineEditView.performLongClick();
                }
            }
        }
    }

    /**
     * Returns -1 without a bitmap or uri, Integer.MAX_VALUE when there is no adapter or the image
     * would pass the limits, otherwise the image's final adapter index. A position of -1 inserts
     * at the cursor; any other value is an adapter index to insert at.
     */
    public int insertImage(Bitmap bitmap, String uri, int position) {
        if (bitmap == null || TextUtils.isEmpty(uri))
            return -1;
        DebugLog.debug("insertImage -> " + uri + " position "
                + position + " focus =" + getFocusedRow());
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        NoteLineItem imageItem = this.layoutHelper.createImageBlock(uri, width, height);
        if (adapter == null || exceedsLimit(imageItem)) { //超过了限制、就不添加新内容理
            return Integer.MAX_VALUE;
        }
        if (position != -1) {
            // If the block before the target index is an image, an empty text block goes in first
            // and the image follows it, so two images are not adjacent.
            NoteLineItem targetLineItem = adapter.getItemAt(position - 1);
            if (targetLineItem != null && targetLineItem.getType() == NoteContentLayoutHelper.BlockType.IMAGE) {
                NoteLineItem paddingNote = this.layoutHelper.createTextBlock("");
                adapter.getItems().add(position, paddingNote);
                position++;
            }
            adapter.getItems().add(position, imageItem);
        } else {
            // Finds the row holding the focused editor, first among attached rows, then through
            // the activity's current focus.
            View item = getFocusedRow();
            // The editor's parent is its layout, which carries the item tag.
            if (item == null && getFocusedEditor() != null)
                item = (View) getFocusedEditor().getParent();
            if (item != null) {
                View focusedEditorLayout = item.findViewById(R.id.detail_note_editor_layout);
                TextView focusedEditor = (TextView) item.findViewById(R.id.detail_note_editor);
                NoteLineItem focusedLineItem = (NoteLineItem) focusedEditorLayout.getTag();
                int selectionStart = focusedEditor.getSelectionStart();
                position = indexOfItem(focusedLineItem);
                // The focused item is no longer in the list: the image is appended, offset by the
                // helper's content offset when the last block is not text.
                if (position < 0) {
                    NoteLineItem lineItem = adapter.getItemAt(adapter.getCount() - 1);
                    if (lineItem != null && lineItem.getType() != NoteContentLayoutHelper.BlockType.TEXT) {
                        imageItem.setOffset(layoutHelper.getContentOffset());
                    }
                    adapter.getItems().add(imageItem);
                    position = adapter.getCount();
                } else if (selectionStart == 0) { // top
                    adapter.getItems().add(position, imageItem);
                    if (position == 0) {
                        NoteLineItem paddingItem = layoutHelper
                                .createTextBlock("");
                        adapter.getItems().add(0, paddingItem);
                    } else if (position >= 1){
                        NoteLineItem beforeItem = adapter.getItemAt(position - 1);
                        if (beforeItem != null && beforeItem.getType() != NoteContentLayoutHelper.BlockType.TEXT){
                            imageItem.setOffset(layoutHelper.getContentOffset());
                        }
                    }
                } else if (selectionStart == focusedEditor.getText().length()) {
                    // bottom
                    adapter.getItems().add(position + 1, imageItem);
                    position += 1;
                } else if (selectionStart > 0) {
                    List<NoteLineItem> list = new ArrayList<NoteLineItem>();
                    String textBefore = focusedEditor.getText().subSequence(0, selectionStart).toString();
                    String textAfter = focusedEditor.getText().subSequence(selectionStart, focusedEditor.getText().length()).toString();
                    NoteLineItem before = layoutHelper.createTextBlock(textBefore.endsWith("\n") ? textBefore : textBefore + '\n');
                    NoteLineItem after = layoutHelper.createTextBlock(textAfter);
                    list.add(before);
                    list.add(imageItem);
                    list.add(after);
                    adapter.getItems().remove(position );//删除当前文本
                    adapter.getItems().addAll(position, list); //，插入图片
                    position += 1;
                } else { // middle .. un-reachable
                    position = -1;
                }
            } else {
                // Nothing focused: the image is appended. An image before it gets the content
                // offset; a text block before it is passed through TextUtil.trimTrailingChar with
                // '\n' and then given one trailing newline.
                NoteLineItem lineItem = adapter.getItemAt(adapter.getCount() - 1);
                if (lineItem != null) {
                    if (lineItem.getType() != NoteContentLayoutHelper.BlockType.TEXT) {
                        imageItem.setOffset(layoutHelper.getContentOffset());
                    } else {
                        String lineSource = TextUtil.trimTrailingChar(lineItem.getSource(), '\n', 0).toString();
                        lineItem.setSource(lineSource + "\n");
                    }
                }
                adapter.getItems().add(imageItem);
                position = adapter.getCount();
            }
        }
        adapter.notifyDataSetChanged();
        // List positions count the header views, so the adapter index is shifted by them; the
        // scroll is posted to run after the data change has been laid out.
        final int scrollTo = position + getHeaderViewsCount();
        if (scrollTo >= 0) {
            if (scrollTask == null) {
                scrollTask = new ScrollToPositionTask();
            }
            post(scrollTask.setPosition(scrollTo, 0));
        }
        // Looked up again because padding blocks may have moved the image since its index was
        // computed.
        return adapter.getItems().indexOf(imageItem);
    }

    /**
     * Returns -1 for null or any view that is not a line editor.
     */
    public int getSelectionStartOf(View view) {
        if (view == null || !(view instanceof MixedNoteLineEditView)) {
            return -1;
        }
        MixedNoteLineEditView edit = (MixedNoteLineEditView) view;
        return edit.getSelectionStart();
    }

    /**
     * The item is the tag of each row's first child; matched by identity among attached rows, so
     * an item scrolled off screen gives null.
     */
    public View getViewForItem(NoteLineItem item) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = ((ViewGroup) getChildAt(i)).getChildAt(0);
            if (child.getTag() == item) {
                return child;
            }
        }
        return null;
    }

    /**
     * Replaces the source of each image item whose source is a key of the given bundle
     * with the string value stored under that key.
     */
    public void updateImageSources(Bundle sources) {
        if (adapter != null) {
            for (NoteLineItem lineItem : adapter.getItems()) {
                if (lineItem.getType() == NoteContentLayoutHelper.BlockType.IMAGE) {
                    for (String key : sources.keySet()) {
                        if (lineItem.getSource().equals(key)) {
                            Object value = sources.get(key);
                            if (value instanceof String) {
                                lineItem.setSource((String) value);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false, changing nothing, for null or an item not in the list.
     */
    public boolean removeItem(NoteLineItem item, boolean updateTextCount) {
        if (item != null) {
            int indexOfItem = indexOfItem(item);
            if (indexOfItem >= 0) {
                deleteItem(item);
                if (updateTextCount)
                    updateTextCount();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDrop(int from, int to) {
        if (from != to) {
            List<NoteLineItem> items = adapter.getItems();
            if (items != null) {
                items.add(to, items.remove(from));
            }
        }
    }

    /**
     * An editor's parent carries the item tag; for any other view the tag is read from its
     * grandparent. The item is then looked up by identity, and -1 means no match.
     */
    public int indexOfView(View child) {
        if (child == null || adapter == null)
            return -1;
        NoteLineItem targetLineItem = null;
        ViewParent childParent = child.getParent();
        if (childParent != null) {
            if (child instanceof MixedNoteLineEditView) {
                targetLineItem = (NoteLineItem) ((ViewGroup) childParent).getTag();
            } else if (childParent.getParent() != null) {
                targetLineItem = (NoteLineItem) ((ViewGroup) childParent.getParent()).getTag();
            }
        }
        List<NoteLineItem> items = adapter.getItems();
        if (targetLineItem != null && items != null && !items.isEmpty()) {
            for (int i = 0; i < adapter.getItems().size(); i++) {
                NoteLineItem itemAt = items.get(i);
                if (targetLineItem == itemAt) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Acts only when the item's row is attached and is not an image, and only for a cursor within
     * 0 and the text length inclusive; an invalid cursor is logged, and a view of another type
     * under the editor id is caught and logged.
     */
    public void setCursorPosition(int position, int cursorPosition) {
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        View viewAtPosition = getViewForItem(adapter.getItemAt(position));
        if (viewAtPosition != null
                && !(viewAtPosition instanceof MixedNoteImageContainer)) {
            try {
                MixedNoteLineEditView editView = (MixedNoteLineEditView) viewAtPosition.findViewById(R.id.detail_note_editor);
                if (editView != null) {
                    int textLen = editView.getText().length();
                    if (cursorPosition >= 0 && cursorPosition <= textLen) {
                        editView.setSelection(cursorPosition);
                        editView.requestFocus();
                    } else {
                        DebugLog.debug("invalid cursor position: "+cursorPosition+" text len:"+textLen);
                    }
                }
            } catch (ClassCastException e) {
                DebugLog.error("Fail to change type, exception:" + e.toString());
            }
        }
    }

    /**
     * Restores the list state before the focus state; a null or empty bundle changes nothing.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            onRestoreInstanceState(savedInstanceState.getParcelable(RESTORE_STATE_KEY));
            restoreFocusState(savedInstanceState);
        }
    }

    public void setDragLocked(boolean isDragLocked) {
        dragLocked = isDragLocked;
    }

    /**
     * Only a direct child that holds focus is recorded; if none does, neither key is written and
     * restoreFocusState later finds no row.
     */
    public void saveFocusState(Bundle outState) {
        View focusedView = getFocusedChild();
        for(int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (focusedView == child) {
                outState.putInt(LAST_FOCUS, getFirstVisiblePosition() + i);
                MixedNoteLineEditView editView = (MixedNoteLineEditView) child.findViewById(R.id.detail_note_editor);
                if (editView != null) {
                    outState.putInt(LAST_SELECTION, editView.getSelectionEnd());
                }
            }
        }
    }
    
    public void showPhonePopups(boolean queryContact) {
        for (int i = 0; i < getChildCount(); i++) {
            MixedNoteLineEditView textView = (MixedNoteLineEditView) getChildAt(i).findViewById(R.id.detail_note_editor);
            if (textView != null) {
                textView.showPhonePopup(queryContact);
            }
        }
    }

    /**
     * Delayed by 300 ms so the restored list has laid out its rows. The stored list position is
     * turned back into a child index; a missing key gives a negative index, for which getChildAt
     * returns null and nothing happens. The cursor is only placed when the text is long enough,
     * and then the keyboard is requested.
     */
    public void restoreFocusState(final Bundle state) {
        if (state != null) {
            postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    final View focusedRow = getChildAt(state.getInt(LAST_FOCUS, -1) - getFirstVisiblePosition());
                    if (focusedRow != null) {
                        focusedRow.requestFocus();
                        MixedNoteLineEditView editView = (MixedNoteLineEditView) focusedRow.findViewById(R.id.detail_note_editor);
                        if (editView != null) {
                            int selection = state.getInt(LAST_SELECTION, 0);
                            if (editView.getText().length() >= selection) {
                                editView.setSelection(selection);
                                editView.requestFocus();
                                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(editView, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                    }
                }
            }, 300);
        }
    }

    /**
     * Ends the pending call of each attached editor's active link popup (see
     * LinkPopupSpan.callNumber). The number is dialled only when dial is true.
     *
     * @param dial whether the pending number is called
     */
    public void finishPendingCall(boolean dial) {
        for (int i = 0; i < getChildCount(); i++) {
            MixedNoteLineEditView textView = (MixedNoteLineEditView) getChildAt(i).findViewById(R.id.detail_note_editor);
            if (textView != null) {
                textView.finishPendingCall(dial);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchBlocked)
            return true;
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Resume image loader
     */
    public void resumeImageLoader() {
        ImageLoader.getInstance().resume();
    }

    /**
     * Cancel drag animations
     */
    public void cancelDrag() {
        if (dragManager != null) {
            dragManager.cancelAnimation();
        }
    }

    /**
     * After this, updateTextCount returns at once; a count already queued still runs.
     */
    public void shutdownExecutor() {
        executor.shutdown();
    }

    /**
     * Joins text sources and each image's toHtml in list order, and recounts imgCount on the way.
     * Without an adapter it returns an empty string with imgCount 0.
     */
    public String getContent() {
        imgCount = 0;
        if (adapter == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (NoteLineItem lineItem : adapter.getItems()) {
            String source = lineItem.getSource();
            if (lineItem.getType() == NoteContentLayoutHelper.BlockType.IMAGE) {
                source = lineItem.toHtml();
                imgCount++;
            }
            sb.append(source);
        }
        return sb.toString();
    }

    /**
     * @return the content with images written via {@link NoteLineItem#toEscapedHtml()}
     */
    public String getContentWithEscapedImages() {
        imgCount = 0;
        if (adapter == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        List<NoteLineItem> lineItems = adapter.getItems();
        int lineItemsSize = lineItems.size();
        for (int i = 0; i < lineItemsSize; i++) {
            NoteLineItem noteLineItem = lineItems.get(i);
            String source = noteLineItem.getSource();
            if (noteLineItem.getType() == NoteContentLayoutHelper.BlockType.IMAGE) {
                source = noteLineItem.toEscapedHtml();
                imgCount++;
            }
            //最后一个文本块去掉末尾的\n
            if (i == (lineItemsSize - 1) && noteLineItem.getType() == NoteContentLayoutHelper.BlockType.TEXT){
                int trailingNewlines = TextUtil.countTrailingNewlines(source);
                source = source.substring(0, source.length() - trailingNewlines);
            }
            sb.append(source);
        }
        return sb.toString();
    }

    public int getImgCountNum() {
        return imgCount;
    }

    public ArrayList<Uri> getImageUris() {
        ArrayList<Uri> imageList = new ArrayList<Uri>();
        if (adapter != null) {
            for (NoteLineItem lineItem : adapter.getItems()) {
                if (lineItem.getType() == NoteContentLayoutHelper.BlockType.IMAGE) {
                    String source = lineItem.getSource();
                    // A local path is resolved inside the picture folder; any other source is
                    // parsed as a URI.
                    imageList.add(NoteUtil.toImageUri(source));
                }
            }
        }
        return imageList;
    }

    /**
     * Sum of all item pixel heights, images included, divided by the line height and rounded down:
     * 130 px at 40 px per line gives 3.
     */
    public int getLineCount() {
        if (adapter != null && layoutHelper != null) {
            int totalHeight = 0;
            for (NoteLineItem lineItem : adapter.getItems()) {
                totalHeight = totalHeight + lineItem.getLineOffset();
            }
            int lineHeight = layoutHelper.getLineHeight();
            return totalHeight / lineHeight;
        }
        return 0;
    }

    public String getSearchWords() {
        return searchWords;
    }

    public int getTextCountNum() {
        return textCount;
    }

    public int getTextLineHeight() {
        return layoutHelper.getLineHeight();
    }

    /**
     * The footer becomes INVISIBLE, so it keeps its space but draws nothing, and the header loses
     * its background.
     */
    public void hideFooter() {
        footerFillView.setVisibility(View.INVISIBLE);
        footerView.setVisibility(View.INVISIBLE);
        headerView.setBackground(null);
    }

    /**
     * The footer is shown while its fill child is GONE, and the header background is cleared
     * through a resource id of 0.
     */
    public void showFooter() {
        footerFillView.setVisibility(View.GONE);
        footerView.setVisibility(View.VISIBLE);
        headerView.setBackgroundResource(0);
    }


    /**
     * 重设View模版
     */
    public void refreshItems() {
        reinflateTemplates();
        adapter.notifyDataSetChanged();
    }

    /**
     * 重新获取View模版
     */
    public void reinflateTemplates() {
        resetMeasured();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Objects.requireNonNull(inflater, "LayoutInflater return by getSystemService() can NOT be NULL");
        editItemTemplate = inflater.inflate(R.layout.detail_note_item_edittext, this, false);
        imageItemTemplate = inflater.inflate(R.layout.detail_note_item_image, this, false);
        TextView editView = (TextView) editItemTemplate.findViewById(R.id.detail_note_editor);
        editView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TemplateManager.getInstance().getDimension(R.dimen.detail_note_item_text__text_size));
        layoutHelper.updateViews(editView, (ImageView) imageItemTemplate.findViewById(R.id.detail_note_image));
        Log.d("t24", "measureHeight = " + imageItemTemplate.findViewById(R.id.detail_note_image).getMeasuredHeight());
    }

    public void resetMeasured() {
        measured = false;
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (adapter != null && !adapter.isDragMode() && !isDragActive()) {
            boolean heightsChanged = false;
            int viewCount = getChildCount();
            // set when the first child is not an item view
            boolean headerFirst = false;
            int footerHeight = 0;
            int totalHeight = 0;
            for(int i = 0; i < viewCount; i++){
                View view = getChildAt(i);
                if (view instanceof DragSortItemView) {
                    ViewGroup container = (ViewGroup) ((DragSortItemView) view).getChildAt(0);
                    if (container instanceof MixedNoteImageContainer) {
                        totalHeight += container.getMeasuredHeight();
                    } else {
                        totalHeight += container.getChildAt(0).getMeasuredHeight();
                    }
                } else {
                    // With the keyboard shown a trailing footer's height is kept aside and added
                    // to the stretch below.
                    if (i == viewCount - 1 && keyboardVisible) {
                        footerHeight = view.getMeasuredHeight();
                    } else if (i == 0) {
                        headerFirst = true;
                    }
                    totalHeight += view.getMeasuredHeight();
                }
                if (totalHeight >= getMeasuredHeight()) {
                    break;
                }
            }
            // At the top of the list with content shorter than the list, the last item row is
            // grown to fill the gap: list 1000 px, total 700 px, last row content 100 px and
            // footer 0 give 400 px. It is only grown, never shrunk, and every other row is reset
            // to wrap content.
            if (headerFirst && totalHeight > 0 && totalHeight < getMeasuredHeight()) {
                boolean lastRowDone = false;
                for (int i = viewCount - 1; i >= 0; --i) {
                    View view = getChildAt(i);
                    if (view instanceof DragSortItemView) {
                        ViewGroup container = (ViewGroup) ((DragSortItemView) view).getChildAt(0);
                        int compensatedHeight = container.getChildAt(0).getMeasuredHeight()
                                + getMeasuredHeight() - totalHeight + footerHeight;
                        if (!lastRowDone) {
                            if (container.getMeasuredHeight() < compensatedHeight) {
                                ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                                layoutParams.height = compensatedHeight;
                                container.requestLayout();
                                heightsChanged = true;
                            }
                            lastRowDone = true;
                        } else if (container.getLayoutParams().height != LayoutParams.WRAP_CONTENT) {
                            ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                            layoutParams.height = LayoutParams.WRAP_CONTENT;
                            container.requestLayout();
                            heightsChanged = true;
                        }
                    }
                }
            } else if (totalHeight >= getMeasuredHeight()) {
                for (int i = viewCount - 1; i >= 0; --i) {
                    View view = getChildAt(i);
                    if (view instanceof DragSortItemView) {
                        View container = ((DragSortItemView) view).getChildAt(0);
                        if (container.getLayoutParams().height != LayoutParams.WRAP_CONTENT) {
                            ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                            layoutParams.height = LayoutParams.WRAP_CONTENT;
                            container.requestLayout();
                            heightsChanged = true;
                        }
                    }
                }
            }
            // Only on API levels below JELLY_BEAN_MR2, layout runs again at once when any row
            // height was changed.
            if (heightsChanged && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                layoutChildren();
            }
        }
    }

    public void markContentLoaded() {
        contentLoaded = true;
    }

    public boolean isScrollIdle() {
        return scrollIdle;
    }

    public boolean isDragMode() {
        return adapter != null && adapter.isDragMode();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.d("t24", "onMeasure **************************************************" + measured + "   "+ widthMeasureSpec +", mode = " + MeasureSpec.getMode(widthMeasureSpec) + ", size = "+ MeasureSpec.getSize(widthMeasureSpec) + ", ViewSize = (" + getWidth() +", " + getHeight()+ ")");
        if (!measured) {
            measureTemplates(widthMeasureSpec);
            measured = true;
        }

    }

    @Override
    public void onMovedToScrapHeap(View view) {
        if (view instanceof DragSortItemView) {
            View container = ((DragSortItemView) view).getChildAt(0);
            if (container.getLayoutParams().height != LayoutParams.WRAP_CONTENT) {
                container.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                container.requestLayout();
            }
            if (!keyboardVisible && container.isFocused()) {
                container.clearFocus();
            }
        }
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        super.onRestoreInstanceState(state);
        final ViewTreeObserver viewTreeObserver = getViewTreeObserver();
        final ViewTreeObserver.OnPreDrawListener restoreOnPreDraw = new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                DetailMixedDSLV.super.onRestoreInstanceState(state);
                return true;
            }
        };
        viewTreeObserver.addOnPreDrawListener(restoreOnPreDraw);
        postDelayed(new Runnable() {
            public void run() {
                if (viewTreeObserver.isAlive()) {
                    viewTreeObserver.removeOnPreDrawListener(restoreOnPreDraw);
                } else {
                    ViewTreeObserver currentViewTree = getViewTreeObserver();
                    currentViewTree.removeOnPreDrawListener(restoreOnPreDraw);
                }
            }
        }, 200);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (oldHeight > height) {
            keyboardVisible = true;
            int viewCount = getChildCount();
            for (int i = 0; i < viewCount; i++) {
                View attachedView = getChildAt(i);
                TextView editor = (TextView) attachedView.findViewById(R.id.detail_note_editor);
                int textLineBottom = -1;

                if (editor != null && editor.isFocused()) {
                    Rect parentRect = new Rect();
                    attachedView.getDrawingRect(parentRect);
                    offsetDescendantRectToMyCoords(attachedView, parentRect);

                    // get logical focused {line} in EditText
                    Rect logicRect = new Rect();
                    editor.getFocusedRect(logicRect);
                    offsetDescendantRectToMyCoords(editor, logicRect);
                    textLineBottom = logicRect.bottom;
                }

                if (textLineBottom >= 0) {
                    // List position of the row, header included, as setSelectionFromTop expects.
                    int focusIndex = getFirstVisiblePosition() + indexOfChild(attachedView);
                    int offset = textLineBottom - (height - getPaddingTop());
                    offset = Math.max(0, offset);
                    int top = attachedView.getTop();
                    if (scrollTask == null) {
                        scrollTask = new ScrollToPositionTask();
                    }
                    post(scrollTask.setPosition(focusIndex, top - offset));
                }
            }
        } else if (oldHeight == 0) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
        } else {
            keyboardVisible = false;
        }
        onListSizeChanged();
        // A real width change, not the first sizing, remeasures the templates and rebinds the
        // rows; the adapter must exist by then.
        if (width != oldWidth && oldWidth != 0) {
            onWidthChanged(width);
            adapter.notifyDataSetChanged();
        }
        Log.d("t1222", "#################################onSizeChanged    " + width + " " + height + " " + oldWidth + " " + oldHeight);
    }

    public boolean isDragActive() {
        return dragManager != null && dragManager.isAnimating();
    }

    /**
     * Focus last line in current view.<br>
     * 定位光标到文末回车之前.
     */
    public void focusLastLine() {
        int childCount = getChildCount();
        for (int i = childCount - 1; i >= 0; i--) {
            MixedNoteLineEditView editView = (MixedNoteLineEditView) getChildAt(i).findViewById(R.id.detail_note_editor);
            if (editView != null) {
                String text = editView.getText().toString();
                if (text.endsWith("\n\n\n\n\n") ) {
                    editView.setSelection(text.length() - "\n\n\n\n\n".length());
                } else {
                    editView.setSelection(text.length());
                }
                editView.requestFocus();
                break;
            }
        }
    }

    public void dismissLinkPopups(){
        for (int i = 0 ; i < getChildCount(); i++){
            MixedNoteLineEditView editView = (MixedNoteLineEditView) getChildAt(i).findViewById(R.id.detail_note_editor);
            if(editView != null){
                editView.dismissLinkPopup();
            }
        }
    }

    @Override
    protected void removeDetachedView(View child, boolean animate) {
        if (keyboardVisible && child == getFocusedChild()) {
            if (child.getParent() == null) {
                Method method = ReflectUtils.findMethod("android.view.View", "assignParent", new Class[]{ViewParent.class});
                if (method != null) {
                    try {
                        method.setAccessible(true);
                        method.invoke(child, this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            super.removeDetachedView(child, animate);
        }
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return getFocusedChild() != null || super.requestFocus(direction, previouslyFocusedRect);
    }

    /**
     * Counterpart of restoreState: list state under RESTORE_STATE_KEY plus the focus keys in one
     * bundle.
     */
    public Bundle saveState() {
        Bundle bundle = new Bundle();
        Parcelable instanceState = onSaveInstanceState();
        bundle.putParcelable(RESTORE_STATE_KEY, instanceState);
        saveFocusState(bundle);
        return bundle;
    }

    /**
     * Long content before the first full load is set in two passes: the first 2048 characters at
     * once without a count, then the whole content after 1000 ms. Example: 5000 characters show
     * 2048 first, then all 5000 with the requested count update.
     */
    public void setContent(final String content, boolean updateTextCount) {
        if (!contentLoaded && !TextUtils.isEmpty(content) && content.length() > 2048) {
            setContentInternal(content.substring(0, 2048), false);
            postDelayed(new Runnable() {
                public void run() {
                    // ensure activity NOT destroyed yet.
                    Activity activity = ViewUtils.getActivity(DetailMixedDSLV.this);
                    // The full load runs when no activity is found, or when the activity is
                    // neither finishing nor destroyed.
                    if (activity == null || !activity.isFinishing() && !activity.isDestroyed()) {
                        setContentInternal(content, updateTextCount);
                        markContentLoaded();
                    }
                }
            }, 1000);
        } else {
            setContentInternal(content, updateTextCount);
        }
    }

    public void setEditFocusChangeListener(EditFocusChangeListener editFocusListener) {
        this.editFocusListener = editFocusListener;
    }

    /**
     * viewMode also sets the preview flag for an adapter created later by setContent.
     */
    public void setEditMode() {
        viewMode = ViewMode.NORMAL;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View row = getChildAt(i);
            final MixedNoteLineEditView editText = (MixedNoteLineEditView) row.findViewById(R.id.detail_note_editor);
            final MixedNoteImageContainer imageLayout = (MixedNoteImageContainer) row.findViewById(R.id.detail_note_image_layout);
            if (editText != null) {
                editText.setIsPreviewMode(false);
            } else if (imageLayout != null) {
                imageLayout.setIsPreviewMode(false);
            }
        }
        if (adapter != null) {
            adapter.setPreviewMode(false);
        }
    }

    public void setEditViewClickListener(EditViewClickListener editViewClickListener) {
        this.editViewClickListener = editViewClickListener;
    }

    /**
     * Each attached editor is told to finish editing, with true only for the row holding the last
     * item; image containers switch to preview, and the adapter flag covers later rows.
     */
    public void setPreviewMode() {
        viewMode = ViewMode.PREVIEW;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            ViewGroup parent = (ViewGroup) getChildAt(i);
            View container = parent.getChildAt(0);
            final MixedNoteLineEditView editText = (MixedNoteLineEditView) container.findViewById(R.id.detail_note_editor);
            final MixedNoteImageContainer imageLayout = (MixedNoteImageContainer) container.findViewById(R.id.detail_note_image_layout);
            if (editText != null) {
                List<NoteLineItem> items = adapter.getItems();
                int indexOfFocusedItem = items.indexOf(container.getTag());
                editText.finishEditing(indexOfFocusedItem == items.size() - 1);
            } else if (imageLayout != null) {
                imageLayout.setIsPreviewMode(true);
            }
        }
        if (adapter != null) {
            adapter.setPreviewMode(true);
        }
    }

    /**
     * Called from the scroll listener. Stopping in preview mode with search words posts the
     * highlight; any movement cancels a pending one. The adapter must exist.
     */
    public void setScrollStateIdle(boolean isIdle) {
        if (isIdle) {
            if (adapter.isPreviewMode() && !TextUtils.isEmpty(searchWords)) {
                post(highlightTask);
            }
        } else {
            removeCallbacks(highlightTask);
        }
        scrollIdle = isIdle;
    }

    /**
     * The words are stored for later highlightTask runs and applied to the attached editors on the
     * next loop pass.
     */
    public void setSearchHighLight(final String text) {
        searchWords = text;
        post(new Runnable() {
            public void run() {
                for (int i = 0; i < getChildCount(); i++) {
                    MixedNoteLineEditView textView = (MixedNoteLineEditView) ((ViewGroup) getChildAt(i)).getChildAt(0)
                            .findViewById(R.id.detail_note_editor);
                    if (textView != null) {
                        textView.setHighLight(text);
                    }
                }
            }
        });
    }

    @Override
    public void setSelectionFromTop(int position, int y) {
        super.setSelectionFromTop(position, y);
        if (DragSortListView.DRAGGING == getDragState()) {
            getRelateListView().setSelectionFromTop(position, y);
        }
    }

    /**
     * 设置内容检测监听器.
     * @param listener listener notified when the content exceeds the limits
     */
    public void setContentExceedListener(ContentExceedListener listener) {
        this.contentExceedListener = listener;
    }

    /**
     * The text is taken on the UI thread and counted with NoteUtil.countCodePoints on the
     * executor. The result is shown in R.id.textview_count on the UI thread. This does nothing
     * without an adapter or after shutdownExecutor.
     */
    public void updateTextCount() {
        if (adapter == null || executor == null || executor.isShutdown()) {
            return;
        }
        final String text = collectText();
        executor.execute(new Runnable() {
            public void run() {
                textCount = NoteUtil.countCodePoints(text);
                Activity activity = ViewUtils.getActivity(DetailMixedDSLV.this);
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                           ((TextView) activity.findViewById(R.id.textview_count)).setText(String.valueOf(textCount));
                        }
                    });
                }
            }
        });
    }

    /**
     * clear the focus of all item view
     */
    public void clearAllFocus(){
        int childCount = getChildCount();
        for (int i = 0 ; i < childCount ; i++){
            View view = getChildAt(i);
            MixedNoteLineEditView textView = (MixedNoteLineEditView) view.findViewById(R.id.detail_note_editor);
            MixedNoteImageContainer imageLayout = (MixedNoteImageContainer) view.findViewById(R.id.detail_note_image_layout);
            if (textView != null) {
                textView.clearFocus();
            } else if (imageLayout != null) {
                imageLayout.clearFocus();
            }
        }
    }


    /**
     * Only for a note of exactly one empty text block, and only on Android N or later; the adapter
     * must exist.
     */
    public void pasteIfEmpty() {
        List<NoteLineItem> items = adapter.getItems();
        if (items != null && items.size()== 1){
            NoteLineItem noteLineItem = items.get(0);
            if (NoteContentLayoutHelper.BlockType.TEXT == noteLineItem.getType() && "".equals(noteLineItem.getSource())
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pasteFromClipboard();
            }
        }
    }
    /**
     * Scrolls the list so that the given position is shown at the given offset from the top
     */
    private class ScrollToPositionTask implements Runnable {

        private int position;
        private int offset;

        /**
         * Also marks the keyboard as shown, and returns the task itself so it can be posted
         * directly.
         */
        public ScrollToPositionTask setPosition(int position, int offset) {
            keyboardVisible = true;
            this.position = position;
            this.offset = offset;
            return this;
        }

        public void run() {
            setSelectionFromTop(position, offset);
        }

    }

    /**
     * Callback for listeners who is interested about focus changing
     */
    public interface EditFocusChangeListener {
        void onFocusChanged(View view, boolean hasFocus);
    }

    /**
     * Callback for listeners who is interested about content exceeds
     */
    public interface ContentExceedListener {
        void onContentExceed();
    }

    /**
     * Callback for listener who is interested about item view click event
     */
    public interface EditViewClickListener {

        /**
         * @param view clicked
         */
        void onEditLineClick(MixedNoteLineEditView view);

        /**
         * @param view clicked
         */
        void onEditViewClick(View view);
    }

    /**
     * callback for listens who needs notification when the {text} content has changed
     */
    public interface TextChangeListener {
        /**
         * A negative lengthDelta skips the limit check; any other value is added to the text
         * count when checking.
         */
        void onTextChanged(CharSequence text, View row, int changeDelta, String changedText, int lengthDelta);
    }

}
