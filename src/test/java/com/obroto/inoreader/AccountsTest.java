/*
 * Drives the account paths end to end under Robolectric: signing in, the plan a server account
 * reports, the sign-in form's errors, registering, resetting a password, coming back after a
 * restart, signing out and losing a session the server has revoked. Each test starts from an
 * activity it builds itself or from the base class's signIn and launch helpers, and moves from
 * screen to screen with next, which, as these tests use it, gives the activity the previous one
 * started. The network work ends off the main thread, so each check on InoReaderApp.dataManager,
 * on the static expiredAuth flag or on a dialog polls with waitFor until the answer has landed.
 */
package com.obroto.inoreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obroto.inoreader.activities.BootstrapActivity;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.datamanager.DataManager;
import com.obroto.inoreader.login.LandingActivity;
import com.obroto.inoreader.login.RegistrationActivity;
import com.obroto.inoreader.login.ResetPwdActivity;
import com.obroto.inoreader.login.SignInActivity;
import com.obroto.inoreader.userlanding.UserLandingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The start and the account jobs, from BootstrapActivity, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends ServerTestBase {

    /**
     * Takes the message text of the newest dialog and fails the test if no dialog was shown; the
     * cast needs that dialog to be an AlertDialog, which is why every caller first waits for one.
     */
    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void signInOpensMainAndLoadsTheFreeAccount() throws Exception {
        // signIn gives the MainActivity that sign-in leads to; finding its content frame shows
        // that the main layout was actually built.
        MainActivity main = signIn("demo@example.com", "demo1234");
        assertNotNull(main.findViewById(R.id.main_content_frame));
        assertEquals("demo@example.com", InoReaderApp.dataManager.userEmail);
        // User info is fetched after sign-in, so the test waits until it exists and its account
        // type is no longer empty, which here means the server's answer has not come in yet.
        waitFor(() -> InoReaderApp.dataManager.userInfo != null && !InoReaderApp.dataManager.userInfo.accountType.isEmpty());
        assertEquals("Free", InoReaderApp.dataManager.userInfo.accountType);
        assertFalse(InoReaderApp.dataManager.isProfessionalUser());
    }

    @Test
    public void paidPlanSetByTheTestMakesAProfessionalUser() throws Exception {
        // The plan is changed on the test server before signing in, so the user info fetched at
        // sign-in already carries Pro.
        server.setPlan("second@example.com", "Pro");
        signIn("second@example.com", "second1234");
        waitFor(() -> InoReaderApp.dataManager.userInfo != null && !InoReaderApp.dataManager.userInfo.accountType.isEmpty());
        assertTrue(InoReaderApp.dataManager.isProfessionalUser());
    }

    @Test
    public void wrongPasswordAndEmptyFieldShowTheirMessages() throws Exception {
        SignInActivity signIn = launch();
        EditText email = signIn.findViewById(R.id.email);
        // With both fields empty the click is refused on the spot: the email field gets the
        // required error and nothing is sent.
        signIn.findViewById(R.id.sign_in_button).performClick();
        assertEquals(signIn.getString(R.string.error_field_required), email.getError().toString());

        email.setText("demo@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("wrong");
        signIn.findViewById(R.id.sign_in_button).performClick();
        // The refused password comes back asynchronously and is shown as an AlertDialog holding
        // the server's own error text.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("BadAuthentication", dialogMessage());
        // A failed sign-in leaves nobody signed in, and it is not taken for an expired session.
        assertFalse(InoReaderApp.dataManager.isLogged());
        assertFalse(InoReaderApp.expiredAuth);
    }

    @Test
    public void registerSignsTheNewAccountIn() throws Exception {
        // The controller is kept so the sign-in screen can later be paused and resumed once
        // registration has finished in front of it.
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class).setup();
        SignInActivity signIn = controller.get();
        signIn.findViewById(R.id.text_create_account).performClick();
        RegistrationActivity reg = next(signIn, RegistrationActivity.class);
        ((EditText) reg.findViewById(R.id.email)).setText("new@example.com");
        ((EditText) reg.findViewById(R.id.password_registration)).setText("secret");
        reg.findViewById(R.id.register_in).performClick();
        // loginSuccess turns true only when registering has also signed the new account in.
        waitFor(() -> InoReaderApp.dataManager.loginSuccess);
        assertEquals("new@example.com", InoReaderApp.dataManager.userEmail);
        assertTrue(reg.isFinishing());
        // The test expects that it is resuming the sign-in screen, after the registration screen
        // has finished with a signed-in user, that leads it on to MainActivity.
        controller.pause().resume();
        next(signIn, MainActivity.class);
    }

    @Test
    public void registeringATakenEmailShowsTheServersMessage() throws Exception {
        // The registration screen is built on its own, with no sign-in screen behind it.
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((EditText) reg.findViewById(R.id.email)).setText("demo@example.com");
        ((EditText) reg.findViewById(R.id.password_registration)).setText("secret");
        reg.findViewById(R.id.register_in).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // An address already in use is refused by the server and its message reaches the dialog
        // unchanged.
        assertTrue(dialogMessage().contains("already registered"));
        assertFalse(InoReaderApp.dataManager.isLogged());
    }

    @Test
    public void resetPasswordShowsInstructionsOrTheServersError() throws Exception {
        SignInActivity signIn = launch();
        signIn.findViewById(R.id.text_forgot_password).performClick();
        // "Forgot password" on the sign-in screen opens ResetPwdActivity.
        ResetPwdActivity reset = next(signIn, ResetPwdActivity.class);
        ((EditText) reset.findViewById(R.id.user)).setText("nobody@example.com");
        reset.findViewById(R.id.reset_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // For an unknown address the server's error is shown in a dialog rather than the
        // instructions.
        assertTrue(dialogMessage().startsWith("No account"));

        ((EditText) reset.findViewById(R.id.user)).setText("demo@example.com");
        reset.findViewById(R.id.reset_button).performClick();
        // For a known address the screen shows its instructions view instead of a dialog.
        waitFor(() -> reset.findViewById(R.id.instructions).getVisibility() == View.VISIBLE);
    }

    @Test
    public void signedInStateSurvivesARestart() throws Exception {
        signIn("demo@example.com", "demo1234");
        // A fresh DataManager drops everything held in memory, so the signed-in state below can
        // only come back from what sign-in saved.
        InoReaderApp.dataManager = new DataManager();
        BootstrapActivity boot = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        // With a saved session the start skips the landing screens and goes straight to
        // MainActivity.
        next(boot, MainActivity.class);
        assertEquals("demo@example.com", InoReaderApp.dataManager.userEmail);
    }

    @Test
    public void signOutReturnsToTheLandingScreen() throws Exception {
        MainActivity main = signIn("demo@example.com", "demo1234");
        // The menu handler is called directly with a fake menu item holding the sign-out id.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_sign_out));
        next(main, UserLandingActivity.class);
        assertFalse(InoReaderApp.dataManager.isLogged());
        // After signing out, launch must be able to open the sign-in screen again.
        launch();
    }

    @Test
    public void aRevokedSessionSignsOut() throws Exception {
        // A key the test server refuses is saved as if an earlier run had left it, then
        // DataManager is replaced so the start reads that key back.
        InoReaderApp.dataManager.userKey = "revoked";
        InoReaderApp.dataManager.SaveUserData();
        InoReaderApp.dataManager = new DataManager();
        MainActivity main = next(Robolectric.buildActivity(BootstrapActivity.class).setup().get(), MainActivity.class);
        // MainActivity opens first; only when a request with the refused key comes back does the
        // app sign out.
        waitFor(() -> !InoReaderApp.dataManager.isLogged());
        next(main, LandingActivity.class);
        // The signed-out state drops the user info, the dialog opens with the token-expired text,
        // and expiredAuth is reset once it has been handled.
        assertNull(InoReaderApp.dataManager.userInfo);
        assertTrue(dialogMessage().startsWith(RuntimeEnvironment.getApplication().getString(R.string.login_token_expired)));
        assertFalse(InoReaderApp.expiredAuth);
    }
}
