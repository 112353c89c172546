/*
 * Runs music playback in an Android service that owns one MediaPlayer, exposed with the current
 * track, playlist and modes through static fields. Clients bind through LocalBinder, hand over a
 * list with setPlaylist and start a track with playTrack. Each successful playTrack installs a
 * completion listener that picks what comes next from playMode and repeatMode, which onCreate
 * loads from shared preferences. Playback changes go out as broadcasts with one shared action and
 * a status extra, and the playing notification is shown or cancelled with them.
 */
package com.dordevo.freemusic.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.dordevo.freemusic.NotificationHelper;
import com.dordevo.freemusic.Utils;
import com.dordevo.freemusic.search.Track;

import java.io.IOException;
import java.util.ArrayList;

public class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener {

	public static enum RepeatMode {
		ON, OFF
	};

	public static enum PlayMode {
		FORWARD, SHUFFLE, SINGLE
	}

	/**
	 * Static, so the values are shared by every instance and readable without the binder; both
	 * playTrack and the completion listener assign currentTrack.
	 */
	public static Track currentTrack;
	public static MediaPlayer mediaPlayer = null;
	public static int bufferPercent;
	/**
	 * paused becomes false only after a successful start; pausedByFocus marks a pause caused by
	 * focus loss, so only those pauses resume on focus gain.
	 */
	boolean paused = true;
	boolean pausedByFocus = false;
	public static ArrayList<Track> playlist;

	private NotificationHelper notifier;
	private AudioManager audioManager;
	private SharedPreferences prefs;

	public static PlayMode playMode;
	public static RepeatMode repeatMode;

	/**
	 * Does nothing when no player exists or it is not playing, so no duplicate pause broadcast is
	 * sent.
	 */
	public void pause() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			paused = true;
			broadcastPaused();
		}
	}

	public void play() {
		if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
			mediaPlayer.start();
			paused = false;
			broadcastPlaying();
		}
	}

	MediaPlayer.OnCompletionListener noopCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
		}
	};

	@Override
	public void onCreate() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(noopCompletionListener);
		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Holds the last buffering percentage, 0 to 100; the download_update intent
				// carries only the status, so receivers read this static field.
				bufferPercent = percent;
				broadcastDownloadUpdate();
			}
		});
		// Reports the end of playback only until the first playTrack call, whose listener advances
		// tracks and sends the end broadcast only when it plays none.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				broadcastEnd();
			}
		});

		// Returning true marks the error as handled, so MediaPlayer does not also call the
		// completion listener. Playback has stopped, so the error is broadcast.
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				paused = true;
				broadcastError();
				return true;
			}
		});

		prefs = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);

		// A missing or 0 value gives repeat ON, 1 gives OFF, and any other value leaves repeatMode
		// as it was.
		int repeatValue = prefs.getInt("REPEATING", 0);
		if (repeatValue == 0) {
			repeatMode = RepeatMode.ON;
		} else if (repeatValue == 1) {
			repeatMode = RepeatMode.OFF;
		}

		// Stored 0, 1 and 2 map to FORWARD, SHUFFLE and SINGLE; with nothing stored playback goes
		// FORWARD, and any other value leaves playMode unchanged.
		switch (prefs.getInt("PLAY_MODE", 0)) {
		case 0:
			playMode = PlayMode.FORWARD;
			break;
		case 1:
			playMode = PlayMode.SHUFFLE;
			break;
		case 2:
			playMode = PlayMode.SINGLE;
			break;
		}

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Focus is requested once when the service is created, not per track, and is given back in
		// onDestroy; later changes arrive in onAudioFocusChange.
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		notifier = new NotificationHelper(this);
	}

	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Clients in the same process cast the IBinder from onBind to this class and call getService
	 * to reach the running instance directly.
	 */
	public class LocalBinder extends Binder {
		public PlayerService getService() {
			return PlayerService.this;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the intent is
		// ignored, so playback is driven only through the bound instance.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		notifier = null;
		audioManager.abandonAudioFocus(this);
		// Exceptions from stop or release are swallowed, so destruction finishes even when the
		// player is in a state where stop is not allowed.
		try {
			mediaPlayer.stop();
			mediaPlayer.release();
		} catch (Exception e) {

		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			// Resumes only a pause that focus loss caused, so a pause the user made stays in place
			// when focus comes back.
			if (pausedByFocus && mediaPlayer != null && mediaPlayer.getCurrentPosition() != -1) {
				mediaPlayer.start();
				paused = false;
				pausedByFocus = false;
				broadcastPlaying();
			}

		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {

			// Transient and permanent loss both pause and set pausedByFocus, so either is undone
			// by a later gain; any other focus change value does nothing.
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				pausedByFocus = true;
				mediaPlayer.pause();
				paused = true;
				broadcastPaused();
			}
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {

			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				pausedByFocus = true;
				mediaPlayer.pause();
				paused = true;
				broadcastPaused();
			}
		}
	}

	public void setPlaylist(ArrayList<Track> playlist) {
		// Keeps the caller's list by reference; playNext, playPrevious and the completion listener
		// look tracks up by Track.index, so each track's index must equal its position here.
		PlayerService.playlist = playlist;
	}

	public void playTrack(Track track) {
		if (track == null) {
			broadcastError();
		} else {
			currentTrack = track;
			try {

				if (mediaPlayer.isPlaying())
					mediaPlayer.stop();

				// reset returns the player to the idle state, which setDataSource needs when the
				// player has already played a track.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(currentTrack.streamUrl);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// prepare is synchronous, so this call blocks until the stream is ready or throws
				// IOException.
				mediaPlayer.prepare();

				mediaPlayer.start();
				// Picks the next track according to play mode and repeat mode
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						// Example with 5 tracks ending at index 4: FORWARD with repeat ON plays
						// index 0, and with repeat OFF playback stops with an end broadcast.
						// SHUFFLE picks again only when repeat is ON.
						paused = true;
						switch (playMode) {
						case SINGLE: {

							if (repeatMode == RepeatMode.ON) {
								playTrack(currentTrack);
							} else {
								broadcastEnd();
							}
						}
							break;
						case FORWARD: {
							if (repeatMode == RepeatMode.OFF) {
								if (currentTrack.index < playlist.size() - 1) {
									playNext();
								} else {
									broadcastEnd();
								}
							} else {
								if (currentTrack.index < playlist.size() - 1) {
									playNext();
								} else {
									currentTrack = playlist.get(0);
									playTrack(currentTrack);
								}
							}
						}
							break;
						case SHUFFLE:
							if (repeatMode == RepeatMode.ON) {
								currentTrack = playlist.get(Utils.randomInt(0, playlist.size() - 1));
								playTrack(currentTrack);
							} else {
								broadcastEnd();
							}
							break;
						}
					}
				});
				// Reached only when every step above succeeded; any exception skips both lines and
				// sends an error broadcast instead.
				broadcastPlaying();
				paused = false;
			} catch (IllegalArgumentException e) {
				broadcastError();
			} catch (IllegalStateException e) {
				broadcastError();
			} catch (IOException e) {
				broadcastError();
			}
		}

	}

	public void playNext() {
		if (currentTrack != null && playlist != null) {
			// At the last index nothing happens: with 5 tracks and index 4, the test 4 < 4 is
			// false.
			if (currentTrack.index < playlist.size() - 1) {
				playTrack(playlist.get(currentTrack.index + 1));
			}
		}
	}

	public void playPrevious() {
		if (currentTrack != null && playlist != null) {
			// Index 0 has no previous track, so the call does nothing.
			if (currentTrack.index > 0) {
				playTrack(playlist.get(currentTrack.index - 1));
			}
		}
	}

	public void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	public void setPlayMode(PlayMode mode) {
		PlayerService.playMode = mode;
	}

	/**
	 * All broadcasts use this one action and differ only in the status extra: playing, pause,
	 * error, end or download_update. Exceptions are swallowed, which also covers the null notifier
	 * left by onDestroy.
	 */
	public void broadcastPlaying() {
		try {
			Intent broadcastIntent = new Intent("COM.FREEMUSIC.PLAYERSERVICE");
			broadcastIntent.putExtra("status", "playing");
			sendBroadcast(broadcastIntent);

			// play also reaches this line, and a null currentTrack then throws here after the
			// broadcast was already sent.
			notifier.showPlayingNotification(currentTrack.title);
		} catch (Exception e) {

		}
	}

	public void broadcastPaused() {
		try {

			Intent broadcastIntent = new Intent("COM.FREEMUSIC.PLAYERSERVICE");
			broadcastIntent.putExtra("status", "pause");
			sendBroadcast(broadcastIntent);
			// Pausing removes the notification instead of updating it.
			notifier.cancelNotification(NotificationHelper.NOTIFICATION_ID);
		} catch (Exception e) {

		}
	}

	public void broadcastError() {
		try {
			Intent broadcastIntent = new Intent("COM.FREEMUSIC.PLAYERSERVICE");
			broadcastIntent.putExtra("status", "error");
			notifier.cancelNotification(NotificationHelper.NOTIFICATION_ID);
			sendBroadcast(broadcastIntent);
		} catch (Exception e) {

		}
	}

	public void broadcastEnd() {
		try {
			Intent broadcastIntent = new Intent("COM.FREEMUSIC.PLAYERSERVICE");
			broadcastIntent.putExtra("status", "end");
			notifier.cancelNotification(NotificationHelper.NOTIFICATION_ID);
			sendBroadcast(broadcastIntent);
		} catch (Exception e) {

		}
	}

	public void broadcastDownloadUpdate() {
		try {
			Intent broadcastIntent = new Intent("COM.FREEMUSIC.PLAYERSERVICE");
			broadcastIntent.putExtra("status", "download_update");
			sendBroadcast(broadcastIntent);
		} catch (Exception e) {

		}
	}
}
