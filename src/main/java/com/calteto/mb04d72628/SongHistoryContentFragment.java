/*
 * Shows recent tracks in a list and refetches them each time the fragment resumes. A background
 * thread reads the "History" data and splits each "Artist - Song" title the same way the
 * now-playing poller does. It builds Song rows and adds artwork URLs only in live mode. The
 * adapter is built over the songs list, and each fetch replaces that list's contents on the UI
 * thread before calling notifyDataSetChanged.
 */
package com.calteto.mb04d72628;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {

	SongHistoryListAdapter songHistoryListAdapter;
    ArrayList<Song> songs = new ArrayList<>();

	View v;

    Activity activity;

    /**
     * Keeps the host activity for runOnUiThread in getHistory; a non-Activity context leaves it
     * null.
     */
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

	@Nullable
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			v = inflater.inflate(R.layout.song_history, container, false);

			initListView();

			return v;
		}

	@Override
	public void onResume() {
		Log.d("RESUMING", "RESUMING");

		// Fetching on every resume keeps the list current after returning from other screens; each
		// call starts a new thread.
		getHistory();

		super.onResume();
	}

	private void initListView(){
		songHistoryListAdapter = new SongHistoryListAdapter(v.getContext(), songs);

		ListView songListView = v.findViewById(R.id.lvMain);

		songListView.setAdapter(songHistoryListAdapter);
	}

    private void getHistory(){
        new Thread(){
            @Override
            public void run() {
                JSONObject data = APIManager.getDataFromServer("History");

                ConfigSingleton config = ConfigSingleton.getInstance();

                // If the fetch fails, the previous list stays unchanged. The new rows are
                // gathered apart and handed to the adapter's list on the UI thread only.
                if (data != null) {
                    try {
                        JSONArray jsonArray = data.getJSONArray("tracks");
                        final ArrayList<Song> fetched = new ArrayList<>();

                        for (int j = 0; j < jsonArray.length(); j++) {
                            // Any JSONException, such as a track with no "title", abandons the
                            // whole batch, so none of it reaches the list.
                            JSONObject track = jsonArray.getJSONObject(j);

                            String pattern = " - ";
                            String title = "";
                            String artist = "";
                            // Example: "A - B - C" gives artist "A" and title "B - C". A title
                            // without " - " leaves the artist empty, and " - " alone splits to an
                            // empty array and leaves both empty.
                            if (!track.getString("title").contains(pattern)){
                                title = track.getString("title");
                            } else {
                                String[] temp;
                                temp = track.getString("title").split(pattern);

                                if (temp.length != 0) {
                                    if (temp.length == 1)
                                    {
                                        title = temp[0];
                                    } else {
                                        artist = temp[0];
                                        title = TextUtils.join(pattern, Arrays.copyOfRange(temp, 1, temp.length));
                                    }
                                }
                            }

                            // Artwork URLs are read only in live mode; otherwise the image URL is
                            // left empty.
                            if (config.getLive()){
                                fetched.add(new Song(title, artist, track.getString("artwork_url"), "", ""));
                            } else {
                                fetched.add(new Song(title, artist, "", "", ""));
                            }
                        }

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                songs.clear();
                                songs.addAll(fetched);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}
