/*
 * A list adapter that shows song rows: getView reuses or inflates a row layout, then fills the
 * title, artist and time from the Song at that position and hands the image URL to an ImageLoader.
 * Rows are read by position from the list given to the constructor, through getItem and getSong.
 */
package com.calteto.mb04d72628;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {

	Context ctx;
	LayoutInflater lInflater;
	/**
	 * This is the caller's own list object, not a copy.
	 */
	ArrayList<Song> objects;
    public ImageLoader imageLoader;
    
	SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
		ctx = context;
		objects = songs;
		lInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader();
		imageLoader.clearCache();
	}

	// кол-во элементов
	public int getCount() {
		return objects.size();
	}

	// элемент по позиции
	public Object getItem(int position) {
		return objects.get(position);
	}

	// id по позиции
	public long getItemId(int position) {
		// The position serves as the id, so an id follows the row's place in the list.
		return position;
	}

	// пункт списка
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row is refilled, and a layout is inflated only when there is none to reuse.
		if (view == null) {
			view = lInflater.inflate(R.layout.song_item, parent, false);
		}
		// A position past the list's end returns the view with its contents unchanged.
		if (position < getCount()) {
			Song song = getSong(position);
			if (song != null) {			
				((TextView) view.findViewById(R.id.songTitle)).setText(song.title);
				((TextView) view.findViewById(R.id.songArtist)).setText(song.artist);
				((TextView) view.findViewById(R.id.songTime)).setText(song.time);
				imageLoader.DisplayImage(song.imageUrl, view.findViewById(R.id.songImage), R.drawable.avatar);
			}
		}
		return view;
	}

	// песня по позиции
	Song getSong(int position) {
		return ((Song) getItem(position));
	}	
}
