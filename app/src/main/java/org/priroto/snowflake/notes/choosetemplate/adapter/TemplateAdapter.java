/*
 * Feeds a list of template models to a RecyclerView and keeps a used flag on each model in step
 * with one selected resource path. Every change to the list or to the path goes through
 * sortAndRefresh. It sorts the models by their natural order, recomputes every flag and redraws
 * the whole list. The view holder then shows a tinted letter, a preview, a description and a check
 * box that is visible only for a model in use.
 */
package org.priroto.snowflake.notes.choosetemplate.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.android.memo.R;
import com.dalrira.android.widget.QkCheckBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.priroto.snowflake.notes.util.ViewUtils;
import org.priroto.snowflake.notes.choosetemplate.TemplateModel;

/**
 * Lists templates and marks which one is in use. A model is marked when its resource path equals
 * the selected path. With a null selected path, models with an empty path are marked instead.
 */
public class TemplateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Stays null until addModel or replaceModels first runs, and getItemCount reports 0 meanwhile.
     * getModels hands out this list itself, not a copy.
     */
    private List<TemplateModel> models;
    private String selectedPath;

    public TemplateAdapter(String selectedPath) {
        this.selectedPath = selectedPath;
    }

    /**
     * Sorting comes before notifyDataSetChanged so that the redrawn positions match the new order.
     */
    private void sortAndRefresh() {
        Collections.sort(models);
        applySelection();

        notifyDataSetChanged();
    }

    private void applySelection() {
        // Only addModel and replaceModels create the list. Until one of them has run,
        // setSelectedPath throws here.
        Objects.requireNonNull(models, "DataSet should NOT be NULL");

        for (final TemplateModel model : models) {
            final String path = model.getResFilePath();
            final boolean selected;

            if (selectedPath != null) {
                selected = selectedPath.equals(path);
            } else {
                selected = TextUtils.isEmpty(path);
            }

            // Every model is written, so a model that was marked before is unmarked when the path
            // moves away from it.
            model.setBeingUsed(selected);
        }
    }

    public List<TemplateModel> getModels() {
        return models;
    }

    /**
     * Changing the selected path re-sorts the list and redraws every item, not just the old and
     * new selection.
     */
    public synchronized void setSelectedPath(String selectedPath) {
        this.selectedPath = selectedPath;

        sortAndRefresh();
    }

    /**
     * The adapter keeps its own list and adds the given elements to it, so later changes to the
     * caller's list are not seen until the next call.
     */
    public synchronized void replaceModels(List<TemplateModel> models) {
        if (this.models == null) {
            this.models = new ArrayList<>();
        }
        this.models.clear();
        this.models.addAll(models);

        sortAndRefresh();
    }

    public synchronized void addModel(TemplateModel model) {
        if (models == null) {
            models = new ArrayList<>();
        }

        // Duplicates are found through TemplateModel.equals. A duplicate is not added, yet the
        // list is still sorted and redrawn.
        if (!models.contains(model))
            models.add(model);

        sortAndRefresh();
    }

    @Override
    public int getItemCount() {
        return models != null ? models.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TemplateViewHolder) holder).bind(models.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Because the parent passed here is null, layout parameters on the item's root view are
        // not applied.
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.template_category_item, null);

        return new TemplateViewHolder(itemView);
    }

    private class TemplateViewHolder extends RecyclerView.ViewHolder {

        private final ImageView thumbnailView;
        private final TextView titleView;
        private final QkCheckBox checkBox;
        private final TextView descriptionView;
        private final TextView statusView;

        public TemplateViewHolder(View itemView) {
            super(itemView);

            this.thumbnailView = (ImageView) itemView.findViewById(R.id.template_thumb_imageview);
            this.titleView = (TextView) itemView.findViewById(R.id.template_T_text);
            this.checkBox = (QkCheckBox) itemView.findViewById(R.id.template_status_checkbox);
            this.descriptionView = (TextView) itemView.findViewById(R.id.template_description_textview);
            this.statusView = (TextView) itemView.findViewById(R.id.template_status_text);
        }

        private void bind(TemplateModel model) {
            thumbnailView.setImageBitmap(model.getPreviewBitmap());

            // The title is always the letter T, and only its tint varies per model.
            titleView.setText("T");
            titleView.setTextColor(model.getTintColor());

            descriptionView.setText(model.getCategoryDescription());

            ViewUtils.disableClickTemporarily(descriptionView, -1);

            if (model.isBeingUsed()) {
                checkBox.setVisibility(View.VISIBLE);
            } else {
                checkBox.setVisibility(View.GONE);
            }
            // The status text is hidden in every case but still takes up space, because it is
            // INVISIBLE rather than GONE.
            statusView.setVisibility(View.INVISIBLE);
        }
    }

}
