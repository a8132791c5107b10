package com.obroto.inoreader;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obroto.inoreader.activities.BootstrapActivity;
import com.obroto.inoreader.userlanding.UserLandingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The app's start, as the README runs it: launch, then a screenshot of the screen reached. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends ServerTestBase {

    static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        return file;
    }

    @Test
    public void launchShowsTheLandingScreen() throws Exception {
        BootstrapActivity boot = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        UserLandingActivity landing = next(boot, UserLandingActivity.class);
        assertNotNull(landing.findViewById(R.id.text_sign_in));
        screenshot(landing, "start");
    }
}
