package com.dordevo.freemusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dordevo.freemusic.Services.DownloadService;
import com.dordevo.freemusic.Services.PlayerService;

import java.time.Duration;

import musicapi.MusicApiStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part of starting the app under Robolectric, for StartApp and the tests alike: the
 * music API stand-in on this machine, the two services handed to bindService, and a MediaPlayer
 * that takes any stream.
 */
public final class AppHost {

	/** Length of every stream, in milliseconds. */
	public static final int DURATION = 200000;

	private static String apiBase;

	public static ActivityController<MainActivity> start() throws Exception {
		if (apiBase == null) {
			apiBase = new MusicApiStandIn().start();
			System.setProperty("api.base", apiBase);
		}
		Application app = RuntimeEnvironment.getApplication();
		Intent player = new Intent(app, PlayerService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(player, player.getComponent(),
				Robolectric.buildService(PlayerService.class, player).create().get().onBind(player));
		Intent download = new Intent(app, DownloadService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(download, download.getComponent(),
				Robolectric.buildService(DownloadService.class, download).create().get().onBind(download));
		// frames come with the clock, as on a device, so the genre grid's endless fades never
		// keep idle() busy
		ShadowChoreographer.setPaused(true);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// the first frames lay the screen out
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return controller;
	}
}
