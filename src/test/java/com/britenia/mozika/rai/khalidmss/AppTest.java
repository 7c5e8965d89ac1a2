/*
 * Robolectric tests that drive the launcher activity through its visible UI and menus and check
 * texts, toasts, tints and started intents. Every test gets a fresh activity from Host.launch.
 * Each helper that clicks a view or menu item calls Host.pump afterwards, so posted work and
 * started services finish before the assertions run.
 */
package com.britenia.mozika.rai.khalidmss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private ActivityController<Audio235623> controller;
	private Audio235623 activity;

	@Before
	public void start() throws Exception {
		controller = Host.launch();
		activity = controller.get();
	}

	/**
	 * Converts the view's CharSequence to a String so it compares equal to string literals.
	 */
	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		Host.pump();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		Host.pump();
	}

	/**
	 * The menu is invalidated and pumped first, so the check states are read after the activity
	 * has prepared the menu again.
	 */
	private boolean checked(int item) {
		activity.invalidateOptionsMenu();
		Host.pump();
		return shadowOf(activity).getOptionsMenu().findItem(item).isChecked();
	}

	/**
	 * The shuffle indicator is expected to share the play button's colour filter while shuffle is
	 * on and to differ from it when shuffle is off.
	 */
	private Object tint(int id) {
		return ((ImageView) activity.findViewById(id)).getColorFilter();
	}

	@Test
	public void startShowsTitleTracksAndNoTrackControls() {
		assertEquals("Music", activity.getSupportActionBar().getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals("Tone A", ((TextView) list.getChildAt(0)).getText());
		assertEquals("Tone E", ((TextView) list.getChildAt(2)).getText());
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
	}

	@Test
	public void shuffleButtonAndMenuToastTintAndPersist() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
		// Destroying the activity and launching a new one checks that the shuffle choice survives
		// a new activity instance.
		controller.pause().stop().destroy();
		activity = Host.<Audio235623>launch().get();
		assertTrue(checked(R.id.shuffle_mode_on));
		menu(R.id.shuffle_mode_off);
		assertTrue(checked(R.id.shuffle_mode_off));
		assertFalse(tint(R.id.play).equals(tint(R.id.indicator_shuffle)));
		// Two clicks turn shuffle on and then off again, so the latest toast reports it off.
		click(R.id.indicator_shuffle);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repeatButtonCyclesAndMenuSetsEachMode() {
		String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
		// Each click moves the repeat mode one step, in the order single, all, off.
		for (String toast : toasts) {
			click(R.id.indicator_repeat);
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
		}
		int[] items = { R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off };
		for (int item : items) {
			menu(item);
			assertTrue(checked(item));
		}
	}

	@Test
	public void shareFromMenuAndFromTrackContextMenu() {
		// Sharing from the options menu names Tone A, the first row in the list.
		menu(R.id.share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Tone A", sent.getStringExtra(Intent.EXTRA_TEXT));

		RecyclerView list = activity.findViewById(R.id.recycler);
		// A long click on the second row opens the track's context menu as a dialog; the expected
		// share text shows that this row is Tone C.
		list.getChildAt(1).performLongClick();
		AlertDialog menuDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menuDialog.getListView();
		// The Share entry is found by its label rather than by a fixed position.
		for (int i = 0; i < items.getCount(); i++) {
			if ("Share".equals(items.getItemAtPosition(i).toString())) {
				shadowOf(menuDialog).clickOnItem(i);
			}
		}
		Host.pump();
		assertEquals("Listening to Tone C", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void gotoCurrentTrackToasts() {
		// With no track current, the menu item only shows a toast.
		menu(R.id.goto_current_track);
		assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
	}
}
