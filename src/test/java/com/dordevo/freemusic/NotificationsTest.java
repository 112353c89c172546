/*
 * Checks how the app reacts to download status broadcasts, and checks the download notifications
 * NotificationHelper builds. Broadcasts go out with the action the app listens for and carry
 * status and file extras, plus a path for finished downloads. Each broadcast is followed by idle
 * so the receiver runs before the latest toast is read. The notification test builds notifications
 * directly and inflates their RemoteViews against the activity to read what they would show.
 */
package com.dordevo.freemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest extends AppTestBase {

	@Test
	public void downloadBroadcastsShowToastsAndScanCompletedFiles() throws Exception {
		download("started", "song.mp3", null);
		assertEquals("song.mp3 is added to download queue.", ShadowToast.getTextOfLatestToast());
		download("error", "song.mp3", null);
		assertEquals("song.mp3 is not completed, please try it again.", ShadowToast.getTextOfLatestToast());

		// This file is never created, so a completed download whose file is missing still shows
		// the toast but hands nothing to the media scanner.
		File missing = new File(activity.getFilesDir(), "missing.mp3");
		download("completed", "missing.mp3", missing.getPath());
		assertEquals("missing.mp3 - Download completed !", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());

		File song = new File(activity.getFilesDir(), "song.mp3");
		assertTrue(song.createNewFile());
		download("completed", "song.mp3", song.getPath());
		assertEquals("song.mp3 - Download completed !", ShadowToast.getTextOfLatestToast());
		// An existing file is passed to the media scanner by its absolute path.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(song.getAbsolutePath()));
	}

	@Test
	public void downloadNotificationsTakeTheNextIdAndShowProgress() throws Exception {
		NotificationHelper helper = new NotificationHelper(activity);
		ShadowNotificationManager manager = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
		Notification first = helper.createDownloadNotification("Iron Road", "0%", 0);
		Notification second = helper.createDownloadNotification("Rock Garden", "0%", 0);
		assertSame(first, manager.getNotification(0));
		assertSame(second, manager.getNotification(1));
		View shown = second.contentView.apply(activity, null);
		assertEquals("Rock Garden", ((TextView) shown.findViewById(R.id.txtTrackName)).getText());
		assertEquals("FreeMusic", ((TextView) shown.findViewById(R.id.txtAppName)).getText());

		helper.updateDownloadNotification(second, "Rock Garden", "45%", 45);
		shown = manager.getNotification(1).contentView.apply(activity, null);
		// Once progress is given, the app name line gains "[Downloading]".
		assertEquals("FreeMusic [Downloading]", ((TextView) shown.findViewById(R.id.txtAppName)).getText());
		assertEquals("45%", ((TextView) shown.findViewById(R.id.txtProgress)).getText());
		assertEquals(45, ((ProgressBar) shown.findViewById(R.id.progressBar)).getProgress());
		assertEquals(2, manager.size());
	}

	private void download(String status, String file, String path) throws InterruptedException {
		Intent intent = new Intent("COM.FREEMUSIC.DOWNLOADSERVICE").putExtra("status", status).putExtra("file", file);
		// The path extra is set only when given, so the started and error broadcasts carry none.
		if (path != null) intent.putExtra("path", path);
		activity.sendBroadcast(intent);
		idle();
	}
}
