/*
 * Drives the genre chart grid and the Search tab against the music API that AppHost starts, using
 * await to wait for background work and what it posts back. Checks that results replace the shown
 * list only when a request ends, and that queries with reserved or non-ASCII characters come back
 * intact.
 */
package com.dordevo.freemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import com.dordevo.freemusic.search.Track;

import musicapi.MusicApiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineTest extends AppTestBase {

	/**
	 * Taps a genre tile by position and id. Its chart opens in a panel titled with the genre in
	 * capitals, and back returns to the grid.
	 */
	@Test
	public void tappingAGenreShowsItsChartUnderItsTitle() throws Exception {
		((GridView) view(R.id.ListGenres)).performItemClick(null, 1, 1);
		await(() -> shown(R.id.lytGenreResults));
		assertFalse(shown(R.id.lytGenres));
		assertEquals("AMBIENT", text(R.id.txtGenreResult));
		assertEquals(2, list(R.id.ListGenreResults).getAdapter().getCount());
		assertEquals("Slow Tide", rowText(R.id.ListGenreResults, 0, R.id.txtTrackTitle));
		assertEquals("Glass Horizon", rowText(R.id.ListGenreResults, 1, R.id.txtTrackTitle));
		assertEquals("AMBIENT", rowText(R.id.ListGenreResults, 0, R.id.txtDetails));

		click(R.id.btnGenreResultBack);
		assertTrue(shown(R.id.lytGenres));
		assertFalse(shown(R.id.lytGenreResults));

		// the next genre's chart leaves the attached results alone until it is shown
		((GridView) view(R.id.ListGenres)).performItemClick(null, 2, 2);
		// The item click and this sleep do not run the main looper, so anything the chart request
		// posts back waits, and the AMBIENT rows must still be attached.
		Thread.sleep(1000);
		assertEquals(2, list(R.id.ListGenreResults).getAdapter().getCount());
		await(() -> shown(R.id.lytGenreResults));
		assertEquals("CLASSICAL", text(R.id.txtGenreResult));
		// CLASSICAL's chart comes back empty, so once it is shown the previous 2 rows are gone.
		assertEquals(0, list(R.id.ListGenreResults).getAdapter().getCount());
	}

	@Test
	public void searchListsMatchingTracksAndCountsThem() throws Exception {
		search("rock");
		// The toast gives the result count, so the three "rock" matches read "3 item found".
		assertEquals("3 item found", ShadowToast.getTextOfLatestToast());
		assertEquals(3, list(R.id.ListSearch).getAdapter().getCount());
		assertEquals("Iron Road", rowText(R.id.ListSearch, 0, R.id.txtTrackTitle));
		assertEquals("ROCK  (MP3)", rowText(R.id.ListSearch, 0, R.id.txtDetails));
		assertEquals("03:18", rowText(R.id.ListSearch, 0, R.id.txtDuration));

		// the keyboard's search action, with a query that matches a title
		EditText input = view(R.id.TextSearch);
		input.setText("late train");
		int toasts = ShadowToast.shownToastCount();
		// The keyboard's search action must run the same search as the button.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		await(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("1 item found", ShadowToast.getTextOfLatestToast());
		assertEquals("JAZZBLUES  (AIFF)", rowText(R.id.ListSearch, 0, R.id.txtDetails));

		// a reserved character in the query, and a title beyond ASCII
		search("r&b");
		assertEquals("1 item found", ShadowToast.getTextOfLatestToast());
		assertEquals("R&B Caf\u00e9", rowText(R.id.ListSearch, 0, R.id.txtTrackTitle));

		// the shown results stay as they are until the next search ends
		input.setText("no such song");
		int before = ShadowToast.shownToastCount();
		// performClick is used instead of click, and the sleep does not idle the main looper, so
		// the results cannot be replaced yet and the single R&B row must remain.
		assertTrue(view(R.id.ButtonSearch).performClick());
		Thread.sleep(1000);
		assertEquals(1, list(R.id.ListSearch).getAdapter().getCount());
		await(() -> ShadowToast.shownToastCount() > before);
		assertEquals("0 item found", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list(R.id.ListSearch).getAdapter().getCount());
	}

	/**
	 * An empty query brings up a dialog asking for one. No list adapter is ever set and no toast
	 * appears, which shows no search ran.
	 */
	@Test
	public void anEmptyQueryAsksForOneAndRunsNoSearch() throws Exception {
		click(R.id.tabSearch);
		click(R.id.ButtonSearch);
		assertEquals("Please enter an search query", message(dialog()));
		assertTrue(dialog().isShowing());
		assertNull(list(R.id.ListSearch).getAdapter());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void aRowShowsItsArtworkOnceDownloaded() throws Exception {
		search("slow tide");
		Track track = (Track) row(R.id.ListSearch, 0).findViewById(R.id.rwSearch).getTag();
		// Artwork downloads after the results arrive, so the test waits for the track's artwork
		// field before reading the row's image.
		await(() -> track.artwork != null);
		// The row's image pixel must match the colour the music API gives track 101's artwork.
		assertEquals(MusicApiStandIn.artworkColor("101"), color(row(R.id.ListSearch, 0).findViewById(R.id.imgArtwork)));
	}
}
