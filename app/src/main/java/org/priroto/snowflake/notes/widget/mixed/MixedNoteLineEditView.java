/*
 * A multi-line text field for one note line that switches between a preview state and an editing
 * state. In preview, text gets link popup spans and search highlights. In editing, the buffer is
 * plain editable text with a visible cursor. setText routes every text change by mode.
 * setIsPreviewMode and finishEditing flip the mode and hold changingPreviewMode true while the
 * text is reset, which callers can read through isChangingPreviewMode. A tap on a link in preview
 * stores that span in activeLinkSpan, so dismissLinkPopup, showPhonePopup and finishPendingCall
 * can reach it later. Reflection on TextView and Editor internals replaces the cursor drawables
 * and hides the cursor and handles when focus is lost.
 */
package org.priroto.snowflake.notes.widget.mixed;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dalrira.android.memo.R;

import java.lang.ref.SoftReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.priroto.snowflake.notes.LinkPopupSpan;
import org.priroto.snowflake.notes.util.DebugLog;
import org.priroto.snowflake.notes.util.HighlightText;
import org.priroto.snowflake.notes.util.LinkHelper;
import org.priroto.snowflake.notes.util.ReflectUtils;
import org.priroto.snowflake.notes.util.TextUtil;
import org.priroto.snowflake.notes.util.ViewUtils;

public class MixedNoteLineEditView extends AppCompatEditText {

  /**
   * Shared by all instances. The soft reference lets the Method be collected, after which
   * getCreateEditorIfNeededMethod looks it up again.
   */
  private static SoftReference<Method> cachedCreateEditorMethod;
  /**
   * Posted in preview after requestFocus, so it runs on a later pass of the UI thread. It runs at
   * once when a long press hits an empty line in editing mode.
   */
  private final Runnable showKeyboardAction = new Runnable() {
    public void run() {
      ViewUtils.showKeyboardDelayed(MixedNoteLineEditView.this);
    }
  };
  private KeyDownListener keyDownListener;
  private PasteImageListener pasteImageListener;
  /**
   * True only while setIsPreviewMode or finishEditing resets the text.
   */
  private boolean changingPreviewMode;
  private boolean contextMenuShown;
  /**
   * The link span last tapped in preview. The dismiss or close callbacks built in setLinkedText
   * set it back to null.
   */
  private LinkPopupSpan activeLinkSpan;
  private boolean outerListIdle;

  /**
   * Search words that setLinkedText highlights each time text is shown in preview. An empty string
   * means no highlight.
   */
  private String highlightText;
  private boolean previewMode;

  public MixedNoteLineEditView(Context context) {
    this(context, null);
  }

  public MixedNoteLineEditView(Context context, AttributeSet attrs) {
    this(context, attrs, android.R.attr.editTextStyle);
  }
  public MixedNoteLineEditView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Starting in preview sends text set during inflation through showAsPreview.
    this.previewMode = true;
    this.contextMenuShown = false;
    this.highlightText = "";
    setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
    // setInputType is overridden below, so the resulting type also carries
    // TYPE_TEXT_FLAG_CAP_SENTENCES.
    setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    setFilters(new InputFilter[]{new InputFilter() {
      public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Incoming SpannableString text that carries exactly one BackgroundColorSpan loses that
        // span before insertion. Text with zero spans, or with two or more, is returned unchanged.
        if (source instanceof SpannableString) {
          SpannableString spannableString = (SpannableString) source;
          BackgroundColorSpan[] backgroundColorSpanArr = spannableString.getSpans(0, source.length(), BackgroundColorSpan.class);
          if (backgroundColorSpanArr.length == 1) {
            spannableString.removeSpan(backgroundColorSpanArr[0]);
            source = spannableString;
          }
        }
        return source;
      }
    }});
  }
  /**
   *  Line at the given y, clamped to the text area
   *  Affected by vertical scroll
   */
  private int getLineAtY(float y) {
    // y minus the top padding is clamped to 0..height minus bottom padding minus 1, then scrollY
    // is added. For example, y of 5 with a top padding of 20 clamps to 0, so the result is the
    // line at scrollY.
    return getLayout().
        getLineForVertical((int) (getScrollY() + Math.min((getHeight() - this.getTotalPaddingBottom()) - 1, Math.max(0.0F, y - this.getTotalPaddingTop()))));
  }

  /**
   * True only when a layout exists and the clamped x lies between the left and right edges of the
   * text on the line under y. A tap in the empty space right of a short line returns false.
   */
  private boolean isTouchOnText(float x, float y) {
    Layout layout = this.getLayout();
    if (layout != null) {
      int lineAtY = this.getLineAtY(y);
      x = this.getClampedX(x);
      return !(x < layout.getLineLeft(lineAtY)) && !(x > layout.getLineRight(lineAtY));
    } else {
      return false;
    }
  }

  /**
   * 全局选中
   */
  private boolean selectTextOrAll(int startPosition) {
    // When the text ends in a newline, the selection ends at textLength minus
    // TextUtil.countTrailingNewlines(text), but never before startPosition. With length 5 and a
    // count of 2, the selection is 0..3; if startPosition was 4, it is 0..4.
    String text = getText().toString();
    int textLength = text.length();
    if (text.endsWith("\n")) {
      // select the text up to the trailing newline
      Selection.setSelection(getText(), 0, Math.max(startPosition, textLength - TextUtil.countTrailingNewlines(text)));
    } else {
      super.selectAll();
    }
    return textLength > 0;
  }

  private float getClampedX(float x) {
    // Same clamping as getLineAtY but horizontal, with scrollX added after the clamp.
    return Math.min(getWidth() - getTotalPaddingEnd() - 1, Math.max(0.0f, x - getTotalPaddingStart())) + (float) getScrollX();
  }

  /**
   * Replaces the editor's cursor drawables via reflection.
   */
  private void resetCursorDrawable() {
    try {
      // createEditorIfNeeded is invoked first so that mEditor is set before it is read. Any
      // exception in these steps is logged and the default cursor drawables stay.
      Method method = getCreateEditorIfNeededMethod();
      if (method != null) {
        method.setAccessible(true);
        method.invoke(this);
        Field editorField = ReflectUtils.findField("android.widget.TextView", "mEditor");
        if (editorField != null) {
          editorField.setAccessible(true);
          Field cursorDrawableField = ReflectUtils.findField("android.widget.Editor", "mCursorDrawable");
          if (cursorDrawableField != null) {
            cursorDrawableField.setAccessible(true);
            // Both slots of the mCursorDrawable array get a TextCursorDrawable. An array with
            // fewer than two slots makes Array.set throw, and the catch below logs it.
            Array.set(cursorDrawableField.get(editorField.get(this)), 0, new TextCursorDrawable(this));
            Array.set(cursorDrawableField.get(editorField.get(this)), 1, new TextCursorDrawable(this));
          }
        }
      }
    } catch (Exception e) {
      DebugLog.verboseWithException("setTextCursor error", e);
    }
  }

  /**
   * Returns the cached Method or looks it up. A failed lookup returns null and caches nothing, so
   * the next call searches again.
   */
  private static Method getCreateEditorIfNeededMethod() {
    Method method = null;
    if (cachedCreateEditorMethod != null && cachedCreateEditorMethod.get() != null) {
      method = cachedCreateEditorMethod.get();
    } else {
      Method findMethod = ReflectUtils.findMethod("android.widget.TextView", "createEditorIfNeeded", null);
      if (findMethod != null) {
        cachedCreateEditorMethod = new SoftReference<>(findMethod);
        method = findMethod;
      }
    }
    return method;
  }

  private void showAsPreview(CharSequence charSequence) {
    clearFocus();
    this.setCursorVisible(false);
    this.setLinkedText(charSequence);
  }

  public void setLinkedText(CharSequence charSequence) {
    // Linkify runs first, then LinkHelper adds links with the same mask. Each resulting URLSpan is
    // then removed or replaced in result.
    Spannable newSpannable = Spannable.Factory.getInstance().newSpannable(charSequence);
    Linkify.addLinks(newSpannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
    LinkHelper.addLinks(newSpannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
    this.setLinkTextColor(Color.parseColor("#0b89f3"));
    URLSpan[] spans = newSpannable.getSpans(0, newSpannable.length(), URLSpan.class);
    SpannableStringBuilder result = new SpannableStringBuilder(newSpannable);
    for (URLSpan urlSpan : spans) {
      String url = urlSpan.getURL();
      // tel links whose whole URL, including the scheme, is shorter than 11 or longer than 19
      // characters lose their span. For example, "tel:12345" (9 characters) is dropped and
      // "tel:01012345678" (15 characters) is kept.
      if (url != null && "tel".equals(Uri.parse(url).getScheme()) && (url.length() > 19 || url.length() < 11)) {
        result.removeSpan(urlSpan);
      } else {
        LinkPopupSpan linkPopupSpan = new LinkPopupSpan(ViewUtils.getActivity(this), urlSpan.getURL(), new DialogInterface.OnDismissListener() {
          public void onDismiss(DialogInterface dialogInterface) {
            // The popup is forgotten only if it is no longer showing and no call waits for the
            // phone permission (the call then ends it through onPopupClosed).
            if (activeLinkSpan != null && !activeLinkSpan.hasActivePopup() && !activeLinkSpan.isCallRequested()) {
              activeLinkSpan = null;
            }
          }
        }, new LinkPopupSpan.LinkPopupListener() {
          public void onPopupClosed(LinkPopupSpan linkPopupSpan) {
            activeLinkSpan = null;
          }
        });
        result.removeSpan(urlSpan);
        // The bounds are read from newSpannable because the URLSpan was just removed from result,
        // where getSpanStart would return -1. EXCLUSIVE_INCLUSIVE lets text inserted at the link's
        // end join the span.
        result.setSpan(linkPopupSpan, newSpannable.getSpanStart(urlSpan), newSpannable.getSpanEnd(urlSpan), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
      }
    }
    if (!TextUtils.isEmpty(this.highlightText)) {
      DebugLog.debug("HighLight: H-> " + this.highlightText);
      String text = charSequence.toString();
      DebugLog.debug("HighLight: A-> " + charSequence.toString());
      // The highlight is applied to result, which already holds the link spans, using the plain
      // text of the input.
      new HighlightText(text).apply(result, this.highlightText, this.getResources().getColor(R.color.search_highlight_color));
    }
    // Calls super.setText so the override does not send preview text back into showAsPreview.
    super.setText(result, BufferType.SPANNABLE);
  }

  public void finishEditing(boolean isLastItem) {
    // Does nothing when the view is already in preview.
    if (!this.previewMode) {
      this.setChangingPreviewMode(true);
      this.previewMode = true;
      CharSequence text;
      if (!isLastItem) {
        text = this.getText();
      } else {
        // For the last item, trailing newlines are trimmed and the text is made to end in three
        // newlines.
        text = TextUtil.trimTrailingChar(this.getText(), '\n', 0);
        // For example, a trimmed text of "abc" becomes "abc\n\n\n". A text that already ends in
        // three newlines is kept as is.
        if (!text.toString().endsWith("\n\n\n")) {
          text = text.toString() + "\n\n\n";
        }
      }
      // previewMode is already true here, so setText goes through showAsPreview and the links and
      // highlights are rebuilt.
      this.setText(text);
      this.setChangingPreviewMode(false);
    }
  }

  public boolean isChangingPreviewMode() {
    return this.changingPreviewMode;
  }

  public void dismissLinkPopup() {
    if (this.activeLinkSpan != null) this.activeLinkSpan.dismissPopups();
  }

  public void showPhonePopup(boolean queryContact) {
    if (this.activeLinkSpan != null) this.activeLinkSpan.showPhonePopup(queryContact);
  }

  public void reapplyLineSpacing() {
    float extra = this.getLineSpacingExtra();
    float multiplier = this.getLineSpacingMultiplier();
    // Setting 0 and 1 first makes the override's equality check fail on the next call, so the old
    // values are applied again and resetCursorDrawable reruns. If the values already were 0 and 1,
    // both calls return early.
    this.setLineSpacing(0.0f, 1.0f);
    this.setLineSpacing(extra, multiplier);
  }

  public void finishPendingCall(boolean dial) {
    if (this.activeLinkSpan != null) {
      // Does nothing when no link span is active.
      this.activeLinkSpan.callNumber(dial);
    }
  }

  public void dispatchFinishTemporaryDetach() {
    // Below API N, onFinishTemporaryDetach is called directly instead of the super dispatch.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      super.dispatchFinishTemporaryDetach();
    } else {
      this.onFinishTemporaryDetach();
    }
  }

  protected void onCreateContextMenu(ContextMenu contextMenu) {
    super.onCreateContextMenu(contextMenu);
    this.contextMenuShown = true;
  }

  protected void onFinishInflate() {
    super.onFinishInflate();
    this.resetCursorDrawable();
  }

  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    // The loop body runs once, because every path through it returns.
    while (true) {
      try {
        // Only on focus loss: the editor is forced to exist, then the Editor method that hides the
        // cursor and controllers is invoked on mEditor. From M on it is
        // hideCursorAndSpanControllers, earlier hideControllers. Failures are logged and the
        // method returns.
        if (!focused) {
          Method method = this.getCreateEditorIfNeededMethod();
          if (method != null) {
            method.setAccessible(true);
            method.invoke(this);
            Field field = ReflectUtils.findField("android.widget.TextView", "mEditor");
            if (field != null) {
              field.setAccessible(true);
              String hideMethodName;
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hideMethodName = "hideCursorAndSpanControllers";
              } else {
                hideMethodName = "hideControllers";
              }
              Method hideMethod = ReflectUtils.findMethod("android.widget.Editor", hideMethodName, null);
              if (hideMethod != null) {
                hideMethod.setAccessible(true);
                hideMethod.invoke(field.get(this));
              }
            }
          }
        }
      } catch (Exception e) {
        DebugLog.verboseWithException("onStartTemporaryDetach error", e);
        return;
      }
      return;
    }
  }

  public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    // The caret is read before super handles the key. A DEL with the caret at offset 0 reaches the
    // listener, but a DEL that moves the caret from 1 to 0 does not.
    int selectionStart = this.getSelectionStart();
    boolean handled = super.onKeyDown(keyCode, keyEvent);
    // KEYCODE_DEL with the caret at offset 0 is passed to the listener and always reported handled.
    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DEL && this.keyDownListener != null && selectionStart == 0) {
      this.keyDownListener.handleKeyDown(this, keyCode, keyEvent);
      handled = true;
    }
    return handled;
  }

  public boolean onTextContextMenuItem(int id) {
    // The selection start is read before super selects all, so selectTextOrAll can keep the
    // selection from ending before the old caret.
    int selectionStart = this.getSelectionStart();
    boolean handled = super.onTextContextMenuItem(id);
    if (id == android.R.id.selectAll) {
      this.selectTextOrAll(selectionStart);
    }
    return handled;
  }

  public boolean onTouchEvent(MotionEvent motionEvent) {
    try {
      // In preview, on ACTION_UP the caret moves to the tap only when nothing is selected and the
      // offset is past 0.
      if (this.previewMode && motionEvent.getAction() == MotionEvent.ACTION_UP) {
        int selectionStart = this.getSelectionStart();
        int selectionEnd = this.getSelectionEnd();
        if (this.isTouchOnText(motionEvent.getX(), motionEvent.getY())) {
          int offsetForPosition = this.getOffsetForPosition(motionEvent.getX(), motionEvent.getY());
          if (selectionStart == selectionEnd && offsetForPosition > 0 && offsetForPosition != selectionStart) {
            Selection.setSelection(this.getText(), offsetForPosition);
          }
          // Link spans are looked up at the tap offset even when the caret was not moved.
          LinkPopupSpan[] spans = this.getText().getSpans(offsetForPosition, offsetForPosition, LinkPopupSpan.class);
          if (spans.length > 0) {
            // While a popup is showing, a tap on any link is consumed without opening another.
            if (this.activeLinkSpan != null && this.activeLinkSpan.hasActivePopup()) {
              return true;
            }
            (this.activeLinkSpan = spans[0]).onClick(this);
            return true;
          }
        }
      }
      // An ACTION_UP on an unfocused, focusable view requests focus before default touch handling.
      if (this.isFocusable() && this.isFocusableInTouchMode() && !this.isFocused() && motionEvent.getAction() == MotionEvent.ACTION_UP) {
        this.requestFocus();
      }
      return super.onTouchEvent(motionEvent);
    } catch (IndexOutOfBoundsException e) {
      e.printStackTrace();
      return true;
    }
  }

  public boolean performLongClick() {
      // In preview, a long press focuses the view and posts the keyboard action. In editing mode
      // the keyboard is shown only for an empty line. The default long-click handling runs in
      // every case.
      if (previewMode) {
          if (isFocusable() && !isFocused()) {
              requestFocus();
              post(showKeyboardAction);
          }
      } else if (TextUtils.isEmpty(getText())) {
          showKeyboardAction.run();
      }
      return super.performLongClick();
  }

  public void setChangingPreviewMode(boolean changing) {
    this.changingPreviewMode = changing;
  }

  public void setHighLight(String words) {
    // The words are stored so later preview renders keep the highlight. setText then rebuilds the
    // spans through setLinkedText when in preview.
    this.highlightText = words;
    HighlightText highlightText = new HighlightText(this.getEditableText().toString());
    highlightText.apply(words, this.getResources().getColor(R.color.search_highlight_color));
    this.setText(highlightText.getResult());
  }

  public void setInputType(int type) {
    // TYPE_TEXT_FLAG_CAP_SENTENCES is always added, including for the constructor's value.
    super.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | type);
  }

  public void setIsPreviewMode(boolean preview) {
    // Cursor visibility is updated even when the mode does not change.
    this.setCursorVisible(!preview);
    if (preview != this.previewMode) {
      this.setChangingPreviewMode(true);
      this.previewMode = preview;
      String string = this.getText().toString();
      if (preview) {
        // The text is passed as a String, which drops the old spans; setText adds new ones for
        // preview.
        this.setText(string);
      } else {
        // The caret end is saved before setText resets the selection and restored after it, so a
        // caret at 12 stays at 12.
        int selectionEnd = this.getSelectionEnd();
        this.setText(string);
        this.setSelection(selectionEnd);
      }
      this.setChangingPreviewMode(false);
    }
  }

  public void setLineSpacing(float add, float mult) {
    // Returns early when both values are unchanged, so resetCursorDrawable runs only on a real
    // change.
    if (this.getLineSpacingExtra() == add) {
      if (this.getLineSpacingMultiplier() == mult) {
        return;
      }
    }
    super.setLineSpacing(add, mult);
    this.resetCursorDrawable();
  }

  public void setOnKeyDownListener(KeyDownListener onKeyDownListener) {
    this.keyDownListener = onKeyDownListener;
  }

  public void setOnPasteImageListener(PasteImageListener onPasteImageListener) {
    this.pasteImageListener = onPasteImageListener;
  }

  public void setOuterListScrollStateIdle(boolean isOuterListIdle) {
    outerListIdle = isOuterListIdle;
  }

  public void setText(CharSequence charSequence, BufferType type) {
    // The type argument is ignored. Preview text always becomes SPANNABLE through setLinkedText,
    // and editing text always becomes EDITABLE.
    if (this.previewMode) {
      this.showAsPreview(charSequence);
    } else {
      this.setCursorVisible(true);
      super.setText(charSequence, BufferType.EDITABLE);
    }
  }

  public interface PasteImageListener {
  }

  public interface KeyDownListener {
    /**
     * Called from onKeyDown for DEL with the caret at offset 0. Its return value is ignored.
     */
    boolean handleKeyDown(TextView view, int keyCode, KeyEvent event);
  }
}
