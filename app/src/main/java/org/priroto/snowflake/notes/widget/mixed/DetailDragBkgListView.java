/*
 * Draws only blank ruled lines and starts hidden: one dummy header, then rows from an inner
 * adapter, each an empty text line over a repeating tile background. setItemCount decides how many
 * rows exist, and setSelectionFromTop keeps the scroll offset within one tile height.
 */
package org.priroto.snowflake.notes.widget.mixed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrira.android.memo.R;

import java.util.ArrayList;
import java.util.List;

import org.priroto.snowflake.notes.template.attr.TemplateItem;
import org.priroto.snowflake.notes.ui.NotesEditActivity;
import org.priroto.snowflake.notes.util.NoteUtil;

public class DetailDragBkgListView extends ListView {
    /**
     * lineTileHeight is the height of the tile drawable, used as the line period. itemCount stays
     * 0, which means no rows, until setItemCount is called.
     */
    private int lineTileHeight;private int itemCount;
    public DetailDragBkgListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addHeaderView(LayoutInflater.from(context).inflate(R.layout.detail_note_header_dummy, this, false));
        // The adapter is set after the header is added, so the list wraps it together with the
        // header from the start.
        setAdapter(new EmptyLineAdapter(getContext(), R.layout.detail_note_item_text_line));
        setDivider(null);
        setVisibility(GONE);
        lineTileHeight = NoteUtil.getDrawableHeight(context, R.drawable.detail_dummy_middle);
    }

    public void setItemCount(int count) {
        // Reports twenty rows beyond the given count, so a count of 5 gives 25 rows.
        itemCount = count + 20;
    }

    /**
     * With lineTileHeight 40, position 2 and y 130 scroll to offset 10, while position 0, the
     * header, keeps 130.
     */
    @Override
    public void setSelectionFromTop(int position, int y) {
        // below the header the offset is kept within one line tile
        super.setSelectionFromTop(position, position != 0 ? y % lineTileHeight : y);
    }

    private class EmptyLineAdapter extends ArrayAdapter {
        public EmptyLineAdapter(Context context, int resource) { super(context, resource, R.id.detail_note_text_line); }

        @Override
        public int getCount() { return itemCount; }
        @Override
        public Object getItem(int position) { return position; }
        @Override
        public long getItemId(int position) { return position; }

        @Override
        public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // super.getView inflates or reuses the row and writes getItem into the text view. Here
            // that is the position number, which is why the text is cleared just after.
            View row = super.getView(position, convertView, parent);

            row.setBackground(new RepeatingTileDrawable(row.getResources(), R.drawable.detail_line_background__view_mode__image));
            TextView textView = (TextView) row.findViewById(R.id.detail_note_text_line);
            textView.setLineSpacing(0, 1);textView.setText("");

            // Hands the row and one background entry, naming the same tiled drawable, to the
            // activity. The context must be a NotesEditActivity or the cast fails.
            List<TemplateItem> items = new ArrayList<>();
            items.add(new TemplateItem("background", R.drawable.detail_line_background__view_mode__image));
            ((NotesEditActivity) getContext()).dynamicAddView(row, items);
            return row;
        }
    }
}
