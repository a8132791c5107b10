/*
 * Welcome screen shown before sign-in: a logo and two buttons, one opening SignInActivity and the
 * other opening DiscoveryActivity when the device is online. onCreate applies the saved language,
 * locks phones to portrait, colors the buttons from palette index 0 and lifts the lower button
 * above the navigation bar. Both the sign-in button and back check the system setting that
 * destroys activities on leave; when it is on, a dialog offers developer settings and then ends
 * the process. onResume closes the screen when the app is exiting or stored user data loads, and
 * reports an expired login once. The static context field points at the live instance.
 */
package com.obroto.inoreader.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoContextWrapper;
import com.obroto.inoreader.utils.Log;

import java.util.Locale;

public class LandingActivity extends AppCompatActivity {

    /**
     * This static field keeps the last created instance until that instance is destroyed.
     */
    public static Context context;
    /**
     * Holds the getChangingConfigurations value of the last destroyed instance; this class writes
     * it but never reads it.
     */
    public static int oldConfigInt = 0;

    @Override
    protected void attachBaseContext(Context context) {
        Context wrappedContext;
        if (InoReaderApp.settings.GetLanguage().length() > 0) {
            wrappedContext = InoContextWrapper.wrap(context, InoReaderApp.settings.GetLanguage());
        } else {
            wrappedContext = context;
        }
        super.attachBaseContext(wrappedContext);
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.e("INOREADER", "... LOGIN RECREATE ...");

        {
            // The locale override is applied before super.onCreate and setContentView so the
            // inflated layout uses it.
            Configuration overrideConfiguration = new Configuration(getResources().getConfiguration());
            Locale customLocale = InoReaderApp.settings.getLocale();
            overrideConfiguration.locale = customLocale;

            getResources().updateConfiguration(overrideConfiguration, getResources().getDisplayMetrics());
        }

        // Null stops the framework from restoring state; a recreation instead restarts the
        // activity stack below.
        super.onCreate(null);
        setContentView(R.layout.activity_landing);

        if (savedInstanceState != null) {
            try {
                InoReaderApp.restartActivityStack(this);
            } catch (Exception e) {
            }
            return;
        }

        // Set only after the restore check, so a recreated instance that returns early never
        // publishes itself.
        context = this;

        // Phones are locked to portrait; tablets may rotate and have their orientation read
        // through InoReaderApp.getScreenOrientation.
        if (InoReaderApp.isTablet == false) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            InoReaderApp.getScreenOrientation(this);
        }

        ((ImageView)findViewById(R.id.img_logo)).setColorFilter(Colors.BUTTON_TEXT_COLOR[0]);

        Button but_sign = (Button) findViewById(R.id.but_sign);
        // Button colors use fixed index 0 rather than currentTheme, so these buttons look the same
        // in every theme, while the dialogs follow currentTheme.
        but_sign.setBackgroundColor(Colors.CONTENT_ACTIVE_COLOR[0]);
        but_sign.setTextColor(Colors.BUTTON_TEXT_COLOR[0]);
        but_sign.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the always-finish setting reads 1 the warning dialog is shown, yet the code
                // below still starts SignInActivity; pressing OK opens developer settings and
                // System.exit(0) ends the process.
                if (Settings.System.getInt(LandingActivity.this.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1) {

                    AlertDialog.Builder msg = new AlertDialog.Builder(LandingActivity.this, Colors.dialog_theme[Colors.currentTheme]);
                    msg.setTitle(LandingActivity.this.getResources().getString(R.string.articles_message));
                    msg.setMessage(LandingActivity.this.getResources().getString(R.string.articles_do_not_keep_activity));
                    msg.setPositiveButton(LandingActivity.this.getResources().getString(R.string.button_OK),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    LandingActivity.this.startActivity(intent);
                                    System.exit(0);
                                }
                            });
                    msg.create().show();
                }

                // Reset to false before each launch of sign-in from this button.
                SignInActivity.diveInSubscribe = false;
                Intent i = new Intent(LandingActivity.this, SignInActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                LandingActivity.this.startActivity(i);
            }
        });

        Button but_dive = (Button) findViewById(R.id.but_dive);
        but_dive.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[0]);
        but_dive.setTextColor(Colors.CONTENT_MAIN_TEXT[0]);
        but_dive.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Offline, only an informational dialog with a no-op OK button is shown and the
                // return skips starting DiscoveryActivity.
                if (!InoReaderApp.isOnline()) {
                    AlertDialog.Builder msg = new AlertDialog.Builder(LandingActivity.this, Colors.dialog_theme[Colors.currentTheme]);
                    msg.setTitle(LandingActivity.this.getResources().getString(R.string.articles_message));
                    msg.setMessage(LandingActivity.this.getResources().getString(R.string.articles_available_online_mode));
                    msg.setPositiveButton(LandingActivity.this.getResources().getString(R.string.button_OK),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    msg.create().show();
                    return;
                }

                Intent i = new Intent(LandingActivity.this, DiscoveryActivity.class);
                LandingActivity.this.startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        // Adds the navigation bar height to the layout's bottom margin, for example 16 plus 126
        // gives 142; this runs once per created instance, so the height is not added twice.
        RelativeLayout.LayoutParams lpImg = (RelativeLayout.LayoutParams) but_dive.getLayoutParams();
        lpImg.setMargins(lpImg.leftMargin, lpImg.topMargin, lpImg.rightMargin, lpImg.bottomMargin + InoReaderApp.getNavigationBarHeight(this));
        but_dive.setLayoutParams(lpImg);
    }


    /**
     * Records the changing-configuration mask, then clears the static context only if it still
     * points here, so a newer instance created before this one is destroyed keeps its reference.
     */
    public void onDestroy() {
        super.onDestroy();
        int newConfigInt = getChangingConfigurations();
        oldConfigInt = newConfigInt;
        if (context == this)
            context = null;
    }

    public void onPause() {
        super.onPause();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back is always consumed: with always-finish on it shows the developer-settings dialog,
     * otherwise it exits directly or after a Yes/No confirmation, depending on GetConfirmOnExit.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (Settings.System.getInt(getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1) {

                AlertDialog.Builder msg = new AlertDialog.Builder(this, Colors.dialog_theme[Colors.currentTheme]);
                msg.setTitle(getResources().getString(R.string.articles_message));
                msg.setMessage(getResources().getString(R.string.articles_do_not_keep_activity));
                msg.setPositiveButton(getResources().getString(R.string.button_OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                LandingActivity.this.startActivity(intent);
                                System.exit(0);
                            }
                        });
                msg.create().show();
            } else {
                if (InoReaderApp.settings.GetConfirmOnExit()) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this, Colors.dialog_theme[Colors.currentTheme]);
                    dialog.setTitle(getResources().getString(R.string.articles_confirm));
                    dialog.setMessage(getResources().getString(R.string.login_exit_question));
                    dialog.setNegativeButton(getResources().getString(R.string.button_No), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setPositiveButton(getResources().getString(R.string.button_Yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Sets the app-wide exit flag before finishing; onResume here also
                            // finishes while that flag is set.
                            InoReaderApp.exit_application = true;
                            finish();
                        }
                    });
                    dialog.create().show();
                }
                else {
                    InoReaderApp.exit_application = true;
                    finish();
                }
            }
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Shows a dialog that cannot be cancelled by tapping outside, with a single close button;
     * title may be null, as the expired-login call in onResume passes.
     */
    void AlertDlgMessage(String title, String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, Colors.dialog_theme[Colors.currentTheme]);
        dialog.setTitle(title).setMessage(msg).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false)
                .setNegativeButton(getResources().getString(R.string.about_close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        dialog.create().show();
    }

    protected void onStart() {
        super.onStart();
        Log.v("INOREADER", "LandingActivity onStart");
        InoReaderApp.settings.GetEnableGoogleAnalytics();
    }

    protected void onStop() {
        super.onStop();
        Log.v("INOREADER", "LandingActivity onStop");
        InoReaderApp.settings.GetEnableGoogleAnalytics();
    }

    public void onResume() {
        super.onResume();

        // finish does not end this method, so analytics tracking and the expired-login check below
        // still run on a closing screen.
        if (InoReaderApp.exit_application || InoReaderApp.dataManager.LoadUserData())
            finish();

        // The view is reported to analytics only when the setting is enabled.
        boolean ga = InoReaderApp.settings.GetEnableGoogleAnalytics();
        if (ga) {
            InoReaderApp app = (InoReaderApp) getApplication();
            app.trackView(this, "Welcome Screen");
        }

        Log.i("INOREADER", "LandingActivity resumed");
        Log.i("INOREADER", "=== 2 picurl = " + InoReaderApp.dataManager.userPictureUrl);

        // The expired-login message is shown once, the flag is cleared so it is not repeated, and
        // the return skips the final exit check.
        if (InoReaderApp.expiredAuth == true) {
            AlertDlgMessage(null, getResources().getString(R.string.login_token_expired) + " " + getResources().getString(R.string.please_sign_in_again));
            InoReaderApp.expiredAuth = false;
            return;
        }

        if (InoReaderApp.exit_application)
            finish();
    }
}
