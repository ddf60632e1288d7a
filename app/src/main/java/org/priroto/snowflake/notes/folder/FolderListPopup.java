/*
 * Base popup for folder lists that builds its content from a layout id supplied by a subclass and
 * wires a ListView inside it. The constructor runs inflateContent, then bindViews, then window
 * setup, so both overridable hooks run before any subclass constructor body or field initializer.
 * A subclass that sets a field in bindViews must not give that field an initializer, or the
 * initializer will overwrite it. Listener, adapter and scroll calls all go to the ListView bound
 * from R.id.popupwindow_listview.
 */
package org.priroto.snowflake.notes.folder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dalrira.android.memo.R;

public abstract class FolderListPopup extends PopupWindow {

    private ListView listView;
    private int popupHeight;
    private Context context;

    public FolderListPopup(Context context) {
        super(context);

        popupHeight = context.getResources().getDimensionPixelSize(R.dimen.folder_popup_window_height);
        this.context = context;
        // 设置内容来自sub-class
        View popupContent = inflateContent(context);
        setContentView(popupContent);

        // Binds from getContentView() rather than the inflated view, so it sees whatever
        // setContentView stored.
        bindViews(getContentView());
        setupWindow(context);
    }

    private void setupWindow(Context context) {
        setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        // Focusable plus outside-touchable lets a tap outside the window close it, and the
        // transparent drawable gives the window a background without drawing anything.
        setFocusable(true);
        setOutsideTouchable(true);
        Resources resource = context.getResources();
        setWidth(resource.getDimensionPixelSize(R.dimen.popup_layout_width));
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(
                new ColorDrawable(resource.getColor(android.R.color.transparent)));
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        update();
        View contentView = getContentView();
        // measure(0, 0) passes an unspecified spec in both directions, so the content is measured
        // at its natural size.
        contentView.measure(0, 0);
    }

    public abstract int getLayoutId();

    // view
    public View inflateContent(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);   // 获取LayoutInflater对象
        // Inflates with a null parent, so the root's layout params from the XML are not applied.
        return layoutInflater.inflate(getLayoutId(), null);
    }

    public void bindViews(View root) {
        listView = (ListView) root.findViewById(R.id.popupwindow_listview); // 绑定原始布局中的控件id
    }

    // listener
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    // adapter
    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void scrollToTop() {
        listView.setSelection(0);
    }

    /**
     * The x offset is the folder text width minus the popup width. For example, with a text width
     * of 100px and a popup width of 300px, x is -200 and the popup shifts 200px left. The y offset
     * lifts the popup over the anchor's bottom padding and then by a further fixed dimension.
     */
    protected void showBelow(View anchor) {
        Resources res = context.getResources();
        // 移动面板列表相对于锚点的偏移
        showAsDropDown(anchor,
                res.getDimensionPixelSize(R.dimen.folder_move_text_width)
                        - res.getDimensionPixelSize(R.dimen.popup_layout_width),
                -anchor.getPaddingBottom() - res.getDimensionPixelSize(R.dimen.folder_popup_window_pos_in_detail));
    }
}
