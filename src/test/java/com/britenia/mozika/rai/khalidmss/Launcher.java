/*
 * Single test with native graphics that launches the app's start activity through Host. It prints
 * the action bar title, each laid-out row of the recycler and the now-playing text. Then it
 * renders the window's decor view into an ARGB bitmap and writes it as a lossless PNG.
 */
package com.britenia.mozika.rai.khalidmss;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would (README: its start command), prints what the screen shows and
 * saves it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		Activity activity = Host.launch().get();
		System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Only rows the RecyclerView currently holds as children are printed. Each child is cast
		// to TextView, so a different row layout would throw ClassCastException.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("Track: " + ((TextView) list.getChildAt(i)).getText());
		}
		System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
		View screen = activity.getWindow().getDecorView();
		// The decor view is measured and laid out again at its current size with EXACTLY specs
		// before drawing, so the bitmap matches the window. A zero width or height would make
		// createBitmap throw.
		screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, screen.getWidth(), screen.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target directory must already exist, because FileOutputStream does not create
		// missing parent directories.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
