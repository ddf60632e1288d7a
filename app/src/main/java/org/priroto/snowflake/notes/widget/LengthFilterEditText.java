/*
 * Caps an edit field at 80 characters and shows a short toast once the text reaches that length.
 * Each constructor installs the cap after the parent setup, and subclasses add their own behaviour
 * on top.
 */
package org.priroto.snowflake.notes.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.Toast;

import com.dalrira.android.memo.R;

public class LengthFilterEditText extends AppCompatEditText {

  public LengthFilterEditText(Context context) {
    super(context);
    setupLengthLimit();
  }

  public LengthFilterEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupLengthLimit();
  }

  public LengthFilterEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setupLengthLimit();
  }

  private void setupLengthLimit() {
    // setFilters replaces the whole filter array, so any maxLength or other filters from the
    // layout are dropped in favour of this 80-character limit.
    setFilters(new InputFilter[] { new InputFilter.LengthFilter(80) });
    addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(final Editable s) {
        // Fires after each change that leaves 80 or more characters; the toast is posted so it is
        // shown in a later UI-thread pass.
        if (s != null && s.length() >= 80) {
          LengthFilterEditText.this.post(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(LengthFilterEditText.this.getContext(), R.string.can_not_input_anymore, Toast.LENGTH_SHORT)
                  .show();
            }
          });
        }
      }
    });
  }
}
