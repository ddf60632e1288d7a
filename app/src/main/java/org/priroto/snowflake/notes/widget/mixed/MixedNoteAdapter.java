/*
 * Adapter that fills a drag-sortable list with note blocks: editable text rows, read-only text
 * lines and image rows. getView reuses a recycled row only when its tagged item has the same block
 * type, attaches listeners once when a row is inflated, then binds the current item's source,
 * spacing, top offset, background and preview flag. Each row carries two tags, its NoteLineItem
 * and whether that item is last in the list, and the text watcher and key listener read these back
 * at event time. The shared mode (PREVIEW, NORMAL, DRAG) decides whether the watcher pads text and
 * whether notifyDataSetChanged appends a trailing empty text block.
 */
package org.priroto.snowflake.notes.widget.mixed;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrira.android.memo.R;

import java.util.List;

import org.priroto.snowflake.notes.template.manager.TemplateManager;
import org.priroto.snowflake.notes.util.NoteUtil;

public class MixedNoteAdapter extends BaseAdapter {
    private final TemplateManager templateManager;
    private final LayoutInflater inflater;
    private Context context;

    /**
     * The list this adapter fills; used to scan visible children, to look up rows for items and to
     * scroll or select positions.
     */
    private DetailMixedDSLV listView;

    /**
     * Mutated in place by notifyDataSetChanged, setItems and the delete-key handler, so callers
     * holding this list see those changes.
     */
    private List<NoteLineItem> items;

    private DetailMixedDSLV.TextChangeListener textListener;
    private DetailMixedDSLV.EditFocusChangeListener focusListener;
    private DetailMixedDSLV.EditViewClickListener clickListener;
    private NoteContentLayoutHelper layoutHelper;

    /**
     * -1 means no row is being dragged; the adapter only stores and returns this value.
     */
    private int draggedPosition = -1;
    /**
     * Starts in PREVIEW, so the text watcher's padding logic stays off until setPreviewMode(false)
     * or setDragMode is called.
     */
    private ViewMode mode = ViewMode.PREVIEW;

    public enum ViewMode {
        NORMAL,
        DRAG,
        PREVIEW
    }

    public MixedNoteAdapter(DetailMixedDSLV listView,
                            Context context,
                            List<NoteLineItem> items,
                            NoteContentLayoutHelper layoutHelper
    ) {

        this.listView = listView;
        this.templateManager = TemplateManager.getInstance();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.context = context;
        this.layoutHelper = layoutHelper;

        // Runs after items and layoutHelper are set because it may append a block through both;
        // items must be non-null and mutable here, since an empty list gets add called on it.
        notifyDataSetChanged();
    }

    /**
     * Clears selection on the image containers of visible rows only. A null exceptImage clears all
     * of them; otherwise the container holding exceptImage as its image is skipped.
     */
    private void clearImageSelections(View exceptImage) {
        if (listView != null) {
            MixedNoteImageContainer imageContainer;
            boolean clear = true;

            for (int i = 0; i < listView.getChildCount(); i++) {
                View view = listView.getChildAt(i);
                if (view != null) {
                    imageContainer = view.findViewById(R.id.detail_note_image_layout);
                    if (imageContainer != null) {
                        // Compares by identity against the image view inside each container, not
                        // the container, so passing a container itself would not skip it.
                        clear = exceptImage != null ? exceptImage != imageContainer.findViewById(R.id.detail_note_image) : true;
                        if (clear) {
                            imageContainer.clearSelection(true);
                        }
                    }
                }
            }
        }
    }

    public List<NoteLineItem> getItems() {
        return items;
    }

    public void setDraggedPosition(int draggedPosition) {
        this.draggedPosition = draggedPosition;
    }

    /**
     * The previous list is emptied in place before being dropped, so any other holder of that list
     * sees it empty; the new list may then gain a trailing text block from notifyDataSetChanged.
     */
    public void setItems(List<NoteLineItem> items) {
        if (this.items != null) {
            this.items.clear();
            this.items = null;
        }

        this.items = items;
        notifyDataSetChanged();
    }

    public void setFocusListener(DetailMixedDSLV.EditFocusChangeListener focusListener) {
        this.focusListener = focusListener;
    }

    public void setTextListener(DetailMixedDSLV.TextChangeListener textListener) {
        this.textListener = textListener;
    }

    public void setClickListener(DetailMixedDSLV.EditViewClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Turning drag off always lands in NORMAL, even if the adapter was previously in PREVIEW.
     */
    public void setDragMode(boolean drag) {
        if (drag) {
            mode = ViewMode.DRAG;
        } else {
            mode = ViewMode.NORMAL;
        }
    }

    /**
     * Removal is delegated to the list view, and its result is returned unchanged.
     */
    public boolean deleteImageItem(NoteLineItem item, boolean updateTextCount) {
        return listView.removeItem(item, updateTextCount);
    }

    /**
     * Returns null only when there is no list; an out-of-range position still throws from
     * List.get.
     */
    public NoteLineItem getItemAt(int position) {
        return items == null ? null : items.get(position);
    }

    /**
     * Unlike setDragMode(false), turning preview off only leaves PREVIEW, so an adapter in DRAG
     * stays in DRAG.
     */
    public void setPreviewMode(boolean preview) {
        if (preview) {
            mode = ViewMode.PREVIEW;
        } else if (isPreviewMode()) {
            mode = ViewMode.NORMAL;
        }
    }

    public boolean isDragMode() {
        return mode == ViewMode.DRAG;
    }

    public boolean isPreviewMode() {
        return mode == ViewMode.PREVIEW;
    }

    public int getDraggedPosition() {
        return draggedPosition;
    }

    public NoteContentLayoutHelper getLayoutHelper() {
        return this.layoutHelper;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever blocks are reordered or removed.
        return position;
    }

    /**
     * IMAGE maps to 0, TEXT_LINE to 2, and every other type, or a null item, to 1; each value must
     * stay below getViewTypeCount.
     */
    @Override
    public int getItemViewType(int position) {
        NoteLineItem item = getItemAt(position);
        if (item != null) {
            if (item.getType() == NoteContentLayoutHelper.BlockType.IMAGE) {
                return 0;
            } else if (item.getType() == NoteContentLayoutHelper.BlockType.TEXT_LINE) {
                return 2;
            }
        }

        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        NoteLineItem item = items.get(position);
        NoteContentLayoutHelper.BlockType blockType = item.getType();
        // Every row built below gets a NoteLineItem tag, so a recycled row is reused only when its
        // previous item had the same block type; otherwise a new row is inflated.
        if (convertView != null &&
                blockType == ((NoteLineItem) convertView.getTag()).getType()) {
            v = convertView;
        }

        NoteLineItem previousItem;
        // Listeners are attached only at inflation; because a row is later rebound to other items,
        // they read the row's tags when an event fires instead of capturing the item.
        if (v == null) {
            switch (blockType) {
                case TEXT:
                    v = inflater.inflate(R.layout.detail_note_item_edittext, parent, false);
                    final MixedNoteLineEditView editor = (MixedNoteLineEditView) v.findViewById(
                            R.id.detail_note_editor);
                    editor.setOnPasteImageListener(listView);
                    final View row = v;
                    editor.addTextChangedListener(new TextWatcher() {
                        // Per-edit state shared across the three callbacks of one change:
                        // changeDelta is inserted minus removed characters, changedText the
                        // affected text.
                        int changeDelta = 0;
                        String changedText = "";
                        private int lineCountBefore;
                        private int lineCountAfter;
                        private int lengthBefore;
                        private int lengthAfter;

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            // Records the text being replaced when something is inserted;
                            // onTextChanged then overwrites it with the inserted text. Example:
                            // replacing "ab" at 0 with "x" ends with changedText "x" and
                            // changeDelta 1 - 2 = -1.
                            if (after > 0) {
                                changedText = s.subSequence(start, start + count).toString();
                            }
                            lineCountBefore = editor.getLineCount();
                            lengthBefore = s.length();
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            changeDelta = count - before;
                            if (count > 0) {
                                changedText = s.subSequence(start, start + count).toString();
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // The last argument is the net length change, e.g. 10 characters
                            // before and 12 after gives 2.
                            if (MixedNoteAdapter.this.textListener != null) {
                                lengthAfter = s.length();
                                MixedNoteAdapter.this.textListener.onTextChanged(s, row,
                                        changeDelta, changedText, lengthAfter - lengthBefore);
                            }

                            // Padding only happens for a focused, non-empty editor in NORMAL mode
                            // that is not switching preview state; the listener above is still
                            // notified in every case.
                            if (TextUtils.isEmpty(s) || !editor.isFocused()
                                    || editor.isChangingPreviewMode() || mode != ViewMode.NORMAL) {
                                return;
                            }

                            lineCountAfter = editor.getLineCount();

                            // The caret counts as at the end only with no selected range ending at
                            // the text's end.
                            boolean caretAtEnd = false;
                            int cursor = editor.getSelectionStart();
                            if (cursor == s.length() && editor.getSelectionEnd() == cursor) {
                                caretAtEnd = true;
                            }

                            editor.reapplyLineSpacing();
                            // The watcher is detached while appending so the append does not
                            // re-enter afterTextChanged; it is reattached after the cursor is
                            // restored.
                            editor.removeTextChangedListener(this);

                            // Set in getView before the row is shown, so the unboxing always finds
                            // a Boolean.
                            boolean isLast = (Boolean) row.getTag(R.id.detail_editor_view_tag);
                            if (caretAtEnd) {
                                // The last block gets five newlines, any other block one.
                                if (isLast) {
                                    editor.append("\n\n\n\n\n");
                                } else {
                                    editor.append("\n");
                                }

                                final String source = editor.getText().toString();
                                final NoteLineItem rowItem = (NoteLineItem) row.getTag();
                                rowItem.setSource(source);
                                // Offset uses the line count measured before the append, e.g. 4
                                // lines at a 48px line height gives 192.
                                rowItem.setLineOffset(lineCountAfter * layoutHelper.getLineHeight());
                            }
                            // Restores the caret to the old end, so it sits before the newly
                            // appended newlines.
                            editor.setSelection(cursor);
                            editor.addTextChangedListener(this);

                            // When the last block loses lines while the list is scrolled past its
                            // headers, the list scrolls by a negative amount, e.g. going from 5 to
                            // 3 lines with a 40px line height gives (3 - 5) * 40 = -80.
                            if (lineCountAfter < lineCountBefore &&
                                    listView.getFirstVisiblePosition()
                                            >= listView.getHeaderViewsCount()
                                    && isLast) {
                                listView.scrollByDelayed(0L,
                                        (lineCountAfter - lineCountBefore) *
                                                templateManager.getDimension(R.dimen.detail_notes_line_height),
                                        300);
                            }
                        }
                    });

                    editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (MixedNoteAdapter.this.focusListener != null) {
                                MixedNoteAdapter.this.focusListener.onFocusChanged(v, hasFocus);
                            }
                            // An editor gaining focus clears the selection on every visible image.
                            if (hasFocus) {
                                clearImageSelections(null);
                            }
                        }
                    });

                    editor.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The soft keyboard is shown here only when a click listener is set; a
                            // click on the row itself shows it in any case.
                            if (MixedNoteAdapter.this.clickListener != null) {
                                MixedNoteAdapter.this.clickListener.onEditViewClick(view);
                                InputMethodManager imm = (InputMethodManager)
                                        context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                    });

                    editor.setOnKeyDownListener(keyListener);

                    // Returns true so the long press is consumed even when no listener is set.
                    v.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            if (MixedNoteAdapter.this.clickListener != null) {
                                MixedNoteAdapter.this.clickListener.onEditLineClick(
                                        (MixedNoteLineEditView) view.findViewById(R.id.detail_note_editor)
                                );
                            }
                            return true;
                        }
                    });

                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MixedNoteLineEditView editor = (MixedNoteLineEditView)
                                    view.findViewById(R.id.detail_note_editor);
                            int start = editor.getSelectionStart();
                            int end = editor.getSelectionEnd();
                            // Only a collapsed caret is moved to the end and focused; an existing
                            // selection range is left as it is.
                            if (start == end) {
                                editor.setSelection(editor.getText().length());
                                editor.requestFocus();
                            }

                            InputMethodManager imm = (InputMethodManager)
                                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);

                            if (MixedNoteAdapter.this.clickListener != null) {
                                MixedNoteAdapter.this.clickListener.onEditViewClick(view);
                            }
                        }
                    });

                    break;

                case TEXT_LINE:
                    v = inflater.inflate(R.layout.detail_note_item_text_line, parent, false);
                    break;

                case IMAGE:
                    v = inflater.inflate(R.layout.detail_note_item_image, parent, false);

                    ((MixedNoteImageContainer) v).bindViews(this);
                    ((MixedNoteImageContainer) v).setImageViewClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Tapping an image takes focus away from any editor in the list, then
                            // clears selection on the other images, skipping the tapped one.
                            View v = listView.findFocus();
                            if (v != null && v instanceof MixedNoteLineEditView) {
                                v.clearFocus();
                            }
                            MixedNoteAdapter.this.clearImageSelections(view);
                        }
                    });
                    break;
            }
        }

        if (v != null) {
            // Drag mode uses one tile everywhere; otherwise the tile depends on the block above,
            // so a row after a TEXT block gets the text tile and the first row, with no block
            // above, gets the image tile.
            if (isDragMode()) {
                v.setBackground(new RepeatingTileDrawable(
                        templateManager.getDrawable(R.drawable.detail_line_background__drag_mode)
                ));
            } else {
                previousItem = position - 1 >= 0 ? getItemAt(position - 1) : null;
                if (previousItem != null && previousItem.getType() == NoteContentLayoutHelper.BlockType.TEXT) {
                    v.setBackground(new RepeatingTileDrawable(
                            templateManager.getDrawable(R.drawable.detail_line_background__view_mode__text)
                    ));
                } else {
                    v.setBackground(new RepeatingTileDrawable(
                            templateManager.getDrawable(R.drawable.detail_line_background__view_mode__image)
                    ));
                }
            }

            // True for a freshly inflated row and for a recycled row now showing a different item,
            // compared by identity.
            boolean clearFocusOnReset = v.getTag() != item;
            v.setTag(item);

            // indexOf walks the list and returns the first equal item, so the last-row flag is
            // true only when that first match is the final element.
            v.setTag(R.id.detail_editor_view_tag, items.indexOf(item) == items.size() - 1);
            final boolean isScrollIdle = listView.isScrollIdle();
            switch (blockType) {
                case TEXT:
                    final MixedNoteLineEditView editor = (MixedNoteLineEditView) v.findViewById(R.id.detail_note_editor);
                    editor.setOuterListScrollStateIdle(isScrollIdle);

                    if (clearFocusOnReset && editor.isFocused()) {
                        // The row now shows another item than the one it held focus for.
                        editor.clearFocus();
                    }

                    CharSequence existingText = editor.getText();
                    // Text is replaced only when it differs, so rebinding an unchanged item does
                    // not fire the text watcher or reset the cursor.
                    if (existingText == null || !existingText.toString().equals(item.getSource())) {
                        editor.setText(item.getSource());
                    }

                    // Spacing comes from the item and the editor's text size; the item offset
                    // becomes the top padding, keeping the other paddings.
                    editor.setLineSpacing(item.getSpacing(inflater, editor.getTextSize()), 1);
                    editor.setPaddingRelative(
                            editor.getPaddingStart(),
                            item.getOffset(),
                            editor.getPaddingEnd(),
                            editor.getPaddingBottom()
                    );

                    if (isPreviewMode()) {
                        editor.setIsPreviewMode(true);
                    } else {
                        editor.setIsPreviewMode(false);
                    }
                    break;

                case TEXT_LINE:
                    TextView text = (TextView) v.findViewById(R.id.detail_note_text_line);
                    text.setText(item.getSource());
                    // Read-only lines use the item's fallback spacing rather than the editor-based
                    // spacing.
                    text.setLineSpacing(item.getFallbackSpacing(), 1);
                    text.setPaddingRelative(
                            text.getPaddingStart(),
                            item.getOffset(),
                            text.getPaddingEnd(),
                            text.getPaddingBottom()
                    );
                    break;

                case IMAGE:
                    final MixedNoteImageContainer imageContainer = (MixedNoteImageContainer)
                            v.findViewById(R.id.detail_note_image_layout);

                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            imageContainer.bindItem(item, position);
                            imageContainer.setIsPreviewMode(isPreviewMode());
                        }
                    };

                    // Both branches run the binding immediately, so the scroll state does not
                    // change the result.
                    if (isScrollIdle) {
                        r.run();
                    } else {
                        r.run();
                    }
                    break;
            }
        }

        return v;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per BlockType constant; this count must exceed the largest value
        // getItemViewType returns, which is 2.
        return NoteContentLayoutHelper.BlockType.values().length;
    }

    @Override
    public void notifyDataSetChanged() {

        // Keep an empty text block after a trailing image, unless dragging.
        if(!isDragMode()) {
            // An empty list gets one empty text block; a list ending in an image gets one
            // appended, e.g. [TEXT, IMAGE] becomes [TEXT, IMAGE, TEXT("")].
            if (getCount() > 0) {
                NoteLineItem lastItem = getItemAt(getCount() - 1);
                if (lastItem != null &&
                        lastItem.getType() == NoteContentLayoutHelper.BlockType.IMAGE) {
                    getItems().add(layoutHelper.createTextBlock(""));
                }
            } else {
                getItems().add(layoutHelper.createTextBlock(""));
            }
        }

        super.notifyDataSetChanged();
    }

    // Delete key in a line that follows an image selects that image.
    private MixedNoteLineEditView.KeyDownListener keyListener = new MixedNoteLineEditView.KeyDownListener() {
        @Override
        public boolean handleKeyDown(final TextView view, int keyCode, KeyEvent event) {

            // The row's item is read from the tag on the editor's parent view.
            final NoteLineItem currentItem = (NoteLineItem) ((View)view.getParent()).getTag();

            // Only the delete key is handled; any other key returns false so normal handling
            // continues.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                final int position = items.indexOf(currentItem);
                final int prevPos = position - 1;
                // An item not found in the list gives position -1 and prevPos -2, which this check
                // skips, as it does for the first block.
                if (prevPos >= 0 && prevPos < items.size()) {
                    final NoteLineItem prevItem = items.get(prevPos);
                    NoteLineItem nextItem = position + 1 < items.size() ? items.get(position + 1) : null;

                    if (prevItem != null && prevItem.getType() == NoteContentLayoutHelper.BlockType.IMAGE) {
                        // An empty text block between two images is removed and the following
                        // image takes the content offset, e.g. [IMAGE, TEXT(""), IMAGE] becomes
                        // [IMAGE, IMAGE].
                        if (nextItem != null && nextItem.getType() == NoteContentLayoutHelper.BlockType.IMAGE
                                && view.getText().toString().equals("")) {
                            NoteUtil.hideKeyboard(view);
                            items.remove(position);
                            nextItem.setOffset(layoutHelper.getContentOffset());
                            notifyDataSetChanged();
                        }

                        // Touches are blocked while the image is being selected and released delay
                        // + 500 ms later: 800 ms normally, 600 ms when the shorter delay is
                        // chosen.
                        listView.touchBlocked = true;
                        final MixedNoteImageContainer imageContainer =
                                (MixedNoteImageContainer) listView
                                        .getViewForItem(prevItem);
                        long delay = 300;
                        if (imageContainer != null) {
                            // When the image row is the first visible row, it is pinned 100px from
                            // the top with dragging locked, and selection waits 300 ms; otherwise
                            // the image is selected after 100 ms without scrolling.
                            if (listView.getFirstVisiblePosition() ==
                                    listView.getHeaderViewsCount() + prevPos) {
                                listView.setDragLocked(true);
                                listView.setSelectionFromTop(
                                        listView.getHeaderViewsCount() + prevPos, 100
                                );
                                view.clearFocus();
                                NoteUtil.hideKeyboard(view);
                                listView.setDragLocked(false);
                            } else {
                                delay = 100;
                                view.clearFocus();
                                NoteUtil.hideKeyboard(view);
                            }

                            imageContainer.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    imageContainer.selectImage(true);
                                }
                            }, delay);
                        } else {
                            // With no row on screen for the image, the list scrolls to it first
                            // and the row is looked up again after 300 ms, once layout may have
                            // created it.
                            view.clearFocus();
                            listView.setSelectionFromTop(
                                    listView.getHeaderViewsCount() + prevPos, 100
                            );

                            view.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MixedNoteImageContainer imageContainer = (MixedNoteImageContainer)
                                            listView.getViewForItem(prevItem);
                                    if (imageContainer != null) {
                                        imageContainer.selectImage(true);
                                    }
                                }
                            }, 300);
                        }

                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listView.touchBlocked = false;
                            }
                        }, delay + 500);

                        // Returning true reports the delete key as handled for every text block
                        // that follows an image.
                        return true;
                    }
                }
            }
            return false;
        }
    };
}
