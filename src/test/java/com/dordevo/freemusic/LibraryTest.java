/*
 * Drives the Library tab the way a person would, covering recent tracks, favorites and playlists.
 * Each test gets a freshly started app from AppTestBase, fills lists by searching "rock" and
 * playing, starring or adding its rows, then checks both what the lists show and what TrackStorage
 * holds under keys such as LAST_TRACKS and FAV_TRACKS. Every remove opens a confirmation, and the
 * latest AlertDialog must be answered before the list changes. Two private helpers create a
 * playlist through its name dialog and add a search row to the first playlist in the popup.
 */
package com.dordevo.freemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevo.freemusic.Services.PlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest extends AppTestBase {

	@Test
	public void recentsListPlayedTracksNewestFirst() throws Exception {
		// The "rock" results give Iron Road at row 0, Rock Garden at row 1 and Rust Belt Anthem at
		// row 2.
		search("rock");
		play(R.id.ListSearch, 0);
		play(R.id.ListSearch, 1);
		// Playing Iron Road again adds no second entry and does not move it up. The count stays 2,
		// and Rock Garden, played after Iron Road's first play, stays on top.
		play(R.id.ListSearch, 0);
		click(R.id.tabLibrary);
		assertEquals(2, list(R.id.ListRecents).getAdapter().getCount());
		assertEquals("Rock Garden", rowText(R.id.ListRecents, 0, R.id.txtTrackTitle));
		// The details line is the genre in capitals, two spaces, then the format in brackets.
		assertEquals("ROCK  (MP3)", rowText(R.id.ListRecents, 0, R.id.txtDetails));
		assertEquals("Iron Road", rowText(R.id.ListRecents, 1, R.id.txtTrackTitle));

		click(row(R.id.ListRecents, 0).findViewById(R.id.btnRemove));
		assertEquals("Are you sure to delete this track ?", message(dialog()));
		// The negative button must leave the list untouched.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, list(R.id.ListRecents).getAdapter().getCount());
		click(row(R.id.ListRecents, 0).findViewById(R.id.btnRemove));
		// Confirming removes row 0, so Iron Road moves up to row 0.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, list(R.id.ListRecents).getAdapter().getCount());
		assertEquals("Iron Road", rowText(R.id.ListRecents, 0, R.id.txtTrackTitle));

		click(R.id.tabSearch);
		// A track not yet in recents goes on top, so Rust Belt Anthem becomes row 0 and Iron Road
		// row 1.
		play(R.id.ListSearch, 2);
		click(R.id.tabLibrary);
		// FAV, ADD and REMOVE leave the title room to break only between words
		View recent = row(R.id.ListRecents, 0);
		TextView title = recent.findViewById(R.id.txtTrackTitle);
		assertEquals("Rust Belt Anthem", title.getText().toString());
		// getLineEnd gives the index just past a line's last character, so minus one is that last
		// character, and every line but the last must end on a space. A one-line title makes the
		// loop run zero times.
		for (int line = 0; line < title.getLineCount() - 1; line++) {
			assertEquals(' ', title.getText().charAt(title.getLayout().getLineEnd(line) - 1));
		}
		// onScreen needs the whole button visible and of non-zero width, so a title that pushed a
		// button off the row would fail here.
		for (int id : new int[] {R.id.btn_favorite, R.id.btnAddPlaylist, R.id.btnRemove}) {
			assertTrue(onScreen(recent.findViewById(id)));
		}
		// Tapping a recents row plays that row's own track, not whatever is on top.
		play(R.id.ListRecents, 1);
		assertEquals("Iron Road", PlayerService.currentTrack.title);
		assertTrue(PlayerService.mediaPlayer.isPlaying());
	}

	@Test
	public void starsToggleFavoritesListedInTheirPanel() throws Exception {
		search("rock");
		// Row 1 is Rock Garden, id 202, so the star below is on a different row from the playing
		// track.
		play(R.id.ListSearch, 1);
		// a star on another row leaves the playing track as it is
		View star = row(R.id.ListSearch, 0).findViewById(R.id.btn_favorite);
		click(star);
		assertTrue(contains("FAV_TRACKS", "201"));
		// The icon is compared by the colour of the pixel at (1, 1) against the checked star
		// drawable.
		assertEquals(color(R.drawable.icon_favoritecheck), color(row(R.id.ListSearch, 0).findViewById(R.id.btn_favorite)));

		// The large player's favorite button stars the playing track, 202.
		click(R.id.btnSetFavorite);
		assertTrue(contains("FAV_TRACKS", "202"));
		// The large player covers the tabs, so it is minimised before the Library tab is tapped.
		click(R.id.btnMinimizePlayer);

		click(R.id.tabLibrary);
		// Rock Garden is the only track played, so it is recents row 0, and its star shows checked
		// because it is now a favorite.
		assertEquals(color(R.drawable.icon_favoritecheck), color(row(R.id.ListRecents, 0).findViewById(R.id.btn_favorite)));
		click(R.id.btnLoadFavorites);
		// The favorites panel replaces the recents panel rather than sitting beside it.
		assertTrue(shown(R.id.LayoutStar) && !shown(R.id.LayoutRecents));
		assertEquals("Favorites (2)", text(R.id.txtFavoritesCount));
		// Rock Garden, starred second, comes before Iron Road.
		assertEquals("Rock Garden", rowText(R.id.ListFavorites, 0, R.id.txtTrackTitle));
		assertEquals("Iron Road", rowText(R.id.ListFavorites, 1, R.id.txtTrackTitle));

		click(row(R.id.ListFavorites, 0).findViewById(R.id.btnRemove));
		assertEquals("Are you sure to delete this track ?", message(dialog()));
		// This removes Rock Garden, so the remaining favorite at row 0 is Iron Road.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Favorites (1)", text(R.id.txtFavoritesCount));
		play(R.id.ListFavorites, 0);
		assertEquals("Iron Road", PlayerService.currentTrack.title);

		click(R.id.btnMinimizePlayer);
		click(R.id.btnFavoritesBack);
		// Back from favorites shows recents again.
		assertTrue(shown(R.id.LayoutRecents) && !shown(R.id.LayoutStar));

		// the star again takes the track off
		click(R.id.tabSearch);
		// Row 0 is Iron Road, id 201, starred earlier in this test.
		click(row(R.id.ListSearch, 0).findViewById(R.id.btn_favorite));
		assertFalse(contains("FAV_TRACKS", "201"));
		assertEquals(color(R.drawable.icon_favorite), color(row(R.id.ListSearch, 0).findViewById(R.id.btn_favorite)));
	}

	/**
	 * Covers the whole lifecycle of a playlist. Only a confirmed name dialog creates a playlist, a
	 * new playlist reads "Empty Playlist", the edit dialog opens pre-filled with the current name,
	 * and deleting it leaves TrackStorage with no playlists.
	 */
	@Test
	public void playlistsAreCreatedRenamedAndDeleted() throws Exception {
		click(R.id.tabLibrary);
		click(R.id.btnLoadPlaylistGroup);
		assertEquals("Playlists (0)", text(R.id.txtPlayListCount));
		newPlaylist("Road", AlertDialog.BUTTON_POSITIVE);
		// The negative button must create nothing, so the count stays at 1.
		newPlaylist("Nope", AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Playlists (1)", text(R.id.txtPlayListCount));
		assertEquals("Road", rowText(R.id.ListPlaylists, 0, R.id.txtTitle));
		assertEquals("Empty Playlist", rowText(R.id.ListPlaylists, 0, R.id.txtDetails));

		click(row(R.id.ListPlaylists, 0).findViewById(R.id.btnEdit));
		AlertDialog edit = dialog();
		// Editing reuses the same input dialog as creating, with a different title.
		assertEquals("Edit Playlist", ((TextView) edit.findViewById(R.id.txtInputTitle)).getText());
		EditText name = (EditText) edit.findViewById(R.id.txtInput);
		assertEquals("Road", name.getText().toString());
		name.setText("Highway");
		press(edit, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Highway", rowText(R.id.ListPlaylists, 0, R.id.txtTitle));

		click(row(R.id.ListPlaylists, 0).findViewById(R.id.btnRemove));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Playlists (0)", text(R.id.txtPlayListCount));
		assertEquals(0, TrackStorage.getPlaylists().size());
	}

	/**
	 * The add button on a track row opens a popup showing that track, with the duration given as
	 * minutes and seconds. The popup lists playlists with no edit or remove buttons. Tapping a
	 * playlist adds the track and closes the popup, and creating a playlist from the popup
	 * refreshes the list inside it.
	 */
	@Test
	public void aTrackRowAddsItsTrackToAPlaylistFromThePopup() throws Exception {
		click(R.id.tabLibrary);
		click(R.id.btnLoadPlaylistGroup);
		newPlaylist("Mix", AlertDialog.BUTTON_POSITIVE);
		search("rock");

		click(row(R.id.ListSearch, 0).findViewById(R.id.btnAddPlaylist));
		AlertDialog popup = dialog();
		assertEquals("Iron Road", ((TextView) popup.findViewById(R.id.txtTrackTitle)).getText());
		assertEquals("ROCK  (MP3)", ((TextView) popup.findViewById(R.id.txtDetails)).getText());
		assertEquals("03:18", ((TextView) popup.findViewById(R.id.txtDuration)).getText());
		ListView playlists = (ListView) popup.findViewById(R.id.lstPlaylistPopup);
		View mix = row(playlists, 0);
		assertEquals(View.GONE, mix.findViewById(R.id.btnEdit).getVisibility());
		assertEquals(View.GONE, mix.findViewById(R.id.btnRemove).getVisibility());
		// Tapping the row, not a button, is what adds the track.
		click(mix.findViewById(R.id.lytRow));
		assertFalse(popup.isShowing());
		// A playlist's description counts its tracks, so one add gives "1 Tracks".
		assertEquals("1 Tracks", TrackStorage.getPlaylists().get(0).description);

		click(row(R.id.ListSearch, 1).findViewById(R.id.btnAddPlaylist));
		popup = dialog();
		click(popup.findViewById(R.id.btnCreateNewPlaylist));
		// The name dialog opens on top of the popup, so dialog() now returns the name dialog.
		AlertDialog name = dialog();
		((EditText) name.findViewById(R.id.txtInput)).setText("Fresh");
		press(name, AlertDialog.BUTTON_POSITIVE);
		// The popup's list is looked up again after the name dialog closes. It must now hold both
		// playlists, with the new one, Fresh, first.
		playlists = (ListView) popup.findViewById(R.id.lstPlaylistPopup);
		assertEquals(2, playlists.getAdapter().getCount());
		assertEquals("Fresh", ((PlaylistItem) playlists.getAdapter().getItem(0)).name);
	}

	/**
	 * Adds Iron Road twice and Rock Garden once to one playlist. The playlist keeps duplicates and
	 * lists tracks in the order they were added, unlike recents, which adds no second entry for a
	 * replayed track.
	 */
	@Test
	public void anOpenedPlaylistListsItsTracksInOrder() throws Exception {
		click(R.id.tabLibrary);
		click(R.id.btnLoadPlaylistGroup);
		newPlaylist("Mix", AlertDialog.BUTTON_POSITIVE);
		search("rock");
		addToFirstPlaylist(0);
		addToFirstPlaylist(0);
		addToFirstPlaylist(1);

		click(R.id.tabLibrary);
		assertEquals("3 Tracks", rowText(R.id.ListPlaylists, 0, R.id.txtDetails));
		// Tapping a playlist row swaps the playlist list for that playlist's items.
		click(row(R.id.ListPlaylists, 0).findViewById(R.id.lytRow));
		assertTrue(shown(R.id.lytPlaylistItems) && !shown(R.id.lytPlaylistList));
		assertEquals("Mix", text(R.id.txtPlaylistName));
		assertEquals(3, list(R.id.ListPlaylistItems).getAdapter().getCount());
		assertEquals("Iron Road", rowText(R.id.ListPlaylistItems, 0, R.id.txtTrackTitle));
		assertEquals("Iron Road", rowText(R.id.ListPlaylistItems, 1, R.id.txtTrackTitle));
		assertEquals("Rock Garden", rowText(R.id.ListPlaylistItems, 2, R.id.txtTrackTitle));

		click(row(R.id.ListPlaylistItems, 0).findViewById(R.id.btnRemove));
		assertEquals("Are you sure to delete this track ?", message(dialog()));
		// Removing row 0 drops only one of the two Iron Road entries, and the stored description
		// follows, going from 3 to 2.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, list(R.id.ListPlaylistItems).getAdapter().getCount());
		assertEquals("Iron Road", rowText(R.id.ListPlaylistItems, 0, R.id.txtTrackTitle));
		assertEquals("Rock Garden", rowText(R.id.ListPlaylistItems, 1, R.id.txtTrackTitle));
		assertEquals("2 Tracks", TrackStorage.getPlaylists().get(0).description);

		// Row 1 is now Rock Garden.
		play(R.id.ListPlaylistItems, 1);
		assertEquals("Rock Garden", PlayerService.currentTrack.title);
		click(R.id.btnMinimizePlayer);
		// The large player is minimised first so that the items panel's back button can be
		// reached.
		click(R.id.btnPlaylistItemsBack);
		assertTrue(shown(R.id.lytPlaylistList) && !shown(R.id.lytPlaylistItems));
	}

	private void newPlaylist(String name, int button) throws InterruptedException {
		// Track rows also carry a btnAddPlaylist id, so the search is limited to the playlist
		// panel to get its own add button.
		click(view(R.id.lytPlaylistList).findViewById(R.id.btnAddPlaylist));
		AlertDialog dialog = dialog();
		assertEquals("New Playlist", ((TextView) dialog.findViewById(R.id.txtInputTitle)).getText());
		((EditText) dialog.findViewById(R.id.txtInput)).setText(name);
		press(dialog, button);
	}

	private void addToFirstPlaylist(int searchRow) throws InterruptedException {
		click(row(R.id.ListSearch, searchRow).findViewById(R.id.btnAddPlaylist));
		// Picks the first playlist in the popup that the add button opens.
		click(row((ListView) dialog().findViewById(R.id.lstPlaylistPopup), 0).findViewById(R.id.lytRow));
	}
}
