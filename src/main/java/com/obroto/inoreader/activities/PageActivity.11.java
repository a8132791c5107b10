package com.obroto.inoreader.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.dialogs.LimitExceededDialog;
import com.obroto.inoreader.fragments.ContentFragment;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.services.ArticlePlayService;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;
import java.util.Map;
import java.util.Timer;
import org.json.JSONObject;

public class PageActivity extends AppCompatActivity implements KeyListener, AppActionListener {

    public Activity context = null;

    //=============================================================
    //   MEDIA PLAYER
    //=============================================================

    public LinearLayout mediaPlayerView;
    public RelativeLayout rlAutoAdvance;
    public RelativeLayout rlPlayPause;
    public ImageView imgAutoAdvanceThumb;
    public ImageView imgMediaPlayer;
    public ImageView imgMediaPlayPause;
    public ImageView imgMediaPlayerBars;
    public TextView labMediaPlayerTime;

    private static int IMG_MEDIA_PLAY = R.drawable.ud_tts_player_play;
    private static int IMG_MEDIA_PAUSE = R.drawable.ud_tts_player_pause;
    private static int IMG_AUTOADVANCE_ON = R.drawable.ud_tts_player_autoplay_on;
    private static int IMG_AUTOADVANCE_OFF = R.drawable.ud_tts_player_autoplay_off;
    private static int IMG_MEDIA_BARS_PAUSE = R.drawable.ud_tts_wave_pause;

    public int mCurrentPlayState = 0;   // 0=stopped, 1=paused, 2=playing

    private MediaBrowser.ConnectionCallback mMediaBrowserConnectionCallback;
    private MediaController.Callback mMediaControllerCallback;
    public MediaController mMediaController;
    public MediaBrowser mMediaBrowser;

    private int autoAdvancePlayCount = 0;
    private boolean autoAdvancePageChanged = false;

    Timer timerMediaConnected = null;

    //=============================================================


    void initMediaPlayer()
    {
        // The view tag holds the auto-advance state, 0 for off and anything else for on. Other
        // code casts getTag() to int, so the tag must be set here before any click or playback
        // callback reads it.
        rlAutoAdvance.setTag(0);
        rlAutoAdvance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int interval = 250;
                // The tag is read as int on every click, so it must never be set to anything other
                // than an Integer.
                int state = (int)rlAutoAdvance.getTag();
                if (state != 0) {
                    state = 0;
                } else {
                    state = 1;
                }
                rlAutoAdvance.setTag(state);

                // If AutoAdvance is OFF - Reset AutoStart Counter
                if (state == 0) autoAdvancePlayCount = 0;

                int oldLeftMargin;
                int newLeftMargin;
                int newImage;

                GradientDrawable gdAutoAdvancePill = new GradientDrawable();
                if (state != 0)
                {
                    oldLeftMargin = UIutils.dp2px(0);
                    newLeftMargin = UIutils.dp2px(12);
                    newImage = IMG_AUTOADVANCE_ON;
                    gdAutoAdvancePill.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);

                }
                else
                {
                    oldLeftMargin = UIutils.dp2px(12);
                    newLeftMargin = UIutils.dp2px(0);
                    newImage = IMG_AUTOADVANCE_OFF;
                    gdAutoAdvancePill.setColor(Colors.CONTENT_ACTIVE_D_COLOR[Colors.currentTheme]);
                }
                gdAutoAdvancePill.setCornerRadius(UIutils.dp2px(8));

                Animation animation = new Animation()
                {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t)
                    {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)imgAutoAdvanceThumb.getLayoutParams();
                        if (oldLeftMargin < newLeftMargin) {
                            // Growing branch: a plain linear interpolation from 0dp to 12dp over
                            // the interpolated time. At interpolatedTime 0.5 the margin is 6dp
                            // before the pixel conversion.
                            params.leftMargin = oldLeftMargin + (int)((newLeftMargin - oldLeftMargin) * interpolatedTime);
                        } else {
                            // Shrinking branch: oldLeftMargin is 12dp and newLeftMargin is 0, so
                            // this slides from 12dp at the start down to 0 at interpolatedTime 1.
                            // It scales oldLeftMargin alone, which gives the right range only
                            // because newLeftMargin is 0 here.
                            params.leftMargin = newLeftMargin + (int)(oldLeftMargin * (1.0f - interpolatedTime));
                        }
                        imgAutoAdvanceThumb.setLayoutParams(params);
                        // The pill colour and the on/off icon are set on every animation frame, so
                        // they switch as soon as the first frame runs.
                        imgAutoAdvanceThumb.setBackground(gdAutoAdvancePill);
                        imgAutoAdvanceThumb.setImageResource(newImage);
                    }
                };
                animation.setDuration(interval);
                animation.setInterpolator(new DecelerateInterpolator());
                imgAutoAdvanceThumb.startAnimation(animation);

                if (state != 0)
                {
                    InoToast.show(null, getString(R.string.text_auto_advance_on),
                            Colors.BUTTON_TEXT_COLOR[Colors.currentTheme], Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], 3000);
                }
                else
                {
                    InoToast.show(null, getString(R.string.text_auto_advance_off),
                            Colors.BUTTON_TEXT_COLOR[Colors.currentTheme], Colors.rgba(96,95,103,1), 3000);
                }
            }
        });

        mediaPlayerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consume clicks on the player bar
            }
        });

        rlPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaPlayPause();
            }
        });

        // When the browser connects, a controller is built from the session token and registered
        // as this activity's media controller. Until then getMediaController() returns null, so
        // every transport call below checks for null first.
        mMediaBrowserConnectionCallback = new MediaBrowser.ConnectionCallback() {
            @Override
            public void onConnected() {
                super.onConnected();
                try {
                    mMediaController = new MediaController(PageActivity.this, mMediaBrowser.getSessionToken());
                    mMediaController.registerCallback(mMediaControllerCallback);
                    setMediaController(mMediaController);

                } catch (Exception ignored) { }
            }
            @Override
            public void onConnectionFailed() {
                super.onConnectionFailed();
            }
            @Override
            public void onConnectionSuspended() {
                super.onConnectionSuspended();
            }
        };

        mMediaControllerCallback = new MediaController.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackState state) {
                super.onPlaybackStateChanged(state);
                if (state == null) return;

                Log.i("===---===", "MEDIA STATE = " + state.getState());
                switch(state.getState()) {
                    case PlaybackState.STATE_NONE:
                        mCurrentPlayState = 0;
                        imgMediaPlayPause.setImageResource(IMG_MEDIA_PLAY);
                        mediaPlayTimer(false);
                        break;
                    case PlaybackState.STATE_PLAYING:
                        mCurrentPlayState = 2;
                        imgMediaPlayPause.setImageResource(IMG_MEDIA_PAUSE);
                        mediaPlayTimer(true);

                        break;
                    case PlaybackState.STATE_PAUSED:
                        mCurrentPlayState = 1;
                        imgMediaPlayPause.setImageResource(IMG_MEDIA_PLAY);
                        mediaPlayTimer(false);
                        break;

                    // Playback finished
                    case 10001:
                        mCurrentPlayState = 0;
                        imgMediaPlayPause.setImageResource(IMG_MEDIA_PLAY);
                        mediaPlayTimer(false);

                        // Auto-advance is active only while the tag is non-zero. When it is off,
                        // the player simply stops after the article ends.
                        if ((int)rlAutoAdvance.getTag() != 0)
                        {
                            int newArtIdx = InoReaderApp.dataManager.getNextArtIdx();
                            if (newArtIdx >= 0)
                            {
                                InoReaderApp.dataManager.article_idx = newArtIdx;
                                // pagerPreviousItem and autoAdvancePageChanged are set before
                                // setActivePage, so the page change is flagged as driven by
                                // playback rather than by the user swiping.
                                pagerPreviousItem = InoReaderApp.dataManager.article_idx;
                                autoAdvancePageChanged = true;

                                setActivePage(InoReaderApp.dataManager.article_idx, true);
                                // The count goes up only for pages reached by auto-advance.
                                // mediaNext and mediaPrev do not touch it.
                                autoAdvancePlayCount++;

                                // If Autostart counter limit has reached
                                if (autoAdvancePlayCount >= 20)
                                {
                                    // Turn autoadvance OFF
                                    rlAutoAdvance.performClick();

                                    // Play the end message
                                    InoReaderApp.mainHandler.post(new Runnable() {
                                        public void run() {
                                            try {
                                                startPlayArticle(true);
                                            } catch (Exception ignored) { }
                                        }
                                    });
                                }
                                else
                                {
                                    // Article index bounds check. An article with a negative
                                    // visual is skipped and not played.
                                    if (InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size())
                                    {
                                        if (InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).visual >= 0)
                                        {
                                            imgMediaPlayerBars.setImageResource(IMG_MEDIA_BARS_PAUSE);
                                            labMediaPlayerTime.setText("00:00");
                                            InoReaderApp.mainHandler.post(new Runnable() {
                                                public void run() {
                                                    try {
                                                        startPlayArticle(false);
                                                    } catch (Exception ignored) { }
                                                }
                                            });
                                        }
                                    }
                                }

                                // Close to the end of the list - Get more
                                if (InoReaderApp.dataManager.article_idx >= InoReaderApp.dataManager.mListInoArticles.size() - 3 && !InoReaderApp.dataManager.mDone)
                                {
                                    GetArticles();
                                }
                            }
                        }
                        break;

                    // Play request
                    case 10002:
                        mediaPlay();
                        break;

                    // Pause request
                    case 10003:
                        mediaPause();
                        break;

                    // Previous article request
                    case 10004:
                        mediaPrev();
                        break;

                    // Next article request
                    case 10005:
                        mediaNext();
                        break;

                    // Clear request
                    case 10006:
                        mediaClear();
                        break;

                }
            }
        };

        // The browser connects to ArticlePlayService and passes the activity's intent extras along
        // as root hints.
        mMediaBrowser = new MediaBrowser(context, new ComponentName(context, ArticlePlayService.class),
                mMediaBrowserConnectionCallback, getIntent().getExtras());
        mMediaBrowser.connect();
    }

    /**
     * Teardown order matters: the timer is stopped first, then playback, then the notification is
     * removed, and only then are the browser and controller disconnected and cleared. The outer
     * catch swallows failures, for example when the controller was never created.
     */
    void deinitMediaPlayer()
    {
        try {
            if (timerMediaConnected != null) {
                // Stop Timer
                timerMediaConnected.cancel();
                timerMediaConnected.purge();
                timerMediaConnected = null;
            }

            mediaStop();

            try {
                NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // 9876 is the notification id cancelled here. It has to match whatever id the
                // playback notification was posted with.
                manager.cancel(9876);
            } catch (Exception ignored) { }

            mMediaBrowser.disconnect();
            mMediaController.sendCommand("disconnect", null, null);
            mMediaBrowser = null;
            mMediaController = null;
            setMediaController(null);

        } catch (Exception ignored) { }
    }

    /**
     * Hides the player bar, turns auto-advance off through its click handler when it is on, and
     * then tears down the media connection. After this call the activity has no controller until
     * initMediaPlayer runs again.
     */
    public void mediaClear()
    {
        try {
            if (getMediaController() != null) getMediaController().getTransportControls().pause();
            imgMediaPlayer.setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);
            mediaPlayerView.setVisibility(View.GONE);
            mCurrentPlayState = 0;

            if (rlAutoAdvance != null)
            {
                if (rlAutoAdvance.getTag() != null)
                {
                    if ((int)rlAutoAdvance.getTag() != 0) rlAutoAdvance.performClick();
                }
            }

            deinitMediaPlayer();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void mediaStop()
    {
        if (getMediaController() != null) getMediaController().getTransportControls().stop();
        mCurrentPlayState = 0;
        imgMediaPlayPause.setImageResource(IMG_MEDIA_PLAY);
        labMediaPlayerTime.setText("00:00");
        imgMediaPlayerBars.setImageResource(IMG_MEDIA_BARS_PAUSE);
        mediaPlayTimer(false);
    }

    /**
     * The action toggles on mCurrentPlayState: from stopped it requests a fresh article stream,
     * from paused it resumes, and from playing it pauses.
     */
    public void mediaPlayPause()
    {
        if (mCurrentPlayState == 0)
        {
            startPlayArticle(false);
        }
        else if (mCurrentPlayState == 1)
        {
            if (getMediaController() != null) getMediaController().getTransportControls().play();
            mCurrentPlayState = 2;
            imgMediaPlayPause.setImageResource(IMG_MEDIA_PAUSE);
        }
        else
        {
            if (getMediaController() != null)
            {
                // 3 is PlaybackState.STATE_PLAYING. The pause command is sent only when the
                // session is actually playing, but the UI state always switches to paused.
                if (getMediaController().getPlaybackState().getState() == 3) getMediaController().getTransportControls().pause();
            }
            mCurrentPlayState = 1;
            imgMediaPlayPause.setImageResource(IMG_MEDIA_PLAY);
        }
    }

    public void mediaPause()
    {
        if (mCurrentPlayState != 1)
        {
            if (getMediaController() != null) getMediaController().getTransportControls().pause();
            mCurrentPlayState = 1;
            imgMediaPlayPause.setImageResource(IMG_MEDIA_PLAY);
        }
    }

    public void mediaPlay()
    {
        if (mCurrentPlayState == 0)
        {
            startPlayArticle(false);
        }
        else if (mCurrentPlayState != 2)
        {
            if (getMediaController() != null) getMediaController().getTransportControls().play();
            mCurrentPlayState = 2;
            imgMediaPlayPause.setImageResource(IMG_MEDIA_PAUSE);
        }
    }

    public void mediaPrev()
    {
        if (getMediaController() != null) getMediaController().getTransportControls().pause();
        mCurrentPlayState = 1;
        imgMediaPlayPause.setImageResource(IMG_MEDIA_PLAY);

        int newArtIdx = InoReaderApp.dataManager.getPrevArtIdx();
        if (newArtIdx >= 0)
        {
            // This reads the article just before the current index before article_idx changes. If
            // article_idx were 0 this read would go out of range.
            InoFeedArticle prevArticle = InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx - 1);
            InoReaderApp.dataManager.article_idx = newArtIdx;
            pagerPreviousItem = InoReaderApp.dataManager.article_idx;
            autoAdvancePageChanged = true;

            setActivePage(InoReaderApp.dataManager.article_idx, true);
            startPlayArticle(false);
        }
    }

    public void mediaNext()
    {
        if (getMediaController() != null) getMediaController().getTransportControls().pause();
        mCurrentPlayState = 1;
        imgMediaPlayPause.setImageResource(IMG_MEDIA_PLAY);

        int newArtIdx = InoReaderApp.dataManager.getNextArtIdx();
        if (newArtIdx >= 0)
        {
            InoReaderApp.dataManager.article_idx = newArtIdx;
            pagerPreviousItem = InoReaderApp.dataManager.article_idx;
            autoAdvancePageChanged = true;

            setActivePage(InoReaderApp.dataManager.article_idx, true);
            startPlayArticle(false);
        }
    }

    /**
     * Asks the server for a stream for the current article and plays it. With
     * play_auto_advance_end set, it sends the fixed end message instead of the article text. It
     * returns early on an invalid index, an article with negative visual, or a non-professional
     * user who is over the daily limit.
     */
    public void startPlayArticle(boolean play_auto_advance_end)
    {
        if (InoReaderApp.dataManager.article_idx < 0 || InoReaderApp.dataManager.article_idx >= InoReaderApp.dataManager.mListInoArticles.size()) return;
        InoFeedArticle art = InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx);
        if (art.visual < 0) return;

        // Non-professional users over the daily TTS limit get the upgrade prompt
        if (!InoReaderApp.dataManager.isProfessionalUser())
        {
            if (InoReaderApp.dataManager.userInfo.tts_daily_usage >= InoReaderApp.dataManager.userInfo.tts_daily_limit)
            {
                showUpgradeTTS();
                return;
            }
        }

        // These one-element arrays let the background thread hand its results to the main-thread
        // runnable posted afterwards.
        final String[] errmsg = new String[1];
        final int[] httpStatus = new int[1];
        final JSONObject[] response = new JSONObject[1];

        new Thread(new Runnable() {
            public void run() {
                try
                {
                    String baseUrl;
                    String lang;

                    if (play_auto_advance_end)
                    {
                        // Play End message
                        baseUrl = InoReaderApp.server_address + "tts-init?lang=en";
                    }
                    else if (art.translationStatus == 2)
                    {
                        // If Translation is Active - Set Lang by Translation Settings
                        lang = ((InoReaderApp.dataManager.userInfo == null) || InoReaderApp.dataManager.userInfo.articleTranslateTo == null || InoReaderApp.dataManager.userInfo.articleTranslateTo.length() <= 0) ? InoReaderApp.dataManager.GetInoLang() : InoReaderApp.dataManager.userInfo.articleTranslateTo;
                        // Only the first two letters are sent, upper-cased. For example, "de-AT"
                        // becomes "DE". The value must have at least two characters or substring
                        // will throw.
                        lang = lang.substring(0, 2).toUpperCase();
                        baseUrl = InoReaderApp.server_address + "tts-init?lang=" + lang;
                    }
                    else
                    {
                        // The first detected language is used, and "en" when none was detected.
                        lang = (art.detectedLanguages == null || art.detectedLanguages.size() <= 0) ? "en" : (String) art.detectedLanguages.get(0);
                        baseUrl = InoReaderApp.server_address + "tts-init?lang=" + lang;
                    }

                    baseUrl += "&full=1";
                    baseUrl += "&article_id=" + art.id;
                    NetRequests netIn = new NetRequests();

                    // Play End message
                    String content_text;
                    if (play_auto_advance_end)
                    {
                        content_text = String.format("You have listened to %d Inoreader articles. To continue, please open up the Inoreader app and start the next article manually.", 20);
                    }
                    else
                    {
                        // Microblog articles are read from their content only. Other articles are
                        // read as title, a blank line, then content.
                        content_text = art.articleType.equals("microblog") ? art.content : (art.title + "\n\n" + art.content);
                    }

                    response[0] = netIn.postJSONToUrlRetStatus(baseUrl, content_text, new int[][]{httpStatus});
                    Log.i("===---===", "response = " + String.valueOf(response[0]));
                }
                catch (Exception ignored) { }

                InoReaderApp.mainHandler.post(new Runnable() {
                    public void run() {
                        try {
                            // The usage counter and the played status change only after the server
                            // returns a play_url with status 200, so failed requests do not use up
                            // the daily limit.
                            if (httpStatus[0] == 200)
                            {
                                if (response[0] != null && response[0].getClass() == JSONObject.class)
                                {
                                    if (!response[0].isNull("play_url"))
                                    {
                                        // Increment TTS daily usage if not Professional User
                                        if (!InoReaderApp.dataManager.isProfessionalUser()) {

                                            // Increment TTS daily usage counter
                                            InoReaderApp.dataManager.userInfo.tts_daily_usage++;

                                            art.playStatus = 1;  // Set Played Article Status

                                            new Thread(new Runnable() {
                                                public void run() {
                                                    // The updated usage is saved off the main thread so
                                                    // the database write does not block the UI.
                                                    InoReaderApp.db.setUserInfo(InoReaderApp.dataManager.userInfo);
                                                }
                                            }).start();

                                            // Re-Generate HTML to show new Played Article Status
                                            try {
                                                // The page is reloaded only when its fragment exists
                                                // and already has HTML, so the new played status
                                                // shows up on screen.
                                                if (mPageReferenceMap.get(InoReaderApp.dataManager.article_idx) != null &&
                                                    mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).htmlContent != null)
                                                {
                                                    mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).loadHtmlData();
                                                }
                                            } catch (Exception ignored) { }
                                        }

                                        // Reset Media Player View
                                        labMediaPlayerTime.setText("00:00");

                                        // Start Playing Media
                                        String play_url = response[0].getString("play_url");
                                        Log.i("INOREADER", "Play article url: " + play_url);
                                        try {
                                            // Start New Playback
                                            if (getMediaController() != null) {
                                                getMediaController().getTransportControls().playFromUri(Uri.parse(play_url), null);
                                            }
                                            imgMediaPlayPause.setImageResource(IMG_MEDIA_PAUSE);
                                        } catch (Exception ignored) { }

                                        Log.i("INOREADER", "Play article STARTED");
                                    }
                                }
                            }

                            // A 429 status is treated as the server-side TTS limit: the player is
                            // cleared and the limit dialog is shown. Every other status, including
                            // 200, only fills errmsg.
                            if (httpStatus[0] == 429)
                            {
                                // Clear Media Player
                                mediaClear();

                                // Show message
                                new LimitExceededDialog().show(context, "TTSExceeded", "ContactSupport");
                            }
                            else
                            {
                                errmsg[0] = getString(R.string.text_there_was_an_issue_processing)+"\n"+getString(R.string.text_inoreader_will_continue);
                            }

                        } catch (Exception ignored) { }
                    }
                });
            }
        }).start();
    }

    /**
     * Toggles the player bar. Showing it starts playback of the current article, and hiding it
     * pauses playback. Both directions are blocked by the upgrade prompt for non-professional
     * users who are over the daily limit.
     */
    void playArtContent()
    {
        // Non-professional users over the daily TTS limit get the upgrade prompt
        if (!InoReaderApp.dataManager.isProfessionalUser())
        {
            if (InoReaderApp.dataManager.userInfo.tts_daily_usage >= InoReaderApp.dataManager.userInfo.tts_daily_limit)
            {
                showUpgradeTTS();
                return;
            }
        }

        if (mediaPlayerView.getVisibility() != View.VISIBLE)
        {
            imgMediaPlayer.setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            mediaPlayerView.setVisibility(View.VISIBLE);
            startPlayArticle(false);
        }
        else
        {
            if (getMediaController() != null) getMediaController().getTransportControls().pause();
            mCurrentPlayState = 1;
            imgMediaPlayer.setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);
            mediaPlayerView.setVisibility(View.GONE);
        }
    }
    //=============================================================


    int pagerPreviousItem = -1;
    public Map<Integer, ContentFragment> mPageReferenceMap;
    TextView title;


}
