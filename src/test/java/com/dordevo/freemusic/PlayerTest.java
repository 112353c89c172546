/*
 * Plays tracks from the "rock" results and checks PlayerService's static state (current track,
 * media player, playlist, repeat and play modes) along with the player screens, the playing
 * notification and the stored preferences. Time moves on the main looper's clock. AppHost gives
 * every stream DURATION ms, so idling a quarter of it puts the seek bar at 25 and idling past it
 * ends the track. poll() waits for the player's periodic screen refresh before any screen state is
 * read.
 */
package com.dordevo.freemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dordevo.freemusic.Services.PlayerService;
import com.dordevo.freemusic.search.Track;

import java.time.Duration;

import musicapi.MusicApiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerTest extends AppTestBase {

	@Test
	public void tappingARowStreamsItInTheLargePlayer() throws Exception {
		search("rock");
		Track shown = (Track) row(R.id.ListSearch, 1).findViewById(R.id.rwSearch).getTag();
		// The artwork is awaited first so the large player can show its colour later.
		await(() -> shown.artwork != null);
		// The click skips idle, so the streaming dialog and the large player can be seen before
		// the stream starts.
		row(R.id.ListSearch, 1).findViewById(R.id.rwSearch).performClick();
		assertTrue(activity.streamingDialog.isShowing());
		assertTrue(shown(R.id.LargePlayerLayout) && !shown(R.id.SlimPlayerLayout));
		await(() -> !activity.streamingDialog.isShowing() && contains("LAST_TRACKS", "202"));

		assertEquals("202", PlayerService.currentTrack.id);
		assertTrue(PlayerService.mediaPlayer.isPlaying());
		assertEquals(3, PlayerService.playlist.size());
		// Track does not override equals, so contains compares identity. The service's playlist
		// holds three Track objects, none of them the one on the row.
		assertFalse(PlayerService.playlist.contains(shown));
		assertEquals("Rock Garden", TrackStorage.getTracks("LAST_TRACKS").get(0).title);

		View content = playingNotification().contentView.apply(activity, null);
		assertEquals("Rock Garden", ((TextView) content.findViewById(R.id.txtTrackName)).getText());

		// A quarter of the 200000 ms stream is 50000 ms, which puts the seek bar at 25 out of 100.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.DURATION / 4));
		poll();
		assertEquals("Rock Garden", text(R.id.TextTrackName));
		assertEquals("ROCK  (MP3)", text(R.id.TextDescription));
		assertEquals(MusicApiStandIn.artworkColor("202"), color(view(R.id.LargePlayerLayout).findViewById(R.id.imgArtwork)));
		assertEquals(25, ((SeekBar) view(R.id.SeekTrack)).getProgress());
		assertEquals(color(R.drawable.play_pause), color(view(R.id.ButtonPlay)));
		for (int id : new int[] {R.id.ButtonRepeatMode, R.id.ButtonPrew, R.id.ButtonPlay, R.id.ButtonNext, R.id.ButtonPlayMode,
				R.id.btnSetFavorite}) {
			// The resource entry name is the assertion message, so a failure names the button that
			// is off screen.
			assertTrue(activity.getResources().getResourceEntryName(id), onScreen(view(id)));
		}
	}

	@Test
	public void playPauseNextPreviousAndSeek() throws Exception {
		search("rock");
		play(R.id.ListSearch, 0);

		// The play button toggles pause, and the poll then switches its icon to the play drawable.
		click(R.id.ButtonPlay);
		assertFalse(PlayerService.mediaPlayer.isPlaying());
		poll();
		assertEquals(color(R.drawable.play_play), color(view(R.id.ButtonPlay)));
		click(R.id.ButtonPlay);
		assertTrue(PlayerService.mediaPlayer.isPlaying());

		// Starting from 201, two Next taps reach 203. A third Next stays on 203, and Previous
		// likewise stops at 201.
		click(R.id.ButtonNext);
		click(R.id.ButtonNext);
		assertEquals("203", PlayerService.currentTrack.id);
		click(R.id.ButtonNext);
		assertEquals("203", PlayerService.currentTrack.id);
		click(R.id.ButtonPrew);
		click(R.id.ButtonPrew);
		assertEquals("201", PlayerService.currentTrack.id);
		click(R.id.ButtonPrew);
		assertEquals("201", PlayerService.currentTrack.id);
		assertTrue(PlayerService.mediaPlayer.isPlaying());

		SeekBar seekBar = view(R.id.SeekTrack);
		// A tap at half the width sets progress somewhere between 40 and 60. For example, progress
		// 50 seeks to 200000 × 50 / 100 = 100000 ms, and the player may then be up to 200 ms past
		// that.
		touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2);
		touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth() / 2);
		int progress = seekBar.getProgress();
		assertTrue(progress > 40 && progress < 60);
		idle();
		int position = PlayerService.mediaPlayer.getCurrentPosition() - AppHost.DURATION * progress / 100;
		assertTrue(position >= 0 && position <= 200);

		// a stream that fails while playing takes its notification away
		shadowOf(PlayerService.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertNull(playingNotification());
	}

	/**
	 * Walks the repeat and play modes through the end of a track. Repeat ON with FORWARD wraps
	 * from 203 to 201, and OFF stops at 203 with no notification. The play mode cycles FORWARD,
	 * SHUFFLE, SINGLE, and SINGLE with repeat ON plays 202 again. Each mode is stored in the
	 * preferences as an int: REPEATING 0 means ON and 1 means OFF, and PLAY_MODE runs 0, 1, 2.
	 */
	@Test
	public void repeatAndPlayModeAreStoredAndFollowedWhenATrackEnds() throws Exception {
		search("rock");
		SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);

		// FORWARD with repeat ON wraps from the last track to the first
		play(R.id.ListSearch, 2);
		end();
		assertEquals("201", PlayerService.currentTrack.id);
		assertTrue(PlayerService.mediaPlayer.isPlaying());

		// with repeat OFF it stops after the last
		click(R.id.ButtonRepeatMode);
		// Each read's default differs from the expected value, so a missing key fails the check.
		assertEquals(1, prefs.getInt("REPEATING", 0));
		assertEquals(PlayerService.RepeatMode.OFF, PlayerService.repeatMode);
		poll();
		assertEquals(color(R.drawable.play_repeatoff), color(view(R.id.ButtonRepeatMode)));
		play(R.id.ListSearch, 2);
		end();
		assertEquals("203", PlayerService.currentTrack.id);
		assertFalse(PlayerService.mediaPlayer.isPlaying());
		assertNull(playingNotification());

		// FORWARD -> SHUFFLE -> SINGLE, and SINGLE with repeat ON plays the track again
		click(R.id.ButtonPlayMode);
		assertEquals(PlayerService.PlayMode.SHUFFLE, PlayerService.playMode);
		assertEquals(1, prefs.getInt("PLAY_MODE", 0));
		click(R.id.ButtonPlayMode);
		assertEquals(PlayerService.PlayMode.SINGLE, PlayerService.playMode);
		assertEquals(2, prefs.getInt("PLAY_MODE", 0));
		click(R.id.ButtonRepeatMode);
		assertEquals(0, prefs.getInt("REPEATING", 1));
		play(R.id.ListSearch, 1);
		end();
		assertEquals("202", PlayerService.currentTrack.id);
		assertTrue(PlayerService.mediaPlayer.isPlaying());
		poll();
		assertEquals(color(R.drawable.play_playsingle), color(view(R.id.ButtonPlayMode)));

		click(R.id.ButtonRepeatMode);
		click(R.id.ButtonPlayMode);
		assertEquals(PlayerService.PlayMode.FORWARD, PlayerService.playMode);
		assertEquals(0, prefs.getInt("PLAY_MODE", 1));
		click(R.id.ButtonPlayMode);

		// a new PlayerService reads both back
		PlayerService.repeatMode = null;
		PlayerService.playMode = null;
		Robolectric.buildService(PlayerService.class).create();
		// The last settings were repeat OFF and, after FORWARD, one more tap to SHUFFLE.
		assertEquals(PlayerService.RepeatMode.OFF, PlayerService.repeatMode);
		assertEquals(PlayerService.PlayMode.SHUFFLE, PlayerService.playMode);
	}

	@Test
	public void minimiseAndExpandThePlayer() throws Exception {
		search("rock");
		play(R.id.ListSearch, 0);
		click(R.id.btnMinimizePlayer);
		assertTrue(shown(R.id.SlimPlayerLayout) && !shown(R.id.LargePlayerLayout));
		// The slim player's text is filled in by the poll.
		poll();
		assertEquals("Iron Road", text(R.id.TextSlimTrackName));
		assertEquals("ROCK  (MP3)", text(R.id.TextSlimDescription));
		click(R.id.SlimPlayerLayout);
		assertTrue(shown(R.id.LargePlayerLayout) && !shown(R.id.SlimPlayerLayout));
	}

	/**
	 * A transient or full loss of audio focus pauses playback, and regaining focus resumes it. A
	 * pause the user made stays paused when focus returns.
	 */
	@Test
	public void audioFocusLossPausesAndRegainResumesOnlyThatPause() throws Exception {
		search("rock");
		play(R.id.ListSearch, 0);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE))
				.getLastAudioFocusRequest().listener;

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(PlayerService.mediaPlayer.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(PlayerService.mediaPlayer.isPlaying());

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(PlayerService.mediaPlayer.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(PlayerService.mediaPlayer.isPlaying());

		// a pause of the user's own stays
		click(R.id.ButtonPlay);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertFalse(PlayerService.mediaPlayer.isPlaying());
	}

	private Notification playingNotification() {
		// Returns null once the playing notification has been cancelled.
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(NotificationHelper.NOTIFICATION_ID);
	}

	/** Lets the player poll run. */
	private void poll() throws InterruptedException {
		Thread.sleep(250);
		idle();
	}

	/** Lets the current track play to its end. */
	private void end() throws InterruptedException {
		// DURATION plus 100 ms takes the clock past the stream's end, so completion handling runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.DURATION + 100));
	}

	private void touch(View view, int action, float x) {
		long now = SystemClock.uptimeMillis();
		// The touch lands at mid height, with both down time and event time set to the current
		// uptime and no meta state.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
	}
}
