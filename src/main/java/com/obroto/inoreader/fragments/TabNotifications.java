/*
 * Runs a settings screen with three notification-preference toggles, a shortcut to the rules
 * screen, and a panel shown instead when the system blocks this app's notifications. onCreateView
 * applies the app locale, inflates the layout, then binds views in initLayouts before colouring
 * them in setTheme. Each toggle starts from the cached user info. When any toggle settles fully on
 * or off, sendMobileNitfications sends all three states to the server on a worker thread. The main
 * handler then either stores those states in the cache or rolls the switches back to it. onResume
 * picks which panel is visible, and it relies on the context field set in onCreateView.
 */
package com.obroto.inoreader.fragments;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.SettingsActivity;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.jellytogglebutton.JellyToggleButton;
import com.obroto.inoreader.jellytogglebutton.State;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.UIutils;

import java.util.ArrayList;

/**
 * Also listens for app-level actions so the screen can re-apply colours when the theme changes.
 */
public class TabNotifications extends Fragment implements AppActionListener {

    /**
     * Both references are set in onCreateView and cleared in onDestroy.
     */
    View rootView;
    Context context;

    LinearLayout llNotificationsEnabled;
    TextView tvTipsAndTricks;
    JellyToggleButton switchTipsAndTricks;
    LinearLayout lineTipsAndTricks;
    TextView tvRecommendedContent;
    JellyToggleButton switchRecommendedContent;
    LinearLayout lineRecommendedContent;
    TextView tvOffers;
    JellyToggleButton switchOffers;
    LinearLayout llGotoRules;
    TextView tvGotoRules;
    TextView butGotoRules;
    LinearLayout llNotificationsDisabled;
    ImageView imgNotificationsDisabled;
    TextView tvTitleNotificationsDisabled;
    TextView tvSubtitleNotificationsDisabled;
    TextView butNotificationsDisabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The configuration is copied, given the locale chosen in app settings, and pushed into
        // Resources before inflating, so every getString call in initLayouts resolves in that
        // language rather than the device language.
        Configuration config = new Configuration(getResources().getConfiguration());
        config.locale = InoReaderApp.settings.getLocale();
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        // The host activity is kept as context and is later cast to SettingsActivity by the rules
        // button, so this fragment must be hosted by that activity.
        context = getActivity();

        rootView = inflater.inflate(R.layout.fragment_notifications, container, false);
        // initLayouts must run before setTheme, because setTheme dereferences the view fields that
        // initLayouts assigns.
        initLayouts();
        setTheme();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        rootView = null;
        context = null;

    }

    private void initLayouts() {
        llNotificationsEnabled = (LinearLayout)rootView.findViewById(R.id.llNotificationsEnabled);
        tvTipsAndTricks = (TextView) rootView.findViewById(R.id.tvTipsAndTricks);
        // The app name is passed as the format argument of the localized string.
        tvTipsAndTricks.setText(String.format(getString(R.string.text_1048), "Inoreader"));
        switchTipsAndTricks = (JellyToggleButton) rootView.findViewById(R.id.swTipsAndTricks);
        // The cache stores 1 for on; any other value shows the switch as off.
        switchTipsAndTricks.setCheckedImmediately((InoReaderApp.dataManager.userInfo.mobile_notifications_tips == 1) ? true : false, false);
        switchTipsAndTricks.setOnStateChangeListener(new JellyToggleButton.OnStateChangeListener() {
            @Override
            public void onStateChange(float process, State state, JellyToggleButton jtb) {

                // The listener is called with intermediate progress values while the thumb moves,
                // and only the end values 0 and 1 send a request, so one flip produces one save
                // rather than one per animation step.
                if (process == 0 || process == 1) {
                    sendMobileNitfications();
                }

            }
        });

        lineTipsAndTricks = (LinearLayout)rootView.findViewById(R.id.lineTipsAndTricks);
        tvRecommendedContent = (TextView) rootView.findViewById(R.id.tvRecommendedContent);
        tvRecommendedContent.setText(getString(R.string.text_1049));
        switchRecommendedContent = (JellyToggleButton) rootView.findViewById(R.id.swRecommendedContent);
        switchRecommendedContent.setCheckedImmediately((InoReaderApp.dataManager.userInfo.mobile_notifications_rec_content == 1) ? true : false, false);
        switchRecommendedContent.setOnStateChangeListener(new JellyToggleButton.OnStateChangeListener() {
            @Override
            public void onStateChange(float process, State state, JellyToggleButton jtb) {

                if (process == 0 || process == 1) {
                    sendMobileNitfications();
                }

            }
        });
        lineRecommendedContent = (LinearLayout)rootView.findViewById(R.id.lineRecommendedContent);
        tvOffers = (TextView) rootView.findViewById(R.id.tvOffers);
        tvOffers.setText(String.format(getString(R.string.text_1050), "Inoreader"));
        switchOffers = (JellyToggleButton) rootView.findViewById(R.id.swOffers);
        switchOffers.setCheckedImmediately((InoReaderApp.dataManager.userInfo.mobile_notifications_offers == 1) ? true : false, false);
        switchOffers.setOnStateChangeListener(new JellyToggleButton.OnStateChangeListener() {
            @Override
            public void onStateChange(float process, State state, JellyToggleButton jtb) {

                if (process == 0 || process == 1) {
                    sendMobileNitfications();
                }

            }
        });

        llGotoRules = (LinearLayout)rootView.findViewById(R.id.llGotoRules);
        tvGotoRules = (TextView) rootView.findViewById(R.id.tvGotoRules);
        tvGotoRules.setText(String.format(getString(R.string.text_1051), "Inoreader"));
        butGotoRules = (TextView) rootView.findViewById(R.id.butGotoRules);
        butGotoRules.setText(getString(R.string.text_1052));
        butGotoRules.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A local broadcast asks another screen to show the rules, the shared
                // dismissActivity flag is raised, and this settings activity closes with its own
                // slide animation.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.obroto.inoreader.SHOW_RULES"));
                InoReaderApp.dataManager.dismissActivity = true;
                ((SettingsActivity) context).finish();
                ((SettingsActivity) context).overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
            }
        });

        llNotificationsDisabled =  (LinearLayout)rootView.findViewById(R.id.llNotificationsDisabled);
        imgNotificationsDisabled = (ImageView) rootView.findViewById(R.id.imgNotificationsDisabled);
        tvTitleNotificationsDisabled = (TextView) rootView.findViewById(R.id.tvTitleNotificationsDisabled);
        tvSubtitleNotificationsDisabled = (TextView) rootView.findViewById(R.id.tvSubtitleNotificationsDisabled);
        tvSubtitleNotificationsDisabled.setText(String.format(getString(R.string.text_1054), "Inoreader"));
        butNotificationsDisabled = (TextView) rootView.findViewById(R.id.butNotificationsDisabled);
        butNotificationsDisabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the system settings page of this app
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The URI is built from this app's own package name, so the system opens this
                // app's details page, where the user can turn notifications back on.
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                startActivity(intent);
            }
        });
    }

    public void setTheme() {

        // Every colour table is indexed by Colors.currentTheme, so calling setTheme again after a
        // theme switch repaints all views.
        rootView.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        tvTipsAndTricks.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        switchTipsAndTricks.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
        switchTipsAndTricks.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
        switchTipsAndTricks.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
        switchTipsAndTricks.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);
        lineTipsAndTricks.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

        tvRecommendedContent.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        switchRecommendedContent.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
        switchRecommendedContent.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
        switchRecommendedContent.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
        switchRecommendedContent.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);
        lineRecommendedContent.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

        tvOffers.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        switchOffers.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
        switchOffers.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
        switchOffers.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
        switchOffers.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);

        GradientDrawable drawable = new GradientDrawable();
        // The rules box gets the active colour at 10% alpha with 3 dp rounded corners, giving a
        // light tint behind the text.
        drawable.setColor(Colors.withAlpha(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], 0.1f));
        drawable.setCornerRadius(UIutils.dp2px(3));
        llGotoRules.setBackground(drawable);

        tvGotoRules.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        butGotoRules.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);

        // The illustration is swapped per theme, just like the colours.
        imgNotificationsDisabled.setImageResource(Colors.notifications_modal[Colors.currentTheme]);
        tvTitleNotificationsDisabled.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        tvSubtitleNotificationsDisabled.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        drawable = new GradientDrawable();
        drawable.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        drawable.setCornerRadius(UIutils.dp2px(5));
        butNotificationsDisabled.setBackground(drawable);
        butNotificationsDisabled.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guards against running the visibility and tracking code when the fragment is no longer
        // attached to an activity.
        if (!isAdded()) {
            return;
        }

        // The screen view is reported only when the user has analytics enabled in settings.
        if ( InoReaderApp.settings.GetEnableGoogleAnalytics() )
            ((InoReaderApp) getActivity().getApplication()).trackView(context, "Settings Notifications Screen");

        // The check runs on every resume, so returning from the system settings page immediately
        // swaps the blocked panel for the toggles.
        if ( areNotificationsEnabled() ) {
            llNotificationsEnabled.setVisibility(View.VISIBLE);
            llNotificationsDisabled.setVisibility(View.GONE);
        } else {
            llNotificationsEnabled.setVisibility(View.GONE);
            llNotificationsDisabled.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActionBarTap() {

    }

    @Override
    public void onThemeChanged() {
        setTheme();
    }

    public boolean areNotificationsEnabled() {
        // From API 26 notifications can also be blocked per channel. The method returns false if
        // the app-level switch is off or any channel has importance NONE. With no channels the
        // loop does nothing and the result is true. Older versions defer to
        // NotificationManagerCompat.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!mNotificationManager.areNotificationsEnabled()) {
                return false;
            }
            for (NotificationChannel channel : mNotificationManager.getNotificationChannels()) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    return false;
                }
            }
            return true;
        } else {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
    }

    void sendMobileNitfications() {
        // A one-element array lets the worker thread set a result that the posted main-thread
        // runnable can read, since captured locals must be effectively final.
        final boolean[] responseOK = {false};
        // The progress indicator is hidden in the posted callback on both success and failure.
        UIutils.showProgress(getActivity());
        new Thread(new Runnable() {
            public void run() {
                try {
                    // All three flags are sent together as 1 or 0, whichever switch changed. For
                    // example, tips on, recommendations off and offers on give
                    // mobile_notifications_tips=1&mobile_notifications_rec_content=0&mobile_notifications_offers=1.
                    // The params list stays empty, so the URL carries all the data.
                    String url = InoReaderApp.server_address + "save-user-pref?ino=reader&mobile_notifications_tips="+ ((switchTipsAndTricks.isChecked()) ? "1" : "0") +
                            "&mobile_notifications_rec_content="+ ((switchRecommendedContent.isChecked()) ? "1" : "0") +
                            "&mobile_notifications_offers="+ ((switchOffers.isChecked()) ? "1" : "0");
                    ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

                    // A one-element array whose first entry is read after the call as the HTTP
                    // status code.
                    int[] status = new int[1];
                    String response = new NetRequests().sendUrlRetStatus(InoReaderApp.dataManager.userKey, url, params, status);

                    // Success needs status 200, a non-null body, and a body starting with "OK".
                    // Any other outcome leaves the flag false.
                    if ( status[0]== 200 && response != null ) {
                        if ( response.startsWith("OK"))
                            responseOK[0] = true;
                    }

                } catch (Exception e) {
                    // Any exception is ignored here, which leaves responseOK false and so leads to
                    // the rollback and the error toast.
                    ;
                }

                // Switches, the cache and the toast are touched only from the main handler,
                // because the request ran off the UI thread.
                InoReaderApp.mainHandler.post(new Runnable() {
                    public void run() {
                        UIutils.hideProgress(getActivity());

                        if ( responseOK[0]  ) {
                            // On success the cache takes the switch states, so the next rollback
                            // restores these newly confirmed values.
                            InoReaderApp.dataManager.userInfo.mobile_notifications_tips = (switchTipsAndTricks.isChecked()) ? 1 : 0;
                            InoReaderApp.dataManager.userInfo.mobile_notifications_rec_content = (switchRecommendedContent.isChecked()) ? 1 : 0;
                            InoReaderApp.dataManager.userInfo.mobile_notifications_offers = (switchOffers.isChecked()) ? 1 : 0;
                        } else {
                            // On failure every switch is reset from the cache, which holds the
                            // last confirmed values, so the UI never shows a state the server
                            // rejected. A red toast is then shown for 3000 ms.
                            switchTipsAndTricks.setCheckedImmediately((InoReaderApp.dataManager.userInfo.mobile_notifications_tips == 1) ? true : false, false);
                            switchRecommendedContent.setCheckedImmediately((InoReaderApp.dataManager.userInfo.mobile_notifications_rec_content == 1) ? true : false, false);
                            switchOffers.setCheckedImmediately((InoReaderApp.dataManager.userInfo.mobile_notifications_offers == 1) ? true : false, false);
                            InoToast.show(null, "Notifications change failed", Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                        }
                    }
                });
            }
        }).

                start();
    }

}
