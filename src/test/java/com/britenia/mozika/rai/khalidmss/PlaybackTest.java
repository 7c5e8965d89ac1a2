/*
 * Tests of the player screen that drive playback through row taps, buttons, option items, context
 * items and seek bar events, then check both AudioService and the views. setUp makes every
 * MediaPlayer source report a 5000 ms track, launches the activity and takes the running service
 * from Host. Every acting helper ends with Host.pump before anything is asserted. Time moves only
 * through idle, which advances the main looper's clock, so progress, blinking and end-of-track
 * steps happen at exact points.
 */
package com.britenia.mozika.rai.khalidmss;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;

/** Issue 3: the player screen plays its playlist through AudioService (every track lasts 5 s). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private static final String FOLDER = "Audio235623/playlist_718537_408968_235623";
	private Audio235623 a;
	private AudioService s;

	@Before
	public void setUp() throws Exception {
		// MediaInfo(5000, 0) gives a 5000 ms duration and no preparation delay. The tests rely on
		// this for the 0:05 total and for idle(5000) reaching a track's end.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		a = Host.<Audio235623>launch().get();
		s = Host.service(AudioService.class);
	}

	/**
	 * Measures and lays the list out at 480x800 on every call so that the holder for position i
	 * exists. For a position outside that area findViewHolderForAdapterPosition returns null, and
	 * the cast line throws NullPointerException.
	 */
	private TextView row(int i) {
		RecyclerView list = a.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return (TextView) list.findViewHolderForAdapterPosition(i).itemView;
	}

	/**
	 * The current track's row is recognised by its bold typeface. A row with a null typeface
	 * counts as not bold.
	 */
	private boolean bold(int i) {
		Typeface typeface = row(i).getTypeface();
		return typeface != null && typeface.getStyle() == Typeface.BOLD;
	}

	private void tap(int i) {
		row(i).performClick();
		Host.pump();
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		Host.pump();
	}

	private void menu(int id) {
		shadowOf(a).clickMenuItem(id);
		Host.pump();
	}

	/**
	 * Builds a fake menu item whose group id selects the action and whose item id carries the
	 * track position, then hands it straight to onContextItemSelected.
	 */
	private void context(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		a.onContextItemSelected(item);
		Host.pump();
	}

	/**
	 * Advances the main looper clock by millis and runs the tasks due in that span. For example,
	 * idle(2000) after a tap leaves progress near 2000 of 5000.
	 */
	private void idle(long millis) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
		Host.pump();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private int current() {
		return s.getPlaylist().getCurrentIndex();
	}

	/**
	 * Checks that the service and the screen agree: the service is playing the index, the title
	 * view shows the track, and only the pause button is visible.
	 */
	private void assertPlaying(int index, String title) {
		assertTrue(s.isPlaying());
		assertEquals(index, current());
		assertEquals(title, text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
	}

	/**
	 * After two seconds the seek bar's max equals the 5000 ms duration and its progress is within
	 * 100 ms of 2000. This shows as 0:02 of 0:05, and only the tapped row is bold.
	 */
	@Test
	public void tapTrackPlaysIt() {
		tap(1);
		idle(2000);
		assertPlaying(1, "Tone C");
		SeekBar bar = a.findViewById(R.id.seekbar);
		assertEquals(5000, bar.getMax());
		assertEquals(2000, bar.getProgress(), 100);
		assertEquals("0:02", text(R.id.time_current));
		assertEquals("0:05", text(R.id.time_total));
		assertTrue(bold(1));
		assertFalse(bold(0));
	}

	@Test
	public void playPauseResumeStop() {
		click(R.id.play);
		idle(1000);
		assertPlaying(0, "Tone A");
		click(R.id.pause);
		assertTrue(s.isPaused());
		assertTrue(shown(R.id.play));
		// While paused, the elapsed time blinks. It is hidden 600 ms after the pause and shown
		// again 500 ms later.
		idle(600);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
		idle(500);
		assertTrue(shown(R.id.time_current));
		click(R.id.play);
		assertPlaying(0, "Tone A");
		// Resuming continues from the pause point, about 1000 ms in, and the time then stays
		// visible.
		assertEquals(1000, s.getPosition(), 100);
		idle(600);
		assertTrue(shown(R.id.time_current));
		menu(R.id.stop);
		assertTrue(s.isStopped());
		assertTrue(shown(R.id.play));
		// Stop clears the title and resets the time, while track 0 stays marked as current.
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(bold(0));
	}

	@Test
	public void nextAndPrevious() {
		tap(0);
		click(R.id.next);
		assertPlaying(1, "Tone C");
		click(R.id.prev);
		assertPlaying(0, "Tone A");
		// After a stop, next and prev only move the current index and the bold row; the service
		// stays stopped.
		menu(R.id.stop);
		click(R.id.next);
		assertTrue(s.isStopped());
		assertEquals(1, current());
		assertTrue(bold(1));
		click(R.id.prev);
		assertEquals(0, current());
		assertTrue(bold(0));
	}

	@Test
	public void seekWhilePlaying() {
		tap(0);
		SeekBar bar = a.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as if the user had dragged the bar. 3500
		// ms shows as 0:03, so whole seconds are truncated, and one second later the display reads
		// 0:04.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3500, true);
		Host.pump();
		assertEquals(3500, s.getPosition(), 100);
		assertEquals("0:03", text(R.id.time_current));
		idle(1000);
		assertEquals("0:04", text(R.id.time_current));
	}

	@Test
	public void endOfTrackFollowsRepeatAndShuffle() {
		int last = s.getPlaylist().size() - 1;
		tap(0);
		// In the default repeat mode the end of track 0 moves on to track 1, while the end of the
		// last track stops playback and keeps the last index.
		idle(5000);
		assertPlaying(1, "Tone C");
		tap(last);
		idle(5000);
		assertTrue(s.isStopped());
		assertEquals(last, current());
		// The first click on the repeat indicator selects ONE_TRACK, which restarts the same track
		// from 0 at its end. The second click selects a mode in which the end of the last track
		// wraps around to 0.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, s.getRepeatMode());
		tap(2);
		idle(5000);
		assertPlaying(2, "Tone E");
		assertEquals(0, s.getPosition(), 100);
		click(R.id.indicator_repeat);
		tap(last);
		idle(5000);
		assertPlaying(0, "Tone A");
		click(R.id.indicator_shuffle);
		// Sorting the shuffle order descending makes the successor predictable: with the five
		// indices ordered 4,3,2,1,0, track 1 follows track 2.
		s.getPlaylist().shuffleOrder.sort(Collections.reverseOrder());
		tap(2);
		idle(5000);
		assertPlaying(1, "Tone C");
	}

	@Test
	public void unplayableSourceShowsError() throws Exception {
		// Every file-descriptor source is named asset@ plus its start offset, so asset() can build
		// the same key for one file and attach an exception or media info to that file alone.
		DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
		ShadowMediaPlayer.addException(asset("tone_c.wav"), new IOException());
		// Preparing tone_c throws IOException, so tapping it shows the error and leaves playback
		// stopped.
		tap(0);
		tap(1);
		assertError("Unable to play Tone C");
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(5000, 0);
		// tone_e starts normally and raises MEDIA_ERROR_UNKNOWN at 1000 ms, a point that
		// idle(1500) passes.
		failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(asset("tone_e.wav"), failing);
		tap(2);
		assertTrue(s.isPlaying());
		idle(1500);
		assertError("Unable to play Tone E");
	}

	/** The data source MediaPlayer gets for an asset, told apart by its offset in the package. */
	private DataSource asset(String name) throws IOException {
		// The descriptor is closed as soon as its start offset is read; only the offset goes into
		// the key.
		try (AssetFileDescriptor fd = a.getAssets().openFd(FOLDER + "/" + name)) {
			return DataSource.toDataSource("asset@" + fd.getStartOffset());
		}
	}

	private void assertError(String message) {
		assertEquals(message, text(R.id.track_title));
		assertTrue(s.isStopped());
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void contextMenuPauseResetStopPlay() {
		tap(0);
		idle(2000);
		// The test expects group 16 to pause, 18 to reset the position to 0, 17 to stop and 14 to
		// play the track at the given position.
		context(16, 0);
		assertTrue(s.isPaused());
		context(18, 0);
		assertEquals(0, s.getPosition());
		assertEquals("0:00", text(R.id.time_current));
		context(17, 0);
		assertTrue(s.isStopped());
		context(14, 1);
		assertPlaying(1, "Tone C");
	}
}
