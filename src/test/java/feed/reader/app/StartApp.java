/*
 * Produces a view of the running app rather than assertions. MainActivity runs against the local
 * ContentServer until its list has rows laid out. The window is then laid out at a fixed size, its
 * visible texts are printed in order, and it is drawn into a bitmap saved as a PNG. Native
 * graphics mode is what lets the draw produce real pixels.
 */
package feed.reader.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import feed.reader.app.ui.activities.MainActivity;
import udaku.special.app.R;

/**
 * The README's start: MainActivity against the stand-in content server; prints the texts on
 * screen and saves target/screenshot.png. Not a test of its own (run with -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.startServer(RuntimeEnvironment.getApplication(), null);
        System.out.println("Stand-in content server: " + TestSupport.server.baseUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView entries = activity.findViewById(R.id.entry_list);
        // Both conditions are needed: entries in the adapter and rows laid out, or the output
        // could show an empty list.
        TestSupport.idleUntil(() -> entries.getAdapter().getItemCount() > 0 && entries.getChildCount() > 0);
        TestSupport.idle();

        View root = activity.getWindow().getDecorView();
        // An exact measure and layout fix the window at 480 by 800, so the printed texts and the
        // 480 by 800 bitmap describe the same screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Screen texts:");
        for (String text : TestSupport.texts(root)) {
            System.out.println("  " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
