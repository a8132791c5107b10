/*
 * Drives the app from its bootstrap activity to the landing screen under Robolectric with native
 * graphics, then saves a PNG of what that screen shows. The test hands the intro video a surface
 * so the steps load, skips both steps, checks that the intro is marked as presented, waits for
 * three topics, and then calls screenshot. The other test classes also call screenshot for their
 * own captures.
 */
package com.obroto.inoreader;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.widget.LinearLayout;

import com.obroto.inoreader.activities.BootstrapActivity;
import com.obroto.inoreader.userlanding.UserLandingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The app's start, as the README runs it: launch, then a screenshot of the screen reached. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends ServerTestBase {

    /**
     * Draws the window's decor view at its current laid-out size into an ARGB bitmap and writes it
     * as a PNG under target/screens. It creates that folder first and returns the file, so callers
     * can find it.
     */
    static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        return file;
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void launchShowsTheLandingScreen() throws Exception {
        BootstrapActivity boot = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        UserLandingActivity landing = next(boot, UserLandingActivity.class);
        // the intro plays the server's steps once its video has a surface; skipping them ends it
        TextureView video = landing.findViewById(R.id.video_view);
        // Calls the listener that the landing screen set on the view, passing a new surface
        // texture whose size matches the w360dp-h800dp qualifiers.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 360, 800);
        LinearLayout steps = landing.findViewById(R.id.ll_steps);
        waitFor(() -> steps.getChildCount() == 2);
        // There is one click for each of the two steps counted above, so the second click ends the
        // intro.
        landing.findViewById(R.id.but_skip).performClick();
        landing.findViewById(R.id.but_skip).performClick();
        waitFor(() -> landing.findViewById(R.id.ll_intro_container).getVisibility() == View.GONE);
        assertTrue(InoReaderApp.dataManager.introPresented());
        waitFor(() -> ((LinearLayout) landing.findViewById(R.id.ll_topics)).getChildCount() == 3);
        screenshot(landing, "start");
    }
}
