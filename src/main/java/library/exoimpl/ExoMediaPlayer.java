/*
 * Adapts an ExoPlayer instance to the MediaPlayer2 interface and turns ExoPlayer state changes
 * into PlayerListener calls. prepareStream stores the URL, releases any previous player and posts
 * to the main thread. There the player is built on first use and prepared with a DASH,
 * SmoothStreaming, HLS or progressive source, chosen from the URL extension and the stream
 * protocol. initDrm fetches key-server data in the background and stores a Widevine session
 * manager that later sources pick up. A shared track selector and the renderer indexes recorded by
 * the getAvailable methods drive track changes, and a background handler thread posts a one-second
 * progress tick while the player is ready.
 */
package library.exoimpl;

import android.net.Uri;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.offline.FilteringManifestParser;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory;
import com.google.android.exoplayer2.source.hls.playlist.FilteringHlsPlaylistParserFactory;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.DebugTextViewHelper;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import library.exoimpl.helpers.DownloadHelper;
import library.exoimpl.shoutcastradio.IcyURLStreamHandler;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.app.InitializationManager;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;
import tv.fenlebex.library.managers.media.api.json.DrmData;
import tv.fenlebex.library.managers.media.api.mediaplayer.AvailableTracks;
import tv.fenlebex.library.managers.media.api.mediaplayer.MediaPlayer2;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerListener;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerView;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerViewLayout;
import tv.fenlebex.library.managers.media.api.model.StreamProtocol;
import tv.fenlebex.library.managers.media.impl.player.drm.DrmService;
import tv.fenlebex.library.managers.media.impl.player.drm.DrmType;
import tv.fenlebex.library.managers.media.impl.player.drm.exceptions.DRMException;
import tv.fenlebex.library.managers.media.impl.player.drm.util.DrmUidHelper;
import tv.fenlebex.library.managers.media.impl.playerview.egl.EglCore;
import tv.fenlebex.library.managers.media.impl.playerview.egl.EglWindowSurface;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ExoMediaPlayer implements ExoPlayerEventInterface, MediaPlayer2 {

    private static final String TAG = "ExoMediaPlayer";

    // Created once per process, with a policy that accepts cookies only from the server that set
    // them.
    private static final CookieManager defaultCookieManager;

    static {
        defaultCookieManager = new CookieManager();
        defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    // Built lazily on the main thread by initExoPlayer and set back to null by releasePlayer; most
    // methods do nothing while it is null.
    private SimpleExoPlayer player;
    private PlayerListener managerCallBack;
    // True while the latest control call was seekTo, and cleared by play, pause, resume, stop and
    // release. prepareStream also clears it through releasePlayer. onStateChanged reads it on
    // STATE_READY to report onFinish instead of onStart, and does not clear it itself.
    private boolean seekToIssuedLast = true;
    // Set true only by onStateChanged on STATE_READY or by setPrepared; every other state and
    // releasePlayer set it false.
    private boolean isPrepared = false;

    private DrmSessionManager drmSessionManager;
    // Created once in the constructor and handed to every player that initExoPlayer builds, so it
    // and its parameters outlive releasePlayer.
    private DefaultTrackSelector trackSelector;
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    private DataSource.Factory dataSourceFactory;
    private TrackHelper trackHelper;
    private EventLogger eventLogger;
    private ExoTrackSelection.Factory videoTrackSelectionFactory;
    // mainThreadHandler runs player preparation and subtitle cue updates on the main looper.
    // progressHandler runs the progress tick on its own HandlerThread; it is null after release
    // until prepareStream starts a new thread.
    private Handler mainThreadHandler;
    private Handler progressHandler;

    // Each index is the loop variable of its getAvailable method, so it keeps the renderer found
    // by the last call, or the renderer count if none matched. changeAudioStream and
    // changeSubtitleStream use the stored value, which is 0 if the getter was never called.
    private short audioRendererIndex;
    private short videoRendererIndex;
    private short subtitlesRendererIndex;

    private TrackGroupArray trackGroups;

    private int screenWidth;
    private int screenHeight;

    private SurfaceView surfaceView;
    private SubtitleView subtitleView;

    // Set by prepareStream and parsed inside the posted prepare task, so the task uses the URL
    // that is current when it runs.
    private String lastUrl;

    private DebugTextViewHelper debugViewHelper;
    private FrameworkMediaDrm mediaDrm;

    // subsLayout must be an ExoSubtitleRendererLayout and videoView a SurfaceView, or the casts
    // throw ClassCastException. The track selector, data source factory and progress thread are
    // made here; the ExoPlayer itself is not built until the first prepareStream.
    public ExoMediaPlayer(final PlayerListener playerListener, final PlayerViewLayout videoView,
                          final PlayerView subsLayout, final int screenWidth, final int screenHeight) {

        if (subsLayout != null) {
            this.subtitleView = ((ExoSubtitleRendererLayout) subsLayout).getSubLayout();
        }

        videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder().build();
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        trackSelector.setParameters(trackSelectorParameters);
        trackHelper = new TrackHelper(trackSelector);
        dataSourceFactory = DownloadHelper.getInstance().buildDataSourceFactory();


        managerCallBack = playerListener;
        surfaceView = (SurfaceView) videoView;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        startProgressThread();
        mainThreadHandler = new Handler(Looper.getMainLooper());

        // URL.setURLStreamHandlerFactory can be set only once per JVM and throws an Error on later
        // calls, for example from a second ExoMediaPlayer. Catching Throwable lets construction
        // continue with whichever factory is already installed.
        try {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(final String protocol) {
                    // Only the icy scheme gets a custom handler; returning null leaves every other
                    // protocol to the JDK's default handlers.
                    if ("icy".equals(protocol)) {
                        Logger.debug(TAG, "Shoutcast radio protocol handler...");
                        return new IcyURLStreamHandler();
                    }

                    return null;
                }
            });
        } catch (Throwable t) {
            Logger.error(TAG, "Cannot set the ICY URLStreamHandler - maybe already set ? - " + t);
        }
    }

    // Runs on the main thread from preparePlayer. The player reuses the constructor's
    // trackSelector, reports events through an EventLogger bound to this object, sends text cues
    // to textOutput and renders to surfaceView. playWhenReady is set true so playback starts once
    // the player is prepared.
    private void initExoPlayer() {
        final DefaultRenderersFactory loadControl = new DefaultRenderersFactory(InitializationManager.getInstance().getContext());
        player = new SimpleExoPlayer.Builder(InitializationManager.getInstance().getContext(), loadControl)
                .setTrackSelector(trackSelector).build();
        // The manager calls the player from its worker threads, as ExoPlayer allowed before it
        // required the application thread.
        player.setThrowsWhenUsingWrongThread(false);
        eventLogger = new EventLogger(trackSelector, this);

        player.addListener(eventLogger);
        final ExoPlayer.TextComponent textComponent = player.getTextComponent();

        // getTextComponent may return null, so the cue output is attached only when a text
        // component exists.
        if (textComponent != null) {
            textComponent.addTextOutput(textOutput);
        }
        player.setVideoSurfaceView(surfaceView);
        player.setPlayWhenReady(true);
    }

    // Posts the whole build-and-prepare step to the main looper, so it runs after the caller
    // returns. Any exception, including the IllegalStateException from buildMediaSource for an
    // unknown type, is logged and leaves the player unprepared.
    private void preparePlayer(final StreamProtocol streamProtocol) {
        Logger.debug(TAG, "preparePlayer");

        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (player == null) {
                        initExoPlayer();
                    }
                    // Passing true for both flags resets position and state, so a new stream
                    // starts from its default position rather than where the old one stopped.
                    player.prepare(buildMediaSource(Uri.parse(lastUrl), streamProtocol), true, true);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        });
    }

    // Each call creates a new HandlerThread. release quits its looper, and prepareStream calls
    // this again when progressHandler is null.
    private void startProgressThread() {
        final HandlerThread thread = new HandlerThread(ExoMediaPlayer.class.getName());
        thread.start();
        progressHandler = new Handler(thread.getLooper());
    }

    @Override
    public void prepareStream(final String url, final StreamProtocol streamProtocol) throws IOException {
        Logger.debug(TAG, "Prepare stream " + url);
        this.lastUrl = url;
        if (progressHandler == null) {
            startProgressThread();
        }
        releasePlayer();
        preparePlayer(streamProtocol);
    }

    // The type comes from the extension of the last path segment: a path ending in live.m3u8 gives
    // TYPE_HLS, .mpd gives DASH and an .ism path gives SmoothStreaming. A segment such as channel1
    // gives TYPE_OTHER, which becomes HLS when streamProtocol is one of the three HLS values and a
    // progressive source otherwise. Each source uses the shared data source factory and the
    // drmSessionManager field, which stays null until initDrm has stored one.
    private MediaSource buildMediaSource(final Uri uri, final StreamProtocol streamProtocol) {

        final int type = Util.inferContentType(uri.getLastPathSegment());

        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(dataSourceFactory)
                        .setManifestParser(new FilteringManifestParser<>(new DashManifestParser(), getOfflineStreamKeys(uri)))
                        .setDrmSessionManager(drmSessionManager)
                        .createMediaSource(uri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(dataSourceFactory)
                        .setManifestParser(new FilteringManifestParser<>(new SsManifestParser(), getOfflineStreamKeys(uri)))
                        .setDrmSessionManager(drmSessionManager)
                        .createMediaSource(uri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory)
                        .setPlaylistParserFactory(new FilteringHlsPlaylistParserFactory(
                                new DefaultHlsPlaylistParserFactory(), getOfflineStreamKeys(uri)))
                        .setDrmSessionManager(drmSessionManager)
                        .createMediaSource(uri);
            case C.TYPE_OTHER:
                /**
                 * force HLS for the below protocols
                 */
                if (streamProtocol == StreamProtocol.HLS || streamProtocol == StreamProtocol.HLS_HTTP || streamProtocol == StreamProtocol.HTTP_HLS) {
                    return new HlsMediaSource.Factory(dataSourceFactory)
                            .setPlaylistParserFactory(new FilteringHlsPlaylistParserFactory(
                                    new DefaultHlsPlaylistParserFactory(), getOfflineStreamKeys(uri)))
                            .setDrmSessionManager(drmSessionManager)
                            .createMediaSource(uri);
                } else {
                    return new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .setDrmSessionManager(drmSessionManager)
                            .createMediaSource(uri);
                }
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    // Returns the download tracker's stream keys for this URI; the filtering parsers use them to
    // limit the parsed manifest to those streams.
    private List<StreamKey> getOfflineStreamKeys(final Uri uri) {
        return DownloadHelper.getInstance().getDownloadTracker().getOfflineStreamKeys(uri);
    }

    @Override
    public void initDrm(final String drmUrl) throws DRMException {
        final String deviceUrl = DrmUidHelper.getUidPrefix(DrmType.WIDEVINE).concat(DeviceManager.getInstance().getModelName());

        new AsyncLibraryTask<>(new AsyncWork<DrmData>() {
            @Override
            public DrmData run() throws Exception {
                return DrmService.fetchDrmData(drmUrl, deviceUrl, DrmType.WIDEVINE.name());
            }
        }, new ResponseCallback<DrmData>() {
            @Override
            public void onSuccess(final DrmData response) {
                Logger.debug(TAG, "Received DRM data");
                if (response != null) {
                    String keyServer = response.getKeyServer();
                    final String vUid = response.getVUid();

                    if (vUid != null) {
                        // The vUid is sent as base64 of its UTF-8 bytes without line breaks; for
                        // example, vUid abc appends ?deviceId=YWJj to the key server URL.
                        final String id = Base64.encodeToString(vUid.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                        keyServer = keyServer.concat("?deviceId=" + id);
                    }

                    // The new manager is only stored here. buildMediaSource reads it when it builds
                    // a source, so it applies only to a stream prepared after this callback runs.
                    try {
                        drmSessionManager = buildDrmSessionManager(keyServer);
                    } catch (UnsupportedDrmException e) {
                        Logger.error(TAG, e);
                    }
                }
            }

            @Override
            public void onFailure(final Throwable error) {
                Logger.error(TAG, error);
            }
        }).execute();
    }

    // The previous FrameworkMediaDrm is released before a new one is made, so this object holds at
    // most one. The manager uses the Widevine scheme, sends license requests through
    // HttpMediaDrmCallback to url, has no extra key request parameters and runs in single-session
    // mode.
    private DrmSessionManager buildDrmSessionManager(final String url) throws UnsupportedDrmException {
        if (mainThreadHandler == null) {
            mainThreadHandler = new Handler(Looper.getMainLooper());
        }
        HttpMediaDrmCallback mediaDrmCallback = new HttpMediaDrmCallback(
                url,
                DownloadHelper.getInstance().buildHttpDataSourceFactory());

        UUID drmSchemeUuid = getDrmUuid("widevine");
        releaseMediaDrm();
        mediaDrm = FrameworkMediaDrm.newInstance(drmSchemeUuid);

        return new DefaultDrmSessionManager(drmSchemeUuid,
                mediaDrm, mediaDrmCallback, null, false);
    }

    private void releaseMediaDrm() {
        if (mediaDrm != null) {
            mediaDrm.release();
            mediaDrm = null;
        }
    }

    // The two names match case-insensitively. Any other string is parsed as a UUID, and the method
    // returns null when it is not one, because UUID.fromString throws IllegalArgumentException.
    private UUID getDrmUuid(final String typeString) {
        switch (typeString.toLowerCase()) {
            case "widevine":
                return C.WIDEVINE_UUID;
            case "playready":
                return C.PLAYREADY_UUID;
            default:
                try {
                    return UUID.fromString(typeString);
                } catch (RuntimeException e) {
                    return null;
                }
        }
    }

    @Override
    public void play() {
        Logger.debug(TAG, "play");
        // Clearing the flag makes the next STATE_READY report onStart rather than onFinish.
        this.seekToIssuedLast = false;
        if (player != null) {

            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void pause() {
        Logger.debug(TAG, "pause");
        this.seekToIssuedLast = false;
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void resume() {
        Logger.debug(TAG, "resume");
        this.seekToIssuedLast = false;
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void seekTo(final long millisecondsFromAntennaLaunchTime, final long millisecondsFromPlaybackStart) {
        final long positionInMilliseconds = Math.min(Math.max(0, millisecondsFromAntennaLaunchTime), getDurationInMillis());

        if (player != null) {
            Logger.debug(TAG, "seekTo " + positionInMilliseconds);

            stopProgressUpdater();
            this.seekToIssuedLast = true;
            player.seekTo(positionInMilliseconds);
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void stop() {
        Logger.debug(TAG, "stop");
        if (player != null) {
            this.seekToIssuedLast = false;
            player.stop();
            stopProgressUpdater();
        }
    }

    @Override
    public void release() {
        Logger.debug(TAG, "release");
        this.seekToIssuedLast = false;
        releasePlayer();
        if (progressHandler != null) {
            progressHandler.getLooper().quit();
            progressHandler = null;
        }
    }

    @Override
    public void reset() {
        Logger.debug(TAG, "reset ");
        this.seekToIssuedLast = false;
        release();
    }

    @Override
    public int getCurrentPosition() {
        if (player == null) {
            return 0;
        }

        return (int) player.getCurrentPosition();
    }

    // Returns 0 without a player or while the duration is unknown, and seekTo uses that value as
    // its upper bound.
    @Override
    public int getDurationInMillis() {
        // -9223372036854775807L marks an unset duration
        return player == null ? 0 : (player.getDuration() != -9223372036854775807L ? (int) player.getDuration() : 0);
    }

    @Override
    public boolean isPrepared() {
        Logger.debug(TAG, "isPrepared " + isPrepared);
        return isPrepared;
    }

    @Override
    public AvailableTracks getAvailableAudioStreams() {
        Logger.debug(TAG, "getAvailableAudioStreams");

        if (player != null) {
            final MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();

            if (trackInfo != null) {
                for (audioRendererIndex = 0; audioRendererIndex < trackInfo.getRendererCount(); audioRendererIndex++) {
                    if (trackInfo.getTrackGroups(audioRendererIndex).length != 0 && player.getRendererType(audioRendererIndex) == C.TRACK_TYPE_AUDIO) {
                        return trackHelper.getAdditionalTrackInfo(trackSelector.getCurrentMappedTrackInfo(), audioRendererIndex, C.TRACK_TYPE_AUDIO);
                    }
                }
            }
        }
        return null;
    }

    // Same scan as getAvailableAudioStreams, but for video renderers; the matching index stays in
    // videoRendererIndex.
    public AvailableTracks getAvailableVideoStreams() {
        Logger.debug(TAG, "getAvailableVideoStreams");

        if (player != null) {
            final MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();

            if (trackInfo != null) {
                for (videoRendererIndex = 0; videoRendererIndex < trackInfo.getRendererCount(); videoRendererIndex++) {
                    if (trackInfo.getTrackGroups(videoRendererIndex).length != 0 && player.getRendererType(videoRendererIndex) == C.TRACK_TYPE_VIDEO) {
                        return trackHelper.getAdditionalTrackInfo(trackSelector.getCurrentMappedTrackInfo(), videoRendererIndex, C.TRACK_TYPE_VIDEO);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void changeAudioStream(final int trackIndex) {
        Logger.debug(TAG, "changeAudioStream " + trackIndex);
        selectTrack(C.TRACK_TYPE_AUDIO, audioRendererIndex, trackIndex);
    }

    // Same scan for text renderers; changeSubtitleStream relies on the index this stores.
    @Override
    public AvailableTracks getAvailableSubtitleStreams() {
        if (player != null) {
            final MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();

            if (trackInfo != null) {
                for (subtitlesRendererIndex = 0; subtitlesRendererIndex < trackInfo.getRendererCount(); subtitlesRendererIndex++) {
                    if (trackInfo.getTrackGroups(subtitlesRendererIndex).length != 0 && player.getRendererType(subtitlesRendererIndex) == C.TRACK_TYPE_TEXT) {
                        return trackHelper.getAdditionalTrackInfo(trackSelector.getCurrentMappedTrackInfo(), subtitlesRendererIndex, C.TRACK_TYPE_TEXT);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void changeSubtitleStream(final int trackIndex) {
        Logger.debug(TAG, "changeSubtitleStream " + trackIndex);
        selectTrack(C.TRACK_TYPE_TEXT, subtitlesRendererIndex, trackIndex);
    }

    @Override
    public void setVolume(final float leftVolume, final float rightVolume) {
    }

    // Makes a temporary EGL context current on the view's surface, clears it to fully transparent
    // black and swaps once, so the surface shows an empty frame rather than the last decoded one.
    // The EGL objects are released in finally even if a step throws, and any exception is only
    // logged.
    private void clearSurface() {
        Logger.debug(TAG, "clearSurface called");
        try {
            Logger.debug(TAG, "clearSurface doing stuff");
            final Surface surface = surfaceView.getHolder().getSurface();
            final EglCore eglCore = new EglCore();
            EglWindowSurface eglSurfaceWrapper = null;
            try {
                eglSurfaceWrapper = new EglWindowSurface(eglCore, surface, false);

                eglSurfaceWrapper.makeCurrent();
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glFlush();
                eglSurfaceWrapper.swapBuffers();
            } finally {
                if (eglSurfaceWrapper != null) {
                    eglSurfaceWrapper.release();
                }
                eglCore.release();
            }
        } catch (final Exception e) {
            Logger.error(TAG, "Exception occured while clearing surface: " + e);
        }
    }

    /**
     * Releases the player.
     */
    private void releasePlayer() {

        Logger.debug(TAG, "releasePlayer");

        if (player != null) {
            if (debugViewHelper != null) {
                debugViewHelper.stop();
            }
            debugViewHelper = null;
            player.release();

            // The surface is cleared after player.release() has run, and before the player reference is
            // dropped.
            clearSurface();
            player = null;

            eventLogger = null;
            this.isPrepared = false;
        }
        this.seekToIssuedLast = false;
    }

    // The renderer type is checked again because the stored index comes from an earlier getter
    // call; only a matching, non-empty renderer is handed to TrackHelper.
    private void selectTrack(final int type, final int rendererIndex, final int index) {
        if (player != null) {
            trackGroups = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(rendererIndex);

            if (trackGroups != null && trackGroups.length != 0 && player.getRendererType(rendererIndex) == type) {
                trackHelper.selectTrack(trackSelector.getCurrentMappedTrackInfo(), rendererIndex, index, type);
            }
        }
    }

    @Override
    public void onStateChanged(final boolean playWhenReady, final int playbackState) {
        String text = "playWhenReady=" + playWhenReady + ", playbackState=";
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                text += "buffering";
                break;
            case Player.STATE_READY:
                text += "ready";
                break;
            case Player.STATE_ENDED:
                text += "ended";
                break;
            case Player.STATE_IDLE:
                text += "idle";
                break;
            default:
                text += "unknown";
                break;
        }
        Logger.debug(TAG, "on state changed: " + text);

        // Only STATE_READY sets isPrepared and starts the progress tick; every other state clears the
        // flag and cancels pending ticks.
        switch (playbackState) {
            case Player.STATE_READY:
                this.isPrepared = true;

                if (managerCallBack != null) {
                    Logger.debug(TAG, "im ready");
                    // streamPrepared is only reported when playWhenReady is set and no seek is
                    // pending. videoRenderingStart is reported on every entry into STATE_READY.
                    if (!this.seekToIssuedLast) {
                        if (playWhenReady) {
                            managerCallBack.onStart();
                            Logger.debug(TAG, "calling streamPrepared");
                        }
                    } else {
                        Logger.debug(TAG, "calling onSeekComplete");
                        managerCallBack.onFinish();
                    }
                    Logger.debug(TAG, "calling videoRenderingStart");
                    managerCallBack.onStop();
                }

                // Re-arms the one-second tick; startProgressUpdater posts only if the player's own
                // state is READY.
                startProgressUpdater();
                break;
            case Player.STATE_ENDED:
                this.isPrepared = false;
                stopProgressUpdater();

                if (managerCallBack != null) {
                    managerCallBack.onResume();
                }

                break;
            case Player.STATE_IDLE:
                this.isPrepared = false;
                stopProgressUpdater();

                break;
            case Player.STATE_BUFFERING:
                this.isPrepared = false;
                stopProgressUpdater();
                break;
            default:
                this.isPrepared = false;
                stopProgressUpdater();
                break;
        }
    }

    @Override
    public void onPlayerError(final ExoPlaybackException error) {
        Log.e(TAG, "Player error: ", error);
        managerCallBack.onInfo(this, 0, 0);
    }

    @Override
    public void onVideoSizeChanged(final int width, final int height, final int unappliedRotationDegrees, final float pixelWidthHeightRatio) {
        Logger.debug(TAG, "onVideoSizeChanged " + width + ", " + height + ", " + pixelWidthHeightRatio);

        int videoWidth = screenHeight;
        int videoHeight = (int) ((screenHeight * (width * pixelWidthHeightRatio)) / height);

        if (videoHeight > screenWidth) {
            videoHeight = screenWidth;
            videoWidth = (int) ((videoHeight * height) / (width * pixelWidthHeightRatio));
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.width = videoHeight;
        lp.height = videoWidth;

        int heightMargin = (screenHeight - videoWidth) / 2;
        int widthMargin = (screenWidth - videoHeight) / 2;

        lp.setMargins(widthMargin, heightMargin, 0, 0);
        surfaceView.setLayoutParams(lp);
    }

    // Cues arrive from the player and are posted to the main looper because SubtitleView is a
    // view; without a subtitle view they are dropped.
    private final TextOutput textOutput = new TextOutput() {
        @Override
        public void onCues(final List<Cue> cues) {
            if (subtitleView != null && mainThreadHandler != null) {
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        subtitleView.setCues(cues);
                    }
                });
            }
        }
    };

    // The encoder's buffer may be backed by a larger array, so only its remaining bytes, which are
    // the encoded length, are copied out.
    private static byte[] encodeUtf8(CharSequence input) {
        ByteBuffer bb = Charset.forName("UTF-8").encode(CharBuffer.wrap(input));
        byte[] result = new byte[bb.remaining()];
        bb.get(result);
        return result;
    }

    // Each run reports onPause to the listener and then schedules itself again. This gives a
    // one-second tick that stops when the player leaves STATE_READY or stopProgressUpdater clears
    // the queue.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (managerCallBack != null) {
                managerCallBack.onPause();
            }
            startProgressUpdater();
        }
    };

    // removeCallbacks runs first so that only one tick is pending, and repeated READY events do
    // not start parallel chains. Any exception is logged, not rethrown.
    private void startProgressUpdater() {
        try {
            if (player != null && player.getPlaybackState() == Player.STATE_READY) {
                progressHandler.removeCallbacks(progressRunnable);
                progressHandler.postDelayed(progressRunnable, 1000);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    // Removes every pending callback and message on the progress handler, not only the tick.
    private void stopProgressUpdater() {
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
        }
    }

    // Overrides the flag that onStateChanged otherwise maintains.
    public void setPrepared(final boolean prepared) {
        isPrepared = prepared;
    }
}
