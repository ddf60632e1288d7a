/*
 * Sets an ImageView's image from the template: a color becomes a ColorDrawable, a drawable is
 * loaded by id, and a NotesImageButton with no src id reloads, by entry name, the icon it already
 * shows.
 */
package org.priroto.snowflake.notes.template.attr;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import org.priroto.snowflake.notes.template.manager.TemplateManager;
import org.priroto.snowflake.notes.template.view.chain.ViewAttributes;
import org.priroto.snowflake.notes.template.view.chain.ViewHandler;
import org.priroto.snowflake.notes.widget.NotesImageButton;

public class ImageSrcAttr extends ViewAttributes {

    public ImageSrcAttr(ViewHandler next) {
        super(next);
    }

    private void applyImageSrc(View view) {
        // Views that are not ImageView are left untouched; AttrFactory checks only the resource
        // type for src.
        if (view instanceof ImageView) {
            String typeName = getTypeName();
            int resId = getResId();

            Drawable imageSrc;
            // 对于 NotesImageButton 做下 special handle
            if (followsPreviousIcon(view)) {
                String previousEntryName =
                        ((NotesImageButton) view).getImageResourceEntryName();
                // An empty entry name clears the image, since setImageDrawable then receives null.
                if (TextUtils.isEmpty(previousEntryName)) {
                    // 也没有设置resource name...? 鬼知道是啥，不管了，默认显示个啥
                    imageSrc = null;
                } else {
                    imageSrc = TemplateManager.getInstance().getDrawable(previousEntryName);
                }

            } else if ("color".equals(typeName)) {
                // 如果是color类型，转成drawable
                @ColorInt
                int color = TemplateManager.getInstance().getColor(resId);
                // setImageDrawable needs a Drawable, so the color is wrapped in a ColorDrawable.
                imageSrc = new ColorDrawable(color);

            } else if ("drawable".equals(typeName)) {
                // 如果是drawable类型，直接读取
                imageSrc = TemplateManager.getInstance().getDrawable(resId);

            } else {
                // A type other than color or drawable throws IllegalArgumentException and leaves
                // the image unchanged.
                throw new IllegalArgumentException("Unexpected resource type -> " + typeName);
            }

            ((ImageView) view).setImageDrawable(imageSrc);
        }
    }

    /**
     * SkinFactory gives a NotesImageButton's src the resource id 0, so that it keeps the icon it
     * was last given.
     */
    private boolean followsPreviousIcon(View view) {
        // 如果也是 NotesImageButton 类型的 view 并且没有指定 src
        return view instanceof NotesImageButton
                && getResId() == 0;
    }

    @Override
    public void apply(View view) {
        super.apply(view);

        applyImageSrc(view);
    }

}
