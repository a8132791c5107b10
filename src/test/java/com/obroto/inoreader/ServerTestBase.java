package com.obroto.inoreader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.obroto.inoreader.activities.BootstrapActivity;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.login.SignInActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.ReplacementServer;

/** Starts the replacement server and points the app at it, as AdvancedSettingsActivity would. */
public abstract class ServerTestBase {
    protected static ReplacementServer server;

    /** Each test gets a server fresh from its seed, and the app pointed at it. */
    @Before
    public void pointAppAtServer() throws Exception {
        server = ReplacementServer.start(0);
        InoReaderApp.expiredAuth = false; // statics outlive the Application between tests
        InoReaderApp.server_address = server.baseUrl() + "reader/api/0/";
        InoReaderApp.writeServerApi();
    }

    protected static SignInActivity launch() {
        BootstrapActivity boot = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        return next(boot, SignInActivity.class);
    }

    /** Signs in from the app's start, as a person would, and returns the main screen. */
    protected static MainActivity signIn(String email, String password) throws Exception {
        SignInActivity signIn = launch();
        ((EditText) signIn.findViewById(R.id.email)).setText(email);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.sign_in_button).performClick();
        waitFor(() -> InoReaderApp.dataManager.isLogged());
        return next(signIn, MainActivity.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper (and its clock) until the background work that the screens start has answered. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Starts the activity that the given one started last, as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + ", got " + intent,
                intent != null && intent.getComponent().getClassName().equals(type.getName()));
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }
}
