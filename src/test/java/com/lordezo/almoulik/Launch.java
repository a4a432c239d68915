/*
 * Prints the toolbar title, each laid-out row's title and description, the track line and whether
 * Play and Pause are shown, then saves the window as a PNG; AppHost.start must run first and
 * AppHost.stop last.
 */
package com.lordezo.almoulik;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app (not a test): Robolectric, with AppHost as the host, creates Audio300916 through
 * its whole start; what the screen shows is printed and its window drawn to target/screen.png.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        Audio300916 activity = AppHost.start(Audio300916.class);
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only the rows the RecyclerView has laid out as children are printed, not every adapter
        // item.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + text(row, R.id.title) + " - " + text(row, R.id.description));
        }
        View window = activity.getWindow().getDecorView();
        System.out.println("Track: " + text(window, R.id.track_title) + "  " + text(window, R.id.time_current)
                + " / " + text(window, R.id.time_total));
        System.out.println("Play " + shown(window.findViewById(R.id.play))
                + ", Pause " + shown(window.findViewById(R.id.pause)));
        // The bitmap takes the laid-out window's size, for example 360dp by 640dp at xhdpi gives
        // 720 by 1280 pixels; NATIVE graphics mode makes the drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window drawn to target/screen.png");
        AppHost.stop();
    }

    private static CharSequence text(View parent, int id) {
        // Fails if the view is missing or is not a TextView.
        return ((TextView) parent.findViewById(id)).getText();
    }

    private static String shown(View view) {
        // Both INVISIBLE and GONE count as hidden.
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
