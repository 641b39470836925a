/*
 * Wraps android.media.MediaPlayer as a UnifiedPlayer that draws into a SurfaceView it inflates and
 * attaches to a player group or to the activity content view. Play requests go from play and
 * initPlay to setDataSource, which rewrites the URL or routes it through the RTSP, FCC or minimal
 * FCC client. schedulePlayUrl and playScheduled then set the source and call prepareAsync, and the
 * prepared and seek-complete listeners start playback. An internal bit-flag state follows the
 * MediaPlayer lifecycle and gates player calls, and setState maps it to PlayerState values for the
 * listener. A single-thread scheduler polls position to report progress and detect ends and
 * stalls, while plays and resets are debounced through timestamps and delayed posts on a
 * main-looper handler.
 */
package com.galrezo.nativeplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SubtitleData;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galrezo.rtspclient.RtspClient;
import com.galrezo.rtspclient.TimeMeasure;
import com.galrezo.unifiedplayer.PlayerState;
import com.galrezo.unifiedplayer.PlayerViewGroup;
import com.galrezo.unifiedplayer.SubtitleView;
import com.galrezo.unifiedplayer.UnifiedPlayer;
import com.galrezo.unifiedplayer.VodAsset;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Most view work is moved onto the UI thread with runOnUiThread, delayed resets and plays run on
 * the main looper through mHandler, and position polling runs on the scheduler thread, so the same
 * fields are touched from several threads. mContext must be an Activity, since every UI hop casts
 * it to one.
 */
public class NativePlayer extends UnifiedPlayer {
    private static final String TAG = "[UniqTV-nativePlayer]";
    /**
     * Null until initPlayerListeners builds it and again after release; most methods test mState
     * rather than this field before calling into it.
     */
    public MediaPlayer mMediaPlayer = null;

    public RtspClient mRtspClient;
    private FccClient mFccClient;
    private FccMinimalClient mFccMinimalClient;
    private String proxy;

    private boolean mMuted = false;
    /**
     * Keeps the last requested level in the range 0 to 1 even while muted, so unmuting restores
     * it.
     */
    private float mVolume = 1.0f;

    /**
     * The source handed to MediaPlayer after rewriting; set when setDataSource succeeds in
     * playScheduled, cleared once playback starts in onPrepared, and reloaded by the prepareAsync
     * retry.
     */
    private String mUrlPath;
    private boolean mAutoPlay = true;
    /**
     * Read only when createPlayer schedules the polling task, so a new value changes the poll rate
     * only the next time createPlayer runs.
     */
    private int mNotifyInterval = 1000;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private ViewGroup mFrameLayout;
    private ViewGroup mQtLayout;
    private FrameLayout mPlayerFrameLayout;
    private SubtitleView mSubView;

    /**
     * Milliseconds to start from once the source is prepared; a non-zero value means a seek is
     * pending, which suppresses position polling, and prepareAsync passes it to the RTSP client.
     */
    private int mSeekPosition = 0;
    /**
     * True only while MediaPlayer.release runs; onPrepared consumes it to skip auto-start.
     */
    private boolean mCancel = false;
    /**
     * Counts prepareAsync recoveries; capped at three and set back to zero after a successful
     * onPrepared.
     */
    private int mRetryPrepareAsync = 0;
    private PlayerViewGroup mPlayerGroup = null;
    private ScheduledExecutorService schedService;
    private String mVmxChipId = "";
    private long mLastPlayTime = 0;
    /**
     * When not -1, getCurrentPosition reports this value instead of asking RTSP or MediaPlayer;
     * pause and playScheduled set it back to -1.
     */
    private int mFakePausePosition = -1;

    /**
     * schedulePlayUrl uses one fifth of this, 100 ms at the default, as the quiet period after the
     * last play request or stop.
     */
    private long mMinPlayDelay = 500;
    /**
     * The URL given to the latest play(path), before any rewriting; pause logs it and rtspSeekTo
     * inspects it.
     */
    private String mUrlToPlay = "";
    /**
     * Wall-clock stamps that debounce play and reset: request times mark when a call came in,
     * issued times mark when MediaPlayer.setDataSource or MediaPlayer.reset actually ran, and
     * reset and playScheduled compare them to see whether a reset has followed the last play.
     */
    private long mLastPlayRequestTime = 0;
    private long mLastResetRequestTime = 0;
    private long mLastResetIssuedTime = 0;
    private long mLastPlayIssuedTime = 0;
    private long mLastStopTime = 0;
    /**
     * The URL waiting for playScheduled; each newer schedulePlayUrl call replaces it, and it is
     * emptied once taken.
     */
    private String mScheduledPlayUrl = "";

    /**
     * Time of the first poll that saw an unchanged position, or 0 when no stall is being timed;
     * cleared when the position moves or the state becomes Started.
     */
    private long mStreamStallStarted = 0;
    /**
     * Milliseconds an unchanged position is tolerated before the stream is stopped with an error.
     */
    private long mStreamStallDetectTime = 5000;
    /**
     * Last duration logged by getDuration, so repeat values are not logged; -1 makes the next
     * value get logged after a new source is set.
     */
    private int mLastDuration = -1;

    /**
     * The error types for the listener.
     */
    private class UniqError {
        static final int NoError = 1;
        static final int ResourceError = 2;
        static final int NetworkError = 4;
        static final int UnknownError = 8;
    };

    /**
     * The state types.
     */
    private class State {
        static final int Uninitialized = 0x1;
        static final int Idle = 0x2;
        static final int Preparing = 0x4;
        static final int Prepared = 0x8;
        static final int Initialized = 0x10;
        static final int Started = 0x20;
        static final int Stopped = 0x40;
        static final int Paused = 0x80;
        static final int PlaybackCompleted = 0x100;
        static final int Error = 0x200;
    };

    /**
     * Bound to the main looper, so every postDelayed runnable below (FCC flush, scheduled plays,
     * delayed resets) runs on the main thread; messages are only passed to the base class.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage (Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Keeps the MediaPlayer pointed at the current surface: a new or resized surface becomes its
     * display, and if no player exists yet when the surface appears, one is built then.
     */
    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format,
                                   int width, int height) {
            Log.d(TAG, "surfaceChanged - width: " + width + " height: " + height + ", " + mMediaPlayer);
            if (mMediaPlayer != null && surfaceHolder != null) {
                mMediaPlayer.setDisplay(surfaceHolder);
            }
        }

        // May run before or after the runnable in createSurfaceView has built the player;
        // whichever comes first creates it, and the null check in initPlayerListeners keeps the
        // other from making a second one.
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(TAG, "surfaceCreated");
            if (mMediaPlayer == null) {
                initPlayerListeners();
            } else {
                mMediaPlayer.setDisplay(holder);
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d(TAG, "surfaceDestroyed");
        }
    };

    /**
     * Sets nothing up; init must be called before any other method, since nearly all of them use
     * mRtspClient, mContext or the views.
     */
    public NativePlayer() {

    }

    public NativePlayer(long id, Context ctx, PlayerViewGroup group) {
        Log.d(TAG, "NativePlayer with playergroup created: " + id);
        init(id, ctx, group, "");
    }

    public NativePlayer(long id, Context ctx) {
        Log.d(TAG, "NativePlayer created: " + id);
        init(id, ctx, null, "");
    }

    @Override
    public void init(long id, Context ctx, PlayerViewGroup group, String hint) {
        Log.d(TAG, "NativePlayer init");
        mID = id;
        mContext = ctx;
        mPlayerGroup = group;
        mRtspClient = new RtspClient(mContext, "NativePlayer", new RtspClient.RtspListener() {
            public void onErrorReceived(String errorMsg)
            {
                System.out.println("RtspListener: onErrorReceived: " + errorMsg);
                NativePlayer.this.stop();
                NativePlayer.this.setState(State.Error);
                if (NativePlayer.this.playerListener != null) {
                    NativePlayer.this.playerListener.onError(UniqError.ResourceError, "RTSP server closed connection");
                }
            }
        });
        mFccClient = new FccClient(mContext, "NativePlayer");
        mFccMinimalClient = new FccMinimalClient(mContext, "NativePlayer");

        createPlayer();
    }

    /**
     * Scans every track and returns the index of the last one whose type matches, or -1 when none
     * does. For types [video, audio, timed text, timed text] and a timed-text request it returns
     * 3. A null array throws NullPointerException.
     */
    private int findTrackIndexFor(int mediaTrackType, MediaPlayer.TrackInfo[] trackInfo) {
        int index = -1;
        for (int i = 0; i < trackInfo.length; ++i) {
            Log.d(TAG, "Sub track index  " + i + " , track type " + trackInfo[i].getTrackType() + ", " + trackInfo[i].getLanguage()
                + ", descrie " + trackInfo[i].describeContents() +", nesto  " + trackInfo[i].toString());
            if (trackInfo[i].getTrackType() == mediaTrackType) {
                Log.d(TAG, "Found track   " + i + " , track type " + trackInfo[i].getTrackType() + ", " + trackInfo[i].getLanguage());
                index = i;
            }
        }
        return index;
    }

    /**
     * Selects the last timed-text track MediaPlayer reports, leaving the current selection alone
     * when there is none.
     */
    public void selectExternalSubtitleTrack(VodAsset asset) {
        int index = findTrackIndexFor(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, mMediaPlayer.getTrackInfo());
        Log.d(TAG, "Selecting subtitle track index " + index);
        if (index >= 0) {
            Log.d(TAG, " selecting track " + index);
            mMediaPlayer.selectTrack(index);
        } else {
            Log.d(TAG, "No subtitle track to select");
        }
    }

    /**
     * Hands the file to the subtitle view as SubRip; failures are only logged, and false is
     * returned whether or not the source was accepted.
     */
    public boolean setSubtitleByLocalPath(String path, VodAsset asset) {
        Log.d(TAG, "setSubtitleByLocalPath");
        try {
            mSubView.setSubSource(path, "application/x-subrip");
        } catch (Exception e) {
            Log.e(TAG, "Error at adding subtitle " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Starts a new surface-view build and a new single-thread scheduler, so each call, including
     * the prepareAsync retry, adds another scheduler and polling task. The task runs at once and
     * then mNotifyInterval ms after each run ends.
     */
    private void createPlayer() {
        Log.d(TAG, "createPlayer");
        createSurfaceView();
        schedService = Executors.newScheduledThreadPool(1);
        schedService.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                try {
                    // The do/while(false) gives break-based early exits: nothing is polled while
                    // the player is inactive, not Started, or waiting on a seek.
                    do {
                        if (!isActive) {
                            break;
                        }
                        if ((mState & State.Started) == 0) {
                            break;
                        }
                        if (mSeekPosition == 0) {
                            int position = getCurrentPosition();
                            // checkIfStreamEnded must run before mLastPosition is overwritten,
                            // because its stall test compares the fresh position with the previous
                            // poll's value.
                            checkIfStreamEnded();
                            mLastPosition = position;
                            Log.d(TAG, "position: " + position);
                            // Positions of 0 are not reported, so a just-started stream sends no
                            // update until it moves.
                            if (position > 0 && playerListener != null) {
                                playerListener.onPositionUpdate(position);
                            }
                        }
                    } while(false);
                } catch(Exception e) {
                    Log.d(TAG, "Exception at schedule " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }, 0, mNotifyInterval, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs on the scheduler thread at each poll. For an active RTSP session the stream ends when a
     * positive duration is reached: with duration 60000 and position 60000 the player is stopped
     * and reported as PlaybackCompleted. Other sources are checked for stalls instead.
     */
    private void checkIfStreamEnded() {
        int duration = getDuration();
        int position = getCurrentPosition();
        if (mRtspClient.isActive()) {
            if (duration > 0 && position >= duration) {
                Log.d(TAG, "Vod recording has ended position > duration " + position + " > " + duration);
                stop();
                setState(State.PlaybackCompleted);
            }
            return;
        }
        long currentTime = System.currentTimeMillis();
        // Both branches apply the same rule: a stall is an unchanged position across polls while
        // Started. With the default 1000 ms interval and 5000 ms limit, the first repeated reading
        // stores the time, and the first poll more than 5000 ms later stops the player and reports
        // ResourceError.
        if (duration == 0 && position >= 0 && mState == State.Started) {
            if (position == mLastPosition) {
                if (mStreamStallStarted == 0) {
                    Log.d(TAG, "Stream stall detected at position " + position);
                    mStreamStallStarted = currentTime;
                } else if ((currentTime - mStreamStallStarted) > mStreamStallDetectTime) {
                    Log.d(TAG, "Error: stream stall timeout, stalled at " + position);
                    stop();
                    setState(State.Error);
                    if (playerListener != null) {
                        playerListener.onError(UniqError.ResourceError, "Stream stall timeout, stalled at " + position);
                    }
                }
            } else {
                // Any movement restarts the stall timer.
                mStreamStallStarted = 0;
            }
        } else if (position >= 0 && mState == State.Started) {
            if (position == mLastPosition) {
                if (mStreamStallStarted == 0) {
                    Log.d(TAG, "Stream stall detected at position " + position);
                    mStreamStallStarted = currentTime;
                } else if ((currentTime - mStreamStallStarted) > mStreamStallDetectTime) {
                    Log.d(TAG, "Error: stream stall timeout, stalled at " + position);
                    stop();
                    setState(State.Error);
                    if (playerListener != null) {
                        playerListener.onError(UniqError.ResourceError, "Stream stall timeout, stalled at " + position);
                    }
                }
            } else {
                mStreamStallStarted = 0;
            }
        }
    }

    /**
     * Stores the proxy, then builds the surface exactly as the no-argument form does.
     */
    public void createSurfaceView(String proxyUrl) {
        setProxy(proxyUrl);
        createSurfaceView();
    }

    /**
     * The views are built later on the UI thread, so on return mSurfaceView, mSubView and the
     * player may still be null; getVMXChipID runs right away on the calling thread.
     */
    public void createSurfaceView() {
        Log.d(TAG, "createSurfaceView");
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent; the frame found in it is then added to the player group
                // or to the activity's content container.
                FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.nativeplayer_layout, null);

                mPlayerFrameLayout = layout.findViewById(R.id.nativePlayerFrameLayout);
                mSurfaceView = mPlayerFrameLayout.findViewById(R.id.nativePlayerSurfaceView);
                mSurfaceHolder = mSurfaceView.getHolder();
                mSurfaceHolder.addCallback(mSurfaceHolderCallback);
                mSubView = layout.findViewById(R.id.nativePlayerSubtitleView);

                Log.d(TAG, "Nasao sam surface view " + mSurfaceView);
                Log.d(TAG, "Nasao sam sub view " + mSubView);
                Log.d(TAG, "nasao sam layout infater " + layout);
                Log.d(TAG, "nasao sam layout infater player frame  " + mPlayerFrameLayout);
                View view = ((Activity) mContext).getWindow().getDecorView().getRootView();
                mFrameLayout = view.findViewById(android.R.id.content);
                Log.d(TAG, "Dodajem player frame layout u mFrameLayout");
                // The frame is added to mPlayerGroup, or to the content view when init was given
                // no player group.
                (mPlayerGroup != null ? mPlayerGroup : mFrameLayout).addView(mPlayerFrameLayout);
                // Runs only after mSubView has been found, because initPlayerListeners hands the
                // new player to the subtitle view.
                initPlayerListeners();
            }
        });
        getVMXChipID();
    }

    /**
     * Returns the first direct child whose runtime class name is exactly Qt's QtLayout, or null;
     * nested views are not searched.
     */
    private ViewGroup getQtLayout(ViewGroup viewGroup) {
        try {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (child.getClass().getName().equals("org.qtproject.qt.android.QtLayout")) {
                    return (ViewGroup) child;
                }
            }
        } catch (ClassCastException e) {
            Log.e(TAG, "Failed to cast QtLayout: " + e.getMessage());
        }
        return null;
    }

    /**
     * Same direct-child search for QtSurface; a null viewGroup throws NullPointerException.
     */
    private SurfaceView getQtSurface(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child.getClass().getName().equals("org.qtproject.qt.android.QtSurface")) {
                return (SurfaceView) child;
            }
        }
        return null;
    }

    /**
     * Applies the rectangle as margins and size of the surface view inside its FrameLayout, on the
     * UI thread; the guard skips calls made before the frame exists. Negative x or y is clamped to
     * 0.
     */
    public void setPlayerSizeAndPosition(final int x, final int y, final int width, final int height) {
        Log.d(TAG, "setPlayerSizeAndPosition "  + x + ", " + y + ", " + width + ", " + height);
        Log.d(TAG, "preparing to change surface size ");
        if (mPlayerFrameLayout != null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    int new_x = Math.max(0, x);
                    final int new_y = Math.max(0, y);
                    final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSurfaceView.getLayoutParams();
                    Log.d(TAG, "Setting player size: " + new_x + ", " + new_y + ", " + "width " + width + ", height " + height);
                    params.leftMargin = new_x;
                    params.topMargin = new_y;
                    // A width of 1920 is used as given. Any other width equal to the current one
                    // is shrunk by a pixel, so repeated requests alternate: with a current width
                    // of 1280, a request for 1280 sets 1279, and the next request for 1280 sets
                    // 1280 again. Width 1 is never shrunk.
                    if (width == 1920) {
                        params.width = width;
                        params.height = height;
                    } else {
                        if (width > 1 && width == params.width) {
                            params.width = width - 1;
                        } else {
                            params.width = width;
                        }
                        params.height = height;
                    }
                    mSurfaceView.setLayoutParams(params);
                }
            });
        }
    }

    public void sendViewToBack(boolean secondary) {
        Log.d(TAG, "sendViewToBack");
        // Skipped for an inactive player unless secondary is true.
        if (!secondary && !isActive) {
            Log.d(TAG, "sendViewToBack not active");
            return;
        }
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // On Android O and later only repositionSubView runs; on older releases the
                    // surface is removed and re-added at child index 0 with z set to 2, making it
                    // the frame's first child.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        repositionSubView();
                    } else {
                        mPlayerFrameLayout.removeView(mSurfaceView);
                        mSurfaceView.setZ(2);
                        mPlayerFrameLayout.addView(mSurfaceView, 0);
                    }
                } catch(Exception e) {
                    Log.d(TAG, "Error at sendViewToBack " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void setState(int state) {
        Log.d(TAG, "setState " + state);
        if (mState == state) {
            return;
        }
        mState = state;

        // map the internal state to the state reported to the listener
        int extern_state;
        switch (mState) {
            case State.Uninitialized:
                extern_state = PlayerState.NoMedia;
                break;
            case State.Idle:
            case State.Initialized:
                return;
            // Preparing and Prepared are both reported as Loading.
            case State.Preparing:
                extern_state = PlayerState.Loading;
                break;
            // Entering Prepared also pushes the duration to the listener; getDuration now passes
            // its state check.
            case State.Prepared:
                playerListener.onDurationUpdate(getDuration());
                extern_state = PlayerState.Loading;
                break;
            case State.Started:
                extern_state = PlayerState.Playing;
                // Clearing the stall timer on every start keeps a position held during a pause
                // from counting as a stall.
                mStreamStallStarted = 0;
                break;
            case State.Stopped:
                extern_state = PlayerState.Stopped;
                break;
            case State.Paused:
                extern_state = PlayerState.Paused;
                break;
            case State.PlaybackCompleted:
                extern_state = PlayerState.EndOfMedia;
                break;
            case State.Error:
                extern_state = PlayerState.ErrorState;
                break;
            default:
                extern_state = PlayerState.UnknownStatus;
                break;
        }

        if (mInitInProgress) {
            return;
        }

        if (!isActive) {
            return;
        }
        mExternState = extern_state;
        if (playerListener != null) {
            playerListener.onStateChanged(extern_state);
        }
    }

    @Override
    public void setError(int what, String extra) {
        int error = UniqError.UnknownError;
        if (what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED || what == MediaPlayer.MEDIA_ERROR_MALFORMED || what == MediaPlayer.MEDIA_ERROR_IO) {
            error = UniqError.ResourceError;
        } else if (what == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            error = UniqError.NetworkError;
        } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED || what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
            error = UniqError.ResourceError;
        }
        if (error != UniqError.UnknownError) {
            playerListener.onError(error, "");
        }
    }

    @Override
    public void setNotifyInterval(int interval) {
        Log.d(TAG, "notify interval set: " + interval);
        mNotifyInterval = interval;
    }

    @Override
    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    /**
     * Registers an attach listener that sets surface z-ordering once the view is in a window,
     * chosen by name. "playerSurface" keeps the video surface as a media overlay beneath the
     * window and brings any QtSurface child of mQtLayout forward; "qtSurface" puts that surface on
     * top; other names only log.
     */
    private void setWindowAttachListeners(final String name, View view, final float zPos) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {
                Log.d(TAG, "onViewAttachedToWindow on View " + name + ": " + v);
                switch (name) {
                    case "playerSurface":
                        Log.d(TAG, "onViewAttachedToWindow set player surface zOrderOnTop false");
                        SurfaceView playerSurface = (SurfaceView) v;
                        playerSurface.setZOrderMediaOverlay(true);
                        playerSurface.setZOrderOnTop(false);
                        playerSurface.setZ(2);
                        repositionSubView();
                        SurfaceView qtSurface = getQtSurface(mQtLayout);
                        if (qtSurface != null) {
                            Log.d(TAG, "Bring qt surface to front");
                            qtSurface.bringToFront();
                        }
                        break;
                    case "qtSurface":
                        Log.d(TAG, "onViewAttachedToWindow set qt Surface setZOrderOnTop true");
                        SurfaceView qtSurfaceView = (SurfaceView) v;
                        qtSurfaceView.setZOrderOnTop(true);
                        qtSurfaceView.setZOrderMediaOverlay(true);
                        break;
                }
            }

            public void onViewDetachedFromWindow(View v) {
                Log.d(TAG, "onViewDetachedToWindow on View " + name + ": " + v);
            }
        });
    }

    /**
     * Builds the MediaPlayer only while none exists, so its several callers never create two. The
     * new player starts in Idle and gets every listener and the music stream type before any
     * source is set. It is then given to the subtitle view and receives the stored volume, or 0
     * when muted; Idle passes the state check in setVolumeHelper, so this takes effect.
     */
    private void initPlayerListeners() {
        Log.d(TAG, "initPlayerListeners");
        if (mMediaPlayer == null) {

            mMediaPlayer = new MediaPlayer();
            setState(State.Idle);
            mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayerBufferingListener());
            mMediaPlayer.setOnCompletionListener(new MediaPlayerCompletionListener());
            mMediaPlayer.setOnInfoListener(new MediaPlayerInfoListener());
            mMediaPlayer.setOnSeekCompleteListener(new MediaPlayerSeekCompleteListener());
            mMediaPlayer.setOnErrorListener(new MediaPlayerErrorListener());
            mMediaPlayer.setOnPreparedListener(new MediaPlayerPreparedListener());
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        Log.d(TAG, "Video size changed " + width + ", " + height);
                }
            });
            // setOnSubtitleDataListener exists only from Android P, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mMediaPlayer.setOnSubtitleDataListener(new MediaPlayer.OnSubtitleDataListener() {
                    @Override
                    public void onSubtitleData(MediaPlayer mp, SubtitleData data) {
                        Log.d(TAG, "Received subtitle data " + data.getData().toString());
                    }
                });
            }
            mSubView.setPlayer(mMediaPlayer);
            setVolumeHelper(mMuted?0:mVolume);
        }
    }

    @Override
    public void play() {
        Log.d(TAG, "play");
        mSeekPosition = 0;
        if (mRtspClient.isActive()) {
            mRtspClient.resume();
        }
        start();
    }

    /**
     * Begins loading a new source at pos milliseconds; inactive players ignore it. The stop is
     * skipped when already Stopped, as right after play(path). External subtitles are cleared
     * before setDataSource, and mSeekPosition is later read by prepareAsync and onPrepared.
     */
    public void initPlay(final String path, int pos) {
        Log.d(TAG, "initPlay " + path);
        if (!isActive) {
            Log.d(TAG, "Player deactivated, skipping");
            return;
        }
        mSeekPosition = pos;
        if (mState != State.Stopped) {
            stop();
        }
        resetSubView();
        mLastUrl = path;
        Log.d(TAG, "setting last play url to  " + path);
        setDataSource(path);
        Log.d(TAG, "playDelayed end " + path);
    }

    /**
     * Like initPlay at position 0, except that it stops only when MediaPlayer reports it is
     * playing, so a paused or preparing source is not stopped first.
     */
    public void playDelayed(final String path) {
        Log.d(TAG, "playDelayed " + path);
        if (!isActive) {
            Log.d(TAG, "Player deactivated, skipping");
            return;
        }
        mSeekPosition = 0;
        if (isPlaying()) {
            stop();
        }
        resetSubView();
        mLastUrl = path;
        Log.d(TAG, "setting last play url to  " + path);
        setDataSource(path);
        Log.d(TAG, "playDelayed end " + path);
    }

    /**
     * Detaches and re-attaches the surface on the UI thread with media-overlay z-ordering and z of
     * 2; it comes back as the frame's last child.
     */
    public void repositionPlayerSurface() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "Reposition player surface ");
                mPlayerFrameLayout.removeView(mSurfaceView);
                mSurfaceView.setZOrderMediaOverlay(true);
                mSurfaceView.setZOrderOnTop(false);
                mSurfaceView.setZ(2);
                repositionSubView();
                mPlayerFrameLayout.addView(mSurfaceView);
                Log.d(TAG, "Ended Reposition player surface ");
            }
        });
    }

    @Override
    public void play(String path) {
        Log.d(TAG, "play url: " + path);
        if (!isActive) {
            Log.d(TAG, "play: player is not active, return");
            return;
        }
        stop();
        mExternalAssets.clear();
        final long schedTime = System.currentTimeMillis();
        mUrlToPlay = path;
        initPlay(path, 0);
        mLastPlayTime = schedTime;
    }

    @Override
    public void play(String path, String proxy) {
        setProxy(proxy);
        play(path);
    }

    @Override
    public void setProxy(String proxy) {
        Log.d(TAG, "setProxy: " + proxy);
        this.proxy = proxy;
    }

    @Override
    public void play(String path, int msec) {
        Log.d(TAG, "play url position " + msec);
        mSeekPosition = msec;
        initPlay(path, msec);
    }

    /**
     * Only the states in which MediaPlayer.start is legal are allowed; elsewhere the call is
     * ignored. If MediaPlayer.start throws, the state is left unchanged.
     */
    public void start() {
        Log.d(TAG, "start");
        if ((mState & (State.Prepared | State.Started | State.Paused | State.PlaybackCompleted)) == 0) {
            return;
        }
        try {
            Log.d(TAG, "Start play");
            mMediaPlayer.start();
            setState(State.Started);
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void pause() {
        Log.d(TAG, "pause");
        if ((mState & (State.Started | State.Paused | State.PlaybackCompleted)) == 0) {
            return;
        }
        Log.d(TAG, "Pause - movin forward at state " + mState);
        try {
            if (mLastUrl.contains("rtsp:")) {
                if (Build.MODEL.equals("A131")) {
                    mRtspClient.pause();
                }
            }
            Log.d(TAG, "Real pause 2 url: " + mUrlToPlay);
            mFakePausePosition = -1;
            mMediaPlayer.pause();
            setState(State.Paused);
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void activate() {
        Log.d(TAG, "activate");
        super.activate();
        mLastPlayTime = System.currentTimeMillis();
        show();
    }

    @Override
    public void deactivate()
    {
        Log.d(TAG, "deactivate");
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                mPlayerFrameLayout.setVisibility(View.INVISIBLE);
                mSurfaceView.setVisibility(View.INVISIBLE);
                isActive = false;
                mRtspClient.deactivate();
                mFccClient.deactivate();
                stop();
            }
        });
    }

    @Override
    public void show() {
        Log.d(TAG, "show");
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                mPlayerFrameLayout.setVisibility(View.VISIBLE);
                mSurfaceView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void hide() {
        Log.d(TAG, "hide()");
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                mPlayerFrameLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop");
        try {
            if (mRtspClient.isActive()) {
                Log.d(TAG, "stop rtsp deactivate");
                mRtspClient.deactivate();
                Log.d(TAG, "stop rtsp deactivate end");
            } else if (mFccClient.isActive()) {
                mFccClient.deactivate();
            }
            reset();
            mLastStopTime = System.currentTimeMillis();
            setState(State.Stopped);
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * For URLs containing dclr: or vstb: no seek is sent and playback just starts where it is.
     * Otherwise MediaPlayer pauses (and, on one device model, the RTSP session too), the RTSP
     * client seeks, and a status of 0 stops the player while any other status resumes it with
     * play().
     */
    public void rtspSeekTo(int msec) {
        if (mUrlToPlay.contains("dclr:") || mUrlToPlay.contains("vstb:")) {
            Log.d(TAG, "In rtspSeekTo state: " + mState);
            start();
            mSeekPosition = 0;
        } else {
            if (mLastUrl.contains("rtsp:")) {
                if (Build.MODEL.equals("A131")) {
                    mRtspClient.pause();
                }
            }
            Log.d(TAG, "Real pause 3");
            mMediaPlayer.pause();
            int status = mRtspClient.seekTo(msec);
            mSeekPosition = 0;
            if (status == 0) {
                stop();
            } else {
                play();
            }
        }
    }

    @Override
    public void seekTo(int msec) {
        Log.d(TAG, "seekTo " + msec + " play url " + mUrlToPlay + " mlast url " + mLastUrl);
        if (mLastUrl.contains("rtsp:")) {
            Log.d(TAG, "Doing seek with rtsp " + mLastUrl + " msec " + msec);
            play(mLastUrl, msec);
        } else {
            seekToOnPrepared(msec);
        }
    }

    /**
     * An active RTSP session seeks through rtspSeekTo. Otherwise MediaPlayer.seekTo runs only in
     * Prepared, Started, Paused or PlaybackCompleted and mSeekPosition is cleared at once; the
     * seek-complete listener then restarts playback when auto-play is on.
     */
    private void seekToOnPrepared(int msec) {
        Log.d(TAG, "seekToOnPrepared: " + msec);
        Log.d(TAG, "seekToOnprepared " + msec + " rsp active " + mRtspClient.isActive());
        if (mRtspClient.isActive()) {
            rtspSeekTo(msec);
        } else {
            if ((mState & (State.Prepared | State.Started | State.Paused | State.PlaybackCompleted)) == 0) {
                return;
            }
            try {
                mMediaPlayer.seekTo(msec);
                mSeekPosition = 0;
            } catch (Exception e) {
                Log.d(TAG, "Exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false in Uninitialized, Preparing and Error without calling MediaPlayer, and also
     * when the player is null or the call throws.
     */
    public boolean isPlaying() {
        Log.d(TAG, "isPlaying");
        if ((mState & (State.Idle | State.Initialized | State.Stopped | State.Prepared | State.Started
                | State.Paused | State.PlaybackCompleted)) == 0) {
            return false;
        }
        boolean result = false;
        try {
            if (mMediaPlayer != null) {
                result = mMediaPlayer.isPlaying();
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    public boolean isPaused() {
        Log.d(TAG, "isPaused");
        return (mState & State.Paused) != 0;
    }

    public boolean isStopped() {
        Log.d(TAG, "isPaused");
        return (mState & State.Stopped) != 0;
    }

    /**
     * Runs only from Initialized or Stopped. After MediaPlayer starts preparing, an active FCC
     * client is flushed 50 ms later on the main thread, and an active RTSP session is told to play
     * from mSeekPosition.
     */
    public void prepareAsync() {
        Log.d(TAG, "prepareAsync");
        if ((mState & (State.Initialized | State.Stopped)) == 0) {
            return;
        }
        try {
            mMediaPlayer.prepareAsync();
            setState(State.Preparing);
            if (mFccClient.isActive()) {
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        Log.d(TAG, "Flushing at prepare async");
                        mFccClient.flush();
                    }
                }, 50);
            }
            if (mRtspClient.isActive()) {
                mRtspClient.play(mSeekPosition);
            }
        } catch (IllegalStateException e) {
            setState(State.Stopped);
            Log.d(TAG, "IllegalStateException: " + e.getMessage());
            e.printStackTrace();
            try {
                // An IllegalStateException without a message triggers up to three rebuilds: the
                // player is released, a new MediaPlayer is made, createPlayer adds a new surface
                // view and scheduler, and initPlay reloads mUrlPath at the same position. The
                // count returns to zero only after a successful onPrepared.
                if (e.getMessage() == null & mRetryPrepareAsync < 3) {
                    Log.d(TAG, "Retrying async " + mRetryPrepareAsync);
                    release();
                    initPlayerListeners();
                    createPlayer();
                    ++mRetryPrepareAsync;
                    initPlay(mUrlPath, mSeekPosition);
                }
            } catch (Exception er) {
                Log.d(TAG, "Exception: " + er.getMessage());
                er.printStackTrace();
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void setDataSource(String path) {
        Log.d(TAG, "setDataSource: " + path);
        // After release() the state is Uninitialized, and the surface, player and polling are
        // rebuilt. That rebuild may be posted to the UI thread and finish after this call returns.
        if (mMediaPlayer == null || ((mState & State.Uninitialized) != 0)) {
            Log.d(TAG, "Player is not initialized, creating player...");
            createPlayer();
        }

        String newPath = path;
        if (path.contains("dudpu://")) {
            newPath = path.replace("dudpu://", "dclr:udp://");
        } else if (path.contains("dudpr://")) {
            newPath = path.replace("dudpr://", "dclr:rtp://");
        } else if (path.contains("rtsp://")) {
            newPath = mRtspClient.setUrl(newPath);
            Log.d(TAG, "RTSP modified data source: " + newPath);
        } else if (path.contains("rtp://")) {
            newPath = mFccClient.setUrl(path);
            Log.d(TAG, "FCC modified data source: " + newPath);
        } else if (path.contains("/udp/") && (path.contains("http://") || path.contains("https://"))) {
            Log.d(TAG, "Starting fcc minimal client");
            mFccMinimalClient.init();
            newPath = mFccMinimalClient.getUrl(path);
        } else {
            if (mFccClient.isActive())
                mFccClient.deactivate();
        }
        schedulePlayUrl(newPath);
    }

    /**
     * Debounces plays: the delay is 100 ms minus the time since the more recent of the last play
     * request and the last stop, never below 0. A stop 30 ms ago and a request 2 s ago give 70 ms;
     * if both were over 100 ms ago the delay is 0. The play is posted to the main thread together
     * with its request time, so a newer request voids the older one in playScheduled.
     */
    private void schedulePlayUrl(final String newPath) {
        Log.d(TAG, "schedulePlay " + newPath);
        mScheduledPlayUrl = newPath;
        final long now  = System.currentTimeMillis();
        final long sinceLastRequest = now - mLastPlayRequestTime;
        final long sinceLastStop = now - mLastStopTime;
        long playDelay = mMinPlayDelay/5 - Math.min(sinceLastRequest, sinceLastStop);
        if (playDelay < 0) {
            playDelay = 0;
        }

        // Updated only after the delay is computed; otherwise sinceLastRequest would always be 0.
        mLastPlayRequestTime = now;
        if (playDelay > mMinPlayDelay) {
            Log.d(TAG, "Immediate playScheduled " + newPath);
            playScheduled(mScheduledPlayUrl, now);
        } else {
            Log.d(TAG, "Delayed playScheduled " + newPath + " for " + playDelay);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playScheduled(newPath, now);
                }
            }, playDelay);
        }
    }

    /**
     * The latch is never counted down, so await simply blocks the calling thread for msec
     * milliseconds; an interrupt ends the wait early and is only logged. Called from
     * playScheduled, it blocks the main thread.
     */
    private void latchWait(int msec) {
        Log.d(TAG, "latchWait " + msec);
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            latch.await(msec, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.d(TAG, "Error: latch timeout " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * A scheduled play goes ahead only if the player is active, the URL is the very object last
     * stored in mScheduledPlayUrl (compared by reference), that URL is not empty, and no later
     * request has replaced requestTime. Emptying mScheduledPlayUrl keeps the same request from
     * running twice.
     */
    private void playScheduled(final String newPath, final long requestTime) {
        if (!isActive) {
            return;
        }
        if (newPath != mScheduledPlayUrl) {
            return;
        }
        if (mScheduledPlayUrl.equals("")) {
            return;
        }
        if (mLastPlayRequestTime != requestTime) {
            return;
        }

        Log.d(TAG, "playScheduled start " + newPath);
        mScheduledPlayUrl = "";

        try {
            Log.d(TAG, "Reset play issued check reset " + mLastResetIssuedTime + " <  play " + mLastPlayIssuedTime + ", " + (mLastResetIssuedTime - mLastPlayIssuedTime));
            Log.d(TAG, "Doing another reset as reset " + mLastResetIssuedTime + " <  play " + mLastPlayIssuedTime);
            // A play issued after the latest reset means MediaPlayer still holds that source, so
            // it is reset synchronously after a 100 ms wait, since setDataSource is only accepted
            // in Idle.
            if (mLastResetIssuedTime < mLastPlayIssuedTime) {
                Log.d(TAG, "Doing another reset as reset " + mLastResetIssuedTime + " <  play " + mLastPlayIssuedTime);
                latchWait(100);
                realReset();
            }
            mLastPlayIssuedTime = System.currentTimeMillis();
            Log.d(TAG, "Last play issued " + mLastPlayIssuedTime);
            mMediaPlayer.setDataSource(newPath);

            mFakePausePosition = -1;
            mLastDuration = -1;
            // Initialized is set only when setDataSource returned normally, which is what the
            // finally block checks.
            setState(State.Initialized);
            mUrlPath = newPath;
        }  catch (IOException e) {
            Log.d(TAG, "IOException: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "IllegalArgumentException: " + e.getMessage());
        } catch (SecurityException e) {
            Log.d(TAG, "SecurityException: " + e.getMessage());
        } catch (IllegalStateException e) {
            Log.d(TAG, "IllegalStateException: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.d(TAG, "NullPointerException: " + e.getMessage());
        } finally {
            // When the state is not Initialized, the player reports Error, passes -1004
            // (MediaPlayer.MEDIA_ERROR_IO), which setError turns into ResourceError, and stops.
            if ((mState & State.Initialized) != 0) {
                prepareAsync();
            } else {
                setState(State.Error);
                setError(-1004, "MEDIA_ERROR_UNKNOWN");
                stop();
            }
        }
    }

    @Override
    public int getCurrentPosition() {
        if (mFakePausePosition != -1) {
            return mFakePausePosition;
        }
        if (mRtspClient.isActive()) {
            return mRtspClient.getCurrentPosition();
        }
        if ((mState & (State.Idle | State.Initialized | State.Stopped | State.Prepared | State.Started
                | State.Paused | State.PlaybackCompleted)) == 0) {
            return 0;
        }
        int result = 0;
        try {
            result = mMediaPlayer.getCurrentPosition();
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * An active RTSP session reports the client's duration. MediaPlayer is asked only in Prepared,
     * Started, Paused, Stopped or PlaybackCompleted; otherwise, or on an exception, 0 is returned.
     */
    public int getDuration() {
        if (mRtspClient.isActive()) {
            return mRtspClient.getDuration();
        }
        if ((mState & (State.Started | State.Paused | State.Stopped | State.Prepared | State.PlaybackCompleted)) == 0) {
            return 0;
        }
        int result = 0;
        try {
            result = mMediaPlayer.getDuration();
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
        if (mLastDuration != result) {
            Log.d(TAG, "getDuration: " + result);
            mLastDuration = result;
        }
        return result;
    }

    @Override
    public void setSizeAndPosition(int x, int y, int w, int h) {

    }

    @Override
    public void setForceBitrateQuality(String quality) {

    }

    @Override
    public void setMaxVideoBitrate(int bitrate) {

    }

    @Override
    public void setResizeMode(boolean box) {

    }

    @Override
    public void setCleanFrameMode(int mode) {

    }

    @Override
    public void setCurrentPosition() {

    }

    @Override
    public void setRendererIndex() {

    }

    @Override
    public void setBroadpeakSessionEnabled(boolean val) {

    }

    @Override
    public void pause(int position) {

    }

    /**
     * Out-of-range values are clamped, so 1.7 becomes 1.0 and -0.2 becomes 0.0. The level is
     * always stored but reaches MediaPlayer only while unmuted.
     */
    @Override
    public void setVolume(float volume) {
        Log.d(TAG, "setVolume: " + volume);
        if (volume < 0) volume = 0.0f;
        if (volume > 1) volume = 1.0f;
        mVolume = volume;
        if (!mMuted) {
            setVolumeHelper(volume);
        }
    }

    /**
     * Both channels get the same level. In Uninitialized, Preparing or Error nothing is applied
     * and nothing is retried later; a new player picks up the stored level in initPlayerListeners.
     */
    private void setVolumeHelper(float volume) {
        Log.d(TAG, "setVolumeHelper: " + volume);
        if ((mState & (State.Idle | State.Initialized | State.Stopped | State.Prepared
                | State.Started | State.Paused | State.PlaybackCompleted)) == 0) {
            return;
        }
        try {
            mMediaPlayer.setVolume(volume, volume);
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public float getVolume() {
        return mVolume;
    }

    /**
     * Unmuting restores the stored level rather than full volume.
     */
    @Override
    public void mute(boolean mute) {
        Log.d(TAG, "setMute: " + mute);
        mMuted = mute;
        setVolumeHelper(mute?0:mVolume);
    }

    @Override
    public boolean isMuted() {
        return mMuted;
    }

    /**
     * Coalesces reset requests. Nothing happens without a player or when a reset has already run
     * since the last play. Otherwise the request time is recorded, and MediaPlayer is reset 50 ms
     * later on the main thread, but only if no newer reset request and no newer play came in
     * meanwhile; two stops 20 ms apart therefore produce one reset, from the second.
     */
    public void reset() {
        Log.d(TAG, "reset");
        if (mMediaPlayer == null) {
            return;
        }
        final long now = System.currentTimeMillis();
        if (mLastResetIssuedTime > mLastPlayIssuedTime) {
            Log.d(TAG, "No need for another reset, as no play isseued in meantime reset request " + mLastResetIssuedTime + " >  play " + mLastPlayIssuedTime);
            return;
        }
        mLastResetRequestTime = now;
        if (now - mLastPlayIssuedTime > 50 * 1000 && 0 > 50 * 1000) {
            Log.d(TAG, "Immediate reset request");
            realReset();
        } else {

            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (mLastResetRequestTime != now) {
                        Log.d(TAG, "Not doing reset as  mLastResetRequestTime  (" + mLastResetRequestTime + ") != now (" + now + ")");
                        return;
                    }
                    if (mLastResetRequestTime < mLastPlayIssuedTime) {
                        Log.d(TAG, "ERROR: Not doing reset as new play issued in mean time (SHOULD NEVER HAPPEN) " + mLastResetRequestTime + ", " + mLastPlayIssuedTime);
                        return;
                    }
                    realReset();
                }
            }, 50);
        }
    }

    /**
     * Skips only Uninitialized, the state left after release when no player exists. The reset is
     * timed for the log, and mLastResetIssuedTime lets reset and playScheduled tell whether a
     * reset followed the last play.
     */
    private void realReset() {
        if ((mState & (State.Idle | State.Preparing | State.Initialized | State.Stopped | State.Prepared | State.Started |
                State.Paused | State.PlaybackCompleted | State.Error)) == 0) {
            Log.d(TAG, "Not doing reset, as in state " + mState);
            return;
        }
        Log.d(TAG, "realReset state " + mState);
        TimeMeasure measure = new TimeMeasure();
        measure.start();
        mMediaPlayer.reset();
        measure.end("realReset duration");
        mLastResetIssuedTime = System.currentTimeMillis();
        setState(State.Idle);
    }

    /**
     * mCancel is raised around MediaPlayer.release so that a prepared callback arriving then does
     * not start playback. The polling scheduler is shut down and the frame is removed from its
     * parent on the UI thread. The state becomes Uninitialized even without a player, which makes
     * the next setDataSource rebuild the surface, player and polling.
     */
    public void release() {
        Log.d(TAG, "release");
        try {
            if (mMediaPlayer != null) {
                mCancel = true;
                mMediaPlayer.release();
                mMediaPlayer = null;
                mCancel = false;
                mSurfaceView = null;
                schedService.shutdownNow();
                final View frame = mPlayerFrameLayout;
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        ((ViewGroup) frame.getParent()).removeView(frame);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        setState(State.Uninitialized);
    }

    /**
     * Does nothing when mKeepFrameOnClear is 1. Otherwise the holder's format is switched to
     * transparent and back to opaque on the UI thread, reconfiguring the surface so its current
     * contents are dropped.
     */
    public void clearFrame(){
        Log.d(TAG, "clearFrame");
        if (mKeepFrameOnClear == 1) return;
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
                mSurfaceHolder.setFormat(PixelFormat.OPAQUE);
            }
        });
    }

    /**
     * Rebuilds mAudioTracks on each call, keyed by MediaPlayer track index so a key can go
     * straight to selectTrack. Null entries and tracks whose description contains "ac3" are left
     * out, and if getTrackInfo throws, the map is returned as far as it was filled. For [video,
     * audio "eng", ac3 audio "deu"] the result is {1: "eng"}. An inactive player gets a new empty
     * map and mAudioTracks is left untouched.
     */
    @Override
    public Map<Integer, String> getAudioLanguages() {
        Log.d(TAG, "getAudioLanguages");
        if (!isActive) {
            return new HashMap<>();
        }
        Log.d(TAG, "getAudioLanguagges 1");
        Log.d(TAG, "getAudioLanguagges 2");

        mAudioTracks = new HashMap<>();
        try {
            MediaPlayer.TrackInfo[] trackInfos = mMediaPlayer.getTrackInfo();
            Log.d(TAG,"Number of tracks tracks: " + trackInfos.length);
            for (int i = 0; i < trackInfos.length; ++i) {
                Log.d(TAG,"getAudioLanguagges 4");
                final MediaPlayer.TrackInfo info = trackInfos[i];
                if (info != null) {
                    Log.d(TAG, "trackInfos["+i+"] : type: " + info.getTrackType() + "; format: " + info.getFormat() + "; language: " + info.getLanguage() + " mime type " + info);
                    if (info.toString().contains("ac3")) {
                        Log.d(TAG, "Skipping ac3");
                    } else {
                        if (trackInfos[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                            mAudioTracks.put(i, info.getLanguage());
                        }
                    }
                } else {
                    Log.d(TAG,"trackInfo["+i+"] : is null");
                }
            }
        } catch (Exception e) {
            Log.d(TAG,"Error fetching audio track");
            e.printStackTrace();
        }
        return mAudioTracks;
    }

    @Override
    public int getCurrentAudioLanguage() {
        return -1;
    }

    @Override
    public void setAudioLanguage(final int trackNumber, boolean manual) {
        try {
            changeAudioTrack(trackNumber);
            manualSubtitleSet = manual;
        } catch (Exception e) {
            Log.d(TAG, "Error setting audio language: " + e.getMessage());
        }
    }

    @Override
    public void setAudioLanguageByUid(String audioTrackUid) {
        Log.d(TAG, "setAudioLanguageByUid: not implemented");
    }

    @Override
    public int getCurrentSubtitleLanguage() {
        return currSubTrackIdx;
    }

    /**
     * trackNumber must be a key returned by getAudioLanguages, which this call refreshes, so an
     * inactive player, an excluded ac3 track or an unknown index changes nothing. The selection is
     * posted to the UI thread and its failures are only logged.
     */
    public void changeAudioTrack(final int trackNumber) {
        Log.d(TAG, "changeAudioTrack: " + trackNumber);

        if ((mState & (State.Idle | State.Initialized | State.Stopped | State.Prepared | State.Started |
                State.Paused | State.PlaybackCompleted)) == 0) {
            return;
        }
        Map<Integer, String> audioTracks = getAudioLanguages();
        if (audioTracks.size() == 0 || audioTracks.get(trackNumber) == null)
        {
            return;
        }

        ((Activity) mContext).runOnUiThread(new Runnable()  {
            public void run() {
                try {
                    mMediaPlayer.selectTrack(trackNumber);
                    Log.d(TAG, "changeAudioTrack: track changed to " + trackNumber);
                } catch (Exception e) {
                    Log.d(TAG, "changeAudioTrack: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public Map<Integer, String> getSubtitleLanguages() {
        Log.d(TAG, "getSubtitleLanguages");
        mSubtitleTracks = new HashMap<>();

        if (!Build.MODEL.equals("DV8529-T2+S2") && !Build.MODEL.equals("OrbitMall") && !Build.MODEL.equals("A151")) {
            try {
                MediaPlayer.TrackInfo[] trackInfos = mMediaPlayer.getTrackInfo();
                for (int i = 0; i < trackInfos.length; i++) {
                    MediaPlayer.TrackInfo info = trackInfos[i];
                    String lang = info.getLanguage();
                    lang = normalizeLanguage(lang);
                    Log.d(TAG, "on track " + i + ", type " + info.getTrackType() + ", format " + info.getFormat() + ", lang " + lang);
                    int trackType = trackInfos[i].getTrackType();
                    if (trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT ||
                            trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE)
                    {
                        Log.d(TAG, "on track " + i + ", type-----> SUBS");
                        mSubtitleTracks.put(i, lang);
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "Error fetching subtitle track");
                e.printStackTrace();
            }
        }
        Iterator it = mExternalAssets.entrySet().iterator();
        Log.d(TAG, "Going trhough external subs "+ mExternalAssets.size());
        while (it.hasNext()) {
            Map.Entry<Integer, VodAsset> entry = (Map.Entry) it.next();
            VodAsset asset = entry.getValue();
            switch (asset.type){
                case SUBTITLE_WEBVTT:
                case SUBTITLE_SRT:
                    asset.id = entry.getKey();
                    Log.d(TAG, "Adding external sutitle " + asset.language + " id: " + asset.id);
                    mSubtitleTracks.put(asset.id, asset.language);
                    break;
                default:
            }
        }
        return mSubtitleTracks;
    }

    /**
     * Only "eng" is rewritten, to "en"; other codes pass through. A null language throws
     * NullPointerException from the switch, which the catch in getSubtitleLanguages turns into the
     * end of its loop.
     */
    String normalizeLanguage(String lang) {
        switch (lang) {
            case "eng":
                return "en";
        }
        return lang;
    }

    /**
     * Negative indexes change nothing, not even the manual flag. Below 1000 the index is a
     * MediaPlayer track and the subtitle view renders internal subs; from 1000 up it is a key in
     * mExternalAssets, and the view switches to external subs even when no asset is found under
     * that key.
     */
    public void setSubtitleLanguage(int index, boolean manual) {
        Log.d(TAG, "setSubtitleLanguage " + index);
        try {
            if (index < 0) {
                Log.w(TAG, "setSubtitleLanguage: cannot find text track!");
            } else {
                if (index < 1000) {
                    // internal subtitles
                    mSubView.setUseExternalSubs(false);
                    mMediaPlayer.selectTrack(index);
                } else {
                    mSubView.setUseExternalSubs(true);
                    VodAsset asset = mExternalAssets.get(index);
                    if (asset != null) {
                        setExternalSubtitles(asset);
                    }
                }
                manualSubtitleSet = manual;
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception at setSubtitleLanguage " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns the last state actually reported to the listener, which lags the internal state
     * while init is in progress or the player is inactive.
     */
    public int getState() {
        return mExternState;
    }

    /**
     * Reads the system property through reflection, since android.os.SystemProperties is not
     * public API, with "unknown" as the default. A known, non-empty value is pushed to
     * playerListener and returned; otherwise, or on any exception, the result is empty, though
     * mVmxChipId may then hold "unknown".
     */
    @Override
    public String getVMXChipID() {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            String chipId = (String) get.invoke(systemProperties, "ro.verimatrix.chipid", "unknown");
            Log.d(TAG, "Vmx chip id: " + chipId);
            mVmxChipId = chipId;
            if (!chipId.equals("unknown") && mVmxChipId.length() > 0) {
                playerListener.onPlayerUuidChanged(mVmxChipId);
                return mVmxChipId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The external asset maps are replaced at once on the calling thread, while the view itself is
     * cleared later on the UI thread.
     */
    private void resetSubView() {
        Log.d(TAG, "resetSubView");
        mExternalAssets = new HashMap<>();
        mExternalAdded = new HashMap<>();

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mSubView.clear();
                } catch (Exception e) {
                    Log.d(TAG, "Error at resetSubView " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    private void repositionSubView() {
    }

    /**
     * The listener for buffering changed.
     */
    private class MediaPlayerBufferingListener implements MediaPlayer.OnBufferingUpdateListener {
        private int mBufferPercent = -1;

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
        }
    }

    /**
     * The listener for completion of the media.
     */
    private class MediaPlayerCompletionListener implements MediaPlayer.OnCompletionListener {
        /**
         * End of media moves the player to PlaybackCompleted, which is reported as EndOfMedia.
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            setState(State.PlaybackCompleted);
        }
    }

    /**
     * The listener for special info reports.
     */
    private class MediaPlayerInfoListener implements MediaPlayer.OnInfoListener {
        /**
         * Returning true marks every info event as handled; none is acted on.
         */
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            return true;
        }
    }

    /**
     * The listener for seek operations.
     */
    private class MediaPlayerSeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
        /**
         * Without auto-play the player stays where the seek left it. With auto-play the display is
         * attached again and start() resumes playback, which start still ignores in states where
         * MediaPlayer cannot start.
         */
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            Log.d(TAG, "onSeekComplete");
            if(!mAutoPlay) {
                return;
            }
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(mSurfaceHolder);
                start();
            }
            mSeekPosition = 0;
        }
    }

    /**
     * The listener for errors.
     */
    private class MediaPlayerErrorListener implements MediaPlayer.OnErrorListener {
        /**
         * Returning true tells MediaPlayer the error was handled, so its completion listener is
         * not called. Error is set before stop(), so the Stopped state from stop is the one
         * reported last.
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.d(TAG, "onError " + what + ", " + extra);
            setState(State.Error);
            // The extra code goes in as the first argument because that is where setError looks
            // for the -1004-style codes; server died (100) and 200 come as what.
            setError(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED || what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK ? what : extra, Integer.toString(what));
            stop();
            return true;
        }
    }

    /**
     * The listener for readiness of the media.
     */
    private class MediaPlayerPreparedListener implements MediaPlayer.OnPreparedListener {
        /**
         * A pending seek takes priority, and playback then resumes from the seek-complete
         * listener. Otherwise, with auto-play on and no cancel pending, the surface is attached,
         * the duration sent and playback started; that path also resets the retry counter and
         * clears mUrlPath.
         */
        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.d(TAG, "onPrepared");
            setState(State.Prepared);
            if (mSeekPosition > 0) {
                seekToOnPrepared(mSeekPosition);
                return;
            }
            if(!mAutoPlay) {
                return;
            }
            if (mCancel) {
                mCancel = false;
                Log.d(TAG, "cancel play");
                return;
            }
            try {
                if (mMediaPlayer != null) {
                    if (mSurfaceHolder != null) {
                        mMediaPlayer.setDisplay(mSurfaceHolder);
                    }
                    playerListener.onDurationUpdate(getDuration());
                    start();
                    mRetryPrepareAsync = 0;
                    mUrlPath = "";
                }
            } catch(Exception e) {
                Log.d(TAG, "mediaplayer crash at setting surface: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
