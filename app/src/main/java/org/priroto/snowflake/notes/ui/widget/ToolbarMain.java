/*
 * Switches the main toolbar between three exclusive bars: the normal title bar, a search bar and a
 * batch-selection bar. The last two are inflated from ViewStubs the first time they are shown.
 * Showing search also focuses its text field and asks for the soft keyboard. The batch bar's
 * counter, select-all label and click handlers are found with findViewById, so they work only
 * after showBatchBar has inflated that bar.
 */
package org.priroto.snowflake.notes.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrira.android.memo.R;

import org.priroto.snowflake.notes.util.ViewUtils;

public class ToolbarMain extends RelativeLayout {
	
	private View titleBarLayout;
	private ViewStub searchStub;
	private ViewStub batchStub;
	private EditText searchEditText;
	
	public ToolbarMain(Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = LayoutInflater.from(context).inflate(R.layout.toolbar_main, this);
		titleBarLayout = view.findViewById(R.id.title_bar_common_layout);
		searchStub = (ViewStub) view.findViewById(R.id.viewstub_toolbar_search_layout);
		batchStub = (ViewStub) view.findViewById(R.id.viewstub_toolbar_batch_layout);
		if (searchEditText != null && !TextUtils.isEmpty(searchEditText.getText())) {
			showSearchBar();
		}
	}

	public void showSearchBar() {
		// Making the stub visible inflates the search layout on first use, so the EditText can
		// only be found afterwards; later calls change the visibility of the inflated layout.
		searchStub.setVisibility(View.VISIBLE);
		if (searchEditText == null) {
			searchEditText = (EditText) findViewById(R.id.edittext_search);
		}
		searchEditText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);//显示输入框
		titleBarLayout.setVisibility(View.GONE);
		batchStub.setVisibility(View.GONE);
	}
	
	public void updateBatchSelection(int totalCount, int selectedCount) {
		((TextView) findViewById(R.id.content_batch)).setText(String.valueOf(selectedCount));
		TextView selectAllView = (TextView) findViewById(R.id.select_batch);
		// When every row is selected the button offers to deselect instead, e.g. 5 of 5 selected
		// shows select_nothing.
		if (totalCount == selectedCount) {
			selectAllView.setText(R.string.select_nothing);
		} else {
			selectAllView.setText(R.string.select_all);
		}
	}
	
	public void showTitleBar() {
		titleBarLayout.setVisibility(View.VISIBLE);
		searchStub.setVisibility(View.GONE);
		batchStub.setVisibility(View.GONE);
	}

	public void showBatchBar() {
		batchStub.setVisibility(View.VISIBLE);
		titleBarLayout.setVisibility(View.GONE);
		searchStub.setVisibility(View.GONE);
	}
	
	public void resetToolbar() {
		// Gives the same result as showTitleBar: the title bar is visible and both stubs are
		// hidden.
		titleBarLayout.setVisibility(View.VISIBLE);
		searchStub.setVisibility(View.GONE);
		batchStub.setVisibility(View.GONE);
	}

	public void setBatchOperationListener(View.OnClickListener batchListener) {
		TextView cancelView = (TextView) findViewById(R.id.cancle_batch);
		cancelView.setText(R.string.cancel);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel acts as the back key of the hosting activity, and does nothing if the
				// view has none.
				Activity activity = ViewUtils.getActivity(ToolbarMain.this);
				if (activity != null) {
					activity.onBackPressed();
				}
			}
		});
		
		TextView selectAllView = (TextView) findViewById(R.id.select_batch);
		selectAllView.setOnClickListener(batchListener);
	}
}
