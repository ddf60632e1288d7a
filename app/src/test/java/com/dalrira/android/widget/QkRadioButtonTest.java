/*
 * Draws the radio button's drawable into a bitmap before and after a click. It compares the centre
 * pixel to see that the mark follows the checked state and that a second click leaves the button
 * checked.
 */
package com.dalrira.android.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.dalrira.android.widget.drawble.RadioButtonDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QkRadioButtonTest {

    /**
     * Renders at 48 by 48 and reads pixel (24, 24), the middle; native graphics mode makes real
     * pixels, so the colours can differ.
     */
    private static int centre(RadioButtonDrawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 48, 48);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(24, 24);
    }

    @Test
    public void clickChecksOnlyAndTheMarkShowsTheState() {
        QkRadioButton radio = new QkRadioButton(RuntimeEnvironment.getApplication());
        RadioButtonDrawable drawable = radio.getButtonDrawable();
        assertFalse(radio.isChecked());
        int unchecked = centre(drawable);

        radio.performClick();
        // A second of looper time lets any check animation finish before the pixel is read again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(radio.isChecked());
        assertNotEquals(unchecked, centre(drawable));

        // A click on a checked button does not uncheck it, unlike a checkbox.
        radio.performClick();
        assertTrue(radio.isChecked());
    }
}
