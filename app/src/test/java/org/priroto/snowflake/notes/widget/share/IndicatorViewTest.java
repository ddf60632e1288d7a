/*
 * Checks IndicatorView's page dots by drawing it into a white 240×40 bitmap and sampling the pixel
 * at the centre of each dot cell. Unselected dots are expected in #bdbdbd and the current page in
 * #424242. A single page draws nothing, and the dots are still drawn after the view is detached
 * from its window and attached again.
 */
package org.priroto.snowflake.notes.widget.share;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IndicatorViewTest {

    /** The colours at the centres of the dot cells of a row of `pages` dots, 24 px each. */
    private static int[] dots(IndicatorView view, int pages) {
        Bitmap bitmap = Bitmap.createBitmap(240, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        view.draw(new Canvas(bitmap));
        // The row of cells is centred, so for 3 pages start is (240 - 72) / 2 = 84 and the samples
        // fall at x = 96, 120 and 144 on the middle row y = 20.
        int start = (240 - 24 * pages) / 2;
        int[] colors = new int[pages];
        for (int i = 0; i < pages; i++) {
            colors[i] = bitmap.getPixel(start + 24 * i + 12, 20);
        }
        return colors;
    }

    @Test
    public void drawsOneDotAPageWithTheCurrentOneHighlighted() {
        IndicatorView view = new IndicatorView(RuntimeEnvironment.getApplication());
        // Exact 240×40 measure and layout give the view the size that dots() samples from.
        view.measure(View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 240, 40);
        int dot = Color.rgb(0xbd, 0xbd, 0xbd);
        int current = Color.rgb(0x42, 0x42, 0x42);

        // Three pages with page 1 current, as the colours expected at indexes 0, 1 and 2 show.
        view.setPageCount(3, 1);
        int[] colors = dots(view, 3);
        assertEquals(dot, colors[0]);
        assertEquals(current, colors[1]);
        assertEquals(dot, colors[2]);

        // a single page draws nothing
        view.setPageCount(1, 0);
        // The single cell stays white, so nothing is drawn over the background.
        assertEquals(Color.WHITE, dots(view, 1)[0]);
    }

    @Test
    public void drawsAgainAfterLeavingItsWindowAndComingBack() {
        // A real activity gives the view a window, so removeView and addView detach it and attach
        // it again before it draws.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IndicatorView view = new IndicatorView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(240, 40));
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        // Laid out by hand to the 240×40 size that dots() expects.
        view.layout(0, 0, 240, 40);
        view.setPageCount(3, 1);
        assertEquals(Color.rgb(0x42, 0x42, 0x42), dots(view, 3)[1]);
    }
}
