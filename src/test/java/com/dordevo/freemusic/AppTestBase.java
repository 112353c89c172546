package com.dordevo.freemusic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevo.freemusic.Services.PlayerService;
import com.dordevo.freemusic.search.Track;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as the README does, and drives it as a person would. */
public abstract class AppTestBase {

	protected MainActivity activity;

	@Before
	public void launch() throws Exception {
		activity = AppHost.start().get();
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T view(int id) {
		return (T) activity.findViewById(id);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected boolean shown(int id) {
		return view(id).isShown();
	}

	/** Whether the whole view lies on screen. */
	protected boolean onScreen(View view) {
		Rect visible = new Rect();
		return view.getGlobalVisibleRect(visible) && visible.width() == view.getWidth() && visible.height() == view.getHeight()
				&& view.getWidth() > 0;
	}

	/** Lets 100 ms pass: frames, broadcasts, the player poll. */
	protected void idle() throws InterruptedException {
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	protected void click(View view) throws InterruptedException {
		assertTrue(view.performClick());
		idle();
	}

	protected void click(int id) throws InterruptedException {
		click(view(id));
	}

	protected void back() throws InterruptedException {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** Waits for work on other threads (tasks, the play thread) and what it posts back. */
	protected void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			// a frame too: the screen's next traversal holds back other messages until it runs
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(done.getAsBoolean());
		idle();
	}

	protected ListView list(int id) {
		return view(id);
	}

	/** The row at position of a list on screen (or in a dialog). */
	protected View row(ListView list, int position) throws InterruptedException {
		idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	protected View row(int listId, int position) throws InterruptedException {
		return row(list(listId), position);
	}

	protected String rowText(int listId, int position, int textId) throws InterruptedException {
		return ((TextView) row(listId, position).findViewById(textId)).getText().toString();
	}

	/** Types a query on the Search tab, presses the search button and waits for its toast. */
	protected void search(String query) throws InterruptedException {
		click(R.id.tabSearch);
		((EditText) view(R.id.TextSearch)).setText(query);
		int toasts = ShadowToast.shownToastCount();
		click(R.id.ButtonSearch);
		await(() -> ShadowToast.shownToastCount() > toasts);
	}

	/** Taps a track row and waits until PlayerService plays it and recents hold it. */
	protected Track play(int listId, int position) throws InterruptedException {
		View row = row(listId, position).findViewById(R.id.rwSearch);
		Track track = (Track) row.getTag();
		click(row);
		await(() -> PlayerService.currentTrack != null && track.id.equals(PlayerService.currentTrack.id)
				&& !activity.streamingDialog.isShowing() && contains("LAST_TRACKS", track.id));
		return track;
	}

	protected boolean contains(String key, String id) {
		for (Track track : TrackStorage.getTracks(key)) {
			if (track.id.equals(id)) return true;
		}
		return false;
	}

	protected AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** Presses a dialog button (AlertDialog.BUTTON_POSITIVE, ...). */
	protected void press(AlertDialog dialog, int button) throws InterruptedException {
		click(dialog.getButton(button));
	}

	/** The colour an image view shows, read from its corner. */
	protected int color(View image) {
		return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getPixel(1, 1);
	}

	protected int color(int drawable) {
		return BitmapFactory.decodeResource(activity.getResources(), drawable).getPixel(1, 1);
	}
}
