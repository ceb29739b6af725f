package app.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

/**
 * Keeps one static player. Every play call replaces the previous one, even for the same Uri.
 */
public abstract class MutedVideoPlayer {
	
	private static MediaPlayer player;
	private static final String TAG = "F";
	
	public static void play(Context context, Uri uri, Surface surface, float playbackSpeed) {
		if (player != null) {
			stop();
		}
		
		// create a player for the given source
		player = new MediaPlayer();
		player.setVolume(0, 0);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				player.start();
			}
		});
		
		// set the data source
		try {
			player.setDataSource(context, uri);
		} catch (IOException e) {
			Log.e(TAG, "Error while setting data source in media player: " + uri.getPath());
			e.printStackTrace();
			return;
		}
		
		// connect the player with the surface
		player.setSurface(surface);
		
		// scale the video to fill the surface, cropping where needed
		player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
		
		// make the video run in a loop
		player.setLooping(true);
		
		// apply the requested playback speed
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Speed only applies on API 23 and later. Older devices play at normal speed.
			player.setPlaybackParams(player.getPlaybackParams().setSpeed(playbackSpeed));
		}
		
		player.prepareAsync();
	}
	
	public static void stop() {
		if (player == null) {
			return;
		}
		
		// stop() is only called while playing. Reset and release run in every case.
		if (player.isPlaying()) {
			player.stop();
		}
		
		player.reset();
		player.release();
		player = null;
	}
	
}
