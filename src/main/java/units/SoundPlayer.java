package units;

import android.content.Context;
import android.media.MediaPlayer;

public class SoundPlayer {

	// Plays a raw sound once; the player is released when it ends.
	public static void play(Context context, int resId) {
		MediaPlayer player = MediaPlayer.create(context, resId);
		if (player == null) return;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}
}
