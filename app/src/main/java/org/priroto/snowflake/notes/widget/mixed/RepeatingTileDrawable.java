/*
 * Tiles a wrapped drawable vertically to fill this drawable's bounds, stacking copies at the
 * wrapped drawable's intrinsic height. Alpha and color filter are forwarded to the wrapped
 * drawable and trigger a redraw. A null wrapped drawable makes draw, setAlpha and setColorFilter
 * do nothing, and getOpacity reports UNKNOWN.
 */
package org.priroto.snowflake.notes.widget.mixed;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import org.priroto.snowflake.notes.template.manager.TemplateManager;

public class RepeatingTileDrawable extends Drawable {

    private final Drawable drawable;

    public RepeatingTileDrawable(Resources res, int id) {
        // The drawable comes from the TemplateManager singleton by resource id and may be null.
        this.drawable = TemplateManager.getInstance().getDrawable(id);
    }

    public RepeatingTileDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (drawable != null) {
            // Get the bounds of this drawable
            final Rect bounds = copyBounds();
            final int tileHeight = drawable.getIntrinsicHeight();
            // Calculate how many tiles this drawable will need to cover (the tile count)
            // FIXME Handle horizontal repeat as well
            final int tileCount = (bounds.height() + tileHeight - 1) / tileHeight;
            for (int i = 0; i < tileCount; i++) {
                // Tiles are placed from y 0 downward, and each spans x from 0 to bounds.right.
                drawable.setBounds(new Rect(0, i * tileHeight, bounds.right, (i + 1) * tileHeight));
                drawable.draw(canvas);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (drawable != null) {
            drawable.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        if (drawable != null) {
            drawable.setColorFilter(cf);
            invalidateSelf();
        }
    }

    @Override
    public int getOpacity() {
        return drawable == null
                ? PixelFormat.UNKNOWN
                : drawable.getOpacity();
    }

    @Override
    public int getMinimumHeight() {
        final int height = super.getMinimumHeight();
        // When no minimum is set on this drawable, the wrapped drawable's minimum is used.
        return height > 0 ? height : drawable.getMinimumHeight();
    }

    @Override
    public int getMinimumWidth() {
        final int width = super.getMinimumWidth();
        return width > 0 ? width : drawable.getMinimumWidth();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
    }
}
