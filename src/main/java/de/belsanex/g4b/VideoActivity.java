/*
 * Plays one video, taken from the "media" extra of the launching Intent, on a tappable SurfaceView
 * that has a timeline and a play/pause panel. Once the surface exists, surfaceCreated calls
 * playVideo, which builds a MediaPlayer and prepares it in the background. onPrepared and
 * onVideoSizeChanged each set a flag, and whichever arrives second calls startVideoPlayback.
 * onResume starts a one-second ticker that moves the timeline and hides the panel after three idle
 * seconds. onPause stops the ticker and releases the player. Setup and playback errors both end in
 * onError, and the end of the video leaves the activity.
 */
package de.belsanex.g4b;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import de.belsanex.g4b.exceptions.ExceptionSimple;
import de.belsanex.g4b.pojo.Media;
import de.belsanex.g4b.util.ActivityUtilities;
import de.belsanex.g4b.view.TappableSurfaceView;

import java.io.IOException;

/**
 * Acts as its own listener for player events, surface lifecycle, taps on the surface and the
 * play/pause button.
 */
public class VideoActivity extends Activity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, TappableSurfaceView.TapListener,
		View.OnClickListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener  {

	private static final String TAG = VideoActivity.class.getSimpleName();

	private MediaPlayer mediaPlayer;
	private TappableSurfaceView surface;
	private SurfaceHolder holder;
	private Media media;
	private ProgressDialog progressDialog;
	private View bottomPanel;
	private ImageButton mediaButton;
	private ProgressBar timeline;
	/**
	 * Set in onPause and cleared in onResume; the ticker posts itself again only while this is
	 * false.
	 */
	private boolean isPaused;

	private int videoWidth;
	private int videoHeight;
	/**
	 * Playback starts only when this flag and isVideoPrepared are both true; doCleanUp clears both
	 * before each new player.
	 */
	private boolean isVideoSizeKnown = false;
	private boolean isVideoPrepared = false;
	/** Whether the surface exists; a pause that leaves it brings no new surfaceCreated. */
	private boolean isSurfaceCreated = false;
	/**
	 * Elapsed-realtime milliseconds of the last tap or button press; 0 means no hide countdown is
	 * running.
	 */
	private long lastActionTime = 0;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent i = getIntent();
		Bundle mediaBundle = i.getExtras();
		// The Intent extras must hold a Serializable Media under "media"; the cast fails for any
		// other type.
		media = (Media) mediaBundle.getSerializable("media");

		setContentView(R.layout.mediaplayer);
		surface = (TappableSurfaceView) findViewById(R.id.surface);
		surface.addTapListener(this);
		bottomPanel = findViewById(R.id.bottom_panel);
		timeline = (ProgressBar) findViewById(R.id.timeline);
		mediaButton = (ImageButton) findViewById(R.id.media);
		mediaButton.setOnClickListener(this);

		holder = surface.getHolder();
		holder.addCallback(this);
		// Push-buffer type is the surface type that older Android versions need for MediaPlayer
		// video output.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

	}

	private void playVideo(Media media) throws IllegalArgumentException,
			IllegalStateException, IOException {
		// Clears the flags left by an earlier player, so stale values cannot start the new one
		// early.
		doCleanUp();
		mediaPlayer = new MediaPlayer();
		ActivityUtilities.addDataSourceForMediaPlayer(media, mediaPlayer, this);
		mediaPlayer.setDisplay(holder);
		// Returns at once; readiness is reported later through onPrepared.
		mediaPlayer.prepareAsync();
		mediaPlayer.setScreenOnWhilePlaying(true);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.d(TAG, "onBufferingUpdate " + percent);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// A zero dimension leaves isVideoSizeKnown false, so playback cannot start from this
		// callback.
		if (width == 0 || height == 0) {
			Log.e(TAG, "Invalid video width(" + width + ") or height(" + height + ")");
		} else {
			isVideoSizeKnown = true;
			videoWidth = width;
			videoHeight = height;
			// Whichever of this and onPrepared comes second starts playback; for example, prepared
			// first and then a size of 640x360 starts it here.
			if (isVideoPrepared && isVideoSizeKnown) {
				startVideoPlayback();
			}
		}

	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		isVideoPrepared = true;
		// Starts only if the size has already arrived; otherwise onVideoSizeChanged starts it
		// later.
		if (isVideoPrepared && isVideoSizeKnown) {
			startVideoPlayback();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
		Log.d(TAG, "surfaceChanged called");

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.d(TAG, "surfaceDestroyed called");
		// Cleared so that onResume does not rebuild a player for a surface that is gone; the next
		// surfaceCreated does that instead.
		isSurfaceCreated = false;

	}

	/**
	 * The player is created only here, because setDisplay needs a surface that already exists. A
	 * player that cannot be set up is told as an error, like one failing during playback.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated called");
		isSurfaceCreated = true;
		try {
			playVideo(media);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Log.i(TAG, String.valueOf(e.getMessage()));
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IllegalStateException e) {
			Log.i(TAG, String.valueOf(e.getMessage()));
			e.printStackTrace();
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IOException e) {
			Log.i(TAG, String.valueOf(e.getMessage()));
			e.printStackTrace();
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * Starts the one-second ticker and shows the preloading dialog. startVideoPlayback cancels the
	 * dialog. The player that onPause released is built again when the surface is still there.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isPaused = false;
		// Posted on the surface view so that it runs on the UI thread.
		surface.postDelayed(onEverySecond, 1000);
		progressDialog = new ProgressDialog(this);
		String text = getResources().getString(R.string.preloading_video);
		progressDialog.setMessage(text+" \""+media.getName()+"\"...");
		progressDialog.show();
		// On the first resume the surface does not exist yet, and surfaceCreated arrives later on
		// its own.
		if (isSurfaceCreated) {
			surfaceCreated(holder);
		}
	}

	/**
	 * Setting isPaused stops the ticker from posting itself again. The player is released here and
	 * again in onStop; the second release does nothing because of the null check. The preloading
	 * dialog goes with the pause; onResume shows a new one.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isPaused = true;
		progressDialog.dismiss();
		releaseMediaPlayer();
		doCleanUp();
	}

	@Override
	protected void onStop() {
		super.onStop();
		releaseMediaPlayer();
		doCleanUp();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the addTapListener from onCreate.
		surface.removeTapListener(this);
	}

	/**
	 * Nulls the field after release, so repeated calls and the null checks in the ticker and
	 * onClick see no player.
	 */
	private void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Resets only the playback gating state and leaves the player itself alone.
	 */
	private void doCleanUp() {
		videoWidth = 0;
		videoHeight = 0;
		isVideoPrepared = false;
		isVideoSizeKnown = false;
	}

	private void startVideoPlayback() {
		// Removes the preloading dialog shown in onResume.
		progressDialog.cancel();
		// Reads the size from the player, then setFixedSize matches the surface buffer to it, for
		// example 640x360.
		videoWidth = mediaPlayer.getVideoWidth();
		videoHeight = mediaPlayer.getVideoHeight();
		holder.setFixedSize(videoWidth, videoHeight);
		timeline.setProgress(0);
		// The maximum is the duration in milliseconds, so the ticker's getCurrentPosition values
		// map straight onto the bar.
		timeline.setMax( mediaPlayer.getDuration() );
		mediaPlayer.start();
	}

	@Override
	public void onTap(MotionEvent event) {
		// Each tap restarts the three-second countdown that the ticker checks.
		lastActionTime = SystemClock.elapsedRealtime();
		bottomPanel.setVisibility(View.VISIBLE);
	}

	private Runnable onEverySecond = new Runnable() {
		public void run() {
			// Hides the panel once more than 3000 ms have passed since the last action; a tap at
			// 10000 is hidden by the first tick after 13000.
			if (lastActionTime > 0
					&& ((SystemClock.elapsedRealtime() - lastActionTime) > 3000)) {
				clearPanel();
			}

			// A position of 0 is skipped, so the bar keeps the 0 that startVideoPlayback set until
			// playback moves.
			if (mediaPlayer != null
					&& mediaPlayer.getCurrentPosition() != 0) {
				timeline.setProgress( mediaPlayer.getCurrentPosition() );
			}

			// Once paused, the ticker stops rescheduling itself, and onResume posts a fresh tick.
			if (!isPaused) {
				surface.postDelayed(onEverySecond, 1000);
			}
		}
	};

	private void clearPanel() {
		lastActionTime = 0;
		bottomPanel.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.media) {
			// A button press also keeps the panel up for another three seconds.
			lastActionTime = SystemClock.elapsedRealtime();
			if (mediaPlayer != null) {
				// The icon shows what the next press will do: play while paused, pause while
				// playing.
				if (mediaPlayer.isPlaying()) {
					mediaButton.setImageResource(R.drawable.ic_media_play);
					mediaPlayer.pause();
				} else {
					mediaButton.setImageResource(R.drawable.ic_media_pause);
					mediaPlayer.start();
				}
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.d(TAG, "Memory is very low!");
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Default text for any error code not listed below.
		String whatText = getString(R.string.media_error_message);
		switch (what) {

		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			whatText = getString(R.string.media_error_not_valid_for_progressive_playback);
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			whatText = getString(R.string.media_error_not_server_died);
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			Log.i("test",media.getMediaURL());
			whatText = getString(R.string.media_error_unknown);
			break;
		default:
		}

		// The player is discarded after any error; returning true marks the error as handled, so
		// MediaPlayer does not follow it with onCompletion.
		releaseMediaPlayer();
		doCleanUp();
		new ExceptionSimple(this, getString(R.string.media_error_during_playback_title), getString(R.string.media_error_during_playback_message) + " " + whatText, getString(R.string.ok), true);
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "OnCompletion of Video");
		// Leaves the activity the same way a Back press does.
		onBackPressed();
	}
}
