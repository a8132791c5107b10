/*
 * Plays article audio from a media browser service. A single static MediaPlayer is driven by a
 * MediaSessionCompat callback that handles play, pause, stop, skip, seek, loading from a URI or
 * raw resource, and a "disconnect" command. Loading resets the player, sets the source and calls
 * prepareAsync; the prepared listener then requests audio focus, publishes metadata and state,
 * starts playback and a one-second progress loop on the service's Handler. Each state change goes
 * through setMediaPlaybackState, and showNotification rebuilds the media-style notification from
 * the dataManager's current article, with an AsyncTask fetching the article image in the
 * background. onCreate must build the player and session before any callback, focus change or
 * button intent touches them.
 */
package com.obroto.inoreader.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class ArticlePlayService extends MediaBrowserServiceCompat implements MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener
{
    /**
     * Custom codes stored in mediaState and published as the session's playback state. All of them
     * lie above every PlaybackStateCompat.STATE_* value (0 to 11), so the two sets never share a
     * number.
     */
    public static final int PLAYBACK_STATE_FINISHED = 10001;
    public static final int PLAYBACK_ACTION_PLAY = 10002;
    public static final int PLAYBACK_ACTION_PAUSE = 10003;
    public static final int PLAYBACK_ACTION_PREV = 10004;
    public static final int PLAYBACK_ACTION_NEXT = 10005;
    public static final int PLAYBACK_ACTION_STOP = 10006;

    /**
     * Static, so the progress runnable and the image task reach it through the class.
     * initMediaPlayer replaces it and deinitMediaPlayer sets it to null, so readers null-check it
     * first.
     */
    public static  MediaPlayer mMediaPlayer;
    /**
     * Written only by sendNotification.onPostExecute and used as the notification's large icon.
     * When it is null, showNotification falls back to the feed drawable.
     */
    public static Bitmap       artImage;

    private MediaSessionCompat mMediaSession;
    /**
     * Created without a Looper argument, so it is bound to the thread that constructs the service.
     * The progress runnable runs on that thread.
     */
    private Handler            mHandler = new Handler();
    /**
     * The pending progress tick. It is non-null from startProgressUpdater until
     * stopProgressUpdater clears it, even after the loop has stopped rescheduling itself.
     */
    private Runnable           mProgressRunnable;
    /**
     * Duration in milliseconds, read in onPrepared and published as METADATA_KEY_DURATION. It
     * stays 0 until the first prepare and keeps the previous item's value while the next item is
     * loading.
     */
    private long               mCurrentDuration = 0;

    /**
     * Set in onCreate and cleared in onDestroy. showNotification and the image task's
     * onPostExecute check it, so an image fetch that finishes after destroy posts nothing.
     */
    private static ArticlePlayService instance = null;

    /**
     * The last value passed to setMediaPlaybackState, which can be either a STATE_* constant or
     * one of the custom codes above. Notification and metadata code only compare it with
     * STATE_PLAYING.
     */
    private int mediaState = PlaybackStateCompat.STATE_NONE;

    /**
     * The same id serves the API 26+ foreground placeholder and every showNotification post, so
     * each post replaces the one before it, and both cancel calls remove it.
     */
    public static final int    MEDIA_NOTIFICATION_ID = 9876;
    private static final String CHANNEL_ID = "media_playback_channel";

    /**
     * Registered for ACTION_AUDIO_BECOMING_NOISY in initNoisyReceiver and unregistered in
     * onDestroy. The two calls must stay paired.
     */
    private BroadcastReceiver mNoisyReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if( ArticlePlayService.mMediaPlayer != null && ArticlePlayService.mMediaPlayer.isPlaying())
            {

            }
        }
    };

    /**
     * Installed on the session by initMediaSession. Transport controls and media buttons sent to
     * the session arrive here.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback()
    {

        @Override
        public void onPlay() {
            super.onPlay();
            Log.i("PPPPPPP","PLAYER onPlay START");
            // If focus is refused, onPlay returns before touching the session, the state or the
            // player, so the previous state stays published.
            if( !successfullyRetrievedAudioFocus() )
            {
                return;
            }

            mMediaSession.setActive(true);
            // mediaState must be STATE_PLAYING before showNotification runs, so that the toggle
            // action is built as Pause rather than Play.
            setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            showNotification();
            // The task's constructor reads the current article on this thread. The image is
            // downloaded off-thread, and onPostExecute stores it and rebuilds the notification.
            // The string argument is ignored.
            new sendNotification().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

            mMediaPlayer.start();
            startProgressUpdater();

            Log.i("PPPPPPP","PLAYER onPlay END");

        }

        @Override
        public void onPause() {
            super.onPause();

            Log.i("PPPPPPP","PLAYER onPause START");


            // The guard pauses only a player that is actually playing. In any other case neither
            // the state nor the notification changes.
            if( mMediaPlayer.isPlaying() )
            {
                mMediaPlayer.pause();

                setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);

                showNotification();

                // Removes the pending tick. The loop would also end on its next run, because it
                // reschedules only while isPlaying is true.
                stopProgressUpdater();

            }

            Log.i("PPPPPPP","PLAYER onPause END");

        }

        @Override
        public void onStop() {
            super.onStop();

            Log.i("PPPPPPP","PLAYER onStop START");


            if( !successfullyRetrievedAudioFocus() )
            {
                return;
            }
            // A stopped MediaPlayer must be prepared again before it can start. Both load
            // callbacks reset it and call prepareAsync.
            mMediaPlayer.stop();

            setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);

            showNotification();

            stopProgressUpdater();

            Log.i("PPPPPPP","PLAYER onStop END");

        }

        @Override
        public void onSkipToNext()
        {
            super.onSkipToNext();
            Log.i("PPPPPPP","PLAYER onSkipToNext START");

            // Only publishes PLAYBACK_ACTION_NEXT (10005) as the session state. The player and the
            // article index are left unchanged here.
            setMediaPlaybackState(PLAYBACK_ACTION_NEXT);

            Log.i("PPPPPPP","PLAYER onSkipToNext END");

        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            Log.i("PPPPPPP","PLAYER onSkipToPrevious START");

            // Mirrors onSkipToNext: publishes PLAYBACK_ACTION_PREV (10004) and changes nothing
            // else.
            setMediaPlaybackState(PLAYBACK_ACTION_PREV);

            Log.i("PPPPPPP","PLAYER onSkipToPrevious END");

        }


        // Maps a media-button key press to one of the custom action codes and publishes it as the
        // state. It returns false in every path, including after an action has been published.
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent)
        {
            try
            {
                // Intents that are null, carry another action, or lack a KeyEvent extra are
                // rejected before any state is touched.
                if (mediaButtonEvent == null || !Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction()) || !mediaButtonEvent.hasExtra(Intent.EXTRA_KEY_EVENT))
                {
                    return false;
                }
                KeyEvent ke       = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                int      action   = ke.getAction();
                int      btnCode  = ke.getKeyCode();

                int      action_id = 0;

                // Only key-down events count, so one press publishes once. For example, a
                // KEYCODE_MEDIA_NEXT down event gives action_id 10005, which is then published.
                // KEYCODE_MEDIA_PLAY_PAUSE matches no case, so action_id stays 0 and nothing is
                // published.
                if( action == KeyEvent.ACTION_DOWN )
                {
                    switch ( btnCode )
                    {
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                        {
                            action_id = PLAYBACK_ACTION_NEXT;
                            break;
                        }
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        {
                            action_id = PLAYBACK_ACTION_PREV;
                            break;
                        }
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                        {
                            action_id = PLAYBACK_ACTION_PLAY;
                            break;
                        }
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        {
                            action_id = PLAYBACK_ACTION_PAUSE;
                            break;
                        }
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                        {
                            action_id = PLAYBACK_ACTION_STOP;
                            break;
                        }
                    }
                }
                if( action_id != 0 )
                {
                    setMediaPlaybackState(action_id);
                }
            }
            catch (Exception e)
            { }

            return false;
        }


        // Loads a URI source and starts asynchronous preparation; playback itself begins in the
        // prepared listener. An IOException from setting the source ends the call before metadata
        // or prepare.
        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            super.onPlayFromUri(uri, extras);

            Log.i("PPPPPPP","PLAYER onPlayFromUri START");


            try
            {
                try
                {
                    String u = uri.toString();
                    // reset returns a used player to the Idle state, which setDataSource requires.
                    mMediaPlayer.reset();
                    mMediaPlayer.setDataSource(u);
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();
                    // An IllegalStateException here means the current player cannot be reset, for
                    // example after release. A fresh player is built through initMediaPlayer,
                    // which re-registers all listeners, and the source is set again.
                    mMediaPlayer.release();
                    initMediaPlayer();
                    mMediaPlayer.setDataSource(uri.toString());
                }


                // Published before preparing, so the duration shown is still the previous item's
                // until onPrepared updates mCurrentDuration.
                setMediaSessionMetadata();

            }
            catch (IOException e)
            {
                e.printStackTrace();
                return;
            }

            Log.i("PPPPPPP","PLAYER onPlayFromUri BEFORE PREPARE");


            try {
                // Preparation is asynchronous; errors raised when starting it are only printed.
                mMediaPlayer.prepareAsync();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }


            Log.i("PPPPPPP","PLAYER onPlayFromUri END");
        }


        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras)
        {
            super.onPlayFromMediaId(mediaId, extras);

            try
            {
                // mediaId must be the decimal string of a raw resource id. A null descriptor ends
                // the call with the player already untouched.
                AssetFileDescriptor afd = ArticlePlayService.this.getResources().openRawResourceFd(Integer.valueOf(mediaId));
                if (afd == null)
                {
                    return;
                }

                try
                {
                    mMediaPlayer.reset();
                    // Uses the same reset, and release-then-rebuild recovery on
                    // IllegalStateException, as onPlayFromUri, here with the descriptor's offset
                    // and length.
                    mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                catch (IllegalStateException e)
                {
                    mMediaPlayer.release();
                    initMediaPlayer();
                    mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }

                // Closed once setDataSource has returned; the player does not need the descriptor
                // open after that call.
                afd.close();

                setMediaSessionMetadata();

            }
            catch (IOException e)
            {
                return;
            }

            try {
                mMediaPlayer.prepareAsync();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb)
        {
            super.onCommand(command, extras, cb);
            Log.i("PPPPPPP","COMMAND: " + command );

            // Tears playback down: stops and releases the player, leaves the foreground state
            // removing its notification, and asks the system to stop the service, so onDestroy
            // runs afterwards. The explicit cancel also clears a notification posted through
            // notify, and its errors are swallowed.
            if( command.equals("disconnect"))
            {

                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();

                stopForeground(true);
                stopSelf();

                try
                {
                    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(MEDIA_NOTIFICATION_ID);
                }
                catch (Exception e) { }
            }

        }


        @Override
        public void onSeekTo(long position)
        {
            if( mMediaPlayer != null )
            {
                // Clamps the target into [0, duration], which keeps the int cast in range. With a
                // 120000 ms duration, a request of 150000 becomes 120000 and -500 becomes 0. The
                // metadata refresh republishes the new position only while mediaState is
                // STATE_PLAYING.
                position = Math.max(0,Math.min(position,mMediaPlayer.getDuration()));
                mMediaPlayer.seekTo((int) position);
                setMediaSessionMetadata();
            }
        }
    };



    @Override
    public void onCreate()
    {
        super.onCreate();



        // Set before the player and session are built, so showNotification calls reached during
        // setup are not rejected.
        instance = this;

        initMediaPlayer();

        // Also starts the foreground service on API 26+, which needs the channel that this call
        // creates.
        initMediaSession();

        initNoisyReceiver();

    }

    private void initNoisyReceiver()
    {
        // Listens for headphones coming unplugged
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(mNoisyReceiver, filter);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancels the pending tick before the player is released, so no queued run reads it
        // afterwards.
        stopProgressUpdater();
        deinitMediaPlayer();

        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        unregisterReceiver(mNoisyReceiver);
        mMediaSession.release();
        NotificationManager notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
        if( notificationManager != null )
        {
            notificationManager.cancel(MEDIA_NOTIFICATION_ID);
        }
        // Cleared last, so an image task finishing after this point skips both the artImage write
        // and the notification.
        instance = null;
    }

    /**
     * Builds a fresh player, assigns it to the static field and registers the completion, prepared
     * and info listeners. It is called from onCreate and from the load callbacks' recovery path.
     */
    private void initMediaPlayer()
    {
        mMediaPlayer = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback with the screen off; it needs
        // the WAKE_LOCK permission.
        mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Full volume also clears any ducked level of 0.3 that a previous player was left at.
        mMediaPlayer.setVolume(1.0f, 1.0f);

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // FINISHED is published with an unknown position and speed 0. Because mediaState
                // is no longer STATE_PLAYING, the notification that follows shows the Play action.
                setMediaPlaybackState(PLAYBACK_STATE_FINISHED);
                showNotification();
                stopProgressUpdater();
            }
        });

        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer player)
            {
                Log.i("PPPPPPP","PLAYER onPrepared START");

                try
                {
                    // getDuration returns milliseconds, or -1 when no duration is available, for
                    // example for a stream.
                    mCurrentDuration = player.getDuration();
                    setMediaSessionMetadata();

                    // Without focus, the prepared player is left idle and only the metadata has
                    // been published.
                    if (successfullyRetrievedAudioFocus())
                    {
                        mMediaSession.setActive(true);
                        setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                        new sendNotification().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

                        // Playback speed is reset to 1 before each start. setPlaybackParams needs
                        // API 23, and any failure here is swallowed by the surrounding catch.
                        PlaybackParams pbParams = new PlaybackParams();
                        pbParams.setSpeed(1f);
                        player.setPlaybackParams(pbParams);

                        player.start();
                        startProgressUpdater();

                        Log.i("PPPPPPP", "PLAYER onPrepared END");

                    }
                }
                catch (Exception e) { }
            }
        });

        /* This listener notifies the application about various events during its playback operations.*/
        mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra)
            {

                // A buffering-start event with extra 0 only logs the position and returns true to
                // mark it as handled. Every other info event returns false.
                if(what ==  MediaPlayer.MEDIA_INFO_BUFFERING_START && extra == 0)
                {

                    Log.d("PPPPPPP", "OnInfoListener() current pos : " + mp.getCurrentPosition());

                    return true;

                }
                return false;
            }
        });
    }

    private void deinitMediaPlayer()
    {
        if (mMediaPlayer != null)
        {
            // Exceptions from stop or release are swallowed, so teardown in onDestroy carries on.
            try
            {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            catch (Exception e) { }
        }
    }

    /**
     * Fetches the current article's image for the notification. It is created on the main thread
     * and finishes there in onPostExecute.
     */
    private class sendNotification extends AsyncTask<String, Void, Bitmap>
    {

        InoFeedArticle article;

        public sendNotification()
        {
            // article_idx must lie in [0, size). With 3 articles, index 3 fails the check and a
            // new InoFeedArticle is used instead.
            if( InoReaderApp.dataManager.article_idx >= 0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size() )
            {
                article = InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx);
            }
            else
            {
                article = new InoFeedArticle();
            }
        }

        @Override
        protected Bitmap doInBackground(String... params)
        {
            try
            {
                // An empty image URL selects the bundled feed drawable. Otherwise the image is
                // downloaded over HTTP and decoded. Any exception returns null, and decodeStream
                // itself returns null for undecodable data; either way showNotification later
                // falls back to the feed drawable.
                if (article.hrefImageUrl.isEmpty() )
                {

                    return BitmapFactory.decodeResource(getResources(),R.drawable.ic_action_feed);

                }
                else
                {
                    URL url = new URL(article.hrefImageUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    return BitmapFactory.decodeStream(input);
                }
            }
            catch (Exception e)
            {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            super.onPostExecute(result);
            try
            {
                // A destroyed service skips the update, so artImage keeps its previous value.
                if( instance != null )
                {
                    // Static, so the image stays in place until a later fetch replaces it.
                    artImage = result;
                    ArticlePlayService.this.showNotification();
                }
            }
            catch (Exception e) { }
        }
    }

    /**
     * Handles media-button intents delivered to the service, for example when MediaButtonReceiver
     * forwards them. The notification's pending intents carry the matching key codes, so tapping
     * Next arrives as a KEYCODE_MEDIA_NEXT down event and publishes 10005. The mapping is the same
     * as in onMediaButtonEvent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            if (intent != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && intent.hasExtra(Intent.EXTRA_KEY_EVENT))
            {
                KeyEvent ke      = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                int      action  = ke.getAction();
                int      btnCode = ke.getKeyCode();

                int action_id = 0;

                if ( action == KeyEvent.ACTION_DOWN )
                {
                    switch ( btnCode )
                    {
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                        {
                            action_id = PLAYBACK_ACTION_NEXT;
                            break;
                        }
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        {
                            action_id = PLAYBACK_ACTION_PREV;
                            break;
                        }
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                        {
                            action_id = PLAYBACK_ACTION_PLAY;
                            break;
                        }
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        {
                            action_id = PLAYBACK_ACTION_PAUSE;
                            break;
                        }
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                        {
                            action_id = PLAYBACK_ACTION_STOP;
                            break;
                        }
                    }
                }
                if( action_id != 0 )
                {
                    setMediaPlaybackState(action_id);
                }
            }
        }
        catch (Exception e) { }


        return super.onStartCommand(intent, flags, startId);
    }



    /**
     * Creates the session, routes its callbacks and media buttons, and publishes its token so
     * browser clients can connect. On API 26+ it also creates the channel and enters the
     * foreground with a blank, minimum-priority notification under MEDIA_NOTIFICATION_ID, which
     * showNotification later replaces.
     */
    private void initMediaSession()
    {
        ComponentName mediaButtonReceiver = new ComponentName(this, MediaButtonReceiver.class);

        mMediaSession = new MediaSessionCompat(getApplicationContext(), "ExoPlayer");

        mMediaSession.setCallback(mMediaSessionCallback);

        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this,MediaButtonReceiver.class);
        // Request code 0 with a broadcast type; it does not collide with the activity
        // PendingIntent in showNotification, which also uses 0, because the types differ.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, InoReaderApp.Pending_Intent_FLAG_MUTABLE);
        mMediaSession.setMediaButtonReceiver(mediaPendingIntent);

        setSessionToken(mMediaSession.getSessionToken());

        // Start a Foreground Service for Android Oreo or above.
        if (Build.VERSION.SDK_INT >= 26)
        {
            // NotificationChannel exists only from API 26, and the channel must exist before
            // anything is posted on it, so it is created here first.
            createChannel();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("")
                    .setContentText("")
                    .setPriority(NotificationCompat.PRIORITY_MIN);

            Notification notification = builder.build();


            try
            {
                // A failure to enter the foreground is swallowed, leaving the service running in
                // the background.
                startForeground(MEDIA_NOTIFICATION_ID, notification);
            }
            catch (Exception e) { }
        }
    }

    /**
     * Records the state and publishes it together with the allowed actions and current position.
     * Seek is always allowed; on API 29+ previous and next are added only when the dataManager
     * reports index 0 or more. For example, STATE_PLAYING on API 30 with previous index 2 and next
     * index -1 gives SEEK_TO|SKIP_TO_PREVIOUS|PAUSE|PLAY_PAUSE. Below API 29, skip actions never
     * appear.
     */
    private void setMediaPlaybackState(int state)
    {
        mediaState = state;
        long availableActions = PlaybackStateCompat.ACTION_SEEK_TO;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            if( InoReaderApp.dataManager.getPrevArtIdx() >= 0 )
            {
                availableActions = availableActions | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
            }
            if( InoReaderApp.dataManager.getNextArtIdx() >= 0 )
            {
                availableActions = availableActions | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
            }
        }

        PlaybackStateCompat.Builder playBackStateBuilder = new PlaybackStateCompat.Builder();
        if (state == PlaybackStateCompat.STATE_PLAYING)
        {
            playBackStateBuilder.setActions(availableActions | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE );
        }
        else
        {
            playBackStateBuilder.setActions(availableActions | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE );
        }

        long position = 0;

        // The position falls back to 0 when there is no player or when the player's state does not
        // allow reading it.
        if (mMediaPlayer != null)
        {
            try
            {
                position = mMediaPlayer.getCurrentPosition();
            }
            catch (IllegalStateException e) { }
        }

        if( state == PLAYBACK_STATE_FINISHED )
        {
            // An unknown position with speed 0 stops controllers from advancing the position after
            // playback has finished.
            playBackStateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN , 0);
        }
        else
        {
            playBackStateBuilder.setState(state, position, 1);
        }

        // Set the state
        mMediaSession.setPlaybackState(playBackStateBuilder.build());

    }


    /**
     * Gets a formatted time string
     * @param durationMs The time to be formatted, in millis.
     * @return The time as m:ss, or as h:mm:ss from one hour on
     */
    private String formatTime(long durationMs)
    {
        // Integer division truncates partial seconds and minutes. For example, 3725000 ms gives
        // 3725 s, then 62 min and 5 s, then 1 h and 2 min, shown as "1:02:05". An input of 59999
        // ms gives "0:59".
        long seconds = durationMs / 1000;
        long minutes = seconds / 60;
        seconds %= 60;

        if( minutes < 60 )
        {
            return String.format(java.util.Locale.getDefault(), "%d:%02d", minutes, seconds);
        }
        else
        {
            long hours = minutes / 60;
            minutes %= 60;

            return String.format(java.util.Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        }
    }

    /**
     * Publishes the current article as session metadata, then republishes the playback state with
     * a fresh position while playing. The progress loop calls it every second, and the launcher
     * icon is decoded three times on each call.
     */
    private void setMediaSessionMetadata()
    {
        InoFeedArticle article;

        if (InoReaderApp.dataManager.article_idx >= 0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size())
        {
            article = InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx);
        }
        else
        {
            article = new InoFeedArticle();
        }

        // Set the metadata
        MediaMetadataCompat.Builder metaData = new MediaMetadataCompat.Builder();

        //Notification icon in card
        metaData.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        metaData.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        metaData.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));

        // Articles of type "microblog" use their text content as the title; all others use their
        // title.
        metaData.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, article.articleType.equals("microblog") ? article.textContent : article.title);
        metaData.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, article.origin_title);
        // Each article is presented as track 1 of 1.
        metaData.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 1);
        metaData.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 1);
        metaData.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mCurrentDuration);

        mMediaSession.setMetadata(metaData.build());

        long position = 0;

        if (ArticlePlayService.mMediaPlayer != null)
        {
            try
            {
                position = ArticlePlayService.mMediaPlayer.getCurrentPosition();
            }
            catch (IllegalStateException e) { }
        }

        // Only a playing state is refreshed, so paused, stopped and finished states keep the
        // position recorded when they were set.
        if (mMediaSession != null && mediaState == PlaybackStateCompat.STATE_PLAYING)
        {
            try
            {
                PlaybackStateCompat oldState = mMediaSession.getController().getPlaybackState();
                PlaybackStateCompat.Builder playBackStateBuilder = new PlaybackStateCompat.Builder();
                // Copies the previous actions and state so that only the position changes.
                // Exceptions, such as when no state has been published yet, are swallowed.
                playBackStateBuilder.setActions(oldState.getActions());
                playBackStateBuilder.setState(oldState.getState(), position, 1);

                mMediaSession.setPlaybackState(playBackStateBuilder.build());
            }
            catch (Exception e) { }
        }

    }

    /**
     * Periodically updates the session's playback position while playing
     */
    private void startProgressUpdater()
    {
        // Cancels any earlier loop so at most one is ever scheduled. The first run happens right
        // away through post; the loop ends on the first run that finds no player or a player that
        // is not playing.
        stopProgressUpdater();

        mProgressRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if( ArticlePlayService.mMediaPlayer != null && ArticlePlayService.mMediaPlayer.isPlaying() )
                {
                    // Each tick republishes STATE_PLAYING, which also sets mediaState back to
                    // STATE_PLAYING.
                    setMediaPlaybackState( PlaybackStateCompat.STATE_PLAYING);

                    // Repeat this every second.
                    setMediaSessionMetadata();
                    mHandler.postDelayed(this, 1000);
                }
            }
        };
        mHandler.post(mProgressRunnable);
    }

    /**
     * Stops the periodic playback position updates
     */
    private void stopProgressUpdater()
    {
        if (mProgressRunnable != null)
        {
            mHandler.removeCallbacks(mProgressRunnable);
            mProgressRunnable = null;
        }
    }

    /**
     * Rebuilds and posts the media notification for the current article. It returns early once the
     * service has been destroyed, and refreshes the session metadata before building.
     */
    private void showNotification()
    {
        if( instance == null )
        {
            return;
        }
        InoFeedArticle article;

        if (InoReaderApp.dataManager.article_idx >= 0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size())
        {
            article = InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx);
        }
        else
        {
            article = new InoFeedArticle();
        }

        setMediaSessionMetadata();

        String actionStr;
        int icon;
        long playBackState;

        // Toggle action: pause while playing, play otherwise
        if (mediaState == PlaybackStateCompat.STATE_PLAYING)
        {
            actionStr = "Pause";
            icon = R.drawable.media_pause;
            playBackState = PlaybackStateCompat.ACTION_PAUSE;
        }
        else
        {
            actionStr = "Play";
            icon = R.drawable.media_play;
            playBackState = PlaybackStateCompat.ACTION_PLAY;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);

        // The actions are built in a fixed order: optional Previous, the play/pause toggle,
        // optional Next, then Close. This gives between two and four actions.
        if( InoReaderApp.dataManager.getPrevArtIdx() >= 0 )        {

            // Add a little back "button" to the start of the notification
            PendingIntent pendingPrevIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
            builder.addAction(new NotificationCompat.Action(R.drawable.media_previous, "Previous", pendingPrevIntent));
        }

        // Add an action which toggles pause & play
        builder.addAction(new NotificationCompat.Action(icon, actionStr, MediaButtonReceiver.buildMediaButtonPendingIntent(this, playBackState)));

        if( InoReaderApp.dataManager.getNextArtIdx() >= 0 )        {

            // Add a next "button to the end of the notification
            PendingIntent pendingNextIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
            builder.addAction(new NotificationCompat.Action(R.drawable.media_next, "Next", pendingNextIntent));
        }
        // Another action which stops the playback period
        builder.addAction( new NotificationCompat.Action(R.drawable.media_stop, "Close", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP)));

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mMediaSession.getSessionToken())
                .setShowCancelButton(true)
                .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP));

        // The compact view shows up to the first three actions. With both skips present, the order
        // is [Previous, Toggle, Next, Close], so Close appears only in the expanded view; with no
        // Previous and a Next, all three of [Toggle, Next, Close] are shown.
        if( builder.mActions.size() == 1 )
        {
            mediaStyle.setShowActionsInCompactView(0);
        }
        else if( builder.mActions.size() == 2 )
        {
            mediaStyle.setShowActionsInCompactView(0,1);
        }
        else
        {
            mediaStyle.setShowActionsInCompactView(0, 1, 2);
        }

        builder.setStyle( mediaStyle );
        // The accent color is looked up by the current theme index.
        builder.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);


        builder.setSmallIcon(R.drawable.media_app_small_circle);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Keeps the repeated posts, made on every state change and after each image fetch, from
        // alerting more than once.
        builder.setOnlyAlertOnce(true);
        builder.setContentTitle(article.articleType.equals("microblog") ? article.textContent : article.title);
        builder.setContentText(article.origin_title);

        if( artImage != null )
        {
            builder.setLargeIcon(artImage);
        }
        else
        {
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_action_feed));
        }

        // Swiping the notification away sends an ACTION_STOP key event, which reaches the same
        // button handling as the Close action.
        builder.setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP));

        // Display the notification
        NotificationManager notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
        if( notificationManager != null )
        {
            // Reopens the app's launcher activity. Clearing the package and adding the reset flag
            // bring an existing task forward instead of stacking a new one.
            Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName())
                    .setPackage(null)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            PendingIntent contentPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, InoReaderApp.Pending_Intent_FLAG_MUTABLE);
            builder.setContentIntent(contentPendingIntent);

            notificationManager.notify(MEDIA_NOTIFICATION_ID, builder.build());
        }
    }

    private void createChannel()
    {
        NotificationManager mNotificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The user-visible name of the channel.
        CharSequence name = "Media playback";
        // The user-visible description of the channel.
        String description = "Media playback controls";

        // Low importance posts without sound. Badges are turned off and the notification stays
        // visible on the lock screen.
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

        //Configure the notification channel
        mChannel.setDescription(description);

        // disable badges for this channel
        mChannel.setShowBadge(false);

        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // Creating a channel with an existing id is accepted; the system keeps the importance set
        // when the channel was first created.
        mNotificationManager.createNotificationChannel(mChannel);
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName,
                                 int clientUid,
                                 Bundle rootHints)
    {
        // Only the app's own package receives a root. For any other caller the null return refuses
        // the connection.
        if (TextUtils.equals(clientPackageName, getPackageName()))
        {
            return new BrowserRoot(getString(R.string.app_name), null);
        }

        return null;

    }

    @Override
    public void onLoadChildren(String parentMediaId, Result<List<MediaBrowserCompat.MediaItem>> result)
    {
        // No browsable items are offered; every subscription receives a null result.
        result.sendResult(null);
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {

        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
            {

                Log.i("======","AUDIOFOCUS_GAIN");
                // Resume playback if paused.
                if( mMediaPlayer != null )
                {
                    try
                    {
                        if ( !mMediaPlayer.isPlaying() )
                        {
                            mMediaPlayer.start();

                            // Publishes PLAYBACK_ACTION_PLAY (10002) rather than STATE_PLAYING.
                            // This path neither starts the progress loop nor rebuilds the
                            // notification.
                            setMediaPlaybackState(PLAYBACK_ACTION_PLAY);
                        }
                        mMediaPlayer.setVolume(1.0f,1.0f);
                    }
                    catch (Exception e)
                    { }
                }
                break;
            }

            // Lost focus for an unbounded amount of time: pause playback
            case AudioManager.AUDIOFOCUS_LOSS:
            {

                Log.i("======","AUDIOFOCUS_LOSS");

                if( mMediaPlayer.isPlaying() )
                {
                    mMediaPlayer.pause();

                    // Also publishes a custom code, and leaves the notification and progress loop
                    // as they were.
                    setMediaPlaybackState(PLAYBACK_ACTION_PAUSE);
                }
                break;
            }

            // Lost focus for a short time, and likely to resume back. So pause the playback and then resume
            // when we receive the gain of focus.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            {
                Log.i("======","AUDIOFOCUS_LOSS_TRANSIENT");

                // Pauses without the isPlaying check that the permanent-loss case uses.
                mMediaPlayer.pause();
                setMediaPlaybackState(PLAYBACK_ACTION_PAUSE);
                break;

            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            {
                Log.i("======","AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");

                //lower the volume while ducking.
                if( mMediaPlayer != null )
                {
                    // The reduced volume stays until an AUDIOFOCUS_GAIN sets it back to 1.0.
                    mMediaPlayer.setVolume(0.3f, 0.3f);
                }
                break;
            }
        }

    }

    /**
     * Every call sends a new request for permanent focus on the music stream, with this service as
     * the listener. It returns true only when the request is granted. onPlay, onStop and
     * onPrepared all call it.
     */
    private boolean successfullyRetrievedAudioFocus()
    {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {

        // Releases the shared player but leaves the field pointing at it. The next load then fails
        // on reset with IllegalStateException and rebuilds the player through initMediaPlayer.
        if (ArticlePlayService.mMediaPlayer != null)
        {
            ArticlePlayService.mMediaPlayer.release();
        }

    }
}
