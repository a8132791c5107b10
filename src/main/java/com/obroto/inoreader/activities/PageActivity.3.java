package com.obroto.inoreader.activities;

import static com.obroto.inoreader.InoReaderApp.dataManager;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.annotations.AnnotationsDialog;
import com.obroto.inoreader.dialogs.SummarizeDialog;
import com.obroto.inoreader.dialogs.UpgradeDialog;
import com.obroto.inoreader.fragments.ContentFragment;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoSavedState;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PageActivity extends AppCompatActivity implements KeyListener, AppActionListener                       {
    public Activity     context = null;
    public PageActivity self    = null;

    public  View                        view;

    public Map<Integer, ContentFragment>       mPageReferenceMap;

    Timer timerMediaConnected = null;

/**--------------------------------------------------------------------------------------------------------------------------------------
                Orientation Change
 --------------------------------------------------------------------------------------------------------------------------------------*/
    public void orientationChanged( int newOrientation, boolean fullScreenChanged ) {
        // In multi-window mode orientation changes are ignored. isInMultiWindowMode exists only
        // from API 24 (N), so the version check must come first.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (isInMultiWindowMode()) {
                return;
            }
        }
    }

/**--------------------------------------------------------------------------------------------------------------------------------------
                onKeyUp
 --------------------------------------------------------------------------------------------------------------------------------------*/

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dataManager.loadNextUnreadSection = false;
                dataManager.toastAddTop = 0;
                // The "/article/" id means a single article was opened on its own; the stream of
                // the first loaded article becomes the list to return to.
                if (dataManager.item_id.equals("/article/")) {
                    if (dataManager.mListInoArticles.size() > 0) {
                        // Only done when at least one article is loaded; with an empty list,
                        // item_id stays "/article/" and only a reload is requested.
                        dataManager.item_id = dataManager.mListInoArticles.get(0).origin_id;
                        dataManager.item_title = dataManager.mListInoArticles.get(0).origin_title;
                        // Gives the first article a timestamp one day (86400000000 microseconds)
                        // past the current time, in the same microsecond units as timestampUsec.
                        dataManager.mListInoArticles.get(0).timestampUsec = System.currentTimeMillis() * 1000L + 86400000000L;
                    }
                    dataManager.reloadArticles = true;
                } else {
                    // Saved state is dropped only when it exists, and only then is a reload
                    // requested.
                    if( dataManager.inoSavedInstance != null ) {
                        dataManager.inoSavedInstance = null;
                        dataManager.reloadArticles = true;
                    }
                }
                // Runs for both branches, so back always closes this activity with a right-slide
                // transition.
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
            }
            return super.onKeyUp(keyCode, event);
    }

    /*----------------------------------------------------------------------------------------------------------------------------------
                    onSaveInstanceState
        --------------------------------------------------------------------------------------------------------------------------------*/

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.i("INOREADER", "PageActivity onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);
        try {
            // article_idx is checked against the list bounds before get(), so a stale or negative
            // index saves nothing and deletes any earlier saved state instead.
            if( dataManager.article_idx >= 0 && dataManager.article_idx < dataManager.mListInoArticles.size()) {
                //Save the current article so it can be restored
                InoSavedState savedState = new InoSavedState(dataManager.folder_id, dataManager.item_id,
                        dataManager.item_title, dataManager.item_url, dataManager.mListInoArticles.get(dataManager.article_idx));
                savedState.saveState();
            } else {
                //No valid article, drop any saved state
                InoSavedState state = new InoSavedState();
                state.deleteState();
            }
        } catch (Exception e) {
            //Suppress
        }
    }

    /**--------------------------------------------------------------------------------------------------------------------------------------
     *         Full Screen
     * --------------------------------------------------------------------------------------------------------------------------------------*/
    public void enterFullScreen(){
        Log.i("INOREADER", "enterFullScreen");
        // Full screen is skipped in multi-window mode; the API 24 check guards
        // isInMultiWindowMode.
        if(Build.VERSION.SDK_INT >= 24 ) if(isInMultiWindowMode()) return;
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | Colors.STATUSBAR_TEXT_COLOR[Colors.currentTheme]
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public void exitFullScreen(){
        Log.i("INOREADER", "exitFullScreen");
        if(Build.VERSION.SDK_INT >= 24 ) if(isInMultiWindowMode()) return;
        getWindow().getDecorView().setSystemUiVisibility(Colors.STATUSBAR_TEXT_COLOR[Colors.currentTheme]);
    }

    public void toggleFullScreen(){
        Log.i("INOREADER", "toggleFullScreen");
        if(Build.VERSION.SDK_INT >= 24 ) if(isInMultiWindowMode()) return;
        // A clear FULLSCREEN bit means the bars are visible, so this call enters full screen;
        // otherwise it restores the normal mask.
        if((getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | Colors.STATUSBAR_TEXT_COLOR[Colors.currentTheme]
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT,DrawerLayout.LayoutParams.MATCH_PARENT);
            // These params are built but never attached to a view.
            params.setMargins( 0, -InoReaderApp.getStatusBarHeight( this ), 0, 0);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(Colors.STATUSBAR_TEXT_COLOR[Colors.currentTheme]);
        }
    }

    void setupNavigationBarListener(){
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The system clears FULLSCREEN when the user reveals the bars in immersive sticky
                // mode. This exits full screen in step and shows both app bars again.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    Log.i("INOREADER", "Status bar is visible");
                    exitFullScreen();
                    // The map may hold no fragment for the current index, or the fragment may have
                    // no HTML yet; in either case checkFullScreen is skipped.
                    if( mPageReferenceMap.get( dataManager.article_idx) != null && mPageReferenceMap.get( dataManager.article_idx).htmlContent != null)
                    mPageReferenceMap.get( dataManager.article_idx).checkFullScreen();
                    showTopBar();
                    showButtonBar();
                } else {
                    Log.i("INOREADER", "Status bar is not visible");
                }
            }
        });
    }

    /**--------------------------------------------------------------------------------------------------------------------------------------
     *         Top bar and button bar
     * --------------------------------------------------------------------------------------------------------------------------------------*/
    public RelativeLayout  topBar;
    RelativeLayout  topBarBack;
    public LinearLayout    llTopBackForm;
    TextView        tvBackCount;
    public LinearLayout    topBarLine;

    public RelativeLayout  rlAnnotate;
    public RelativeLayout  dotAnnotated;
    public RelativeLayout  rlMediaPlayer;
    public  ImageView  imgMediaPlayer;

    LinearLayout    barButtonLine;

    public RelativeLayout buttonBar;
    Button                barButtonShare, barButtonRead, barButtonSummarize, barButtonStar, barButtonTag, barButtonMore;

    SummarizeDialog summarizeDialog;



    void initBars(){

        //-------------------------- TOP BAR --------------------------------------------------------------------------------
        topBar = (RelativeLayout) view.findViewById(R.id.rl_top_bar);
        topBar.setBackgroundColor(Colors.TOPTAB_BACKGROUND_COLOR[Colors.currentTheme]);
        topBarLine = (LinearLayout) topBar.findViewById(R.id.top_bar_line);
        topBarLine.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

        topBarBack = (RelativeLayout) topBar.findViewById(R.id.rl_top_bar_back);
        ((ImageView) topBar.findViewById(R.id.bar_image_back)).setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);
        llTopBackForm = (LinearLayout) topBar.findViewById(R.id.ll_back_form);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Colors.PILL_BG_COLOR[Colors.currentTheme]);
        drawable.setCornerRadius(UIutils.dp2px(15f));
        llTopBackForm.setBackground(drawable);
        tvBackCount = (TextView)topBar.findViewById(R.id.text_count);
        tvBackCount.setTextColor(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);

        topBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionBarTap();
            }
        });

        topBarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls onKeyUp with a null event; the back branch never reads the event, so this
                // is safe only as long as that branch keeps ignoring it.
                onKeyUp(KeyEvent.KEYCODE_BACK, null);
            }
        });

        // Each pill gets its own drawable, because a GradientDrawable holds state and sharing one
        // would link the backgrounds.
        drawable = new GradientDrawable();
        drawable.setColor(Colors.PILL_BG_COLOR[Colors.currentTheme]);
        drawable.setCornerRadius(UIutils.dp2px(15f));
        rlAnnotate = (RelativeLayout)findViewById(R.id.rl_img_annotate);
        rlAnnotate.setBackground(drawable);

        dotAnnotated = (RelativeLayout)findViewById(R.id.dot_annotated);
        dotAnnotated.setVisibility(View.INVISIBLE);
        drawable = new GradientDrawable();
        drawable.setColor(Colors.INOSTAR_COLOR[Colors.currentTheme]);
        drawable.setCornerRadius(UIutils.dp2px(3f));
        dotAnnotated.setBackground(drawable);

        ((ImageView)findViewById(R.id.image_annotate)).setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);
        findViewById(R.id.rl_top_bar_annotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Annotation and media player taps open the upgrade screen for users who are not
                // logged in; the bottom buttons open sign-in instead.
                if(!dataManager.isLogged()) {
                    showUpgrade();
                    return;
                }
                // The dialog opens only when article_idx points into the loaded list.
                if( dataManager.article_idx >= 0 && dataManager.article_idx < dataManager.mListInoArticles.size()) {
                    AnnotationsDialog dlg = new AnnotationsDialog();
                    dlg.show(context, dataManager.mListInoArticles.get(dataManager.article_idx), new AnnotationsDialog.OnAnnotationsListener() {
                        @Override
                        public void onAnnotationsChanged() {

                        }
                    });
                }

            }

        });

        drawable = new GradientDrawable();
        drawable.setColor(Colors.PILL_BG_COLOR[Colors.currentTheme]);
        drawable.setCornerRadius(UIutils.dp2px(15f));
        rlMediaPlayer = (RelativeLayout)findViewById(R.id.rl_img_media_player);
        rlMediaPlayer.setBackground(drawable);

        imgMediaPlayer = (ImageView)findViewById(R.id.image_media_player);
        imgMediaPlayer.setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);
        findViewById(R.id.rl_top_bar_media_player).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!dataManager.isLogged()) {
                    showUpgrade();
                    return;
                }
                // Users who are not professional are blocked once their daily text-to-speech usage
                // reaches the limit; professional users are never limited here.
                if( !dataManager.isProfessionalUser() &&
                        dataManager.userInfo.tts_daily_usage >= dataManager.userInfo.tts_daily_limit ) {
                    showUpgradeTTS();
                    return;
                }

                if( getMediaController() == null ) {
                    initMediaPlayer();
                    //Delay playing the article until the media controller is available
                    if( timerMediaConnected == null ) {
                        timerMediaConnected = new Timer();
                        timerMediaConnected.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                PageActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (getMediaController() != null) {
                                                // The timer is cancelled before play, so later ticks
                                                // already queued see a null timer; the catch absorbs
                                                // the exception those stale ticks then throw.
                                                timerMediaConnected.cancel();
                                                timerMediaConnected.purge();
                                                timerMediaConnected = null;
                                                playArtContent();
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }
                        }, 0, 100);
                    }
                } else {
                    playArtContent();
                }

            }

        });

        //-------------------------- BUTTON BAR --------------------------------------------------------------------------------
        buttonBar = (RelativeLayout) view.findViewById(R.id.rl_button_bar);
        buttonBar.setBackgroundColor( Colors.NAVTAB_BACKGROUND_COLOR[Colors.currentTheme]);
        // A 56 dp button bar converted to pixels, for example 56 * 3.0 density = 168 px; the back
        // key resets it to 0.
        dataManager.toastAddTop = (int)(56*getResources().getDisplayMetrics().density);
        barButtonLine = (LinearLayout) buttonBar.findViewById(R.id.ll_top_line);
        barButtonLine.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

        barButtonShare = (Button) buttonBar.findViewById(R.id.btn_share);
        barButtonShare.setTextColor(Colors.NAVTAB_ACTIVE_COLOR[Colors.currentTheme]);
        barButtonShare.setTextSize(10);
        barButtonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePress();
            }
        });
        barButtonRead = (Button) buttonBar.findViewById(R.id.btn_read);
        barButtonRead.setTextColor(Colors.NAVTAB_ACTIVE_COLOR[Colors.currentTheme]);
        barButtonRead.setTextSize(10);
        barButtonRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( !dataManager.isLogged()) {
                    showSignIn();
                    return;
                }
                readPress();
            }
        });
        barButtonSummarize = (Button) buttonBar.findViewById(R.id.btn_summarize);
        barButtonSummarize.setTextColor(Colors.NAVTAB_ACTIVE_COLOR[Colors.currentTheme]);
        barButtonSummarize.setTextSize(10);
        barButtonSummarize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!dataManager.isLogged()) {
                    showSignIn();
                    return;
                }
                // Summarize is for professional users only; others get the upgrade dialog. Going
                // over the summary limit also leads to the upgrade dialog.
                if( dataManager.isProfessionalUser()) {
                    summarizeDialog = new SummarizeDialog();
                    summarizeDialog.show(self, dataManager.article_idx, new SummarizeDialog.OnSummarizeListener() {
                        @Override
                        public void onOverSummarize() {
                            UpgradeDialog dialog = new UpgradeDialog();
                            dialog.show(context, "SummarizeOverUpgrade");
                        }
                    });
                } else {
                    UpgradeDialog dialog = new UpgradeDialog();
                    dialog.show(context, "SummarizeProUpgrade");
                }
            }
        });
        barButtonStar = (Button) buttonBar.findViewById(R.id.btn_star);
        barButtonStar.setTextColor(Colors.NAVTAB_ACTIVE_COLOR[Colors.currentTheme]);
        barButtonStar.setTextSize(10);
        barButtonStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( !dataManager.isLogged()) {
                    showSignIn();
                    return;
                }
                starPress();
            }
        });
        barButtonTag = (Button) buttonBar.findViewById(R.id.btn_tag);
        barButtonTag.setTextColor(Colors.NAVTAB_ACTIVE_COLOR[Colors.currentTheme]);
        barButtonTag.setTextSize(10);
        barButtonTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( !dataManager.isLogged()) {
                    showSignIn();
                    return;
                }
                tagPress();
            }
        });
        barButtonMore = (Button) buttonBar.findViewById(R.id.btn_more);
        barButtonMore.setTextColor(Colors.NAVTAB_ACTIVE_COLOR[Colors.currentTheme]);
        barButtonMore.setTextSize(10);
        // The More button is hidden, but its listener stays attached.
        barButtonMore.setVisibility(View.GONE);
        barButtonMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( !dataManager.isLogged()) {
                    showSignIn();
                    return;
                }
                morePress();
            }
        });
    }

    void showUpgradeTTS(){
        UpgradeDialog dialog = new UpgradeDialog();
        dialog.show(context, "TextToSpeechUpgrade");
    }

    void showUpgrade(){
        Intent intent = new Intent(context, UpgradeActivity.class);
        startActivity(intent);
    }

    /**--------------------------------------------------------------------------------------------------------------------------------------
     *         Top bar animations
     * --------------------------------------------------------------------------------------------------------------------------------------*/

    public void showTopBar() {
        Log.i("INOREADER", "showTopBar");

        // In full screen the top bar stays hidden; it is shown again from the visibility listener
        // once the status bar returns.
        if((getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) return;
        // A Y of 0 or more means the bar is already fully shown.
        if (topBar.getY() >= 0) return;
        if( topBar.getTag() != null ) return;

        final float startY = topBar.getY();
        // The tag acts as a busy flag shared by showTopBar and hideTopBar; while it is set, both
        // return early, so a show and a hide never run at the same time. Every end path must clear
        // it or the bar stays frozen.
        topBar.setTag("1");

        ValueAnimator animation = ValueAnimator.ofInt(0, 100);
        animation.setDuration(300);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int intvalue = (Integer) animation.getAnimatedValue();
                float floatValue = intvalue / 100.0f;
                // Moves from startY (negative) to 0 linearly in the animated fraction: with startY
                // = -120, 50% gives -60 and 100% gives 0.
                topBar.setY(startY - floatValue*startY);
                // Clears the busy flag on the last frame as well as in onAnimationEnd, so a new
                // show or hide can start even if the end callback arrives later.
                if( intvalue == 100 ) topBar.setTag(null);
            }
        });
        animation.addListener( new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Snaps to the exact resting position, because the last frame computed from a
                // float fraction may not land on 0.
                topBar.setY( 0 );
                topBar.setTag(null);
                //To ensure we don't get rounding errors
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled show still ends fully shown and unlocked, so the bar is never left
                // half-way with the flag set.
                topBar.setY( 0 );
                topBar.setTag(null);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        AnimatorSet set = new AnimatorSet();
        set.play(animation);
        set.setInterpolator(new DecelerateInterpolator());
        set.start();
    }

    public void hideTopBar() {
        Log.i("INOREADER", "hideTopBar");
        // Exact float comparison; this only matches after onAnimationEnd or onAnimationCancel has
        // snapped Y to -height.
        if (topBar.getY() == -topBar.getHeight()) return;
        if( topBar.getTag() != null ) return;

        final float startY = topBar.getY();
        topBar.setTag("1");


        ValueAnimator animation = ValueAnimator.ofInt(0, 100);
        animation.setDuration(300);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int intvalue = (Integer) animation.getAnimatedValue();
                float floatValue = intvalue / 100.0f;
                // Moves from startY to -height: with startY = 0 and height 120, 50% gives -60 and
                // 100% gives -120. The height is read on every frame, so a layout change
                // mid-animation shifts the target.
                topBar.setY(startY - floatValue * (startY + topBar.getHeight()));
                if( intvalue == 100 ) topBar.setTag(null);
            }
        });

        animation.addListener( new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Snaps to exactly -height, so the equality check at the top of hideTopBar matches
                // on the next call.
                topBar.setY( -topBar.getHeight() );
                topBar.setTag(null);
                //To ensure we don't get rounding errors
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled hide still ends fully hidden and unlocked, so the bar is never left
                // half-way with the flag set.
                topBar.setY(-topBar.getHeight());
                topBar.setTag(null);

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        AnimatorSet set = new AnimatorSet();
        set.play(animation);
        set.setInterpolator(new DecelerateInterpolator());
        set.start();
    }
}
