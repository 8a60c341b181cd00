/*
 * A RecyclerView adapter over a Playlist. The row count and titles come straight from the
 * playlist, and each row's activated state marks the playlist's current index. Taps and long
 * presses are turned into the row's current adapter position and passed to the two listeners.
 * setPlaylist swaps the data and redraws every row.
 */
package com.selnoria.ML.ringtone.aja;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track activated. A tap selects the
 * track; a long press opens the row's context menu, whose chosen item Android delivers to the
 * activity's onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface OnTrackClickListener {
		void onTrackSelected(int position);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	private final int layoutRes;
	private Playlist playlist;

	/**
	 * layoutRes is the row layout; it holds a TextView with id row_title.
	 */
	public AudioListAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackContextMenuListener contextMenuListener, Playlist playlist, int layoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.layoutRes = layoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, because the new playlist may differ in size, order and current
		// track.
		notifyDataSetChanged();
	}

	/**
	 * The AudioItem at the position, or null out of range.
	 */
	public AudioItem getItem(int position) {
		return playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(layoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		holder.title.setText(playlist.getItem(position).title);
		// The highlight is set only on bind, so after the current track changes the adapter must
		// be notified for the highlight to move.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;

		RowHolder(View row) {
			super(row);
			// The title view is looked up once per holder, and later binds reuse it.
			title = row.findViewById(R.id.row_title);
			row.setOnClickListener(this);
			// Also makes the row long-clickable, so a long press opens its context menu.
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read at click time, not at bind time. NO_POSITION, returned while
			// the row is being removed, drops the click instead of reporting a stale index.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				clickListener.onTrackSelected(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				// The listener adds the items; a chosen item reaches the activity, not this
				// holder.
				contextMenuListener.onCreateTrackContextMenu(menu, position);
			}
		}
	}
}
