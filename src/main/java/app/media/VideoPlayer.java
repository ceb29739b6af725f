package app.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Surface;

import java.io.IOException;

/**
 * One static player shared by all callers. Starting a different source releases the previous
 * player.
 */
public abstract class VideoPlayer {
	
	private static MediaPlayer player;
	private static String currentSource;
	
	public static void play(final Context context, String source, Surface surface, final PlaybackListener listener) {
		
		// abort if the player was already streaming from the specified source
		if (currentSource != null && currentSource.equals(source) && player != null && player.isPlaying()) {
			return;
		}
		
		// stop currently streaming source
		stop();
		
		// create a player for the given source
		currentSource = source;
		player = new MediaPlayer();
		// Volume 0 on both channels, so playback is always silent.
		player.setVolume(0, 0);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (listener != null) {
					listener.onPrepared();
				}
				// Playback starts only after async preparation finishes. The listener hears about
				// it just before start.
				player.start();
			}
		});
		
		try {
			player.setDataSource(source);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		// connect the player with the surface
		player.setSurface(surface);
		player.setLooping(true);
		
		// scale the video to fill the surface, cropping where needed
		player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
		
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (listener != null) {
					listener.onBufferingUpdate(percent);
				}
			}
		});
		
		player.prepareAsync();
	}

	public static void setSpeed(float speed) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Needs a player created by play(). It does nothing below API 23, where playback
			// params are unavailable.
			player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
		}
	}
	
	public static void stop() {
		if (player == null) {
			// the player was already stopped
			return;
		}

		currentSource = null;
		player.stop();
		player.reset();
		player.release();
		player = null;
	}

	public interface PlaybackListener {
		void onPrepared();
		void onBufferingUpdate(int percent);
	}

}
