/*
 * Runs the signed-out landing screen: a header with sign-in and create-account actions, a
 * horizontal row of catalog topics, a fixed set of feature cards, an optional list of tweet
 * entries, a slide-in side drawer and, on first run, a multi-step intro video overlay. onCreate
 * applies locale and window styling, builds the views and draws any cached catalog. It then starts
 * two background fetches whose results are applied on the main thread through
 * InoReaderApp.mainHandler. The catalog result feeds processTopicItems and updateTweets, and
 * setTheme rebuilds every themed part, including the drawer through updateDrawer. The drawer is
 * moved by two touch listeners and by showDrawer/hideDrawer, which share the drag fields and
 * setDrawerAnimation. The intro runs in this order: surface ready, getIntroSteps, initIntroSteps,
 * playIntroStep, video completion, showIntroButton, with skip or action advancing
 * currentIntroStep.
 */
package com.obroto.inoreader.userlanding;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.UpgradeActivity;
import com.obroto.inoreader.components.RoundedImageView;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoContextWrapper;
import com.obroto.inoreader.inotypes.NSRange;
import com.obroto.inoreader.inotypes.UserInfo;
import com.obroto.inoreader.login.SignInActivity;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLandingActivity extends AppCompatActivity {
    /**
     * Log tag used by every log call on this screen.
     */
    static private String TAG_LOG="IR_UL";

    /**
     * Holds this instance so anonymous listeners can hand it on as an Activity, for custom tabs
     * and the UpgradeActivity intent.
     */
    Activity                    activity;
    RelativeLayout              rootView;
    ImageView                   imgHamburger;
    TextView                    textSignIn;
    TextView                    textTitle;
    Button                      butCreateAccount;
    ScrollView                  scrollContainer;
    LinearLayout                layoutContainer;

    TextView                    textDiscroverContent;
    TextView                    textDiveInto;
    HorizontalScrollView        scrollTopics;
    LinearLayout                layoutTopics;

    TextView                    textDiscroverShare;
    TextView                    textWithInoreader;
    LinearLayout                layoutFeatures;
    TextView                    textAndAnyMore;
    Button                      butCreateAccountFeatures;
    /**
     * featureIcons, featureTitle and featureSubtitle are parallel arrays filled in onCreate;
     * updateFeatures loops to featureIcons.length, so the other two must be at least as long.
     */
    int[]                       featureIcons;
    String[]                    featureTitle;
    String[]                    featureSubtitle;

    LinearLayout                layoutTweets;
    TextView                    textTweets;
    LinearLayout                layoutTweetsContent;
    Button                      butCreateAccountTweets;
    /**
     * Tweet entries taken from the catalog response; null or empty hides the whole tweets section
     * in updateTweets.
     */
    JSONArray                   tweets;

    /**
     * Dimmed full-screen overlay that updateDrawer inflates lazily and adds to rootView; it is
     * null until the first call.
     */
    RelativeLayout              drawer;
    /**
     * Sliding panel inside drawer; its X position is the drawer offset, from -drawerWidth when
     * hidden to 0 when fully open.
     */
    ScrollView                  scrollDrawer;
    /**
     * Panel width in pixels, set once when the drawer is first built.
     */
    int                         drawerWidth;
    /**
     * Most recent open or close animation; hideDrawer will not start while it is running.
     */
    AnimatorSet                 setDrawerAnimation;

    /**
     * Drag state shared by the left-edge and drawer-panel touch listeners: whether a move has
     * followed the current down, whether the gesture is a horizontal drawer drag, and the raw
     * screen coordinates of the down event.
     */
    private boolean             mMoveOccured;
    private boolean             mDrawerDragging;
    private float               mDownPosX;
    private float               mDownPosY;

    @Override
    protected void attachBaseContext(Context newBase) {
        // When the stored language setting is non-empty, the base context is wrapped with it, so
        // resources resolve in that language from the start; an empty setting keeps the system
        // context.
        super.attachBaseContext(InoReaderApp.settings.GetLanguage().length()>0?InoContextWrapper.wrap(newBase,InoReaderApp.settings.GetLanguage()):newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Forces the stored locale into the resource configuration before super.onCreate and
        // inflation, so strings and layouts load in that locale.
        Configuration config = new Configuration(this.getResources().getConfiguration());
        config.locale = InoReaderApp.settings.getLocale();
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        activity=this;
        super.onCreate(savedInstanceState);

        // Tablets and phones use separate layouts; both must define the same view ids, because
        // initViews and showIntro use every lookup without a null check.
        if(InoReaderApp.isTablet) {
            setContentView(R.layout.activity_user_landing_tablet);
        }else{
            setContentView(R.layout.activity_user_landing);
        }

        // When the system recreates this activity with saved state, it is not rebuilt here; the
        // app's activity stack is restarted instead, and any failure is ignored. Because of the
        // early return, no views are wired in this instance.
        if(savedInstanceState != null) {
            try {
                InoReaderApp.restartActivityStack(this);
            } catch(Exception e){
            }
            return;
        }

        Window window;
        int mask = 0;

        window = getWindow();

        // Translucent status bar
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Finally change the color
            window.setStatusBarColor(Colors.STATUSBAR_COLOR[Colors.currentTheme]);

            // Clears only the light-status-bar flag from the current flags and then ORs in the
            // theme's status text flag, so every other system UI flag is kept.
            mask = getWindow().getDecorView().getSystemUiVisibility() & ~ View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(mask | Colors.STATUSBAR_TEXT_COLOR[Colors.currentTheme]);
        }else{ // edge-to-edge
            int mask2;

            window.setStatusBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
            if(Colors.currentTheme == 0){ // light
                // Both themes lay content out behind the status and navigation bars; only the
                // light theme asks for dark bar icons, and only the dark theme tints the
                // navigation bar.
                mask = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                mask2 = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }else{ // dark
                mask = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                mask2 = 0;
                window.setNavigationBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
            }
            getWindow().getDecorView().setSystemUiVisibility(mask2 | mask);

            // Pads the content bottom by 20dp plus the navigation bar inset, so the last item
            // clears the bar; the inset is dropped while the fullscreen flag is set.
            findViewById(R.id.ll_container).setOnApplyWindowInsetsListener((v, insets) -> {
                v.setPadding(0, 0, 0, UIutils.dp2px(20)+((getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN)!=0?0:insets.getSystemWindowInsetBottom()));
                return insets;
            });

            // Only the phone layout gives the video container top padding for the status bar
            // inset.
            if(!InoReaderApp.isTablet) {
                findViewById(R.id.rl_video_container).setOnApplyWindowInsetsListener((v, insets) -> {
                    v.setPadding(0, insets.getSystemWindowInsetTop(), 0, UIutils.dp2px(20) + ((getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 ? 0 : insets.getSystemWindowInsetBottom()));
                    return insets;
                });
            }
        }

        window.getDecorView().setBackgroundColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
        // Runs on every API level after the branch above, and setSystemUiVisibility here replaces
        // the whole flag set with the theme's status text flag instead of ORing it in.
        getWindow().getDecorView().setSystemUiVisibility(Colors.STATUSBAR_TEXT_COLOR[Colors.currentTheme]);

        // The landing screen starts from a signed-out state: a fresh UserInfo and no downloaded
        // items.
        InoReaderApp.dataManager.userInfo=new UserInfo();
        InoReaderApp.dataManager.mDownloadedItems.clear();

        // The four icons, titles and subtitles line up by index, so adding a feature means adding
        // to all three arrays.
        featureIcons=new int[]{
                R.drawable.powerful_automation,
                R.drawable.monitor_keywords,
                R.drawable.mute_permit_filters,
                R.drawable.night_day_mode};
        featureTitle=new String[]{
                getString(R.string.text_feature_automation),
                getString(R.string.text_feature_monitor),
                getString(R.string.text_feature_mute),
                getString(R.string.text_feature_night_day)};

        featureSubtitle=new String[]{
                getString(R.string.text_feature_sub_automation),
                getString(R.string.text_feature_sub_monitor),
                getString(R.string.text_feature_sub_mute),
                getString(R.string.text_feature_sub_night_day)};

        initViews();

        // A catalog cached from an earlier run is drawn at once; getCatalog then refreshes it and
        // redraws only if the server copy differs.
        if(InoReaderApp.dataManager.catalogJSON!=null){
            processTopicItems(InoReaderApp.dataManager.catalogJSON);
        }

        getCatalog();
        // showIntro returns at once unless the intro is due, so it can always be called here.
        showIntro();
    }

    /**
     * Player for the intro video, created when the intro TextureView's surface becomes available;
     * it stays null when the intro is not shown, which onConfigurationChanged checks.
     */
    MediaPlayer mediaPlayer;

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onResume(){
        // After signing in or creating an account in SignInActivity, the user comes back here
        // logged in, so the landing screen closes itself.
        super.onResume();
        if(InoReaderApp.dataManager.isLogged())
            finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The drawer is only restyled here, because drawerWidth is computed only when the drawer
        // is first built. The video transform is recomputed 100 ms later so that it uses the
        // TextureView's new size, and any exception from the player is swallowed.
        updateDrawer();

        if(mediaPlayer!=null)
            InoReaderApp.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        adjustAspectRatio(mediaPlayer.getVideoWidth(),mediaPlayer.getVideoHeight());
                    }
                    catch(Exception e){}
                }
            }, 100);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Home (Up) button reuses the back-key path, so it shows the same exit confirmation or
        // developer-option warning.
        if (id == android.R.id.home) {
            // This is called when the Home (Up) button is pressed
            onKeyUp(android.view.KeyEvent.KEYCODE_BACK, null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // The Home key is answered by launching the launcher's main intent in a new task, which
        // leaves this activity in the background.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            Intent setIntent = new Intent(Intent.ACTION_MAIN);
            setIntent.addCategory(Intent.CATEGORY_HOME);
            setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
            startActivity(setIntent);
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)  {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Reads the always-finish-activities developer setting, with 0 when it is missing. Any
            // value other than 1 goes to default, the normal exit path; Java matches case labels
            // no matter that default is written first.
            switch (android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0)) {
                default:
                    // With exit confirmation enabled the user is asked first; either way, exiting
                    // sets exit_application before finish, and the key is reported as handled.
                    if(InoReaderApp.settings.GetConfirmOnExit()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, Colors.dialog_theme[Colors.currentTheme]);
                        builder.setTitle(getResources().getString(R.string.articles_confirm));
                        builder.setMessage(getResources().getString(R.string.login_exit_question));
                        builder.setNegativeButton(getResources().getString(R.string.button_No), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                        builder.setPositiveButton(getResources().getString(R.string.button_Yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                InoReaderApp.exit_application = true;
                                finish();
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }else{
                        InoReaderApp.exit_application = true;
                        finish();
                    }
                    return true;
                // When activities are not kept, the user is told so and sent to developer settings
                // without keeping that intent in history, and the process ends with
                // System.exit(0).
                case 1:
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, Colors.dialog_theme[Colors.currentTheme]);
                    builder.setTitle(getResources().getString(R.string.articles_message));
                    builder.setMessage(getResources().getString(R.string.articles_do_not_keep_activity));
                    builder.setPositiveButton(getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startActivity(i);
                            System.exit(0);
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Hides the soft keyboard for the focused view and clears its focus. It does nothing on
     * tablets or when nothing has focus, and it logs exceptions instead of throwing them.
     */
    void hideKeyboard(){
        Log.i(TAG_LOG,"hideKeyboard===");
        if(!InoReaderApp.isTablet)
            try {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                View v = this.getCurrentFocus();
                if (v != null) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                    v.clearFocus();
                }
            }
            catch(Exception e){
                Log.e(TAG_LOG,"hideKeyboard exception: "+e.toString());
            }
    }

    /**
     * Focuses v and forces the soft keyboard open for it; failures are only logged.
     */
    void showKeyboard(View v){
        Log.i(TAG_LOG,"showKeyboard===");
        try {
            v.requestFocus();
            v.setFocusableInTouchMode(true);
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, InputMethodManager.SHOW_FORCED);
        }
        catch(Exception e){
            Log.e(TAG_LOG,"showKeyboard exception: "+e.toString());
        }
    }

    /**
     * Looks up and wires the landing views. It must run after setContentView, and it calls
     * setTheme only at its end, because setTheme uses every field assigned here.
     */
    private void initViews() {
        rootView=(RelativeLayout) findViewById(R.id.user_landing_rl);
        scrollContainer=(ScrollView) findViewById(R.id.scroll_container);
        layoutContainer=(LinearLayout) findViewById(R.id.ll_container);

        // Taps on empty background hide the keyboard.
        rootView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        layoutContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        imgHamburger=(ImageView) findViewById(R.id.image_hamburger);
        imgHamburger.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDrawer(false);
            }
        });

        textSignIn=(TextView) findViewById(R.id.text_sign_in);
        textSignIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sign in opens SignInActivity without the CreateAccount extra, while the three
                // create-account buttons open the same activity with that extra set to true. Each
                // one first clears the static diveInSubscribe flag.
                SignInActivity.diveInSubscribe=false;
                Intent intent = new Intent(InoReaderApp.context, SignInActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        textTitle=(TextView) findViewById(R.id.text_title);

        butCreateAccount=(Button) findViewById(R.id.but_account);
        // Removing the state list animator drops the button's default elevation change on press.
        butCreateAccount.setStateListAnimator(null);
        butCreateAccount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SignInActivity.diveInSubscribe=false;
                Intent intent = new Intent(InoReaderApp.context, SignInActivity.class);
                intent.putExtra("CreateAccount",true);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        textDiscroverContent=(TextView) findViewById(R.id.text_discover_content);
        textDiveInto=(TextView) findViewById(R.id.text_dive_into);
        // The string resource holds a format placeholder, which is filled with the literal app
        // name.
        textDiveInto.setText(String.format(getString(R.string.text_dive_into),"Inoreader"));
        scrollTopics=(HorizontalScrollView) findViewById(R.id.hsv_topics);
        layoutTopics=(LinearLayout) findViewById(R.id.ll_topics);

        textDiscroverShare=(TextView) findViewById(R.id.text_discover_share);
        textWithInoreader=(TextView) findViewById(R.id.text_with_inoreader);
        textWithInoreader.setText(String.format(getString(R.string.text_with_inoreader),"Inoreader"));
        layoutFeatures=(LinearLayout) findViewById(R.id.ll_features);
        textAndAnyMore=(TextView) findViewById(R.id.text_and_any_more);
        butCreateAccountFeatures=(Button) findViewById(R.id.but_account_features);
        butCreateAccountFeatures.setStateListAnimator(null);

        butCreateAccountFeatures.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SignInActivity.diveInSubscribe=false;
                Intent intent = new Intent(InoReaderApp.context, SignInActivity.class);
                intent.putExtra("CreateAccount",true);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        layoutTweets=(LinearLayout) findViewById(R.id.ll_tweets);
        textTweets=(TextView) findViewById(R.id.text_tweets);
        layoutTweetsContent=(LinearLayout) findViewById(R.id.ll_tweets_content);
        butCreateAccountTweets=(Button) findViewById(R.id.but_account_tweets);
        butCreateAccountTweets.setStateListAnimator(null);
        butCreateAccountTweets.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SignInActivity.diveInSubscribe=false;
                Intent intent = new Intent(InoReaderApp.context, SignInActivity.class);
                intent.putExtra("CreateAccount",true);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        setTheme();

        // The edge strip is raised above the scroll content so it gets touches first, and a drag
        // from it pulls the drawer open. setTheme has already added the drawer, so the strip also
        // sits above the overlay.
        findViewById(R.id.ll_left_edge).bringToFront();
        findViewById(R.id.ll_left_edge).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the intro overlay is visible, the strip consumes every touch, so the
                // drawer cannot be opened.
                if(llIntroContainer!=null && llIntroContainer.getVisibility()==View.VISIBLE){
                    return true;
                }
                // On down, the drawer is shown with the panel's right edge under the finger and
                // the dim scaled to the finger's position. Example: with drawerWidth 945, a down
                // at x 30 puts the panel at -915 with about 3% of full dim. If the drawer is
                // already open, the touch is left to it.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    mMoveOccured = false;
                    mDownPosX = event.getRawX();
                    mDownPosY = event.getRawY();
                    if(drawer.getVisibility()==View.VISIBLE)
                        return false;
                    // updateDrawer builds the drawer on first use, so it exists before it is made
                    // visible.
                    updateDrawer();
                    drawer.setVisibility(View.VISIBLE);
                    float alpha = event.getRawX() / drawerWidth * Colors.getAlpha(Colors.DIALOG_DIM_COLOR[Colors.currentTheme]);
                    drawer.setBackgroundColor(Colors.withAlpha(Colors.DIALOG_DIM_COLOR[Colors.currentTheme], alpha));
                    scrollDrawer.setX(mDownPosX - drawerWidth);
                }else if(event.getAction() == MotionEvent.ACTION_MOVE){
                    if(!mMoveOccured) {
                        mMoveOccured = true;
                        mDrawerDragging=true;
                    }
                    if(mDrawerDragging) {
                        // While dragging, the panel moves by the finger's travel from the fully
                        // hidden position, clamped to [-drawerWidth, 0], and the dim follows the
                        // visible share. Example: with width 945, a down at 30 and the finger at
                        // 300 give dx -675, so 270 px show and the dim is 270/945 of full.
                        float dx = event.getRawX() - mDownPosX - drawerWidth;
                        if (dx < -drawerWidth) dx = -drawerWidth;
                        else if (dx > 0) dx = 0;
                        scrollDrawer.setX(dx);
                        float alpha = (drawerWidth+dx) / drawerWidth * Colors.getAlpha(Colors.DIALOG_DIM_COLOR[Colors.currentTheme]);
                        drawer.setBackgroundColor(Colors.withAlpha(Colors.DIALOG_DIM_COLOR[Colors.currentTheme], alpha));

                        return true;
                    }
                }else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    mMoveOccured=false;

                    // On release the drawer closes only if it was pulled less than a fifth of its
                    // width; otherwise it snaps open. Example: width 945 gives a threshold of
                    // -756, so a 150 px pull gives -795 and closes, and a 200 px pull gives -745
                    // and opens. A tap with no movement gives -945 and closes.
                    float dx=event.getRawX() - mDownPosX - drawerWidth;
                    if(dx<-drawerWidth*0.8f) {
                        hideDrawer(true);
                    }else {
                        showDrawer(true);
                    }
                }

                return true;
            }
        });
    }

    /**
     * Applies the current theme colors to the header, texts and buttons, then rebuilds the feature
     * cards and the tweet list and restyles the drawer. It is called from initViews and again
     * whenever a changed catalog arrives.
     */
    void setTheme(){
        rootView.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        imgHamburger.setColorFilter(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

        textSignIn.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        textTitle.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

        // Every create-account button gets its own rounded drawable with 5dp corners in the active
        // color.
        GradientDrawable gdDefault = new GradientDrawable();
        gdDefault.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        gdDefault.setCornerRadius(UIutils.dp2px(5));
        butCreateAccount.setBackground(gdDefault);
        butCreateAccount.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

        textDiscroverContent.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        textDiveInto.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        textDiscroverShare.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        textWithInoreader.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        textAndAnyMore.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        GradientDrawable gdCreatePost = new GradientDrawable();
        gdCreatePost.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        gdCreatePost.setCornerRadius(UIutils.dp2px(5));
        butCreateAccountFeatures.setBackground(gdCreatePost);
        butCreateAccountFeatures.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        updateFeatures();

        textTweets.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        GradientDrawable gdTweets = new GradientDrawable();
        gdTweets.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        gdTweets.setCornerRadius(UIutils.dp2px(5));
        butCreateAccountTweets.setBackground(gdTweets);
        butCreateAccountTweets.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        updateTweets();

        updateDrawer();
    }

    /**
     * Removes any existing cards and inflates one per feature. Tablets get 300dp-wide cards spaced
     * by a 40dp right margin, and phones get full-width cards spaced by a 36dp top margin. Each
     * icon is tinted with the background color over a rounded tile in the active color.
     */
    void updateFeatures(){
        LinearLayout item;
        ImageView image;
        TextView text;

        if(layoutFeatures.getChildCount()>0)
            layoutFeatures.removeAllViews();

        for(int idx = 0; idx < featureIcons.length; idx++) {
            if(InoReaderApp.isTablet) {
                item = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_feature_tablet, null);
                item.setLayoutParams(new LinearLayout.LayoutParams(UIutils.dp2px(300), ViewGroup.LayoutParams.WRAP_CONTENT));
                UIutils.setMargins(item, 0, 0, UIutils.dp2px(40), 0);
            }else {
                item = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_feature, null);
                item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                UIutils.setMargins(item, 0, UIutils.dp2px(36), 0, 0);
            }
            image=(ImageView) item.findViewById(R.id.image_feature);
            GradientDrawable gdItem = new GradientDrawable();
            gdItem.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            gdItem.setCornerRadius(UIutils.dp2px(20));
            image.setBackground(gdItem);
            image.setImageResource(featureIcons[idx]);
            image.setColorFilter(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

            text=(TextView) item.findViewById(R.id.text_feature);
            text.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            text.setText(featureTitle[idx]);

            text=(TextView) item.findViewById(R.id.text_sub_feature);
            text.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            text.setText(featureSubtitle[idx]);

            layoutFeatures.addView(item);
        }
    }

    /**
     * Rebuilds the tweet list from tweets and hides the section when there are none. Each entry
     * needs author_name, author_handle and text, while link and author_picture are optional. A
     * JSONException on any entry stops the loop, and the entries already added stay.
     */
    void updateTweets(){
        LinearLayout item;
        ImageView image;
        TextView text;
        SpannableString spanString;

        if(layoutTweetsContent.getChildCount()>0)
            layoutTweetsContent.removeAllViews();

        if(tweets==null || tweets.length()==0){
            layoutTweets.setVisibility(View.GONE);
            return;
        }

        layoutTweets.setVisibility(View.VISIBLE);
        try {
            for(int idx = 0; idx < tweets.length(); idx++) {
                JSONObject obj=tweets.getJSONObject(idx);

                if(InoReaderApp.isTablet) {
                    item = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_tweet_tablet, null);
                    item.setLayoutParams(new LinearLayout.LayoutParams(UIutils.dp2px(300), ViewGroup.LayoutParams.WRAP_CONTENT));
                    UIutils.setMargins(item, 0, 0, UIutils.dp2px(40), 0);
                }else {
                    item = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_tweet, null);
                    item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    UIutils.setMargins(item, 0, UIutils.dp2px(36), 0, 0);
                }
                // The index is kept in the tag so the shared click code can find its entry; the
                // bound check covers tweets having been replaced by a shorter array since then.
                item.setTag(idx);
                item.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        int idx=((int)v.getTag());
                        if(idx<tweets.length()) {
                            try {
                                JSONObject obj = tweets.getJSONObject(idx);
                                // Only entries with a link open anything; the link is shown in a
                                // custom tab through dataManager.
                                if(!obj.isNull("link"))
                                    InoReaderApp.dataManager.showCustomChromeTabs(obj.getString("link"),activity);
                            } catch (JSONException e) {
                            }
                        }
                    }
                });

                RoundedImageView imgUser=(RoundedImageView) item.findViewById(R.id.image_tweet);
                // An entry without a picture gets a person icon tinted with the main text color.
                if(!obj.isNull("author_picture")) {
                    InoReaderApp.dataManager.imageLoader.DisplayUrlIntoImage(obj.getString("author_picture"), imgUser);
                }else{
                    imgUser.setImageResource(R.drawable.ic_person_black_24dp);
                    imgUser.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                }

                text=(TextView) item.findViewById(R.id.text_tweet);
                text.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                String line1=obj.getString("author_name");
                // Phones show the name and handle on one line separated by a space; tablets put
                // the handle on a second line.
                String line2=(InoReaderApp.isTablet?"\n":" ")+obj.getString("author_handle");

                // Text sizes are converted to pixels by hand from the density. Example: density
                // 3.0 on a phone gives 48 px for the name and 42 px for the handle and body.
                float scale=getResources().getDisplayMetrics().density;
                int spSize1 = (int)(scale*(InoReaderApp.isTablet?20:16));
                int spSize2 = (int)(scale*(InoReaderApp.isTablet?16:14));
                UIutils.SetSpannedText(text,line1,line2,spSize1,spSize2,Colors.CONTENT_MAIN_TEXT[Colors.currentTheme],Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

                text=(TextView) item.findViewById(R.id.text_sub_tweet);
                text.setTextColor(InoReaderApp.isTablet?Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]:Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                // stringRanges returns the text with its color tags stripped at index 0 and the
                // tag ranges after it. Only color-blue ranges are painted in the active color;
                // other tags are just removed.
                ArrayList result=stringRanges(obj.getString("text"));
                String str=(String) result.get(0);
                spanString=new SpannableString(str);
                spanString.setSpan(new TextAppearanceSpan("sans-serif",Typeface.NORMAL,(int)(scale*(InoReaderApp.isTablet?16:14)), null, null), 0, str.length(), 0);

                for (int i = 1; i < result.size(); i++) {
                    HashMap<String, ?> color = (HashMap<String, ?>) result.get(i);
                    if (color.get("color-blue") != null) {
                        NSRange range = (NSRange) color.get("color-blue");
                        spanString.setSpan(new ForegroundColorSpan(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]), range.location, range.location + range.length, 0);
                    }
                }
                text.setText(spanString);

                layoutTweetsContent.addView(item);
            }
        } catch (JSONException e) {
        }
    }

    // Strips <color-xxx>...</color-xxx> tags: element 0 is the plain text,
    // the following elements map each tag name to the range it covered
    ArrayList stringRanges(String str) {
        // Each pass removes the first opening tag and its matching close tag and records a range
        // in the stripped text. Example: for "Hi <color-blue>there</color-blue>!", "<color-" is
        // found at 3 and the name color-blue is read up to ">" at 14. Cutting 12 chars gives "Hi
        // there</color-blue>!"; the 13-char close tag is then found at 8 and cut, giving "Hi
        // there!" with location 3 and length 5.
        ArrayList array = new ArrayList();
        String tag;
        String closeTag;
        String color;
        boolean found = true;

        while (found) {
            NSRange startRange = new NSRange(str.indexOf("<color-"), 7);
            if (startRange.location != -1) {
                color = "";
                found = false;
                // Scanning starts just after "<", so the collected name includes the "color-"
                // prefix and matches the close tag built from it. If no ">" follows, the string is
                // left unchanged and the scan ends.
                for (int idx = startRange.location + 1; idx < str.length(); idx++) {
                    tag = str.substring(idx, idx + 1);
                    if (tag.equals(">")) {
                        // color.length() + 2 covers the name plus "<" and ">".
                        str = str.substring(0, startRange.location) + str.substring(startRange.location + color.length() + 2, str.length());

                        NSRange range = new NSRange(startRange.location, 0);
                        closeTag = "</" + color + ">";
                        NSRange endRange=new NSRange(str.indexOf(closeTag), closeTag.length());
                        // An opening tag with no matching close tag has already been removed, but
                        // it ends the whole scan because found stays false; any later tags stay in
                        // the text.
                        if (endRange.location != -1) {
                            // color.length() + 3 covers the name plus "</" and ">".
                            str = str.substring(0, endRange.location) + str.substring(endRange.location + color.length() + 3, str.length());
                            range.length = endRange.location - range.location;

                            HashMap<String, Object> hash = new HashMap<String, Object>();
                            hash.put(color, range);
                            array.add(hash);
                            found = true;
                        }
                        break;
                    }
                    color += tag;
                }
            } else {
                found = false;
            }
        }

        // The plain text is put first, so callers read it at index 0 and the ranges from index 1
        // on.
        array.add(0, str);
        return array;
    }

    /**
     * On the first call it inflates the drawer, sizes the panel, wires its touch and button
     * handlers and adds it to rootView. Every call then repaints the backgrounds, skeleton rows
     * and buttons in the current theme. setTheme, showDrawer, onConfigurationChanged and the edge
     * strip all call it, so the build step must stay behind the null check.
     */
    @SuppressWarnings("ConstantConditions")
    void updateDrawer(){
        if(drawer==null) {
            // The width comes from the default display in pixels, despite the dp names. Tablets
            // take 28% of the longer side and phones seven eighths of the shorter side. Example: a
            // 1080 x 2340 phone gives 945, and a 2560 x 1600 tablet gives 716.
            Display display=((WindowManager) InoReaderApp.context.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics ();
            display.getMetrics(outMetrics);
            float dpHeight = outMetrics.heightPixels;
            float dpWidth  = outMetrics.widthPixels;
            int dpWidthSmall = (int) Math.min(dpWidth, dpHeight);
            int dpWidthBig = (int) Math.max(dpWidth, dpHeight);

            drawerWidth = InoReaderApp.isTablet?(int)(dpWidthBig*.28):dpWidthSmall * 7 / 8;

            drawer = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.drawer_landing, null);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            drawer.setLayoutParams(layoutParams);
            // The overlay starts invisible and is made visible only when opening begins.
            drawer.setVisibility(View.INVISIBLE);
            // Tapping the dim area outside the panel closes the drawer with a full-length
            // animation.
            drawer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hideDrawer(false);
                }
            });

            scrollDrawer = (ScrollView) drawer.findViewById(R.id.sv_drawer_landing);
            layoutParams = new RelativeLayout.LayoutParams(drawerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            scrollDrawer.setLayoutParams(layoutParams);

            // On Android 15 and later, the drawer content is padded by the status and navigation
            // bar insets plus 20dp each.
            if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) { // Android 15, edge-to-edge enforced
                drawer.findViewById(R.id.ll_drawer_landing).setOnApplyWindowInsetsListener((v, insets) -> {
                    v.setPadding(0, UIutils.dp2px(20)+insets.getSystemWindowInsetTop(), 0, UIutils.dp2px(20)+((getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN)!=0?0:insets.getSystemWindowInsetBottom()));
                    return insets;
                });
            }

            float scale=getResources().getDisplayMetrics().density;

            // The panel listener returns false except during a horizontal drag, so the ScrollView
            // still handles vertical scrolling and taps.
            drawer.findViewById(R.id.sv_drawer_landing).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(v.getId()==R.id.sv_drawer_landing) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mMoveOccured = false;
                            mDownPosX = event.getRawX();
                            mDownPosY = event.getRawY();
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            if (!mMoveOccured) {
                                mMoveOccured = true;
                                // A move with no change from the down point is not counted. The
                                // first real move decides the gesture: a mostly horizontal move
                                // makes it a drawer drag, and otherwise the touch is left to the
                                // ScrollView for the rest of the gesture.
                                if (event.getRawX() == mDownPosX && event.getRawY() == mDownPosY) {
                                    mMoveOccured = false;
                                } else {
                                    if (Math.abs(event.getRawX() - mDownPosX) > Math.abs(event.getRawY() - mDownPosY))
                                        mDrawerDragging = true;
                                    else {
                                        mDrawerDragging = false;
                                        return false;
                                    }
                                }
                            }

                            if (mDrawerDragging) {
                                // Only leftward travel moves the panel: dx is clamped to
                                // [-drawerWidth, 0], and the dim fades with the hidden share.
                                float dx = event.getRawX() - mDownPosX;
                                if (dx < -drawerWidth) dx = -drawerWidth;
                                else if (dx > 0) dx = 0;
                                scrollDrawer.setX(dx);
                                float alpha = (drawerWidth + dx) / drawerWidth * Colors.getAlpha(Colors.DIALOG_DIM_COLOR[Colors.currentTheme]);
                                drawer.setBackgroundColor(Colors.withAlpha(Colors.DIALOG_DIM_COLOR[Colors.currentTheme], alpha));

                                return true;
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            mMoveOccured = false;
                            if (mDrawerDragging) {
                                float dx = event.getRawX() - mDownPosX;

                                // On release the drawer closes once it has been dragged past a
                                // fifth of its width; otherwise it springs back open. Example:
                                // width 945 gives a threshold of -189, so a 200 px leftward drag
                                // closes it.
                                if (dx < -drawerWidth * .2f) {
                                    hideDrawer(true);
                                } else
                                    showDrawer(true);
                            }
                        }
                    }

                    return false;
                }
            });

            ((Button) drawer.findViewById(R.id.but_account_drawer)).setStateListAnimator(null);
            ((Button) drawer.findViewById(R.id.but_signin_drawer)).setStateListAnimator(null);
            ((Button) drawer.findViewById(R.id.but_upgrade_drawer)).setStateListAnimator(null);

            ((Button)drawer.findViewById(R.id.but_account_drawer)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Each drawer button starts closing the drawer first and then opens its target
                    // screen.
                    hideDrawer(true);

                    SignInActivity.diveInSubscribe = false;
                    Intent intent = new Intent(InoReaderApp.context, SignInActivity.class);
                    intent.putExtra("CreateAccount", true);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });

            ((Button)drawer.findViewById(R.id.but_signin_drawer)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hideDrawer(true);

                    SignInActivity.diveInSubscribe = false;
                    Intent intent = new Intent(InoReaderApp.context, SignInActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });

            ((Button)drawer.findViewById(R.id.but_upgrade_drawer)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hideDrawer(true);
                    Intent intent = new Intent(activity, UpgradeActivity.class);
                    startActivity(intent);
                }
            });
            // Added to rootView only once, inside the null check.
            rootView.addView(drawer);
        }

        // The skeleton rows in the drawer share one gray rounded drawable. Their right margins are
        // fractions of drawerWidth, so the rows come out in uneven lengths.
        GradientDrawable gdSection2 = new GradientDrawable();
        gdSection2.setColor(Colors.SCELETON_COLOR[Colors.currentTheme]);
        gdSection2.setCornerRadius(UIutils.dp2px(10));

        // The overlay is reset to full dim here; the open and close animations then step its
        // alpha.
        drawer.setBackgroundColor(Colors.DIALOG_DIM_COLOR[Colors.currentTheme]);
        scrollDrawer.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        ((ImageView)drawer.findViewById(R.id.image_user)).setColorFilter(Colors.SCELETON_COLOR[Colors.currentTheme]);

        drawer.findViewById(R.id.ll_user_title).setBackground(gdSection2);
        UIutils.setMargins(drawer.findViewById(R.id.ll_user_title),0,0,drawerWidth/4,0);

        GradientDrawable gdSubtitle = new GradientDrawable();
        gdSubtitle.setColor(Colors.SCELETON_COLOR[Colors.currentTheme]);
        gdSubtitle.setCornerRadius(UIutils.dp2px(7));
        drawer.findViewById(R.id.ll_user_subtitle).setBackground(gdSubtitle);
        UIutils.setMargins(drawer.findViewById(R.id.ll_user_subtitle),0,UIutils.dp2px(4),drawerWidth/3,0);

        // WebSites
        drawer.findViewById(R.id.ll_techcrunch).setBackground(gdSection2);
        UIutils.setMargins(drawer.findViewById(R.id.ll_techcrunch),UIutils.dp2px(50),0,drawerWidth/4,0);

        drawer.findViewById(R.id.ll_techcrunch_count).setBackground(gdSection2);

        drawer.findViewById(R.id.ll_reuters).setBackground(gdSection2);
        UIutils.setMargins(drawer.findViewById(R.id.ll_reuters),UIutils.dp2px(50),0,drawerWidth/3,0);

        drawer.findViewById(R.id.ll_reuters_count).setBackground(gdSection2);

        drawer.findViewById(R.id.ll_cnn).setBackground(gdSection2);
        UIutils.setMargins(drawer.findViewById(R.id.ll_cnn),UIutils.dp2px(50),0,drawerWidth/4,0);

        drawer.findViewById(R.id.ll_youtube).setBackground(gdSection2);
        UIutils.setMargins(drawer.findViewById(R.id.ll_youtube),UIutils.dp2px(50),0,drawerWidth/5,0);

        drawer.findViewById(R.id.ll_twitter).setBackground(gdSection2);
        UIutils.setMargins(drawer.findViewById(R.id.ll_twitter),UIutils.dp2px(50),0,drawerWidth/3,0);

        drawer.findViewById(R.id.ll_twitter_count).setBackground(gdSection2);

        drawer.findViewById(R.id.ll_reddit).setBackground(gdSection2);
        UIutils.setMargins(drawer.findViewById(R.id.ll_reddit),UIutils.dp2px(50),0,drawerWidth/3+UIutils.dp2px(20),0);

        ((TextView)drawer.findViewById(R.id.text_discover_follow)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        GradientDrawable gdAccount = new GradientDrawable();
        gdAccount.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        gdAccount.setCornerRadius(UIutils.dp2px(5));
        ((Button)drawer.findViewById(R.id.but_account_drawer)).setBackground(gdAccount);
        ((Button)drawer.findViewById(R.id.but_account_drawer)).setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

        ((Button)drawer.findViewById(R.id.but_signin_drawer)).setBackground(null);
        ((Button)drawer.findViewById(R.id.but_signin_drawer)).setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);

        GradientDrawable gdUpgrade = new GradientDrawable();
        gdUpgrade.setColor(Colors.CONTENT_GREEN_COLOR[Colors.currentTheme]);
        gdUpgrade.setCornerRadius(UIutils.dp2px(5));
        ((Button)drawer.findViewById(R.id.but_upgrade_drawer)).setBackground(gdUpgrade);
        ((Button)drawer.findViewById(R.id.but_upgrade_drawer)).setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

    }

    /**
     * Opens the drawer by animating x to 0, from -drawerWidth or, after a drag, from the panel's
     * current x, while the dim rises to full. The duration scales with distance: 350 ms from fully
     * hidden, 175 ms from half open and 0 from fully open.
     */
    void showDrawer(final boolean animationFromCurrentPosition){
        updateDrawer();
        drawer.setVisibility(View.VISIBLE);
        drawer.setAlpha(1);

        // Now size is set, animate drawer opening

        int x0,x1;
        if(animationFromCurrentPosition)
            x0 = (int) scrollDrawer.getX();
        else
            x0 = -drawerWidth;
        x1=0;
        // x0 lies in [-drawerWidth, 0], so the duration factor stays between 0 and 1.
        int timeLength=(int)(350*Math.abs(x0/(float)drawerWidth));

        ValueAnimator animator = ValueAnimator.ofInt(x0, x1);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                scrollDrawer.setX(value);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                scrollDrawer.setX(0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                scrollDrawer.setX(0);
                drawer.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        int alpha0,alpha1;
        // The dim is animated in hundredths of the theme alpha: from 0 on a fresh open, or from
        // full after a drag, up to full.
        alpha0=(int)((animationFromCurrentPosition?100:0)*Colors.getAlpha(Colors.DIALOG_DIM_COLOR[Colors.currentTheme]));
        alpha1=(int)(Colors.getAlpha(Colors.DIALOG_DIM_COLOR[Colors.currentTheme])*100);
        ValueAnimator animator2 = ValueAnimator.ofInt(alpha0, alpha1);

        animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Dividing by 100 turns the animated hundredths back into the fraction passed to
                // withAlpha.
                Float value = (Integer)animation.getAnimatedValue()/100f;
                drawer.setBackgroundColor(Colors.withAlpha(Colors.DIALOG_DIM_COLOR[Colors.currentTheme],value));
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                drawer.setBackgroundColor(Colors.DIALOG_DIM_COLOR[Colors.currentTheme]);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                scrollDrawer.setX(0);
                drawer.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // Both animators share the set's interpolator and duration. The set replaces
        // setDrawerAnimation, so hideDrawer can tell whether it is running.
        setDrawerAnimation=new AnimatorSet();
        setDrawerAnimation.play(animator);
        setDrawerAnimation.play(animator2);
        setDrawerAnimation.setInterpolator(new DecelerateInterpolator());
        setDrawerAnimation.setDuration(timeLength);
        setDrawerAnimation.start();
    }

    /**
     * Closes the drawer only when it is visible and no drawer animation is running, so a close
     * cannot cut into an open or start twice. x goes to -drawerWidth from 0 or from the dragged
     * position, and the overlay becomes invisible at the end or on cancel.
     */
    void hideDrawer(final boolean animationFromCurrentPosition){
        if(drawer.getVisibility()==View.VISIBLE && (setDrawerAnimation == null || !setDrawerAnimation.isRunning())) {
            int x0,x1;
            if(animationFromCurrentPosition)
                x0 = (int) scrollDrawer.getX();
            else
                x0 = 0;
            x1=-drawerWidth;

            // The duration is the remaining distance as a share of 350 ms. Example: width 945 with
            // the panel at -200 gives 745/945 of 350, about 275 ms.
            int timeLength=(int)(350*(Math.abs(x1-x0)/(float)Math.abs(x1)));

            ValueAnimator animator = ValueAnimator.ofInt(x0, x1);

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    scrollDrawer.setX(value);
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }


                @Override
                public void onAnimationEnd(Animator animation) {
                    drawer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    drawer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            int alpha0,alpha1;
            // After a drag, the starting dim is scaled by the same remaining share, so it matches
            // how far open the panel is; a full close starts at full dim. Both cases end at zero.
            alpha0=(int)((animationFromCurrentPosition?100*(timeLength/350f):100)*Colors.getAlpha(Colors.DIALOG_DIM_COLOR[Colors.currentTheme]));
            alpha1=0;
            ValueAnimator animator2 = ValueAnimator.ofInt(alpha0, alpha1);

            animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Float value = (Integer)animation.getAnimatedValue()/100f;
                    drawer.setBackgroundColor(Colors.withAlpha(Colors.DIALOG_DIM_COLOR[Colors.currentTheme],value));
                }
            });

            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    drawer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    drawer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            setDrawerAnimation=new AnimatorSet();

            setDrawerAnimation.play(animator);
            setDrawerAnimation.play(animator2);
            setDrawerAnimation.setInterpolator(new DecelerateInterpolator());
            setDrawerAnimation.setDuration(timeLength);

            setDrawerAnimation.start();
        }
    }

    // Topic cover art
    void processTopicItems(JSONObject obj){
        // Stores the categories array in dataManager.topicItems and rebuilds the topic row from
        // it; each tile's click passes its index to TopicActivity as TopicIndex. If the response
        // has tweets, they replace tweets and that list is rebuilt. A missing categories array or
        // any other JSONException stops processing silently, and the tiles already added stay.
        ImageView image;
        try {
            InoReaderApp.dataManager.topicItems=obj.getJSONArray("categories");
            if(layoutTopics.getChildCount()>0)
                layoutTopics.removeAllViews();

            // Covers bundled with the app, keyed by the file-name prefix of the server image.
            // Example: a file name such as technology_cover_3x.png starts with technology, so the
            // bundled drawable is used and nothing is downloaded.
            HashMap<String,Integer> hArray=new HashMap();
            hArray.put("top_news",R.drawable.top_news_cover);
            hArray.put("investing",R.drawable.investing_cover);
            hArray.put("technology",R.drawable.technology_cover);
            hArray.put("creative",R.drawable.creative_cover);
            hArray.put("business",R.drawable.business_cover);
            hArray.put("science",R.drawable.science_cover);
            hArray.put("lifestyle",R.drawable.lifestyle_cover);

            for(int idx = 0; idx < InoReaderApp.dataManager.topicItems.length(); idx++) {
                JSONObject topic=InoReaderApp.dataManager.topicItems.getJSONObject(idx);

                RelativeLayout rl = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.item_topic_landing, null);
                // Tiles are 140dp wide on phones and 200dp on tablets, all 200dp high, with a
                // right margin between them; the gray background shows until an image is set.
                rl.setLayoutParams(new LinearLayout.LayoutParams(UIutils.dp2px(InoReaderApp.isTablet?200:140), UIutils.dp2px(200)));
                UIutils.setMargins(rl, 0, 0, UIutils.dp2px(InoReaderApp.isTablet?16:10), 0);

                rl.setBackgroundColor(Color.GRAY);
                // A 5dp rounded outline plus clipping gives the tile rounded corners that also
                // crop its image.
                rl.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        float scale=activity.getResources().getDisplayMetrics().density;
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UIutils.dp2px(5));
                    }
                });
                rl.setClipToOutline(true);

                rl.setTag(idx);
                rl.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        int idx=((int)v.getTag());

                        Log.i(TAG_LOG,"topic click idx: "+idx);
                        // The bounds check uses the current topicItems, which a later catalog may
                        // have replaced.
                        if(idx<InoReaderApp.dataManager.topicItems.length()) {
                            Intent intent = new Intent(InoReaderApp.context, TopicActivity.class);
                            intent.putExtra("TopicIndex", idx);
                            UserLandingActivity.this.startActivity(intent);
                            UserLandingActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    }
                });

                image=(ImageView) rl.findViewById(R.id.image_topic);
                String url = null;
                // image_defined starts true, so a topic without mobile_image_3x, where getString
                // throws, triggers no download. It turns false only once a URL has been read, and
                // true again when a bundled cover matches.
                boolean image_defined=true;
                try {
                    url = InoReaderApp.dataManager.topicItems.getJSONObject(idx).getString("mobile_image_3x");
                    // Only the part after the last slash is compared; a URL with no slash is
                    // compared whole.
                    String fileName = url.substring(url.lastIndexOf('/') + 1);
                    image_defined=false;
                    for (String key : hArray.keySet()) {
                        if (fileName.startsWith(key)) {
                            image_defined=true;
                            image.setImageResource(hArray.get(key));
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG_LOG, "topic img exception: " + e.toString());
                }

                // Only file names with no bundled match are loaded from the server URL.
                if (!image_defined) {
                    if(url != null)
                        InoReaderApp.dataManager.imageLoader.DisplayUrl(url, image);
                }

                TextView txt1=(TextView) rl.findViewById(R.id.text_topic);
                txt1.setTextColor(Color.WHITE);

                // A topic without a title keeps the layout's default text.
                if(!topic.isNull("title")){
                    txt1.setText(topic.getString("title"));
                }

                layoutTopics.addView(rl);
            }

            if(!obj.isNull("tweets")){
                tweets=obj.getJSONArray("tweets");
                updateTweets();
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Fetches the catalog, with landing tweets, on a background thread and hands the result to the
     * main thread. One-element local arrays carry the response and the HTTP status from the worker
     * to the posted Runnable. A status other than 200, or a null body, shows a red toast for 3000
     * ms; an unchanged body does nothing.
     */
    void getCatalog() {
        Thread thread;

        final JSONObject[] result = new JSONObject[1];
        final int[] status = new int[1];

        thread = new Thread(new Runnable() {
            public void run() {
                try {
                    String url = InoReaderApp.server_address + "directory/categories?ino=reader&v=2&get_landing_tweets=1";
                    // Signed-out callers add skip_auth=1 to the query.
                    if (!InoReaderApp.dataManager.isLogged()) url += "&skip_auth=1";
                    NetRequests reader = new NetRequests();
                    // status[0] is read afterwards as the HTTP status. It starts at 0, so a
                    // request that fails before setting it is reported as "Error: 0".
                    result[0] = reader.getJSONFromUrl(url, null, new int[][]{status});

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The result is applied on the main thread because it touches views, and the post
                // happens even after an exception.
                InoReaderApp.mainHandler.post(new Runnable() {
                    public void run() {

                        String error = null;

                        if(status[0]==HttpURLConnection.HTTP_OK) {
                            if (result[0] != null) {
                                Log.i(TAG_LOG, "data: " + result[0].toString());

                                // Responses are compared by their JSON text; only a new or changed
                                // catalog is stored, saved and redrawn, and setTheme then
                                // reapplies the colors to the rebuilt parts.
                                if (InoReaderApp.dataManager.catalogJSON == null ||
                                        !InoReaderApp.dataManager.catalogJSON.toString().equals(result[0].toString())) {
                                    InoReaderApp.dataManager.catalogJSON=result[0];
                                    InoReaderApp.dataManager.saveCatalogJSON();

                                    processTopicItems(InoReaderApp.dataManager.catalogJSON);
                                    setTheme();
                                }

                            } else error = "Server error";
                        }else{
                            error="Error: "+status[0];
                        }

                        if (error != null) {
                            InoToast.show(null,error, Colors.TEXT_COLOR_POPUP[Colors.currentTheme],Colors.TOAST_COLOR_RED[Colors.currentTheme],3000);
                        }
                    }
                });
            }
        });

        thread.start();
    }

    // Intro video player
    LinearLayout                llIntroContainer;
    RelativeLayout              rlVideoContainer;
    TextView                    butSkip;
    TextView                    butAction;
    LinearLayout                llSteps;
    TextureView                 introVideo;
    /**
     * Step objects from the intro-init response. currentIntroStep indexes them and is changed by
     * skip, by the action button and by the step indicators.
     */
    JSONArray                   introSteps;
    int                         currentIntroStep;
    /**
     * Step indicator views in index order, restyled by updateIntroSteps.
     */
    ArrayList					stepButtons=new ArrayList();
    /**
     * 0 or 1, taken from the current step's background_color_is_dark; it is used in place of
     * currentTheme to index the Colors arrays for the intro controls.
     */
    int                  introTheme=0;

    /**
     * Shows the intro overlay only on Android 7.0 (N) or newer, when online and when it has not
     * been presented yet. It wires the overlay views and waits for the video surface; playback
     * starts only once the surface exists and the steps have been fetched.
     */
    void showIntro(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !InoReaderApp.isOnline() || InoReaderApp.dataManager.introPresented())
            return;

        llIntroContainer=(LinearLayout) findViewById(R.id.ll_intro_container);
        rlVideoContainer=(RelativeLayout) findViewById(R.id.rl_video_container);
        llSteps=(LinearLayout) findViewById(R.id.ll_steps);
        butSkip=(TextView) findViewById(R.id.but_skip);
        butAction=(TextView) findViewById(R.id.but_intro_action);
        introVideo=(TextureView) findViewById(R.id.video_view);

        // A 30% black veil covers the landing screen, with light gray behind the video until a
        // step sets its own color.
        llIntroContainer.setBackgroundColor(Colors.rgba(0,0,0,0.3f));
        rlVideoContainer.setBackgroundColor(Colors.rgba(247, 247, 247,1.0f));

        // On tablets the video box has 10dp rounded corners, and no outline is set while the view
        // has no size.
        if(InoReaderApp.isTablet){
            ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    if (view.getWidth() == 0 || view.getHeight() == 0) {
                        return;
                    }
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UIutils.dp2px(10));
                }
            };

            rlVideoContainer.setOutlineProvider(viewOutlineProvider);
            rlVideoContainer.setClipToOutline(true);
        }

        llIntroContainer.setVisibility(View.VISIBLE);

        // Marked opaque so the TextureView does not blend with what lies beneath it.
        introVideo.setOpaque(true);
        introVideo.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            // The player is created only once the texture exists, because it needs a Surface. The
            // step list is fetched after that, so playIntroStep finds a player.
            public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
                Surface surface = new Surface(st);
                try
                {
                    mediaPlayer= new MediaPlayer();
                    mediaPlayer.setSurface(surface);
                    mediaPlayer.setOnBufferingUpdateListener(
                            new MediaPlayer.OnBufferingUpdateListener()
                            {
                                public void onBufferingUpdate(
                                        MediaPlayer player, int bufferingProgress){
                                }
                            }
                    );

                    // Completion shows the action button; the skip button works at any time.
                    mediaPlayer.setOnCompletionListener(
                            new MediaPlayer.OnCompletionListener()
                            {
                                public void onCompletion(MediaPlayer player)
                                {
                                    Log.i(TAG_LOG,"mediaPlayer onCompletion");

                                    showIntroButton(); // when video completes, show button
                                }
                            }
                    );

                    // Called after prepareAsync in playIntroStep; it fits the video to the view
                    // and starts playback.
                    mediaPlayer.setOnPreparedListener(
                            new MediaPlayer.OnPreparedListener() {
                                public void onPrepared(MediaPlayer player) {
                                    adjustAspectRatio(
                                            player.getVideoWidth(),
                                            player.getVideoHeight());
                                    player.start();
                                }
                            }
                    );

                    // Any player error hides the overlay. Returning true marks the error as
                    // handled, so the completion listener is not called.
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer player, int what, int extra) {
                            Log.i(TAG_LOG,"mediaPlayer onError");
                            llIntroContainer.setVisibility(View.GONE);
                            return true;
                        }
                    });

                    mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                        @Override
                        public void onVideoSizeChanged(MediaPlayer player, final int width, final int height) {
                        }
                    });

                    // If setup throws before this line, the steps are never fetched.
                    getIntroSteps();
                }
                catch(IllegalArgumentException e){
                }
                catch(SecurityException e){
                }
                catch(IllegalStateException e){
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning false keeps TextureView from releasing the SurfaceTexture itself.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });

        // The listener only logs, but because the overlay is clickable, taps do not reach the
        // landing content beneath it.
        llIntroContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG_LOG,"llIntroContainer click");
            }
        });

        // Tapping the video acts as the action button once that button is showing.
        rlVideoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG_LOG,"rlVideoContainer click");
                if(butAction.getVisibility()==View.VISIBLE) {
                    butAction.performClick();
                }
            }
        });

        butSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skip moves to the next step; on the last step it records the intro as presented
                // and fades it out. It does nothing until the steps have arrived.
                if(introSteps != null) {
                    if (currentIntroStep < introSteps.length() - 1) {
                        // increase current step
                        currentIntroStep++;
                        playIntroStep();
                    } else {
                        // set flag that intro was presented

                        InoReaderApp.dataManager.setIntroPresented();

                        dismissIntro();
                    }
                }
            }
        });

        butAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action button is shown only after a step's video completes, and by then
                // introSteps is set.
                if(currentIntroStep < introSteps.length()-1)
                {
                    //increase current step
                    currentIntroStep++;
                    playIntroStep();
                }
                else
                {
                    // set flag that intro was presented

                    InoReaderApp.dataManager.setIntroPresented();

                    dismissIntro();
                }
            }
        });
    }

    /**
     * Fades the overlay out over 400 ms on tablets or 300 ms on phones and then sets it GONE.
     * AlphaAnimation changes only the drawn alpha, so setting GONE is what takes the overlay out
     * of touch handling.
     */
    void dismissIntro(){
        AlphaAnimation fadeOut=new AlphaAnimation(1.0f,0.0f);
        fadeOut.setDuration(InoReaderApp.isTablet?400:300);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) { }
            public void onAnimationEnd(Animation animation) { llIntroContainer.setVisibility(View.GONE); }
            public void onAnimationRepeat(Animation animation) { }
        });
        llIntroContainer.startAnimation(fadeOut);
    }

    /**
     * Scales the TextureView content so the video fits inside the view, centered, with its aspect
     * ratio kept. Example: a 1920x1080 video in a 1080x1920 view becomes 1080x607 at offset 0,656,
     * and a 1080x1920 video in a 1080x1200 view becomes 675x1200 at offset 202,0.
     */
    private void adjustAspectRatio(int videoWidth, int videoHeight) {
        int viewWidth = introVideo.getWidth();
        int viewHeight = introVideo.getHeight();
        double aspectRatio = (double) videoHeight / videoWidth;

        int newWidth, newHeight;
        newHeight = (int) (viewWidth * aspectRatio);
        if (viewHeight > newHeight) {
            newWidth = viewWidth;
        } else {
            newWidth = (int) (viewHeight / aspectRatio);
            newHeight = viewHeight;
        }
        int xoff = (viewWidth - newWidth) / 2;
        int yoff = (viewHeight - newHeight) / 2;
        Log.v(TAG_LOG, "video=" + videoWidth + "x" + videoHeight +
                " view=" + viewWidth + "x" + viewHeight +
                " newView=" + newWidth + "x" + newHeight +
                " off=" + xoff + "," + yoff);

        Matrix txform = new Matrix();
        introVideo.getTransform(txform);
        // setScale replaces whatever getTransform returned, so the result depends only on the
        // current sizes.
        txform.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);

        txform.postTranslate(xoff, yoff);

        introVideo.setTransform(txform);
        introVideo.invalidate();
    }

    /**
     * Plays the step at currentIntroStep. It hides the action button, resets the player so it can
     * be reused, sets the phone or tablet video URL and prepares asynchronously; onPrepared then
     * starts playback. A step without the video key does nothing.
     */
    void playIntroStep()
    {
        butAction.setVisibility(View.GONE);

        try
        {
            JSONObject array=introSteps.getJSONObject(currentIntroStep);

            String videoUrl = array.getString(InoReaderApp.isTablet?"video_file_android_tablet":"video_file_android_phone");

            try
            {
                mediaPlayer.reset();
            }
            catch(Exception ee){
            }

            try
            {
                // setDataSource needs the idle state that reset gives. The step controls are
                // restyled only if the data source was accepted.
                mediaPlayer.setDataSource(videoUrl);
                mediaPlayer.prepareAsync();//this call invoke video player

                updateIntroSteps();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }catch(JSONException e){}
    }

    /**
     * Slides the action button up from the bottom of the video container by 120dp over 250 ms. Its
     * tag is 1 while it moves and is cleared at the end.
     */
    void showIntroButton() {
        float y0;

        y0 = rlVideoContainer.getHeight();
        butAction.setVisibility(View.VISIBLE);
        butAction.setTag(1);

        butAction.setY(y0);
        ValueAnimator animator = ValueAnimator.ofInt(0, 100).setDuration(250);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if(butAction==null) return;

                Integer value = (Integer) animation.getAnimatedValue();
                float tl = (float) value / 100f;
                // The parent's height is read on every frame, so the button ends 120dp above the
                // parent's bottom edge even if the layout changes during the slide.
                float y1 = ((View) (butAction.getParent())).getHeight();
                float dy = tl * UIutils.dp2px(120);

                butAction.setY(y1 - dy);
                if(value==100) butAction.setTag(null);
            }
        });

        AnimatorSet setAnimation = new AnimatorSet();
        setAnimation.play(animator);
        setAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        setAnimation.start();
    }

    /**
     * Adds one tappable 44dp indicator per step, with 5dp spacing, and tapping one jumps straight
     * to that step. It appends without clearing, so it must run only once per intro.
     */
    void initIntroSteps() {
        LinearLayout ll;

        for(int idx = 0; idx < introSteps.length(); idx++) {
            ll = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.item_intro_step, null);
            ll.setLayoutParams(new LinearLayout.LayoutParams(UIutils.dp2px(44), UIutils.dp2px(44)));
            UIutils.setMargins(ll, 0, 0, UIutils.dp2px(5), 0);
            ll.setTag(idx);
            ll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int idx = ((int)v.getTag());
                    if(idx < introSteps.length()) {
                        currentIntroStep=idx;
                        playIntroStep();
                    }
                }
            });

            stepButtons.add(ll);
            llSteps.addView(ll);
        }
    }

    /**
     * Restyles the intro from the current step. The dark flag picks introTheme, a background_color
     * starting with # colors the video box, and the action button takes the caption and either the
     * bold active style or the plain style. A missing key skips the rest of that styling, but the
     * indicators are still updated: all take the active color, with the current one opaque and the
     * rest at half alpha.
     */
    void updateIntroSteps(){
        try
        {
            // change UI elements according to current steps's data below
            JSONObject array=introSteps.getJSONObject(currentIntroStep);

            introTheme=(array.getBoolean("background_color_is_dark") ? 1 : 0);

            String bg=array.getString("background_color");
            if(bg.startsWith("#"))
                rlVideoContainer.setBackgroundColor(Color.parseColor(bg));

            butSkip.setTextColor(Colors.withAlpha(Colors.CONTENT_MAIN_TEXT[introTheme],0.5f));

            butAction.setText(array.getString("button_caption"));

            if(array.getString("button_color").equals("active")) {
                butAction.setTypeface(null, Typeface.BOLD);
                butAction.setTextColor(Colors.BUTTON_TEXT_COLOR[introTheme]);
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(Colors.CONTENT_ACTIVE_COLOR[introTheme]);
                gd.setCornerRadius(UIutils.dp2px(25));
                butAction.setBackground(gd);
            }else{
                butAction.setTypeface(null, Typeface.NORMAL);
                butAction.setTextColor(Colors.CONTENT_MAIN_TEXT[introTheme]);
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(Colors.CONTENT_EDIT_BG[introTheme]);
                gd.setCornerRadius(UIutils.dp2px(25));
                butAction.setBackground(gd);
            }

        }catch(JSONException e){}

        LinearLayout        ll;
        for(int idx = 0; idx < stepButtons.size(); idx++) {
            ll = (LinearLayout)stepButtons.get(idx);
            ll = (LinearLayout)ll.findViewById(R.id.ll_step_line);

            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(UIutils.dp2px(2));
            gd.setColor(Colors.CONTENT_ACTIVE_COLOR[introTheme]);
            ll.setBackground(gd);

            ll.setAlpha(currentIntroStep == idx ? 1f : 0.5f);
        }
    }

    /**
     * Fetches the intro steps on a background thread and handles them on the main thread, in the
     * same way as getCatalog. On success it resets to step 0, builds the indicators and starts
     * playing. No failure path marks the intro as presented.
     */
    void getIntroSteps() {
        Thread thread;

        final JSONObject[] result = new JSONObject[1];
        final int[] status = new int[1];

        thread = new Thread(new Runnable() {
            public void run() {
                try {
                    String url = InoReaderApp.server_address + "intro-init?ino=reader";
                    if (!InoReaderApp.dataManager.isLogged()) url += "&skip_auth=1";
                    NetRequests reader = new NetRequests();
                    result[0] = reader.getJSONFromUrl(url, null, new int[][]{status});
                } catch (Exception e) {
                    e.printStackTrace();
                }
                InoReaderApp.mainHandler.post(new Runnable() {
                    public void run() {

                        // A failed request or an empty body hides the intro. A response without
                        // "steps" hides it as well.
                        if(status[0]==HttpURLConnection.HTTP_OK) {
                            if (result[0] != null) {
                                Log.i(TAG_LOG, "data: " + result[0].toString());
                                JSONObject obj = result[0];
                                try {
                                    introSteps=obj.getJSONArray("steps");
                                    currentIntroStep = 0;
                                    initIntroSteps();
                                    playIntroStep();
                                } catch (JSONException e) {
                                    llIntroContainer.setVisibility(View.GONE);
                                }

                            } else {
                                llIntroContainer.setVisibility(View.GONE);
                            }
                        }else{
                            llIntroContainer.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });

        thread.start();
    }
}
