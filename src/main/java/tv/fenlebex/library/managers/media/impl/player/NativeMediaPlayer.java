/*
 * Wraps the Android MediaPlayer as a MediaPlayer2 that plays a URL on a NativeSurfaceView and
 * reports events to a PlayerListener. Playback starts in stages: prepareStream stores the URL as
 * pendingUrl and registers for surface callbacks, onSurfacePrepared attaches the surface, sets the
 * data source and prepares asynchronously, and play starts output and a once-per-second progress
 * tick on a private HandlerThread. The prepared flag and pendingUrl are shared state that stop,
 * release and reset clear. Platform callbacks go to the listener, track lists come from the
 * platform track info, and video size changes rescale the surface view to fit maxWidth by
 * maxHeight unless the device is a set-top box.
 */
package tv.fenlebex.library.managers.media.impl.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.labels.LabelKey;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.device.api.DeviceKind;
import tv.fenlebex.library.managers.device.api.DeviceNotFoundException;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.api.mediaplayer.AvailableTracks;
import tv.fenlebex.library.managers.media.api.mediaplayer.MediaPlayer2;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerListener;
import tv.fenlebex.library.managers.media.api.mediaplayer.StreamOption;
import tv.fenlebex.library.managers.media.api.model.StreamProtocol;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.media.impl.PlayoutTimer;
import tv.fenlebex.library.managers.media.impl.player.drm.DrmService;
import tv.fenlebex.library.managers.media.impl.player.drm.DrmType;
import tv.fenlebex.library.managers.media.impl.playerview.NativeSurfaceView;
import tv.fenlebex.library.managers.media.impl.playerview.NativeSurfaceView.SurfaceCallback;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * The mediaplayer provided by android. <br/>
 * Implementation details: <br/>
 * prepareStream clears the display and the surface of this mediaplayer,
 * cause the last call to setDisplay could have set a released/unusable surface. <br/>
 * Then a {@link tv.fenlebex.library.managers.media.impl.playerview.NativeSurfaceView.SurfaceCallback} is registered to handle the surface state. <br/>
 * After the surface is prepared we can set the surface and the data source to this mediaplayer. <br/>
 *
 */
public class NativeMediaPlayer extends MediaPlayer implements OnCompletionListener, OnErrorListener, OnInfoListener,
																									  OnPreparedListener, OnSeekCompleteListener, OnVideoSizeChangedListener, MediaPlayer2, SurfaceCallback
{
	/**
	 * Receives every forwarded player event; it is stored without a null check, and only the
	 * progress tick checks it for null.
	 */
	private final PlayerListener listener;
	/**
	 * Set true in onSurfacePrepared as soon as prepareAsync is issued, not when onPrepared
	 * arrives; cleared by prepareStream, stop, release and reset.
	 */
	private boolean prepared;
	private final NativeSurfaceView surfaceView;
	/**
	 * A non-null value means a surface preparation is in progress; onSurfacePrepared consumes it.
	 */
	private String pendingUrl = null;
	/**
	 * Bound to the HandlerThread started in the constructor, so progress ticks run off the
	 * caller's thread; release quits its looper.
	 */
	private final Handler handler;
	private final int maxWidth;
	private final int maxHeight;
	/**
	 * True for either set-top box kind and used only to skip rescaling; stays false if the device
	 * lookup in the constructor throws.
	 */
	private boolean isStb;
	private final PlayoutTimer playoutTimer;

	/**
	 * Runnable that tracks progress
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick calls the listener's onPause and reschedules itself, and
			// scheduleProgressUpdate posts only while isPlaying is true.
			if (listener != null)
			{
				listener.onPause();
			}
			scheduleProgressUpdate();
		}
	};

	/**
	 * Inits the video player
	 */
	@SuppressWarnings ("deprecation")
	public NativeMediaPlayer(PlayerListener listener, NativeSurfaceView surfaceView, int maxWidth, int maxHeight)
	{
		super();
		try
		{
			isStb = DeviceManager.getInstance().getCurrentDevice().getConsumerType() == DeviceKind.ANDROID_STB
					|| DeviceManager.getInstance().getCurrentDevice().getConsumerType() == DeviceKind.STB;
		}
		catch (RestApiException | NoUserLoggedInException | DeviceNotFoundException e)
		{
			Logger.error("NativeMediaPlayer", e);
		}
		HandlerThread thread = new HandlerThread(NativeMediaPlayer.class.getName());
		thread.start();
		handler = new Handler(thread.getLooper());
		this.listener = listener;
		prepared = false;
		// Registers this object for every platform callback except completion, which play sets and
		// stop clears.
		setAudioStreamType(AudioManager.STREAM_MUSIC);
		setOnPreparedListener(this);
		setOnSeekCompleteListener(this);
		setOnErrorListener(this);
		setOnInfoListener(this);
		setOnVideoSizeChangedListener(this);
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		playoutTimer = new PlayoutTimer();
		this.surfaceView = surfaceView;
	}

	@Override
	public void initDrm(final String url)
	{
		// Runs only when the local configuration flag is present and true; a missing value counts
		// as disabled.
		Boolean drmSupport = ConfigurationManager.getInstance().get("local.NATIVE_PLAYER_DRM_SUPPORT", Boolean.class);
		if (drmSupport != null && drmSupport)
		{
			final String deviceId;
			try
			{
				// Colons are stripped from the unique id before it is sent; if reading it throws,
				// no grant is attempted.
				deviceId = DeviceManager.getInstance().getUniqueId().replaceAll(":", "");
			}
			catch (IOException e)
			{
				ExceptionUtils.printRootCauseStackTrace(e);
				return;
			}
			AsyncLibraryTask<Boolean> task = new AsyncLibraryTask<>(new AsyncWork<Boolean>()
			{
				@Override
				public Boolean run() throws Exception
				{
					// Both grants run in order on the background task; if the first throws, the
					// second is skipped and onFailure logs the error.
					DrmService.grantData(url, deviceId, DrmType.VMX_OTT.name());
					DrmService.grantData(url, deviceId, DrmType.VMX_IPTV.name());
					return true;
				}
			}, new ResponseCallback()
			{
				@Override
				public void onSuccess(Object result)
				{
					onGranted((Boolean) result);
				}

				public void onGranted(Boolean success)
				{
					Logger.debug("NativeMediaPlayer", "Grant DRM data called successful");
				}

				@Override
				public void onFailure(Throwable t)
				{
					Logger.error("NativeMediaPlayer", t);
				}
			});
			task.execute();
		}
	}

	/**
	 * Starts the mediaplayer AND the playerprogress updater
	 */
	@Override
	public void play()
	{
		if (!isPlaying())
		{
			// Set again on each start because stop removes the completion listener.
			setOnCompletionListener(this);
			if (surfaceView != null)
			{
				// the surface view may be missing
				setDisplay(surfaceView.getHolder());
			}
			// The tick is scheduled after the platform start, so its isPlaying check passes and
			// the first tick is posted.
			super.start();
			scheduleProgressUpdate();
		}
	}

	/**
	 * Stops the progress updater
	 */
	@Override
	public void pause()
	{
		// Queued ticks are cleared before pausing so none fires afterwards.
		cancelProgressUpdate();
		super.pause();
	}

	@Override
	public void resume()
	{
		play();
	}

	/**
	 * Set player to seek to position
	 *
	 * @param seek
	 *        time in milliseconds
	 */
	@Override
	public void seekTo(long seek, long totalDuration)
	{
		// A negative duration blocks the seek; totalDuration is only logged, and the long position
		// is narrowed to int milliseconds, e.g. 90000 seeks to 1:30.
		int actualDuration = getDuration();
		Logger.debug("NativeMediaPlayer", "seek: "+seek+"    totalDuration: "+totalDuration+"    actualDuration: "+actualDuration);
		if (actualDuration >= 0)
		{
			Logger.debug("NativeMediaPlayer", "seek to " + seek);
			seekTo((int) seek);
		}
		else
		{
			Logger.debug("NativeMediaPlayer", "Duration returned below zero, cannot do seek");
		}
	}

	/**
	 * Stops the progress updater and the media player
	 */
	@Override
	public void stop()
	{
		Logger.debug("NativeMediaPlayer", "stop called");
		setOnCompletionListener(null);
		prepared = false;
		// Clearing pendingUrl makes a later onSurfacePrepared log an error instead of loading the
		// dropped URL.
		pendingUrl = null;
		cancelProgressUpdate();
		super.stop();
	}

	@Override
	public void release()
	{
		Logger.warn("NativeMediaPlayer", "release called");
		prepared = false;
		pendingUrl = null;
		cancelProgressUpdate();
		super.release();
		// Quitting the looper ends the HandlerThread, so later posts to the handler no longer run.
		handler.getLooper().quit();
	}

	@Override
	public synchronized void reset()
	{
		Logger.info("NativeMediaPlayer", "Reset called");
		prepared = false;
		pendingUrl = null;
		cancelProgressUpdate();
		super.reset();
		setDisplay(null);
	}

	/* (non-Javadoc)
	 * @see tv.fenlebex.library.managers.media.api.mediaplayer.MediaPlayer2#isPrepared()
	 */
	@Override
	public boolean isPrepared()
	{
		return prepared;
	}

	@Override
	public synchronized void prepareStream(String url, StreamProtocol streamProtocol)
	{
		prepared = false;
		// A non-null pendingUrl means an earlier call still waits for the surface; the new URL
		// replaces it, so two quick calls load only the second URL.
		boolean alreadyPreparingSurface = false;
		if (pendingUrl != null)
		{
			alreadyPreparingSurface = true;
		}
		pendingUrl = url;
		Logger.info("NativeMediaPlayer", "prepareStream " + url + ", isAlreadyPreparingSurface ? " + alreadyPreparingSurface);
		setDisplay(null);
		setSurface(null);
		surfaceView.reset();
		if (!alreadyPreparingSurface)
		{
			// don't add multiple calls to the same target
			surfaceView.setCallback(this);
		}
		// Restarts the timer whose elapsed time is logged when rendering starts.
		playoutTimer.reset();
	}

	@Override
	public void onSurfacePrepared()
	{
		Logger.info("NativeMediaPlayer", "onSurfacePrepared");
		try
		{
			if (pendingUrl != null)
			{
				final String url = pendingUrl;
				Logger.info("NativeMediaPlayer", "onSurfacePrepared calling setDataSource " + url);
				// The surface is set before the data source and prepareAsync; prepared becomes
				// true and pendingUrl is cleared only if both calls succeed.
				setSurface(surfaceView.getSurface());
				setDataSource(url);
				prepareAsync();
				prepared = true;
				pendingUrl = null;
			}
			else
			{
				Logger.error("NativeMediaPlayer", "cannot set data source to play url, since url is null!");
			}
		}
		catch (IOException | IllegalStateException e)
		{
			Logger.error("NativeMediaPlayer", e);
		}
	}

	@Override
	public void releaseSurface()
	{
		surfaceView.release();
		MediaPlayerManager.getInstance().onSurfaceReleased();
	}

	@Override
	public void attachDisplay()
	{
		super.setDisplay(surfaceView.getHolder());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer)
	 */
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		Logger.info("NativeMediaPlayer", "MediaPlayer prepared...");
		// Finished preparation is reported through the listener's onStart; output itself waits for
		// play.
		listener.onStart();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer, int, int)
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		// Returning true marks the error handled, so the platform does not follow it with
		// onCompletion; the codes reach the listener through onInfo.
		cancelProgressUpdate();
		listener.onInfo(this, what, extra);
		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Logger.info("NativeMediaPlayer", "MediaPlayer onCompletion...");
		cancelProgressUpdate();
		// Completion is reported through the listener's onResume after ticks are stopped.
		listener.onResume();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.media.MediaPlayer.OnSeekCompleteListener#onSeekComplete(android.media.MediaPlayer)
	 */
	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		Logger.info("NativeMediaPlayer", "MediaPlayer onSeekComplete...");
		// Reports through onFinish, then restarts output with the platform start rather than play,
		// so the completion listener and display are not set again.
		listener.onFinish();
		Logger.info("NativeMediaPlayer", "MediaPlayer onSeekComplete resuming playout via start...");
		start();
	}

	@Override
	public int getCurrentPosition()
	{
		return super.getCurrentPosition();
	}

	@Override
	public AvailableTracks getAvailableAudioStreams()
	{
		try
		{
			List<StreamOption> list = new ArrayList<StreamOption>();
			// Option ids are indices into the full track array, as selectTrack expects, not
			// positions in the list.
			TrackInfo[] trackInfo = getTrackInfo();
			for (int i = 0; i < trackInfo.length; i++)
			{
				if (trackInfo[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
				{
					Logger.debug("NativeMediaPlayer", "getAvailableAudioStreams found audio: " + trackInfo[i]);
					list.add(new StreamOption(trackInfo[i].getLanguage(), i));
				}
			}
			Logger.debug("NativeMediaPlayer", "getAvailableAudioStreams size: " + list.size());
			// Null is returned for fewer than two audio tracks, and also when reading track info
			// throws.
			if (list.size() > 1)
			{
                int selectedTrack = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    // The platform index minus one gives the selected position, e.g. tracks video,
                    // audio, audio with index 2 selected yields 1; before Lollipop, or with no
                    // selection (-1 gives -2), it becomes 0.
                    selectedTrack = getSelectedTrack(TrackInfo.MEDIA_TRACK_TYPE_AUDIO) - 1;
                }
				if (selectedTrack < 0)
				{
					selectedTrack = 0;
				}
				return new AvailableTracks(selectedTrack, list);
			}
		}
		catch (RuntimeException e)
		{
			// track information is not available
		}
		return null;
	}

	@Override
	public void changeAudioStream(int streamId)
	{
		Logger.debug("NativeMediaPlayer", "changeAudioStream " + streamId);
		selectTrack(streamId);
	}

	@Override
	public AvailableTracks getAvailableSubtitleStreams()
	{
		try
		{
			List<StreamOption> list = new ArrayList<StreamOption>();
			TrackInfo[] trackInfo = getTrackInfo();
			// Position 0 is a localized disable choice with id -1, so the list has more than one
			// entry only when at least one subtitle track exists.
			list.add(new StreamOption(LocalizationManager.getInstance().translate(LabelKey.BEETV_SUBTITLES_DISABLE_SUBTITLES_CHOICE.getKey()), -1));
			for (int i = 0; i < trackInfo.length; i++)
			{
				if (trackInfo[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE)
				{
					Logger.debug("NativeMediaPlayer", "getAvailableSubtitleStreams found subtitle: " + trackInfo[i]);
					list.add(new StreamOption(trackInfo[i].getLanguage(), i));
				}
			}
			Logger.debug("NativeMediaPlayer", "getAvailableSubtitleStreams size: " + (list.size() - 1));
			if (list.size() > 1)
			{
                int selectedTrack = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    // Same minus-one mapping as for audio, clamped to 0 when negative.
                    selectedTrack = getSelectedTrack(TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) - 1;
                }
				if (selectedTrack < 0)
				{
					selectedTrack = 0;
				}
				return new AvailableTracks(selectedTrack, list);
			}
		}
		catch (RuntimeException e)
		{
			// track information is not available
		}
		return null;
	}

	@Override
	public void changeSubtitleStream(int streamId)
	{
		Logger.debug("NativeMediaPlayer", "changeSubtitleStream " + streamId);
		// Negative ids, such as the -1 disable choice, only reach turnOffSubtitles; others go to
		// selectTrack as track indices.
		if(streamId < 0)
		{
			turnOffSubtitles();
		}
		else
		{
			selectTrack(streamId);
		}
	}

	/**
	 * Handles the request to turn off subtitles; only logs it.
	 */
	private void turnOffSubtitles()
	{
		Logger.debug("NativeMediaPlayer", "turnOffSubtitles");
	}

	/**
	 * Create and schedule the progress updater
	 */
	@SuppressWarnings ("deprecation")
	private void scheduleProgressUpdate()
	{
		try
		{
			if (isPlaying())
			{
				// One second between ticks; nothing is posted once playback stops, which ends the
				// loop.
				handler.postDelayed(progressUpdater, 1000);
			}
		}
		catch (Exception e)
		{
			Logger.error("NativeMediaPlayer", e);
		}
	}

	/**
	 * Cancels the progress updater
	 */
	private void cancelProgressUpdate()
	{
		if (handler != null)
		{
			// A null token removes every pending callback and message on this handler, not only
			// the progress tick.
			handler.removeCallbacksAndMessages(null);
		}
	}

	/* (non-Javadoc)
	 * @see android.media.MediaPlayer.OnInfoListener#onInfo(android.media.MediaPlayer, int, int)
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		// Only rendering start and 710 are reported as handled; every other code returns false.
		switch (what)
		{
			case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
				break;

			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				break;
			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
				break;
			case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
				Logger.debug("NativeMediaPlayer", "Rendering start");
				// The first rendered frame is reported through the listener's onStop, and the time
				// since prepareStream is logged.
				listener.onStop();
				playoutTimer.logElapsed();
				return true;
			case 710:
				// buffering progress
				Logger.debug("NativeMediaPlayer", "Buffering: " + extra + "%");
				return true;
			case 703:
				// network bandwidth
				Logger.debug("NativeMediaPlayer", "Bandwidth changed: " + extra + " kbps");
				break;
			default:
				break;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see tv.fenlebex.library.managers.media.api.mediaplayer.MediaPlayer2#getDurationInMillis()
	 */
	@Override
	public int getDurationInMillis()
	{
		return getDuration();
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int videoWidth, int videoHeight)
	{
		if (isStb || videoWidth == 0 || videoHeight == 0)
		{
			// no rescaling on set-top boxes or with an unknown video size
			return;
		}
		// marginX holds the target height and marginY the available width; with maxWidth 1920,
		// maxHeight 1080 and a 640x480 video, width is 1080*640/480 = 1440, height 1080, xOffset
		// 240, yOffset 0.
		int marginX = maxHeight;
		int marginY = maxWidth;
		int scaledWidth = maxHeight * videoWidth / videoHeight;
		// Too wide for the box, so fit full width instead: a 1920x800 video first gives 2592, then
		// height 1920*800/1920 = 800, width 1920, yOffset (1080-800)/2 = 140.
		if (scaledWidth > marginY)
		{
			marginX = marginY * videoHeight / videoWidth;
			scaledWidth = marginY;
		}
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.width = scaledWidth;
		layoutParams.height = marginX;
		int yOffset = (maxHeight - marginX) / 2;
		int xOffset = (maxWidth - scaledWidth) / 2;
		// mirror center = right side.
		if (surfaceView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
		{
			// In right-to-left layouts the horizontal offset goes to the right margin.
			layoutParams.setMargins(0, yOffset, xOffset, 0);
		}
		else
		{
			layoutParams.setMargins(xOffset, yOffset, 0, 0);
		}
		surfaceView.setLayoutParams(layoutParams);
	}
}
