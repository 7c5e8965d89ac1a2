/*
 * An adapter that shows one TextView row per track of the playlist it holds. Rows are built from a
 * layout and bound by position, with the current track in bold on a tint. Taps and long presses
 * are passed to the two listeners along with the row's adapter position. setPlaylist swaps the
 * playlist and rebinds every row; a null playlist shows no rows.
 */
package com.britenia.mozika.rai.khalidmss;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track showing its title, the current track in bold on a tinted background. A tap
 * reports the position; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	/**
	 * May be null; getItemCount then reports 0, so onBindViewHolder is never called without a
	 * playlist.
	 */
	Playlist playlist;

	PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, which also moves the bold and the tint to whichever track is current
		// now.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The layout's root must be a TextView, or this cast throws ClassCastException.
		return new ViewHolder((TextView) inflater.inflate(R.layout.playlist_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		boolean current = playlist.isCurrent(position);
		holder.title.setText(playlist.getItem(position).title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// Rows that are not current get 0, so a recycled view that once showed the current track
		// loses its tint.
		holder.title.setBackgroundColor(current ? 0x331565C0 : 0);
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;

		ViewHolder(TextView title) {
			super(title);
			this.title = title;
			title.setOnClickListener(this);
			title.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the layout is
			// changing; it is passed on unchanged.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// The listener receives the same possibly -1 position as onClick does.
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
