package org.priroto.snowflake.notes.widget.mixed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrira.android.memo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.priroto.snowflake.notes.ui.NotesEditActivity;
import org.priroto.snowflake.notes.util.StorageUtils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ExploreTest {

    static void settle() throws Exception {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            idle(200);
        }
    }

    static File png(String name, int w, int h, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return f;
    }

    static void dump(View v, String indent) {
        String extra = "";
        if (v instanceof TextView) extra = " text=" + ((TextView) v).getText().toString().replace("\n", "\\n");
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println(indent + v.getClass().getSimpleName() + " " + id + " vis=" + v.getVisibility() + " [" + v.getLeft() + "," + v.getTop() + "," + v.getWidth() + "x" + v.getHeight() + "]" + extra);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    @Test
    public void explore() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Thread.sleep(300);
        Intent intent = new Intent(app, NotesEditActivity.class).putExtra("notes_id", -1L);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Activity activity = Robolectric.buildActivity(NotesEditActivity.class, intent).setup().get();
        System.out.println("touchMode=" + activity.getWindow().getDecorView().isInTouchMode());
        settle();
        DetailMixedDSLV list = activity.findViewById(R.id.listview_content);
        File a = png("a.png", 200, 100, Color.RED);
        File b = png("b.png", 100, 300, Color.BLUE);
        list.setContent("first line\n<img w=200 h=100 alt= src=" + Uri.fromFile(a) + ">middle\n<img w=100 h=300 alt= src=" + Uri.fromFile(b) + ">last", true);
        settle();
        dump(list, "");
        System.out.println("content=" + list.getContentWithImageDesEncode());

        // tap first image
        View image = list.getChildAt(2).findViewById(R.id.detail_note_image);
        int[] l2 = new int[2]; image.getLocationOnScreen(l2);
        System.out.println("image at " + l2[0] + "," + l2[1] + " decor " + activity.getWindow().getDecorView().getWidth() + "x" + activity.getWindow().getDecorView().getHeight() + " touchBlocked=" + list.touchBlocked + " clickable=" + image.isClickable());
        final boolean[] got = new boolean[1];
        image.setOnTouchListener((v, e) -> { System.out.println("image touch " + e); return false; });
        tap(activity, image);
        Thread.sleep(300);
        idle(400);
        dump(list.getChildAt(2), "SEL ");
        System.out.println("performClick=" + image.performClick() + " hasListener=" + image.hasOnClickListeners());
        Thread.sleep(300);
        idle(400);
        dump(list.getChildAt(2), "SEL2 ");
        // drag second picture up over the first
        View handle = list.getChildAt(2).findViewById(R.id.detail_note_image_drag);
        int[] loc = new int[2];
        handle.getLocationOnScreen(loc);
        float x = loc[0] + handle.getWidth() / 2f, y = loc[1] + handle.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        View decor = activity.getWindow().getDecorView();
        decor.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, x, y, 0));
        idle(20);
        dump(list, "SPLIT ");
        idle(400);
        System.out.println("dragState=" + list.getDragState());
        for (int i = 1; i <= 10; i++) {
            decor.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 500 + i * 20, 2, x, y + i * 15, 0));
            idle(20);
        }
        dump(list, "DRAG ");
        decor.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 800, 1, x, y + 150, 0));
        idle(600);
        dump(list, "DROP ");
        System.out.println("content=" + list.getContentWithImageDesEncode());
    }

    static void idle(long ms) {
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    static void tap(Activity activity, View v) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        float x = loc[0] + v.getWidth() / 2f, y = loc[1] + v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        View decor = activity.getWindow().getDecorView();
        decor.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, x, y, 0));
        decor.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, 1, x, y, 0));
        idle(50);
    }
}
