/*
 * Wraps a Media3 ExoPlayer as a UnifiedPlayer. It builds the player and its PlayerView inside a
 * PlayerViewGroup, sends each URL through RtspClient, FccClient, FccMinimalClient, an RTP data
 * source or plain HTTP/UDP loading, and reports state, position, duration, track and error events
 * to playerListener. A play request flows play(url) → playDelayed → setDataSource → initPlayer,
 * which rebuilds the ExoPlayer for every URL with a load control and data source chosen from that
 * URL and then prepares mMediaItem on the UI thread. Player callbacks turn ExoPlayer events into
 * State bit flags, and setState maps those to UniqState codes. A one-thread scheduler polls the
 * position every mNotifyInterval ms, sharing mSeekPosition, mState and mPlaybackState with the
 * UI-thread code.
 */
package com.galrezo.exoplayer2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.UdpDataSource;
import androidx.media3.decoder.ffmpeg.FfmpegLibrary;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceFactory;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.SingleSampleMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.TrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import com.google.common.collect.ImmutableList;
import com.npaw.valeria.media3exoplayer.CatchUpListener;
import com.npaw.valeria.media3exoplayer.NPAWValeriaMedia3Exoplayer;
import com.npaw.valeria.media3exoplayer.RtpDataSourceFactory;
import com.galrezo.nativeplayer.FccClient;
import com.galrezo.nativeplayer.FccMinimalClient;
import com.galrezo.rtspclient.RtspClient;
import com.galrezo.unifiedplayer.PlayerViewGroup;
import com.galrezo.unifiedplayer.UnifiedPlayer;
import com.galrezo.unifiedplayer.VodAsset;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import tv.broadpeak.smartlib.SmartLib;
import tv.broadpeak.smartlib.session.streaming.StreamingSession;
import tv.broadpeak.smartlib.session.streaming.StreamingSessionResult;

/**
 * Implements Player.Listener so each ExoPlayer built in initPlayer calls back into this object.
 * Fields such as mState, mLastUrl, mLastPosition, isActive and playerListener are inherited from
 * UnifiedPlayer.
 */
public class ExoPlayer2 extends UnifiedPlayer implements Player.Listener {
  /**
   * Builds nothing, so init must be called afterwards to supply the context, view group and proxy
   * and to create the player.
   */
  public ExoPlayer2() {}

  public ExoPlayer2(long id, Context context, String proxyUrl) {
    super();
    Log.d(TAG, "ExoPlayer2 created: " + id + " widevine proxy url is [" + proxyUrl + "]");
    mID = id;

    mContext = context;
    createPlayer();
  }

  public ExoPlayer2(long id, Context context, String proxyUrl, PlayerViewGroup playerGroup) {
    super();
    Log.d(TAG, "ExoPlayer2 created: " + id + " widevine proxy url is [" + proxyUrl + "]");
    mID = id;

    mContext = context;
    mPlayerGroup = playerGroup;
    createPlayer();
  }

  private static final String TAG = "[UniqTV-exoPlayer2]";
  private ExoPlayer mMediaPlayer;
  private PlayerView mPlayerView;
  private DefaultTrackSelector mTrackSelector;

  private SubtitleView mSubtitles;
  private TextView mDebugTextView;
  private boolean mMuted = false;
  private float mVolume = 1.0f;
  private boolean mAutoPlay = false;
  /**
   * Reusable Period buffer for Timeline.getPeriod, so each position tick does not allocate a new
   * one.
   */
  private Timeline.Period mPeriod = new Timeline.Period();
  /**
   * Pending start or seek position in ms, with -1 meaning none. It is set by play(url, startPos)
   * and applied and cleared in the READY branch of onPlaybackStateChanged. While it is set, the
   * scheduler skips position updates.
   */
  private int mSeekPosition = -1;
  /**
   * Set by seekTo and consumed by the next play(), which then keeps mTrackGroupArray instead of
   * clearing it.
   */
  private boolean mSeekInProgress = false;
  /**
   * Period of the scheduler task. It is read only when createPlayer schedules the task, so a later
   * change applies after the next recreatePlayer.
   */
  private int mNotifyInterval = 1000;
  /**
   * Last Player.STATE_* value received in onPlaybackStateChanged, or -1 before the first callback.
   */
  private int mPlaybackState = -1;
  /**
   * One entry per group of the last Tracks, index-aligned with tracks.getGroups(), so
   * setSubtitleLanguage can use a group index as its track index.
   */
  private List<TrackGroup> mTrackGroupArray = new ArrayList<TrackGroup>();
  /**
   * One of adaptive, low or high. It is read when initPlayer builds the track selector, so it
   * affects the next URL played.
   */
  private String mForceBitrateQuality = "adaptive";
  private boolean mIsSetHigh = false;
  private boolean mIsSetLow = false;
  /**
   * Maximum video bitrate given to DefaultTrackSelector, with -1 leaving the selector's default.
   */
  private int mMaxVideoBitrate = -1;
  /**
   * Number of automatic recoveries done for the current URL. onPlayerError retries only while it
   * is 0.
   */
  private int retryOnErrorCnt = 0;
  /**
   * Widevine license URL. When it is empty or null, prepareMediaSourceFactory builds the item
   * without DRM.
   */
  private String proxy = "";
  private PlayerViewGroup mPlayerGroup = null;
  /**
   * Time of the last play(url) call. Together with mMinPlayDelay it forms the debounce window: a
   * call within 500 ms of the previous one is deferred.
   */
  private long mLastPlayTime = 0;
  private long mMinPlayDelay = 500;
  private String mLastPlayUrl = "";
  /**
   * URL of the latest play request, compared by deferred runnables to tell whether a newer request
   * has replaced theirs.
   */
  private String mUrlToPlay = "";
  /**
   * True while the group's shutter is hidden. showShutter and hideShutter act only when this flag
   * says the shutter is in the other state.
   */
  private boolean mShutterHidden = false;
  private boolean mQtLayoutRepositioned = false;
  /**
   * Position last reported by setCurrentPosition, used to drop updates that moved by less than 500
   * ms.
   */
  private long lastPosition = 0;
  /**
   * setRtspUrl clears this for RTSP URLs and for some device models. While it is false,
   * showShutter and hideShutter do nothing.
   */
  private boolean mUseShutter = true;
  private boolean mIsRtspUrl = false;
  private long lastStateChange = 0;
  private int mLastDuration = 0;
  private String mDefaultSubPath = "";
  /**
   * True for 50 ms after an FCC URL is set up. During that window deactivateFcc returns without
   * touching the client.
   */
  private boolean mFccPlayInitializing = false;
  /**
   * Set by setExternalSubtitles so that the next onTracksChanged, caused by the merged subtitle
   * source, leaves the track lists as they are.
   */
  private boolean ignoreNextTrackChange = false;
  /**
   * True selects RESIZE_MODE_FIT and false selects RESIZE_MODE_FILL, both for new views and in
   * setResizeMode.
   */
  private boolean mResizeMode = true;
  private StreamingSession mSession = null;
  private SmartLib mSmartlib = null;
  /**
   * minBufferMs is the UDP/RTP buffer length taken from a URL's minbuffer parameter.
   * parseMinBufferFromUrl resets it to defaultBufferMs on each call and only ever raises it.
   */
  private int minBufferMs = 500;
  private int defaultBufferMs = 500;

  private FrameworkMediaDrm mediaDrm;
  private MediaSourceFactory mMediaSourceFactory;
  private MediaItem mMediaItem;
  DataSource.Factory mDataSourceFactory;
  public RtspClient mRtspClient;
  private FccClient mFccClient;
  private FccMinimalClient mFccMinimalClient;

  private View mShutterView;
  private SurfaceView mSurfaceView;
  private ViewGroup mFrameLayout;
  private PlayerViewGroup mPlayerFrameLayout;
  /**
   * Single thread that polls the playback position. It is shut down in release and created again
   * in createPlayer.
   */
  private ScheduledExecutorService scheduler;

  private boolean mRadioPlay;
  /**
   * Main-looper handler used for the postDelayed runnables (debounced play, RTSP seek restart, FCC
   * flush, delayed unmute), so each of them runs on the UI thread.
   */
  private Handler mHandler =
      new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
          super.handleMessage(msg);
        }
      };
  private long mID;

  /**
   * Sets up the transport helpers and the view, then starts the position poll. mPlayerFrameLayout
   * must be taken from mPlayerGroup before setSizeAndPosition can run. createSurfaceView only
   * posts its work to the UI thread, and the ExoPlayer is built there by initPlayer.
   */
  private void createPlayer() {
    Log.d(TAG, "createPlayer");
    checkFfmpegSupport();
    mRtspClient =
        new RtspClient(
            mContext,
            "ExoPlayer2",
            new RtspClient.RtspListener() {
              @Override
              public void onErrorReceived(String message) {
                // A failure reported by the RTSP client stops playback and calls onError with code
                // 2 directly, bypassing the setError mapping.
                System.out.println("RtspListener: onErrorReceived: " + message);
                stop();
                setState(State.Error);
                if (playerListener != null)
                  playerListener.onError(2, "RTSP server closed connection");
              }
            });

    mFccClient = new FccClient(mContext, "ExoPlayer2");
    mFccMinimalClient = new FccMinimalClient(mContext, "ExoPlayer2");

    Log.d(TAG, "dbg creat surface view on this.proxy " + this.proxy);
    mPlayerFrameLayout = mPlayerGroup;
    createSurfaceView(this.proxy);

    scheduler = Executors.newScheduledThreadPool(1);

    scheduler.scheduleWithFixedDelay(
        new Runnable() {
          @Override
          public void run() {
            // Runs on the scheduler thread. The tick goes on when the player is READY or mState
            // has the Started bit. It skips while a start or seek position is pending, so a
            // position from before the seek is not reported. setCurrentPosition then moves the
            // read to the UI thread.
            if (mPlaybackState != Player.STATE_READY && (mState & State.Started) == 0) {
              return;
            }
            if (mSeekPosition == -1) {
              setCurrentPosition();
            }
          }
        },
        0,
        mNotifyInterval,
        java.util.concurrent.TimeUnit.MILLISECONDS);
  }

  /**
   * Wraps ExoPlayer.seekTo so a failure, for example with mMediaPlayer null, is logged rather than
   * thrown into the calling callback or runnable.
   */
  private void seekToInternal(long pos) {

    try {
      Log.d(TAG, "seekToInternal " + pos);

      mMediaPlayer.seekTo(pos);
    } catch (Exception e) {
      Log.d(TAG, "Error at seektoInternal " + e.getMessage());
    }
  }

  /**
   * Entry point used with the no-argument constructor. It stores the view group and proxy before
   * createPlayer, so createSurfaceView and prepareMediaSourceFactory see them.
   */
  @Override
  public void init(long id, Context context, PlayerViewGroup playerGroup, String proxyUrl) {
    Log.d(TAG, "UniqPlayerGroup init");
    mID = id;
    mContext = context;
    mPlayerGroup = playerGroup;
    proxy = proxyUrl;

    createPlayer();
  }

  /**
   * Reads the position on the UI thread, where the player lives, and converts it to a
   * window-relative time before reporting it.
   */
  @Override
  public void setCurrentPosition() {
    ((Activity) mContext)
        .runOnUiThread(
            new Runnable() {
              @Override
              public void run() {

                try {
                  final long pos = getCurrentPosition();
                  // Example: with lastPosition 10000, a read of 10300 is dropped, and a read of
                  // 10600 is reported and stored as the new lastPosition.
                  if (Math.abs(lastPosition - pos) < 500) {
                    // position not changed since last call
                    return;
                  }
                  lastPosition = pos;

                  Timeline timeline = mMediaPlayer.getCurrentTimeline();
                  if (!timeline.isEmpty()) {
                    // For non-DASH content played by ExoPlayer, the period's offset within the
                    // window is subtracted so listeners get a window-relative time. DASH positions
                    // and positions while the RTSP client is active are used as read.
                    long windowPositionMs = pos;
                    if (!mRtspClient.isActive()
                        && Util.inferContentType(Uri.parse(mLastUrl)) != C.CONTENT_TYPE_DASH) {
                      windowPositionMs -=
                          timeline
                              .getPeriod(mMediaPlayer.getCurrentPeriodIndex(), mPeriod)
                              .getPositionInWindowMs();
                    }

                    // Non-positive positions are not reported. mLastPosition is the point
                    // onPlayerError resumes from after recreating the player.
                    if (windowPositionMs > 0) {
                      checkIfVodEnded();
                      mLastPosition = (int) windowPositionMs;
                      if (playerListener != null) {
                        playerListener.onPositionUpdate((int) windowPositionMs);
                        // Logs only when the whole-second count is a multiple of 10. For example,
                        // 20400 ms gives 20 and logs, while 21400 gives 21 and does not, so
                        // once-a-second ticks log about every 10 s.
                        if ((int) (Math.floor((double) windowPositionMs / 1000) % 10) == 0)
                          Log.d(TAG, "Position update " + windowPositionMs);
                      }
                    }
                  }
                } catch (IllegalStateException e) {
                  Log.d(TAG, "IllegalStateException: " + e.getMessage());
                }
              }
            });
  }

  @Override
  public void setNotifyInterval(int milis) {
    mNotifyInterval = milis;
  }

  @Override
  public void setAutoPlay(boolean autoplay) {
    mAutoPlay = autoplay;
  }

  /**
   * Takes effect when initPlayer next builds the track selector. Values other than the three
   * listed fall back to adaptive there.
   */
  @Override
  public void setForceBitrateQuality(String value) {
    // adaptive, low, high
    mForceBitrateQuality = value;
    Log.d(TAG, "setForceBitrateQuality " + value);
  }

  @Override
  public void setMaxVideoBitrate(int value) {
    mMaxVideoBitrate = value;
    Log.d(TAG, "setMaxVideoBitrate " + value);
  }

  /**
   * Internal states as single-bit flags, so mState can be tested against masks, as setVolumeHelper
   * and the scheduler task do.
   */
  private class State {
    static final int Uninitialized = 0x0001;
    static final int Idle = 0x0002;
    static final int Prepared = 0x0008;
    static final int Preparing = 0x0004;
    static final int Initialized = 0x0010;
    static final int Started = 0x0020;
    static final int Paused = 0x0080;
    static final int Stopped = 0x0040;
    static final int PlaybackCompleted = 0x0100;
    static final int Error = 0x0200;
  }

  /**
   * Stores the internal state, timestamps the change and maps the state to a UniqState code. Idle
   * and Initialized map to -1, and -1 is still passed to the listener. A repeat of the current
   * state returns at once. mState is updated even when nothing is reported, which happens while
   * mInitInProgress is true, when the player is inactive or when there is no listener.
   */
  @Override
  public void setState(int newState) {
    if (mState == newState) return;

    mState = newState;
    lastStateChange = new Date().getTime();

    int state;

    switch (mState) {
      case State.Uninitialized:
        state = UniqState.NoMedia;
        break;
      case State.Idle:
        state = -1;
        break;
      case State.Started:
        state = UniqState.Playing;
        break;
      case State.Stopped:
        state = UniqState.Stopped;
        break;
      case State.Paused:
        state = UniqState.Paused;
        break;
      case State.Error:
        state = UniqState.ErrorState;
        break;
      case State.Prepared:
        state = UniqState.Loading;
        break;
      case State.Preparing:
        state = UniqState.Loading;
        break;
      case State.Initialized:
        state = -1;
        break;
      case State.PlaybackCompleted:
        state = UniqState.EndOfMedia;
        break;
      default:
        state = UniqState.UnknownStatus;
    }

    if (mInitInProgress != true && isActive && playerListener != null) {
      playerListener.onStateChanged(state);
    }
  }

  /**
   * Every error first moves the state to Error. Example: setError(429, msg) maps to 22 and calls
   * onError(22, msg), while setError(1, msg) or any unlisted code maps to 8 and changes only the
   * state.
   */
  @Override
  public void setError(int newError, String msg) {
    Log.d(TAG, "setError " + newError + ", " + msg);
    int error;

    // map internal error codes to the codes reported to the listener
    switch (newError) {
      case (100):
        error = 2;
        break;
      case (1):
        error = 8;
        break;
      case (200):
        error = 4;
        break;
      case (429):
        error = 22;
        break;
      default:
        error = 8;
    }

    setState(State.Error);
    if (error == 8) return; // decode errors are not reported to the listener

    if (playerListener != null) playerListener.onError(error, msg);
  }

  /**
   * Reads the minbuffer query parameter, strips it and returns the URL without it. Example: a URL
   * ending in ?minbuffer=3000&ttl=5 comes back ending in ?ttl=5 with minBufferMs 3000. A URL
   * ending in ?minbuffer=200 loses the parameter, but minBufferMs stays 500. A non-numeric value
   * throws before the URL is changed, so the original URL comes back with the default buffer.
   */
  public String parseMinBufferFromUrl(String url) {
    try {
      minBufferMs = defaultBufferMs;
      if (url != null && url.contains("minbuffer=")) {
        int idx = url.indexOf("minbuffer=") + 10;
        int endIdx = url.indexOf("&", idx);
        if (endIdx == -1) {
          endIdx = url.length();
        }
        int buff = Integer.parseInt(url.substring(idx, endIdx));
        // The removed text starts at the '?' or '&' before the parameter and ends before the next
        // '&' or at the end of the string. After a '?', the '?' stays and the next '&' goes.
        if (url.indexOf("?minbuffer=") > 0 && endIdx < url.length())
          url = url.replace(url.substring(url.indexOf("?minbuffer=") + 1, endIdx + 1), "");
        else if (url.indexOf("?minbuffer=") > 0)
          url = url.replace(url.substring(url.indexOf("?minbuffer="), endIdx), "");
        else if (url.indexOf("&minbuffer=") > 0)
          url = url.replace(url.substring(url.indexOf("&minbuffer="), endIdx), "");

        if (buff > minBufferMs) {
          Log.d(TAG, "Using buff time for url: " + url + ": " + buff);
          minBufferMs = buff;
        }
      }
    } catch (java.lang.NumberFormatException | java.lang.IndexOutOfBoundsException e) {

    }

    return url;
  }

  /**
   * Builds a fresh ExoPlayer for one URL after releasing the previous one. The URL picks the load
   * control and, through prepareMediaSourceFactory, the data source, DRM and mMediaItem, while the
   * bitrate fields set the track selector limits. It runs inside UI-thread runnables, from
   * createSurfaceView with an empty URL and from setDataSource. The player stays idle until
   * setDataSource sets mMediaItem on it and prepares it.
   */
  private void initPlayer(String url) {
    Log.d(TAG, "init exoplayer");
    if (mMediaPlayer != null) {
      Log.d(TAG, "release player");
      mMediaPlayer.release();
    }

    DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(mContext);
    // Decoder fallback lets the renderer try another decoder when one fails to initialise.
    // EXTENSION_RENDERER_MODE_ON adds extension renderers, such as the FFmpeg decoder checked in
    // checkFfmpegSupport, behind the platform decoders.
    renderersFactory.setAllowedVideoJoiningTimeMs(5000);
    renderersFactory.setEnableDecoderFallback(true);
    renderersFactory.setExtensionRendererMode(
        DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
    renderersFactory.setEnableAudioFloatOutput(true);

    DefaultLoadControl loadControl;
    // Must run before the URL checks and Uri.parse, so the minbuffer parameter is neither part of
    // the URI nor seen by the substring tests.
    url = parseMinBufferFromUrl(url);

    if (url.contains("udp://") || url.contains("/udp/") || url.contains("rtp://")) {
      Log.d(TAG, "Using udp loadcontrol, minbuffer= " + minBufferMs);

      // UDP/RTP streams use a short buffer sized from minbuffer. DefaultLoadControl requires
      // maxBufferMs >= minBufferMs, so a minbuffer above 5000 ms raises the max with it.
      loadControl =
          new DefaultLoadControl.Builder()
              .setBufferDurationsMs(
                  minBufferMs,
                  Math.max(5000, minBufferMs),
                  minBufferMs,
                  minBufferMs)
              .setPrioritizeTimeOverSizeThresholds(true)
              .setTargetBufferBytes(DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES)
              .build();
    } else {
      Log.d(TAG, "Using default loadcontrol, minbuffer " + 1000);
      // Other streams keep a 50 s buffer but start after 1 s of media and resume 5 s after a
      // rebuffer.
      loadControl =
          new DefaultLoadControl.Builder()
              .setBufferDurationsMs(
                  50000, // min buffer
                  50000, // max buffer
                  1000, // buffer for playback
                  5000) // buffer for rebuffer
              .build();
    }
    Uri uri = Uri.parse(url);
    DefaultBandwidthMeter defaultBandwidthMeter =
        new DefaultBandwidthMeter.Builder(mContext).build();
    // Sets mMediaSourceFactory and mMediaItem, so it must run before the builder below reads
    // mMediaSourceFactory.
    prepareMediaSourceFactory(uri, defaultBandwidthMeter);

    boolean forceHighestSupportedBandwidth = false;
    boolean forceLowestBitrate = false;

    switch (mForceBitrateQuality) {
      case "adaptive":
        forceHighestSupportedBandwidth = false;
        forceLowestBitrate = false;
        break;
      case "low":
        forceHighestSupportedBandwidth = false;
        forceLowestBitrate = true;
        break;
      case "high":
        forceHighestSupportedBandwidth = true;
        forceLowestBitrate = false;
        break;
      default:
        Log.d(
            TAG, "Unsupported value of stb_force_stream_quality fallback to adaptive");
    }
    // A new selector is made for each player. The maximum bitrate and the forced quality are
    // applied as separate setParameters calls, each building on the parameters the previous call
    // left.
    mTrackSelector = new DefaultTrackSelector(mContext);
    if (mMaxVideoBitrate > -1) {
      mTrackSelector.setParameters(
          mTrackSelector.buildUponParameters().setMaxVideoBitrate(mMaxVideoBitrate).build());
    }

    if (forceHighestSupportedBandwidth || forceLowestBitrate) {
      Log.d(TAG, "Stream quality forced to " + mForceBitrateQuality);
      mTrackSelector.setParameters(mTrackSelector
          .buildUponParameters()
          .setForceHighestSupportedBitrate(forceHighestSupportedBandwidth)
          .setForceLowestBitrate(forceLowestBitrate));
    }
    TrackSelectionParameters.AudioOffloadPreferences audioOffloadPreferences =
            new TrackSelectionParameters.AudioOffloadPreferences.Builder()
                    .setAudioOffloadMode(
                        TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_ENABLED)
                    .setIsGaplessSupportRequired(true)
                    .build();

    mIsSetHigh = forceHighestSupportedBandwidth;
    mIsSetLow = forceLowestBitrate;

    mRadioPlay = false;
    Log.d(TAG, "enabling tunneling");

    DefaultTrackSelector.Parameters parameters =
        mTrackSelector
            .buildUponParameters()
            .setExceedRendererCapabilitiesIfNecessary(true)
            .setPreferredTextLanguage("unknown")
            .setPreferredAudioMimeType("audio/mpeg-L2")
            .setMaxAudioChannelCount(2)
            .setConstrainAudioChannelCountToDeviceCapabilities(true)
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
            .setMaxAudioBitrate(80 * 1000)
            .setExceedVideoConstraintsIfNecessary(true)
            .build();

    // The release timeout bounds how long release() waits for the playback thread, and the
    // detach-surface timeout bounds how long detaching the video surface may block.
    mMediaPlayer =
        new ExoPlayer.Builder(mContext)
            .setLoadControl(loadControl)
            .setTrackSelector(mTrackSelector)
            .setMediaSourceFactory(mMediaSourceFactory)
            .setReleaseTimeoutMs(1500)
            .setDetachSurfaceTimeoutMs(5000)
            .setRenderersFactory(renderersFactory)
            .build();
    
    printCodecsAvailable();    
    // Registers this object for the Player.Listener callbacks below. They run on the thread the
    // player was built on, which is the UI thread here, because initPlayer runs inside
    // runOnUiThread blocks.
    mMediaPlayer.addListener(this);
    final CustomEventLogger eventLogger = new CustomEventLogger(mTrackSelector);
    mMediaPlayer.addAnalyticsListener(eventLogger);

    // playerListener is dereferenced here without a null check, so it must be set before the first
    // initPlayer runs.
    playerListener.onExoPlayerInitialized(mMediaPlayer);

    mMediaPlayer.addAnalyticsListener(
        new AnalyticsListener() {
          @Override
          public void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int playbackState) {
            Log.d(TAG, "player state changed " + playbackState);
            AnalyticsListener.super.onPlayerStateChanged(eventTime, playWhenReady, playbackState);
          }
        });

    // For rtp URLs carrying retHost, NPAWValeriaMedia3Exoplayer gets a CatchUpListener. The
    // listener applies the given playback speed when catch-up starts and restores 1.0 when it
    // stops.
    if (uri.getScheme() != null
        && uri.getScheme().equals("rtp")
        && uri.toString().contains("retHost")) {
      NPAWValeriaMedia3Exoplayer.createMediaSource(
          uri,
          new CatchUpListener() {
            @Override
            public void onCatchUpStart(float speed, long wallclockTime) {
              if (mMediaPlayer != null) {
                Log.d(TAG, "Received catchUp Start from Valeria, changing playback speed");
                mMediaPlayer.setPlaybackSpeed(speed);
              }
            }

            @Override
            public void onCatchUpStop() {
              if (mMediaPlayer != null) {
                Log.d(TAG, "Received catchUp Stop from Valeria, restoring playback speed");
                mMediaPlayer.setPlaybackSpeed(1.0f);
              }
            }

            @Override
            public void onCatchUpProgress(long wallClockTime) {}
          });
    }
  }


  /**
   * Runs on every onTracksChanged. It finds the first audio group with an audio/mpeg-L2 track and
   * overrides audio selection to track 0 of that group, clearing any earlier audio override. With
   * no such group the selector is left as is. The cast requires DefaultTrackSelector parameters,
   * which mTrackSelector provides.
   */
  public void selectMpegL2Track(Tracks tracks, TrackSelector trackSelector) {
    TrackGroup mpegL2TrackGroup = findMpegL2TrackGroup(tracks);

    if (mpegL2TrackGroup == null) {
        return;
    }

    TrackSelectionOverride override = new TrackSelectionOverride(mpegL2TrackGroup, 0);
    TrackSelectionParameters.Builder parametersBuilder = ((DefaultTrackSelector.Parameters)trackSelector.getParameters()).buildUpon();

    parametersBuilder.clearOverridesOfType(C.TRACK_TYPE_AUDIO);
    parametersBuilder.addOverride(override);

    trackSelector.setParameters(parametersBuilder.build());

}

/**
 * Scans audio groups in order and returns the whole group that holds the first audio/mpeg-L2
 * track. It returns null for null tracks or when nothing matches.
 */
private TrackGroup findMpegL2TrackGroup(Tracks tracks) {
    if (tracks == null) {
        return null;
    }

    for (Tracks.Group trackGroup : tracks.getGroups()) {
        if (trackGroup.getType() != C.TRACK_TYPE_AUDIO) {
            continue;
        }

        for (int i = 0; i < trackGroup.getMediaTrackGroup().length; i++) {
            if ("audio/mpeg-L2".equals(trackGroup.getTrackFormat(i).sampleMimeType)) {
                return trackGroup.getMediaTrackGroup();
            }
        }
    }

    return null;
}



  @Override
  public void onSurfaceSizeChanged(int width, int height) {
    Log.d(TAG, "Surface size changed width: " + width + ", height: " + height);
  }

  /**
   * Logs each event type in the batch without acting on it. State changes are handled in the
   * dedicated callbacks.
   */
  @Override
  public void onEvents(Player player, Player.Events events) {
    for (int i = 0; i < events.size(); i++) {
      Log.d(TAG, "Player event received " + events.get(i));
    }
  }

  /**
   * Each case calls stop() before setError, so the state ends as Error. Unspecified, remote and
   * other errors pass 1, which is not sent to the listener. A failed network connection passes
   * 100, which the listener receives as code 2. A bad HTTP status passes 429, which the listener
   * receives as code 22.
   */
  @Override
  public void onPlayerError(@NonNull PlaybackException error) {
    Log.d(
        TAG,
        "onPlayerError "
            + error.errorCode
            + " "
            + error.getErrorCodeName()
            + " "
            + error.getMessage());
    String msg = error.getErrorCodeName();
    switch (error.errorCode) {
      case PlaybackException.ERROR_CODE_UNSPECIFIED:
        Log.d(TAG, "Error: unexpected");
        stop();
        setError(1, msg);
        break;
      case PlaybackException.ERROR_CODE_REMOTE_ERROR:
        Log.d(TAG, "Error: Remote player error");
        stop();
        setError(1, msg);
        break;
      case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
        Log.d(TAG, "Error: at network source, stopping player " + error.getMessage());
        stop();
        setError(100, msg);
        break;
      case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
        Log.d(TAG, "Bad http status received, stopping player: " + error.getMessage());
        stop();
        setError(429, msg);
        break;
      default:
        stop();
        setError(1, msg);
        break;
    }
    // One automatic rebuild and replay at the last reported position, only for
    // ERROR_CODE_UNSPECIFIED. The counter is reset in play(url) when the URL changes.
    if (retryOnErrorCnt == 0 && error.errorCode == PlaybackException.ERROR_CODE_UNSPECIFIED) {
      Log.d(TAG, "Recreate player on unspecified error");
      // recreatePlayer builds new clients, view, player and scheduler. play(url, pos) then resumes
      // at mLastPosition, the last window position reported by setCurrentPosition.
      recreatePlayer();
      if (mLastUrl != "") {
        play(mLastUrl, mLastPosition);
      }
      retryOnErrorCnt++;
    }
  }

  /**
   * Unmutes after 250 ms on the main thread, but only if the player is still muted then. An
   * explicit mute(false) in between makes the runnable a no-op.
   */
  private void delayedUnmute() {
    final Runnable runnable =
        new Runnable() {
          public void run() {
            if (mMuted) {
              Log.d(TAG, "Delayed unmute");
              mute(false);
            }
          }
        };
    mHandler.postDelayed(runnable, 250);
  }

  @Override
  public void onIsPlayingChanged(boolean isPlaying) {
    Log.d(TAG, "isPlayingChanged: " + isPlaying);
  }

  /**
   * Resuming while the player is READY does not pass through STATE_READY again, so this is where
   * Paused becomes Started. The only other place Started is set is the READY branch of
   * onPlaybackStateChanged.
   */
  @Override
  public void onPlayWhenReadyChanged(boolean playWhenReady, int playWhenReadyChangeReason) {
    Log.d(
        TAG,
        "onPlayWhenReadyChanged"
            + playWhenReady
            + " isPaused"
            + (mState == State.Paused));
    if (playWhenReady == true && mState == State.Paused) {
      Log.d(TAG, "State is paused and onPlayWhenReadyChanged=true, setting Playing state");
      setState(State.Started);
    }
  }

  /**
   * Records the ExoPlayer state for the scheduler and maps READY, ENDED and BUFFERING to internal
   * states. IDLE is recorded but changes nothing else.
   */
  @Override
  public void onPlaybackStateChanged(int state) {
    Log.d(
        TAG,
        "onPlayerStateChanged: "
            + "playWhenReady: "
            + mMediaPlayer.getPlayWhenReady()
            + ", state: "
            + state);

    mPlaybackState = state;

    switch (state) {
      case Player.STATE_READY:
        {
          // On every READY, including the one after each seek, the shutter is hidden and the
          // duration is reported again.
          hideShutter();
          int duration = getDuration();
          Log.d(TAG, "After ready fetching movie duration  " + duration);
          if (playerListener != null) {
            playerListener.onDurationUpdate(duration);
          }

          Log.d(TAG, "----------> check seek position at player state ready " + mSeekPosition);
          // Applies a pending start or seek position once the media is ready: through the RTSP
          // client for RTSP URLs, otherwise on the player. Clearing it afterwards lets the
          // scheduler report positions again. Playback is forced on in case the position was set
          // while paused.
          if (mSeekPosition > -1) {
            if (mIsRtspUrl) {
              Log.d(TAG, "onPlayerStateChanged READY seekTo " + mSeekPosition);
              mRtspClient.seekTo(mSeekPosition);
            } else {
              seekToInternal(mSeekPosition);
            }
            Log.d(
                TAG,
                "dbg: reset seek position to -1 in ready in player state changed from "
                    + mSeekPosition);
            mSeekPosition = -1;
            if (mMediaPlayer.getPlayWhenReady() == false) setPlayWhenReady(true);
          }
          if (mMediaPlayer.getPlayWhenReady() == true) {
            setCurrentPosition();

            setState(State.Started);
          }
        }
        break;
      case Player.STATE_ENDED:
        setState(State.PlaybackCompleted);
        break;
      // BUFFERING reports Preparing, which the listener sees as Loading. An RTSP recording that
      // buffers at or past its end is completed here.
      case Player.STATE_BUFFERING:
        setState(State.Preparing);
        checkIfVodEnded();
        break;
      default:
        break;
    }
  }

  /**
   * Ends recordings served through an active RTSP client once the position reaches the duration;
   * other streams end through STATE_ENDED. Example: a duration of 3600000 and a position of
   * 3600400 stop playback and set PlaybackCompleted. A duration of 0 never triggers this.
   */
  private void checkIfVodEnded() {
    int duration = getDuration();
    int position = getCurrentPosition();

    if (duration > 0 && position >= duration) {
      if (mRtspClient.isActive()) {
        Log.d(
            TAG,
            "Vod recording has ended position ("
                + position
                + ") > "
                + duration
                + " ("
                + duration
                + ")");
        stop();
        setState(State.PlaybackCompleted);
      }
    }
  }

  /**
   * Returns the duration in ms, from the RTSP client for RTSP URLs and otherwise from ExoPlayer
   * cast to int. A failed read returns 0. mLastDuration is used only to log changes.
   */
  public int getDuration() {
    if (mIsRtspUrl) return mRtspClient.getDuration();
    else {
      int duration = 0;
      try {
        duration = (int) mMediaPlayer.getDuration();
      } catch (Exception e) {
        Log.d(TAG, "Exception: " + e.getMessage());
        e.printStackTrace();
      }

      if (duration != mLastDuration)
        Log.d(TAG, "new duration: " + duration + ", last dur.: " + mLastDuration);
      mLastDuration = duration;
      return duration;
    }
  }

  @Override
  public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
    String rendition;

    rendition =
        videoSize.width
            + "x"
            + videoSize.height
            + "@"
            + formatBitrate(
                mMediaPlayer.getVideoFormat() != null ? mMediaPlayer.getVideoFormat().bitrate : 0);
    if (playerListener != null) playerListener.onVideoRenditionChanged(rendition);
  }

  /**
   * After forcing the MPEG-L2 audio choice, this rebuilds the group list, shows or hides the video
   * view, collects the internal subtitle languages and reapplies automatic audio and subtitle
   * choices. The selectMpegL2Track call runs before the empty and ignore checks.
   */
  @Override
  public void onTracksChanged(Tracks tracks) {
    selectMpegL2Track(tracks, mTrackSelector);
    List<Tracks.Group> trackGroups = tracks.getGroups();
    Log.d(TAG, "dbg onTracksChanged: " + trackGroups.size());
    if (trackGroups.isEmpty()) return;
    // The change caused by setExternalSubtitles is skipped once. This keeps the group indexes that
    // the current subtitle selection refers to.
    if (ignoreNextTrackChange) {
      Log.d(
          TAG,
          "onTracksChanged: external subtitle was added, this trigger is because of it, ignoring");
      ignoreNextTrackChange = false;
      return;
    }

    mTrackGroupArray = new ArrayList<TrackGroup>();
    for (Tracks.Group trackGroup : trackGroups) {
      mTrackGroupArray.add(trackGroup.getMediaTrackGroup());
    }

    // The view is shown only if some track has a width. An audio-only stream leaves contentWidth
    // at 0, and the view is hidden.
    int contentWidth = 0;
    for (int i = 0; i < trackGroups.size(); i++) {
      Tracks.Group trackGroup = trackGroups.get(i);

      for (int j = 0; j < trackGroup.length; j++) {
        Format tmpFormat = trackGroup.getTrackFormat(j);
        if (contentWidth == 0 && tmpFormat.width > 0) {
          contentWidth = tmpFormat.width;
        }
        Log.d(
            TAG,
            "trackGroup: "
                + i
                + ", "
                + tmpFormat.label
                + ", "
                + tmpFormat.language
                + ", "
                + tmpFormat.sampleMimeType);
        try {
          if ((tmpFormat.sampleMimeType.equals(MimeTypes.TEXT_VTT)
                  || tmpFormat.sampleMimeType.equals(MimeTypes.APPLICATION_CEA608)
                  || tmpFormat.sampleMimeType.equals("application/x-quicktimeuudu-tx3g")
                  || tmpFormat.sampleMimeType.equals(MimeTypes.APPLICATION_TTML)
                  || tmpFormat.sampleMimeType.equals(MimeTypes.APPLICATION_SUBRIP)
                  || tmpFormat.sampleMimeType.equals(MimeTypes.APPLICATION_MEDIA3_CUES)
                  || tmpFormat.sampleMimeType.equals(MimeTypes.APPLICATION_TX3G)
                  || tmpFormat.sampleMimeType.equals(MimeTypes.APPLICATION_DVBSUBS))
              && tmpFormat.language != null) {
            String language = tmpFormat.language;
            Log.d(
                TAG,
                "Subtitle track internal "
                    + i
                    + ", label: "
                    + tmpFormat.label
                    + ", mime: "
                    + tmpFormat.sampleMimeType
                    + "  lang "
                    + language
                    + " selected: "
                    + tmpFormat.selectionFlags);
            // Keyed by group index, so when a group holds several subtitle formats only the last
            // language remains. These keys are the indexes below 1000 that setSubtitleLanguage
            // resolves against mTrackGroupArray.
            mSubtitleTracks.put(i, language);
          }
        } catch (Exception e) {
          // A format without a sampleMimeType throws in the comparisons above; it is logged and
          // skipped while the loop continues.
          Log.d(
              TAG, "onTracksChanged: error checking trackgroup format: " + tmpFormat.id + ", skipping");
        }
      }
    }
    if (contentWidth == 0) hide();
    else show();

    // Every play call clears manualSubtitleSet and manualAudioSet, so automatic selection runs
    // again for each new stream until the user picks a track.
    if (!manualSubtitleSet) {
      Log.d(TAG, "onTracksChanged: manual subtitle is not set, setting auto languages");
      autoSetSubtitles();
    }

    if (!manualAudioSet) {
      Log.d(TAG, "onTracksChanged: manual audio is not set, setting auto languages");
      autoSetAudio();
    }
  }

  @Override
  public int getCurrentSubtitleLanguage() {
    return currSubTrackIdx;
  }

  /**
   * Resumes the current stream. The RTSP client is resumed, any pending position is dropped and
   * playWhenReady is set on the UI thread.
   */
  @Override
  public void play() {
    Log.d(TAG, "play");
    if (mRtspClient.isActive()) {
      String tmsProtocol = "";
      if (mUrlToPlay.contains("dclr:")) {
        tmsProtocol = "dclr";
      }
      mRtspClient.resume();
    }

    Log.d(TAG, "play: reset manual language selections");
    manualAudioSet = false;
    manualSubtitleSet = false;
    Log.d(TAG, "play: reset seek position to -1 in play()");
    mSeekPosition = -1;

    ((Activity) mContext)
        .runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                if (mMediaPlayer != null)
                  setPlayWhenReady(true);
              }
            });
    // A play() that follows seekTo keeps the group list, since the same stream continues.
    // Otherwise the list is emptied until the next onTracksChanged fills it.
    if (mSeekInProgress) {
      Log.d(TAG, "play: seek is in progress, not resetting trackGroupArray");
      mSeekInProgress = false;
    } else {
      mTrackGroupArray = new ArrayList<TrackGroup>();
    }
  }

  /**
   * A null or empty proxy keeps the current one. Otherwise setProxy runs before play, so the next
   * prepareMediaSourceFactory sees the new value.
   */
  @Override
  public void play(String url, String newProxy) {
    Log.d(TAG, "play url: " + url + ", proxy: " + newProxy);
    if (newProxy != null && newProxy.length() != 0) {
      setProxy(newProxy);
    }
    play(url);
  }

  /**
   * Only values containing widevine: set a license URL, taken as the second piece of a split on
   * that marker, so widevine:X gives X. With nothing after the marker, index 1 does not exist, the
   * exception is caught and the old value stays. Any other value, including null, clears the
   * proxy, so the next stream plays without DRM.
   */
  @Override
  public void setProxy(String newProxy) {
    if (newProxy != null && newProxy.contains("widevine:")) {
      try {
        proxy = newProxy.split("widevine:")[1];
        Log.d(TAG, "setting Widevine proxy to " + proxy);

      } catch (Exception e) {
        Log.d(TAG, "Error at setProxy " + e.getMessage());
      }
    } else {
      proxy = null;
    }
  }

  /**
   * Last step of play(url) before setDataSource, run either at once or after the debounce delay.
   * The literal URL stream_error calls setError(100), which the listener sees as code 2, and
   * nothing is loaded.
   */
  private void playDelayed(String url) {
    if (!isActive) {
      Log.d(TAG, "Player deactivated, skipping at playDelayed");
      return;
    }

    if (url != mLastUrl) {
      retryOnErrorCnt = 0;
      mLastUrl = url;
    }

    if (url.equals("stream_error")) {
      Log.d(TAG, "Stream error, setting resource error");
      setError(100, "invalid_stream_url");
    } else {

      setDataSource(url);
    }
  }

  /**
   * Debounces rapid URL changes. Example with mMinPlayDelay 500: play(A) at t=0 runs at once if
   * there was no play in the previous 500 ms. play(B) at 200 and play(C) at 300 are both deferred.
   * At 700, B's runnable sees mLastPlayTime 300, not 200, and skips. At 800, C's runnable matches
   * and plays.
   */
  @Override
  public void play(String url) {

    if (!isActive) {
      Log.d(TAG, "play: player is not active, return");
      return;
    }

    Log.d(TAG, "play: " + url);
    long now = System.currentTimeMillis();

    mUrlToPlay = url;
    if (!url.equals(mLastUrl)) retryOnErrorCnt = 0;
    mLastUrl = url;
    Log.d(TAG, "dbg: reset seek position to -1 in play(url)");
    mSeekPosition = -1;
    // External subtitle assets belong to the previous stream, so they are dropped together with
    // the pending position and the manual track flags.
    mExternalAssets.clear();

    Log.d(TAG, "play: reset manual language selections");
    manualAudioSet = false;
    manualSubtitleSet = false;

    if (now > (mLastPlayTime + mMinPlayDelay)) {
      Log.d(TAG, "Immediate play");
      playDelayed(url);
    } else {
      Log.d(TAG, "Play delayed " + mMinPlayDelay);
      final Runnable runnable =
          new Runnable() {
            public void run() {
              // Both checks must pass: no newer play(url) has happened since this one, and
              // mUrlToPlay is still this same String object.
              if (now == mLastPlayTime && url == mUrlToPlay) playDelayed(url);
              else Log.d(TAG, "playDelay - skipping, event came to late");
            }
          };
      mHandler.postDelayed(runnable, mMinPlayDelay);
    }
    mLastPlayTime = now;
  }

  /**
   * Bypasses the debounce and the isActive check of play(url), though setDataSource still checks
   * isActive. A non-negative startPos becomes mSeekPosition, which is applied before prepare and
   * again at READY. seekTo uses this for RTSP seeks, and onPlayerError uses it for its retry.
   */
  @Override
  public void play(String url, int startPos) {
    // Start playback at specified position
    Log.d(TAG, "play at position: " + startPos + " url:" + url);

    Log.d(TAG, "Play: reset manual language selections");
    manualAudioSet = false;
    manualSubtitleSet = false;

    mExternalAssets.clear();

    if (startPos >= 0) mSeekPosition = startPos;
    else mSeekPosition = -1;
    mUrlToPlay = url;
    mLastUrl = url;
    setDataSource(url);
  }

  /**
   * release tears things down only when a player exists. createPlayer then builds new clients, a
   * new view, a new player and a new scheduler.
   */
  private void recreatePlayer() {
    Log.d(TAG, "recreatePlayer");
    release();
    createPlayer();
  }

  /**
   * The offset is handed to the RTSP client whether or not the client is active, before the normal
   * pause runs.
   */
  @Override
  public void pause(int pos) {
    mRtspClient.setPauseOffset(pos);
    pause();
  }

  /**
   * The state changes first, so the listener sees Paused before the player stops.
   * onPlayWhenReadyChanged later relies on mState being Paused to move back to Started.
   */
  @Override
  public void pause() {
    Log.d(TAG, "pause");
    setState(State.Paused);
    if (mRtspClient.isActive()) {
      mRtspClient.pause();
    }
    ((Activity) mContext)
        .runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                if (mMediaPlayer != null) setPlayWhenReady(false);
              }
            });
  }

  /**
   * Stops the transport without the session handling of stop(). Only one of the RTSP or FCC
   * clients is deactivated, with RTSP taking precedence, and then the player is stopped;
   * mMediaPlayer must exist.
   */
  public void miniStop() {
    Log.d(TAG, "miniStop");
    if (mRtspClient.isActive()) {
      mRtspClient.deactivate();
    } else if (mFccClient.isActive()) {
      deactivateFcc();
    }
    mMediaPlayer.stop();
    setState(State.Stopped);
  }

  /**
   * The SmartLib session is ended on every call, even when the player is already stopped. The
   * state becomes Stopped before the UI work is posted, so repeated stop calls return early. The
   * teardown itself runs in miniStop on the UI thread.
   */
  @Override
  public void stop() {
    Log.d(TAG, "stop");
    if (mSmartlib != null && mSession != null) {
      Log.d(TAG, "stop: broadpeak session detected, stopping");
      mSession.stopStreamingSession();
    }

    if (mState == State.Stopped) {
      Log.d(TAG, "stop: already in stopped state");
      return;
    }

    setState(State.Stopped);
    if (mMediaPlayer != null) {
      Log.d(TAG, "dbg: reset seek position to -1 in stop()");
      ((Activity) mContext)
          .runOnUiThread(
              new Runnable() {
                public void run() {
                  try {
                    miniStop();
                    mCurrAudioTrackIdx = 0xFF;
                    Log.d(TAG, "stop finished");
                  } catch (IllegalStateException e) {
                    Log.d(TAG, "IllegalStateException: " + e.getMessage());
                  }
                }
              });
    }
  }

  /**
   * RTSP seeks restart the stream at the new offset through play(url, msec) rather than seeking
   * the player. A pending positive mSeekPosition means a restart is still under way, and the call
   * is dropped. Seeking to 0 restarts at once, while other positions wait 100 ms after the pause.
   * Other streams report Preparing and then seek ExoPlayer on the UI thread.
   */
  @Override
  public void seekTo(final int msec) {
    Log.d(TAG, "seekTo: " + msec + " is rtsp url " + mIsRtspUrl);

    // Marks the seek for the next play(), which then keeps the track group list.
    mSeekInProgress = true;
    if (mIsRtspUrl) {
      if (mSeekPosition > 0) {
        Log.d(TAG, "RTSP seek already in progress");
        return;
      }

      Log.d(TAG, "In seekTo state: " + mState);
      if (mState == State.Started) pause();
      if (msec == 0) {
        play(mUrlToPlay, msec);
        return;
      }

      Log.d(TAG, "RTSP - position to: " + msec);

      final Runnable runnable =
          new Runnable() {
            public void run() {
              Log.d(TAG, "Play RTSP url " + mUrlToPlay + " from position " + msec);
              play(mUrlToPlay, msec);
            }
          };
      mHandler.postDelayed(runnable, 100);
      mShutterHidden = true;
    } else {

      ((Activity) mContext)
          .runOnUiThread(
              new Runnable() {
                public void run() {
                  try {
                    setState(State.Preparing);
                    seekToInternal(msec);
                  } catch (IllegalStateException e) {
                    Log.d(TAG, "IllegalStateException: " + e.getMessage());
                  }
                }
              });
    }
  }

  /**
   * Builds the ExoPlayer and its PlayerView on the UI thread. initPlayer with an empty URL gives a
   * player with the default load control and no media; setDataSource later rebuilds it per stream
   * and reattaches it to this view. The Z values put the video surface above the player view and
   * the subtitles above both.
   */
  @Override
  public void createSurfaceView(final String proxyUrl) {

    Log.d(TAG, "createSurfaceView");
    Log.d(TAG, "Checking ffmpeg support codecs");
    ((Activity) mContext)
        .runOnUiThread(
            new Runnable() {
              public void run() {
                View rootView = ((Activity) mContext).getWindow().getDecorView().getRootView();
                initPlayer("");
                mPlayerView = new PlayerView(mContext);
                mPlayerView.setUseController(false);
                Log.d(
                    TAG,
                    "dbg ======================= Creating player on playerview "
                        + mPlayerView
                        + " and setting mediaplayer to it "
                        + mMediaPlayer);
                mPlayerView.setPlayer(mMediaPlayer);
                mPlayerView.setShutterBackgroundColor(Color.MAGENTA);
                mPlayerView.setBackgroundColor(Color.BLACK);
                mSurfaceView = (SurfaceView) mPlayerView.getVideoSurfaceView();
                mSurfaceView.setZOrderMediaOverlay(true);
                mSurfaceView.setZOrderOnTop(false);
                mSurfaceView.setZ(2f);

                setWindowAttachListeners("playerSurface", mSurfaceView, 10f);

                mPlayerView.setZ(1f);
                mPlayerGroup.addPlayerView(mPlayerView);

                mSubtitles = mPlayerView.getSubtitleView();

                mSubtitles.setViewType(SubtitleView.VIEW_TYPE_CANVAS);
                setSubtitleStyle(mSubtitles, mContext);
                // Uses the stored mResizeMode, so a setResizeMode made before the view existed
                // still applies.
                mPlayerView.setResizeMode(
                    mResizeMode ? AspectRatioFrameLayout.RESIZE_MODE_FIT : AspectRatioFrameLayout.RESIZE_MODE_FILL);

                mPlayerView.setShutterBackgroundColor(Color.TRANSPARENT);
                mSubtitles.setZ(3f);
                mPlayerGroup.addShutterView();
                mPlayerGroup.hideShutter();
              }
            });
  }

  /**
   * Alternative caption style: light grey sans-serif-light text with a dark outline and no
   * background, with embedded styles ignored.
   */
  private void configureSubtitleView() {
    CaptionStyleCompat captionStyle;

    int foregroundColour = Color.argb(255, 218, 218, 218);

    int edgeType = CaptionStyleCompat.EDGE_TYPE_OUTLINE;
    int edgeColor = Color.argb(255, 43, 43, 43);
    Typeface typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
    captionStyle =
        new CaptionStyleCompat(
            foregroundColour,
            Color.TRANSPARENT,
            Color.TRANSPARENT,
            edgeType,
            edgeColor,
            typeface);

    mSubtitles.setApplyEmbeddedStyles(false);
    mSubtitles.setStyle(captionStyle);
  }

  /**
   * Acts only when shutters are in use for this stream and the shutter is currently hidden.
   * setDataSource and activate call it, and the READY branch undoes it through hideShutter.
   */
  public void showShutter() {
    Log.d(TAG, "showShutter");
    if (mUseShutter && mShutterHidden) {
      if (mPlayerView == null) return;
      ((Activity) mContext)
          .runOnUiThread(
              new Runnable() {
                public void run() {
                  mPlayerGroup.showShutter();
                  mShutterHidden = false;
                }
              });
    }
  }

  /**
   * mShutterHidden is set inside the UI runnable, after the group has hidden its shutter.
   */
  public void hideShutter() {
    Log.d(TAG, "hideShutter");
    if (mUseShutter && !mShutterHidden) {
      ((Activity) mContext)
          .runOnUiThread(
              new Runnable() {
                public void run() {
                  Log.d(TAG, "Really hideShutter " + mUseShutter);
                  if (mPlayerGroup != null) mPlayerGroup.hideShutter();
                  mShutterHidden = true;
                }
              });
    }
  }

  /**
   * Places the video surface by margins within the player group's FrameLayout. The original values
   * go to storeScreenSize before the layout change is posted. Negative origins are clamped, so
   * (-10, 20, 1280, 720) gives margins 0 and 20 with a size of 1280x720.
   */
  @Override
  public void setSizeAndPosition(final int x, final int y, final int width, final int height) {
    Log.d(TAG, "setSizeAndPosition " + x + ", " + y + ", " + width + ", " + height);
    if (!isActive) {
      Log.d(TAG, "setSizeAndPosition: Not active " + x + ", " + y + ", " + width + ", " + height);
      return;
    }
    FrameLayout.LayoutParams playerParams;
    playerParams = (FrameLayout.LayoutParams) mPlayerFrameLayout.getLayoutParams();
    Log.d(
        TAG,
        "setSizeAndPosition at enter current settings "
            + playerParams.leftMargin
            + ", "
            + playerParams.topMargin
            + ", "
            + playerParams.width
            + ", "
            + playerParams.height);

    storeScreenSize(x, y, width, height);

    ((Activity) mContext)
        .runOnUiThread(
            new Runnable() {
              public void run() {
                int xTmp = x;
                int yTmp = y;

                if (xTmp < 0) xTmp = 0;
                if (yTmp < 0) yTmp = 0;

                FrameLayout.LayoutParams playerParams;
                playerParams = (FrameLayout.LayoutParams) mPlayerFrameLayout.getLayoutParams();

                Log.d(
                    TAG,
                    "setSizeAndPosition current settings "
                        + playerParams.leftMargin
                        + ", "
                        + playerParams.topMargin
                        + ", "
                        + playerParams.width
                        + ", "
                        + playerParams.height);

                playerParams.leftMargin = xTmp;
                playerParams.topMargin = yTmp;
                playerParams.width = width;
                playerParams.height = height;

                // The group's layout params, now holding the new margins and size, are set on the
                // SurfaceView.
                mSurfaceView.setLayoutParams(playerParams);

                Log.d(
                    TAG,
                    "setSizeAndPosition  now set to"
                        + x
                        + ", "
                        + y
                        + ", "
                        + width
                        + ", "
                        + height);
              }
            });
  }

  @Override
  public void sendViewToBack(final boolean isQtPlayer) {
    Log.d(TAG, "sendViewToBack");
    if (!isQtPlayer && !isActive) {
      Log.d(TAG, "sendViewToBack not active");
      return;
    }
    ((Activity) mContext)
        .runOnUiThread(
            new Runnable() {
              @Override
              public void run() {}
            });
  }

  @Override
  public int getState() {
    return 0;
  }

  /**
   * Resolves the URL into what ExoPlayer should open, then rebuilds and starts the player on the
   * UI thread. The order is: optional SmartLib session URL, active check, transport routing by URL
   * (RTSP client, native RTP, catch-up RTP, FCC or plain), the FccMinimalClient rewrite for HTTP
   * /udp/ URLs, and finally initPlayer followed by prepare.
   */
  @Override
  public void setDataSource(final String url) {
    Log.d(TAG, "setDataSource: " + url);
    String dataSource = url;

    // A previous session is ended before a new one starts, so each player keeps at most one
    // session open.
    if (mSession != null) {
      Log.d(TAG, "setDataSource: previous broadpeak session detected, stopping");
      mSession.stopStreamingSession();
    }
  

    if (mSmartlib != null) {
      Log.d(TAG, "setDataSource: starting broadpeak session");
      mSession = mSmartlib.createStreamingSession();
      // The session URL replaces the original only when it is non-empty, and in that case the
      // current player is attached to the session.
      StreamingSessionResult result = mSession.getURL(dataSource);
      if (result.isError()) {
        mSession.stopStreamingSession();
      }

      if (mSession != null) {
        String sessionUrl = result.getURL();
        if (sessionUrl.length() == 0) {
          Log.e(TAG, "setDataSource: broadpeak session returned empty string, using original url");
        } else {
          Log.d(TAG, "setDataSource: session is active, using session url: " + sessionUrl);
          mSession.attachPlayer(mMediaPlayer);
          dataSource = sessionUrl;
        }
      }
    }

    if (isActive == false) {
      Log.d(TAG, "Player deactivated, will not play at setDataSource " + dataSource);
      return;
    }

    // RTSP: the client is reset, given the URL and started at mSeekPosition, which is -1 when no
    // position is pending. The URL it returns is what ExoPlayer loads. setRtspUrl(true) also turns
    // the shutter off.
    if (dataSource.contains("rtsp://")) {
      setRtspUrl(true);
      Log.d(TAG, "mIsRtspUrl set " + mIsRtspUrl);

      if (mFccClient.isActive()) {
        deactivateFcc();
      }

      mRtspClient.deactivate();

      dataSource = mRtspClient.setUrl(dataSource);

      mRtspClient.play(mSeekPosition);
      Log.d(TAG, "RTSP modified data source: " + dataSource);
    } else if (dataSource.contains("rtp://")
        && (dataSource.contains("?nativertp") || Build.MODEL.equals("s7xx") )) {
      // native rtp play

      if (!dataSource.contains("minbuffer") && Build.MODEL.equals("s7xx")) {
        if (dataSource.contains("?")) {
          dataSource = dataSource + "&minbuffer=" + 3000;
        } else {
          dataSource = dataSource + "?minbuffer=" + 3000;
        }
      }
    } else if (dataSource.contains("rtp://") && dataSource.contains("retHost")) {
      // Valeria url is used unchanged
      Log.d(TAG, "valeria URL: " + dataSource);

    } else if (dataSource.contains("rtp://")) {
      // Set URL to FCC handling class
      // Use FCC forwarded stream
      deactivateFcc();
      // FCC: the RTSP client is stopped and FccClient rewrites the URL. For 50 ms,
      // mFccPlayInitializing makes deactivateFcc return early, so a stop or a new URL in that
      // window does not deactivate the client before flush runs.
      if (mRtspClient.isActive()) {
        mRtspClient.deactivate();
      }

      dataSource = mFccClient.setUrl(dataSource);

      mFccPlayInitializing = true;

      mHandler.postDelayed(
          new Runnable() {
            public void run() {
              mFccPlayInitializing = false;
              mFccClient.flush();
            }
          },
          50);

      Log.d(TAG, "FCC modified data source: " + dataSource);
      setRtspUrl(false);
    } else {
      if (mFccClient.isActive()) {
        deactivateFcc();
      }
      if (mRtspClient.isActive()) {
        mRtspClient.deactivate();
      }
      // Plain URLs release both clients. mIsRtspUrl is set directly rather than through
      // setRtspUrl, so mUseShutter keeps its previous value.
      mIsRtspUrl = false;
      Log.d(TAG, "mIsRtspUrl set to " + mIsRtspUrl);
    }

    // HTTP URLs with a /udp/ path go through FccMinimalClient, which is initialised here and
    // returns the URL to load.
    if (dataSource.contains("/udp/")
        && (dataSource.contains("http://") || dataSource.contains("https://"))) {
      Log.d(TAG, "Starting fcc minimal client if needed");
      mFccMinimalClient.init();
      dataSource = mFccMinimalClient.getUrl(dataSource);
    }

    final String finalPath = dataSource;

    try {
      ((Activity) mContext)
          .runOnUiThread(
              new Runnable() {
                @Override
                public void run() {
                  // The old player is stopped and then replaced by initPlayer, which also builds
                  // mMediaItem from finalPath.
                  if (mMediaPlayer != null) mMediaPlayer.stop();
                  initPlayer(finalPath);

                  // isActive is checked again because the runnable may run after deactivate.
                  if (isActive == false) {
                    Log.d(TAG, "Player deactivated, will not play");
                    return;
                  } else {
                    showShutter();

                    mPlayerView.setPlayer(mMediaPlayer);
                    mPlayerView.setKeepContentOnPlayerReset(true);
                  }

                  if (mMediaItem != null) {
                    setState(State.Preparing);
                    Log.d(TAG, "finalPlay: " + finalPath + ", is active: " + isActive);
                    mMediaPlayer.setMediaItem(mMediaItem);
                    // Subtitle languages from the previous stream are discarded; onTracksChanged
                    // fills the new map.
                    mSubtitleTracks = new HashMap<>();
                    // A pending position is set before prepare, so playback starts there. The
                    // READY branch applies it again and then clears it.
                    if (mSeekPosition > -1) {
                      seekToInternal(mSeekPosition);
                    }
                    mMediaPlayer.prepare();
                    setPlayWhenReady(true);

                    mPlayerView.setKeepContentOnPlayerReset(true);
                  }
                }
              });
    } catch (Exception e) {
      Log.d(TAG, "Exception at player stop: " + e.getMessage());
      e.printStackTrace();
    }
  }

  private void deactivateFcc() {
    if (mFccPlayInitializing) return;
    mFccClient.deactivate();
  }

  /**
   * Shutters are off for RTSP, and for other streams they are off on models whose name contains
   * A131. They are on otherwise.
   */
  private void setRtspUrl(boolean isRtspUrl) {
    Log.d(TAG, "setRtspUrl " + isRtspUrl);
    mIsRtspUrl = isRtspUrl;
    if (mIsRtspUrl) {
      mUseShutter = false;
    } else {
      mUseShutter = true;
      if (Build.MODEL.contains("A131")) {
        Log.d(TAG, "Not using shutter for " + Build.MODEL);
        mUseShutter = false;
      }
    }
  }

  /**
   * Text is 5.5% of the view height, ignoring padding. The text is opaque white on black at alpha
   * 169. The edge type is EDGE_TYPE_NONE, so the black outline colour is not drawn.
   */
  public static void setSubtitleStyle(SubtitleView subtitleView, Context context) {
    float fontSize = 0.055F;
    int edgeType = CaptionStyleCompat.EDGE_TYPE_NONE;
    subtitleView.setFractionalTextSize(fontSize, true);
    int outlineColor = Color.BLACK;
    int backgroundColor = Color.argb(169, 0, 0, 0);
    Typeface font = ResourcesCompat.getFont(context, R.font.tiresias);
    CaptionStyleCompat styleCompat =
        new CaptionStyleCompat(
            Color.WHITE, backgroundColor, Color.TRANSPARENT, edgeType, outlineColor, font);
    subtitleView.setStyle(styleCompat);
    subtitleView.setApplyEmbeddedStyles(false);
    subtitleView.setApplyEmbeddedFontSizes(false);
  }

  @Override
  public void hideSubtitle() {

  }

  @Override
  public void showSubtitle() {

  }

  @Override
  public void setCleanFrameMode(int mode) {}

  @Override
  public void setRendererIndex() {}

  private void deactivateSubPlayers() {}

  /**
   * Enabling initialises the SmartLib singleton, and setDataSource then wraps each URL in a
   * streaming session. Disabling only drops the reference: stop() then skips the session, and an
   * open session is ended when setDataSource next runs.
   */
  @Override
  public void setBroadpeakSessionEnabled(boolean enabled) {
    if (enabled) {
      mSmartlib = SmartLib.getInstance();
      mSmartlib.init(mContext, "", "", "*");
    } else {
      mSmartlib = null;
    }
  }

  /**
   * Codes passed to playerListener.onStateChanged, chosen by the mapping in setState.
   */
  public static class UniqState {
    public static final int NoMedia = 0x0001;
    public static final int Playing = 0x0002;
    public static final int Paused = 0x0004;
    public static final int Stopped = 0x0008;
    public static final int Loading = 0x0010;
    public static final int ErrorState = 0x0020;
    public static final int EndOfMedia = 0x0040;
    public static final int UnknownStatus = 0x0080;
    public static final int Initialized = 0x0160;
  }

  private void setPlayWhenReady(boolean playWhenReady) {
    try {
      mMediaPlayer.setPlayWhenReady(playWhenReady);
    } catch (Exception e) {
      Log.d(TAG, "Error at setPlayWhenReady " + e.getMessage());
    }
  }

  /**
   * Builds the data source chain, DRM configuration and MediaItem for one URI. HTTP requests use a
   * 5 s connect timeout and a 10 s read timeout, follow redirects between HTTP and HTTPS and keep
   * POST on 302. For rtp URIs, retHost selects RtpDataSourceFactory, nativertp or the s7xx model
   * selects RtpMulticastDataSourceFactory, and anything else falls back to UdpDataSource.
   */
  private void prepareMediaSourceFactory(Uri uri, DefaultBandwidthMeter defaultBandwidthMeter) {
    String userAgent = Util.getUserAgent(mContext, "ExoPlayer2");

    HttpDataSource.Factory httpDataSourceFactory =
        new DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(5000)
            .setKeepPostFor302Redirects(true)
            .setReadTimeoutMs(10000)
            .setUserAgent(userAgent);

    final DataSource.Factory udpDataSourceFactory;
    if (uri.getScheme() != null
        && uri.getScheme().equals("rtp")
        && uri.toString().contains("retHost")) {
      Log.d(TAG, "preparing valeria factory");
      udpDataSourceFactory = new RtpDataSourceFactory();
    } else if (uri.getScheme() != null
        && uri.getScheme().equals("rtp")
        && (uri.toString().contains("nativertp") || Build.MODEL.equals("s7xx"))) {
      Log.d(TAG, "preparing native rtp playout, stb model " + Build.MODEL);
      udpDataSourceFactory = new RtpMulticastDataSourceFactory();
    } else {
      udpDataSourceFactory = () -> new UdpDataSource();
    }

    // Source factory that selects the data source based on the url scheme
    mDataSourceFactory =
        new DataSource.Factory() {
          @Override
          public DataSource createDataSource() {
            // The factory captures this URI, so it is tied to the player built by the same
            // initPlayer call. DefaultDataSource uses the given source for network URIs and its
            // own readers for file, asset and content URIs.
            return new DefaultDataSource(
                mContext,
                (!uri.getScheme().equals("udp") && !uri.getScheme().equals("rtp"))
                    ? httpDataSourceFactory.createDataSource()
                    : udpDataSourceFactory.createDataSource());
          }
        };

    MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();

    // A non-empty proxy adds a Widevine configuration with the proxy as the license URL and
    // multi-session enabled; otherwise the item has no DRM.
    if (proxy != null && proxy.length() != 0) {
      UUID drmSchemeUuid = Util.getDrmUuid("widevine");
      Log.d(TAG, "DRM setup: widevine " + proxy);

      MediaItem.DrmConfiguration drmConfiguration =
          new MediaItem.DrmConfiguration.Builder(drmSchemeUuid)
              .setLicenseUri(proxy)
              .setMultiSession(true)
              .build();

      mediaItemBuilder.setDrmConfiguration(drmConfiguration);
    } else {
      Log.d(TAG, "DRM setup: no DRM");
    }

    mediaItemBuilder.setUri(uri);

    Log.d(
        TAG,
        "prepareMediaSourceFactory: stream type: " + Util.inferContentType(uri) + " for url: " + uri);

    // DefaultMediaSourceFactory infers DASH, HLS, SmoothStreaming or progressive from the item URI
    // and reads through mDataSourceFactory.
    mMediaSourceFactory =
        new DefaultMediaSourceFactory(mDataSourceFactory);

    mMediaItem = mediaItemBuilder.build();
  }

  /**
   * Returns up to maxExtensionLength characters after the last period. Example: video.mpd with 3
   * gives mpd, and x.mp4?t=1 with 10 gives mp4?t=1. A URL with no period, or one ending in a
   * period, gives an empty string.
   */
  public static String extractFileExtension(String url, int maxExtensionLength) {
    int lastPeriodIndex = url.lastIndexOf('.', url.length());
    if (lastPeriodIndex != -1 && lastPeriodIndex + 1 < url.length()) {
      return url.substring(
          lastPeriodIndex + 1,
          Math.min(url.length(), lastPeriodIndex + 1 + maxExtensionLength));
    } else {
      return "";
    }
  }

  /**
   * Clamps the level to 0..1 and remembers it, so 1.5 is stored as 1.0. While muted, the level is
   * only stored, and mute(false) applies it later.
   */
  @Override
  public void setVolume(float level) {
    Log.d(TAG, "setVolume: " + level);

    if (level < 0) level = 0f;
    if (level > 1) level = 1f;
    mVolume = level;
    if (mMuted == false) setVolumeHelper(level);
  }

  /**
   * Skips the player when mState has none of the listed bits, that is while Uninitialized,
   * Preparing or in Error. A level skipped this way is applied only by a later setVolume or mute
   * call.
   */
  private void setVolumeHelper(float level) {
    Log.d(TAG, "setVolumeHelper: " + level);
    if ((mState
            & (State.Idle
                | State.Prepared
                | State.Initialized
                | State.Started
                | State.Stopped
                | State.Paused
                | State.PlaybackCompleted))
        == 0) return;
    try {
      mMediaPlayer.setVolume(level);
    } catch (IllegalStateException e) {
      Log.d(TAG, "IllegalStateException: " + e.getMessage());
    }
  }

  @Override
  public float getVolume() {
    return mVolume;
  }

  /**
   * Muting sends 0 to the player but keeps mVolume, so unmuting restores the last level set.
   */
  @Override
  public void mute(boolean mute) {
    Log.d(TAG, "setMute: " + mute);
    mMuted = mute;
    setVolumeHelper((mute) ? 0f : mVolume);
  }

  @Override
  public boolean isMuted() {
    return mMuted;
  }

  /**
   * Removes the view, stops the position updates and clears the player, selector and view, but
   * only if a player exists.
   */
  private void release() {
    Log.d(TAG, "release");
    if (mMediaPlayer != null) {
      mPlayerGroup.removeView(mPlayerView);
      // Shutting the scheduler down stops the periodic position task, which reads mMediaPlayer and
      // so must not keep running once the player is released and nulled.
      scheduler.shutdownNow();
      mMediaPlayer.release();
      mMediaPlayer = null;
      mTrackSelector = null;
      mPlayerView = null;
    }
  }

  /**
   * Returns mSubtitleTracks itself, extended in place with WebVTT and SRT external assets keyed by
   * their mExternalAssets key. An asset is skipped when its key or its language is already
   * present. setSubtitleLanguage treats indexes of 1000 or more as external, so an external key
   * must be at least 1000 to be selectable there.
   */
  @Override
  public Map<Integer, String> getSubtitleLanguages() {
    Log.d(TAG, "getSubtitleLanguages");
    if (isActive == false) return new HashMap<Integer, String>();
    Log.d(TAG, "dbg num of sub languages: " + mSubtitleTracks.size());

    if (mExternalAssets.size() == 0) {
      return mSubtitleTracks;
    }

    for (Map.Entry<Integer, VodAsset> entry : mExternalAssets.entrySet()) {
      VodAsset asset = entry.getValue();

      switch (asset.type) {
        case SUBTITLE_WEBVTT:
        case SUBTITLE_SRT:
          asset.id = entry.getKey();

          if (mSubtitleTracks.containsKey(asset.id) || mSubtitleTracks.containsValue(asset.language)) {
            Log.d(
                TAG,
                "getSubtitleLanguages: track ID: "
                    + asset.id
                    + ", UID: "
                    + asset.language
                    + " already present in subtitle tracks, skipping");
            break;
          }
          Log.d(
              TAG,
              "getSubtitleLanguages: adding track "
                  + asset.id
                  + ", language: "
                  + asset.language
                  + " "
                  + asset.url
                  + " "
                  + asset.description
                  + " "
                  + asset.type);
          mSubtitleTracks.put(asset.id, asset.language);
          break;
      }
    }
    Log.d(TAG, "Subtitles languages size: " + mSubtitleTracks.size());
    return mSubtitleTracks;
  }

  /**
   * Returns the cached map once it has entries. Otherwise it fills the map on the UI thread and
   * waits up to 500 ms. When called on the UI thread, as setAudioLanguage does, runOnUiThread runs
   * the block at once. When called from another thread and the wait times out, the map comes back
   * filled only as far as the block got.
   */
  @Override
  public Map<Integer, String> getAudioLanguages() {
    Log.d(TAG, "getAudioLanguages");
    if (isActive == false) {
      Log.d(TAG, "getAudioLanguages: not active");
      return new HashMap<Integer, String>();
    }

    if (mAudioTracks != null && mAudioTracks.size() > 0) {
      Log.d(TAG, "getAudioLanguages: " + mAudioTracks);
      return mAudioTracks;
    }

    mAudioTracks = new HashMap<Integer, String>();

    Log.d(TAG, "Will now count audio languages");
    CountDownLatch latch = new CountDownLatch(1);
    ((Activity) mContext)
        .runOnUiThread(
            new Runnable() {
              public void run() {
                try {
                  Tracks tracks = mMediaPlayer.getCurrentTracks();
                  Map<String, Boolean> langs = new HashMap();
                  int cnt = 1;
                  for (int trackGroupIdx = 0;
                      trackGroupIdx < tracks.getGroups().size();
                      trackGroupIdx++) {
                    Tracks.Group trackGroup = tracks.getGroups().get(trackGroupIdx);

                    if (trackGroup.getType() == C.TRACK_TYPE_AUDIO) {
                      // Only the first format of each audio group decides its entry, which is
                      // keyed by group index.
                      Format tmpFormat = trackGroup.getTrackFormat(0);
                      String format = tmpFormat.sampleMimeType.toLowerCase();
                      String lang = tmpFormat.language;
                      String id = tmpFormat.id;

                      // only audio tracks with an id and a language are listed
                      if (format.contains("audio") && id != null && lang != null) {
                        try {
                          // The first use of a language finds no entry, so booleanValue throws,
                          // the exception is caught and the plain name is kept. Later repeats get
                          // a suffix from a shared counter that starts at 2. Example: three eng
                          // groups give eng, eng 2 and eng 3, and eng, fra, eng gives eng, fra and
                          // eng 2.
                          if (langs.get(lang).booleanValue()) {
                            // already set - make language unique by adding numerical suffix
                            lang = lang + " " + ++cnt;
                          }

                        } catch (Exception e) {

                        }
                        Log.d(
                            TAG,
                            "Audio track " + trackGroupIdx + ", format: " + format + ", lang: " + lang);

                        mAudioTracks.put(trackGroupIdx, lang);

                        langs.put(lang, true);
                      }
                    }
                  }
                } catch (Exception e) {
                  Log.d(TAG, "Error " + e.getMessage());
                  e.printStackTrace();
                }

                latch.countDown();
              }
            });

    try {
      latch.await(500, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Log.d(TAG, "Error: latch timeout at getAudioLanguages " + e.getMessage());
      e.printStackTrace();
    }

    Log.d(TAG, "Audio tracks num: " + mAudioTracks.size());
    return mAudioTracks;
  }

  @Override
  public int getCurrentAudioLanguage() {
    Log.d(TAG, "getCurrentAudioLanguage " + mCurrAudioTrackIdx);
    return mCurrAudioTrackIdx;
  }

  /**
   * Looks up the label for trackIdx and sets it as the preferred audio language, then updates
   * mCurrAudioTrackIdx and manualAudioSet and tells the listener. An empty map ends the call
   * without notifying anyone.
   */
  @Override
  public void setAudioLanguage(int trackIdx, boolean isManual) {
    Log.d(TAG, "setAudioLanguage " + trackIdx);
    ((Activity) mContext)
        .runOnUiThread(
            new Runnable() {
              public void run() {
                final Map<Integer, String> langs = getAudioLanguages();
                if (langs.size() == 0) {
                  Log.d(TAG, "setAudioLanguage: no available audio tracks, stopping");
                  return;
                }

                // This block already runs on the UI thread, so the inner runOnUiThread runs
                // immediately and its exceptions reach the catch below, which reports an audio
                // no-match.
                try {
                  final String lang = langs.get(trackIdx);
                  ((Activity) mContext)
                      .runOnUiThread(
                          new Runnable() {
                            public void run() {
                              mMediaPlayer.setTrackSelectionParameters(
                                  mMediaPlayer
                                      .getTrackSelectionParameters()
                                      .buildUpon()
                                      .setPreferredAudioLanguage(lang)
                                      .build());
                              mCurrAudioTrackIdx = trackIdx;
                              Log.d(TAG, "Setting audio language to " + lang);
                              manualAudioSet = isManual;
                              if (playerListener != null) {
                                playerListener.onAudioLangChanged(lang);
                              }
                            }
                          });
                } catch (Exception e) {
                  Log.d(TAG, "Error setting audio language " + e.getMessage());
                  e.printStackTrace();
                  callListenerChanged(UnifiedPlayer.noMatchType.AUDIO);
                }
              }
            });
  }

  /**
   * The uid is used directly as the preferred audio language, and the choice always counts as
   * manual. The language map is fetched only to check that audio tracks exist.
   */
  @Override
  public void setAudioLanguageByUid(String uid) {
    Log.d(TAG, "setAudioLanguageByUid " + uid);
    ((Activity) mContext)
        .runOnUiThread(
            new Runnable() {
              public void run() {
                final Map<Integer, String> langs = getAudioLanguages();
                if (langs.size() == 0) {
                  Log.d(TAG, "setAudioLanguageByUid: no available audio tracks, stopping");
                  return;
                }

                try {
                  ((Activity) mContext)
                      .runOnUiThread(
                          new Runnable() {
                            public void run() {
                              mMediaPlayer.setTrackSelectionParameters(
                                  mMediaPlayer
                                      .getTrackSelectionParameters()
                                      .buildUpon()
                                      .setPreferredAudioLanguage(uid)
                                      .build());
                              Log.d(TAG, "Setting audio language to " + uid);
                              manualAudioSet = true;
                              if (playerListener != null) {
                                playerListener.onAudioLangChanged(uid);
                              }
                            }
                          });
                } catch (Exception e) {
                  Log.d(TAG, "setAudioLanguageByUid: Error setting audio language " + e.getMessage());
                  e.printStackTrace();
                  callListenerChanged(UnifiedPlayer.noMatchType.AUDIO);
                }
              }
            });
  }

  /**
   * Returns the position in ms: from the RTSP client for RTSP URLs, otherwise from ExoPlayer, and
   * 0 when no player exists.
   */
  @Override
  public int getCurrentPosition() {
    if (mIsRtspUrl) {
      return mRtspClient.getCurrentPosition();
    } else {
      if (mMediaPlayer != null) {
        return (int) mMediaPlayer.getCurrentPosition();
      } else return 0;
    }
  }

  /**
   * The value is stored even when no view exists yet, because createSurfaceView reads mResizeMode.
   * An unchanged value does nothing.
   */
  @Override
  public void setResizeMode(boolean resizeMode) {
    Log.d(TAG, "setResizeMode: " + resizeMode);
    if (mResizeMode == resizeMode) return;
    mResizeMode = resizeMode;
    ((Activity) mContext)
        .runOnUiThread(
            new Runnable() {
              public void run() {
                if (mPlayerView == null) return;

                mPlayerView.setResizeMode(
                    (mResizeMode)
                        ? AspectRatioFrameLayout.RESIZE_MODE_FIT
                        : AspectRatioFrameLayout.RESIZE_MODE_FILL);
              }
            });
  }

  /**
   * Selects subtitles by index. -1 turns them off, and values below 1000 are group indexes into
   * mTrackGroupArray, applied through the preferred text language. Values of 1000 or more are keys
   * into mExternalAssets, loaded through setExternalSubtitles. Example: index 3 takes group 3 from
   * the last onTracksChanged and prefers its language, while an index past the last group matches
   * nothing and changes nothing.
   */
  @Override
  public void setSubtitleLanguage(int trackIdx, boolean isManual) {
    Log.d(TAG, "setSubtitleLanguage: " + trackIdx);
    ((Activity) mContext)
        .runOnUiThread(
            new Runnable() {
              public void run() {
                try {
                  setSubTrack(trackIdx);
                  if (trackIdx == -1) {
                    Log.d(
                        TAG,
                        "setSubtitleLanguage: track id set to -1, disabling subtitles");
                    manualSubtitleSet = isManual;
                    setSubtitleVisibility(false);
                    callListenerChanged(noMatchType.SUBLANG, "nosubs");
                    return;
                  }

                  if (trackIdx < 1000) {
                    if (mTrackGroupArray == null) {
                      Log.d(
                          TAG,
                          "setSubtitleLanguage - no track available, disabling subtitles");
                      setSubtitleVisibility(false);
                      callListenerChanged(noMatchType.SUBLANG, "nosubs");
                      return;
                    }

                    if (mTrackGroupArray.size() == 0) {
                      Log.d(
                          TAG,
                          "setSubtitleLanguage - no track groups, disabling subtitles");
                      setSubtitleVisibility(false);
                      callListenerChanged(noMatchType.SUBLANG, "nosubs");
                      return;
                    }
                    for (int j = 0; j < mTrackGroupArray.size(); j++) {

                      TrackGroup group = mTrackGroupArray.get(j);
                      Log.d(TAG, "sub Browsing throug tracks  " + j);

                      if (trackIdx == j) {
                        // Each format in the group sets its own preference. They run in order on
                        // the UI thread, so with several formats the last language wins.
                        for (int i = 0; i < group.length; i++) {

                          Format tmpFormat = group.getFormat(i);

                          String lang = tmpFormat.language;
                          Log.d(
                              TAG,
                              "setSubtitles - SELECTING: "
                                  + j
                                  + ", "
                                  + tmpFormat.label
                                  + ", "
                                  + lang
                                  + ", "
                                  + tmpFormat.sampleMimeType
                                  + ", trackIdx: "
                                  + trackIdx);

                          ((Activity) mContext)
                              .runOnUiThread(
                                  new Runnable() {
                                    public void run() {
                                      mMediaPlayer.setTrackSelectionParameters(
                                          mMediaPlayer
                                              .getTrackSelectionParameters()
                                              .buildUpon()
                                              .setPreferredTextLanguage(lang)
                                              .build());
                                      Log.d(
                                          TAG,
                                          "Setting preferred language to "
                                              + lang
                                              + mMediaPlayer
                                                  .getTrackSelectionParameters()
                                                  .preferredTextLanguages);
                                      manualSubtitleSet = isManual;
                                      setSubtitleVisibility(true);
                                      if (playerListener != null) {
                                        playerListener.onSubLangChanged(lang);
                                      }
                                    }
                                  });
                        }
                        break;
                      }
                    }
                  } else {
                    // An unknown external key is ignored, and the listener is not told.
                    VodAsset asset = mExternalAssets.get(trackIdx);
                    if (asset != null) {
                      Log.d(TAG, "setSubtitleLanguage external " + trackIdx);

                      setExternalSubtitles(asset, isManual);
                      setSubtitleVisibility(true);
                    }
                  }
                } catch (Exception e) {
                  Log.d(TAG, "Exception at setSubtitleLanguage " + e.getMessage());
                  e.printStackTrace();
                  callListenerChanged(noMatchType.SUBLANG);
                }
              }
            });
  }

  /**
   * Side-loads one subtitle file by rebuilding playback around a MergingMediaSource of the main
   * item and a SingleSampleMediaSource for the file. The stream restarts at the position read
   * before the switch. ignoreNextTrackChange is set so the track change this causes keeps the
   * current group list.
   */
  public void setExternalSubtitles(final VodAsset asset, final boolean isManual) {
    Log.d(TAG, "setExternalSubtitles " + asset.language + " " + asset.url);

    try {
      MediaItem.SubtitleConfiguration subtitle =
          new MediaItem.SubtitleConfiguration.Builder(Uri.parse(asset.url))
              .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
              .setLanguage(asset.language)
              .setRoleFlags(C.ROLE_FLAG_SUBTITLE)
              .setMimeType(getSubtitleMimeType(asset.url))
              .setId(asset.language)
              .setUri(Uri.parse(asset.url))
              .setLabel(asset.language)
              .build();
      // Read before posting, so the restart point is the position at the moment of the call.
      long curPos = mMediaPlayer.getCurrentPosition();
      ((Activity) mContext)
          .runOnUiThread(
              new Runnable() {
                public void run() {

                  mMediaItem =
                      mMediaItem
                          .buildUpon()
                          .setSubtitleConfigurations(ImmutableList.of(subtitle))
                          .build();
                  showSubtitle();
                  if (mMediaItem != null) {
                    setState(State.Preparing);

                    MediaSource mediaSource =
                        mMediaSourceFactory.createMediaSource(mMediaItem);

                    SingleSampleMediaSource subsSource =
                        new SingleSampleMediaSource.Factory(mDataSourceFactory)
                            .createMediaSource(subtitle, curPos);

                    MediaSource mergedSource =
                        new MergingMediaSource(mediaSource, subsSource);

                    // setMediaSource with curPos, together with the later seekToInternal, puts the
                    // restarted stream back where it was.
                    mMediaPlayer.setMediaSource(mergedSource, curPos);

                    mMediaPlayer.prepare();
                    showSubtitle();
                    setPlayWhenReady(true);
                    ignoreNextTrackChange = true;
                    seekToInternal(curPos);

                    manualSubtitleSet = isManual;
                  }

                  if (playerListener != null) {
                    playerListener.onSubLangChanged(asset.language);
                  }
                }
              });
    } catch (Exception e) {
      Log.e(TAG, "Error at adding subtitle " + e.getMessage());
      e.printStackTrace();
      callListenerChanged(noMatchType.SUBLANG);
    }
  }

  /**
   * Chooses the MIME type by suffix, ignoring case. subs.VTT gives text/vtt. Anything else,
   * including subs.vtt?x=1 because it does not end in .vtt, gives application/x-subrip, and null
   * gives null.
   */
  private String getSubtitleMimeType(String url) {
    if (url == null) {
      return null;
    } else {
      String lowerCaseUrl = url.toLowerCase(Locale.US);
      if (lowerCaseUrl.endsWith(".vtt")) {
        return "text/vtt";
      } else if (lowerCaseUrl.endsWith(".srt")) {
        return "application/x-subrip";
      }
    }
    return MimeTypes.APPLICATION_SUBRIP;
  }

  /**
   * Loads track.url through setExternalSubtitles as a non-manual choice. The result is false
   * whether or not that succeeds.
   */
  @Override
  public boolean setSubtitleByLocalPath(final String path, final VodAsset track) {
    Log.d(TAG, "setSubtitleByLocalPath " + track.language);
    try {
      setExternalSubtitles(track, false);
    } catch (Exception e) {
      Log.e(TAG, "Error at adding subtitle " + e.getMessage());
      e.printStackTrace();
      callListenerChanged(noMatchType.SUBLANG);
    }

    return false;
  }

  /**
   * Shows the PlayerView; onTracksChanged calls this when some track has a width.
   */
  @Override
  public void show() {
    Log.d(TAG, "show()");
    ((Activity) mContext)
        .runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                try {
                  if (mPlayerView != null) {
                    Log.d(TAG, "-----------------------> really show player");
                    mPlayerView.setVisibility(View.VISIBLE);
                  }
                } catch (IllegalStateException e) {
                  Log.d(TAG, "IllegalStateException: " + e.getMessage());
                }
              }
            });
  }

  /**
   * Counterpart of show, used by onTracksChanged for streams without video.
   */
  @Override
  public void hide() {
    Log.d(TAG, "hide()");
    ((Activity) mContext)
        .runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                if (mMediaPlayer != null) {
                  Log.d(TAG, "-----------------------> really HIDE player");
                  mPlayerView.setVisibility(View.INVISIBLE);
                }
              }
            });
  }

  /**
   * Resetting mLastPlayTime sends any play(url) made within mMinPlayDelay after activation down
   * the deferred path.
   */
  @Override
  public void activate() {
    Log.d(TAG, "activate");
    super.activate();
    mLastPlayTime = System.currentTimeMillis();
    showShutter();
    show();
  }

  /**
   * Repeated calls while inactive return early. super.deactivate runs before the UI work, in which
   * the view is hidden, the transport is stopped through miniStop and the group's shutter is
   * hidden.
   */
  @Override
  public void deactivate() {
    Log.d(TAG, "deactivate");
    if (isActive == false) {
      Log.d(TAG, "Player not active, so not deactivating");
      return;
    }
    super.deactivate();

    if (mPlayerView == null) return;

    ((Activity) mContext)
        .runOnUiThread(
            new Runnable() {
              @Override
              public void run() {

                Log.d(TAG, "-----------------------> really hide player view invisible");
                try {
                  mPlayerView.setVisibility(View.INVISIBLE);
                  miniStop();
                  if (mPlayerGroup != null) mPlayerGroup.hideShutter();
                } catch (IllegalStateException e) {
                  Log.d(TAG, "IllegalStateException: " + e.getMessage());
                }
              }
            });
  }

  /**
   * Toggles only the subtitle view; the track selection stays as it is.
   */
  public void setSubtitleVisibility(final boolean show) {
    Log.d(TAG, "setSubtitleVisibility: " + show);
    ((Activity) mContext)
        .runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                if (show) {
                  mSubtitles.setVisibility(View.VISIBLE);
                } else {
                  mSubtitles.setVisibility(View.INVISIBLE);
                }
              }
            });
  }

  /**
   * Logs attach and detach events for the named view; no z-order is changed here.
   */
  private void setWindowAttachListeners(final String name, final View v, final float z) {
    v.addOnAttachStateChangeListener(
        new View.OnAttachStateChangeListener() {
          @Override
          public void onViewAttachedToWindow(View v) {
            Log.d(TAG, "onViewAttachedToWindow on View " + name + ": " + v);
            switch (name) {
              case "qtSurface":
                Log.d(TAG, "onViewAttachedToWindow set qt Surface setZOrderOnTop true");
                break;
              case "playerSurface":
                Log.d(TAG, "onViewAttachedToWindow set player surface zOrderOnTop false");
                break;
            }
          }

          @Override
          public void onViewDetachedFromWindow(View v) {
            Log.d(TAG, "onViewDetachedToWindow from View " + name + ": " + v);
          }
        });
  }

  /**
   * Scales the value to bps, Kbps or Mbps with two decimals: 800 gives 800bps, 128000 gives
   * 128.00Kbps and 4500000 gives 4.50Mbps. DecimalFormat uses the default locale, so the decimal
   * separator can be a comma.
   */
  private String formatBitrate(int bitrate) {
    DecimalFormat decimalFormat = new DecimalFormat("0.00");
    if (bitrate < 1e3) {
      return bitrate + "bps";
    } else if (bitrate < 1e6) {
      return decimalFormat.format(bitrate / 1e3) + "Kbps";
    } else {
      return decimalFormat.format(bitrate / 1e6) + "Mbps";
    }
  }

  /**
   * Diagnostic only: logs whether the FFmpeg extension is loaded and, if it is, which of the
   * listed audio codecs it supports. Nothing is stored.
   */
  public void checkFfmpegSupport() {
    android.util.Log.d("FFmpegCodecs", "=== FFMPEG EXTENSION SUPPORT ===");

    if (FfmpegLibrary.isAvailable()) {
        android.util.Log.d("FFmpegCodecs", "FFmpeg library is available");
        android.util.Log.d("FFmpegCodecs", "FFmpeg version: " + FfmpegLibrary.getVersion());

        String[] audioCodecs = {
            "vorbis", "opus", "flac", "alac",
            "pcm_s16le", "pcm_s24le", "pcm_s32le",
            "mp3", "mp1", "mp2", "aac", "eac3", "truehd"
        };

        for (String codec : audioCodecs) {
            boolean supported = FfmpegLibrary.supportsFormat(codec);
            android.util.Log.d("FFmpegCodecs", codec + ": " + (supported ? "SUPPORTED" : "NOT SUPPORTED"));
        }
    } else {
        android.util.Log.d("FFmpegCodecs", "FFmpeg library is NOT available");
    }
}

  private void printCodecsAvailable() {}

  /**
   * Load error policy that allows two retries for every data type and logs each concluded load
   * task.
   */
  class CustomLoadErrorHandlidPolicy extends DefaultLoadErrorHandlingPolicy {
    @Override
    public void onLoadTaskConcluded(long loadTaskId) {
      Log.d(TAG, "Stream load task " + loadTaskId);
    }

    @Override
    public int getMinimumLoadableRetryCount(int dataType) {
      return 2;
    }
  }
}
