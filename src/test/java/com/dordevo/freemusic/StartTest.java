/*
 * JUnit tests run under Robolectric against the activity and helpers inherited from AppTestBase.
 * They check the state right after launch, tab switching and the marking of the selected tab, and
 * how the back key unwinds nested panels one at a time. The last test checks that a second
 * activity instance adds one timer thread and removes it again once destroyed. The services and
 * receivers are checked through the shadow application's records of started services, bound
 * connections and registered receivers.
 */
package com.dordevo.freemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.GridView;

import com.dordevo.freemusic.Services.DownloadService;
import com.dordevo.freemusic.Services.PlayerService;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

	@Test
	public void launchShowsTheGenreGridAndStartsBothServices() throws Exception {
		assertTrue(shown(R.id.lytGenres));
		assertFalse(shown(R.id.LayoutSearch) || shown(R.id.LayoutFavorites) || shown(R.id.LargePlayerLayout) || shown(R.id.SlimPlayerLayout));
		GridView grid = view(R.id.ListGenres);
		// The genre grid's adapter is expected to hold exactly 30 genres, with ALTERNATIVE first.
		assertEquals(30, grid.getAdapter().getCount());
		View first = grid.getChildAt(0);
		assertEquals("ALTERNATIVE", ((TextView) first.findViewById(R.id.txtTitle)).getText());
		assertEquals(color(R.drawable.thumb_alternative1), color(first.findViewById(R.id.switcher)));
		assertNotNull(first.findViewById(R.id.switcher).getAnimation());

		ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
		Set<String> started = new HashSet<String>();
		// Started services are compared by component class name, so both the player and the
		// download service must appear among the intents the application started.
		for (Intent intent : app.getAllStartedServices()) {
			started.add(intent.getComponent().getClassName());
		}
		assertTrue(started.contains(PlayerService.class.getName()) && started.contains(DownloadService.class.getName()));
		assertEquals(2, app.getBoundServiceConnections().size());
		Set<String> actions = new HashSet<String>();
		// Only the first action of each registered receiver's filter is collected.
		for (ShadowApplication.Wrapper receiver : app.getRegisteredReceivers()) {
			actions.add(receiver.getIntentFilter().getAction(0));
		}
		assertTrue(actions.contains("COM.FREEMUSIC.PLAYERSERVICE") && actions.contains("COM.FREEMUSIC.DOWNLOADSERVICE"));
	}

	@Test
	public void tabsSwitchPanelsAndMarkTheSelectedTab() throws Exception {
		click(R.id.tabSearch);
		assertTrue(shown(R.id.LayoutSearch));
		assertFalse(shown(R.id.LayoutExplore) || shown(R.id.LayoutFavorites));
		assertTrue(selected(R.id.tabSearch) && !selected(R.id.tabExplore) && !selected(R.id.tabLibrary));

		click(R.id.tabLibrary);
		assertTrue(shown(R.id.LayoutFavorites) && shown(R.id.LayoutRecents));
		assertFalse(shown(R.id.LayoutExplore) || shown(R.id.LayoutSearch));
		assertTrue(selected(R.id.tabLibrary) && !selected(R.id.tabSearch));

		click(R.id.tabExplore);
		assertTrue(shown(R.id.LayoutExplore));
		assertFalse(shown(R.id.LayoutSearch) || shown(R.id.LayoutFavorites));
		assertTrue(selected(R.id.tabExplore) && !selected(R.id.tabLibrary));
	}

	@Test
	public void backKeyUnwindsOneLevelAtATime() throws Exception {
		// large player -> slim player -> genre grid
		((GridView) view(R.id.ListGenres)).performItemClick(null, 1, 1);
		// Genre results come in asynchronously, so the test waits for their panel to appear before
		// playing the first row.
		await(() -> shown(R.id.lytGenreResults));
		play(R.id.ListGenreResults, 0);
		assertTrue(shown(R.id.LargePlayerLayout));
		back();
		assertTrue(shown(R.id.SlimPlayerLayout) && !shown(R.id.LargePlayerLayout));
		assertTrue(shown(R.id.lytGenreResults));
		back();
		assertTrue(shown(R.id.lytGenres) && !shown(R.id.lytGenreResults));

		// favorites -> recents
		click(R.id.tabLibrary);
		click(R.id.btnLoadFavorites);
		assertTrue(shown(R.id.LayoutStar));
		back();
		assertTrue(shown(R.id.LayoutRecents) && !shown(R.id.LayoutStar));

		// open playlist -> playlist list -> recents
		click(R.id.btnLoadPlaylistGroup);
		// A playlist named Road is created through the name dialog, so the list has a row to open
		// at position 0.
		click(view(R.id.lytPlaylistList).findViewById(R.id.btnAddPlaylist));
		AlertDialog name = dialog();
		((EditText) name.findViewById(R.id.txtInput)).setText("Road");
		press(name, AlertDialog.BUTTON_POSITIVE);
		click(row(R.id.ListPlaylists, 0).findViewById(R.id.lytRow));
		assertTrue(shown(R.id.lytPlaylistItems));
		back();
		assertTrue(shown(R.id.lytPlaylistList) && !shown(R.id.lytPlaylistItems));
		back();
		assertTrue(shown(R.id.LayoutRecents) && !shown(R.id.LayoutPlaylistGroup));

		// else the default: the activity finishes
		assertFalse(activity.isFinishing());
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void destroyingTheActivityStopsItsPlayerPoll() throws Exception {
		// Counts live threads whose names start with "Timer-", the default naming of
		// java.util.Timer threads. Starting a second activity must raise the count by exactly one.
		int polls = timerThreads();
		ActivityController<MainActivity> second = AppHost.start();
		assertEquals(polls + 1, timerThreads());
		second.pause().stop().destroy();
		// The count is polled until it falls back to the earlier value, rather than being asserted
		// at once after destroy.
		await(() -> timerThreads() == polls);
	}

	private static int timerThreads() {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Timer-") && thread.isAlive()) count++;
		}
		return count;
	}

	/**
	 * A tab counts as selected only when its background GradientDrawable's default colour equals
	 * 0xff1565c0. Any other background type makes the cast throw.
	 */
	private boolean selected(int tab) {
		return ((GradientDrawable) view(tab).getBackground()).getColor().getDefaultColor() == 0xff1565c0;
	}
}
