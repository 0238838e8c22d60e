/*
 * Drives one launch of the app to look at its first screen. The local server is started before the
 * activity is launched. The main looper is then idled so that work already posted to the UI thread
 * runs before the window is drawn or read.
 */
package self.milara.examapp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): starts the stand-in server and the app's launcher under
 * Robolectric, follows its hand-off to ExamappActivity, saves a screenshot to
 * target/start-screen.png and prints the screen's title and the drawer's entries.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Harness.server();
        ExamappActivity activity = Harness.launch().get();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        // The decor view has no real display to size it, so it is measured and laid out at exactly
        // 720 by 1280 before drawing. The bitmap uses the same size, so the drawing fills it.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist, or the stream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getTitle());
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Entries are numbered from 1 and printed through their items' toString().
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            System.out.println("Drawer " + (i + 1) + ": " + drawer.getAdapter().getItem(i));
        }
        System.out.println("Screenshot: target/start-screen.png");
    }
}
