/*
 * Shows the podcast's playlist as a list of episode titles and opens the one picked. Each onStart
 * registers a receiver for the playlist manager's broadcasts, then asks the manager service to
 * LOAD the playlist file. A loaded or expanded playlist is read from the manager's static current
 * playlist into the list. Any other answer to a pending load makes the screen build a fresh
 * playlist from the podcast's resource arrays and ask the manager to EXPAND and save it, so later
 * starts find the file. The loading flag lets one load start at most one expansion.
 */
package com.pelvemex.JWPOD;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The podcast's own top-level screen: lists the episodes of the current playlist and opens one in
 * Podcast32191_Episode. The playlist comes from the playlist manager: its saved file, or, where
 * there is none to load, the podcast's episode arrays expanded onto a new playlist and saved.
 */
public class Podcast32191 extends AndromoActivity {

    private static final String PLAYLIST_FILENAME = "Podcast32191.dat";
    /**
     * Prefix of both the actions sent to the manager ("action.") and the broadcasts it answers
     * with ("broadcast."), so the intent filter below only matches answers built on the same
     * string.
     */
    private static final String MANAGER = "com.example.JWPOD.Podcast32191.PlaylistManager.";
    private static final String EXTRA = "com.example.JWPOD.PlaylistManager.extra.";

    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private ArrayAdapter<String> episodes;
    private BroadcastReceiver playlistReceiver;
    /** True from sending LOAD until its answer arrives. */
    private boolean loading;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32191_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_main);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast32191_activity_title);

        // Starts empty and is filled by showPlaylist once the manager answers.
        episodes = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = (ListView) findViewById(R.id.episode_list);
        list.setAdapter(episodes);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Podcast32191.this, Podcast32191_Episode.class);
                // The list position is the playlist index, because showPlaylist adds titles in
                // playlist order.
                intent.putExtra("TRACK_INDEX", position);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The receiver is registered before LOAD is sent, so the manager's answer cannot arrive
        // unheard. The null check keeps a repeated onStart from registering a second receiver.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(MANAGER + "broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistReceiver();
            registerReceiver(playlistReceiver, intentFilter);
        }

        // Set before the request, so the receiver treats the next failure broadcast as the answer
        // to this load.
        loading = true;
        // The playlist is reloaded on every start, so the list shows the file as last saved.
        startService(managerIntent("LOAD"));
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            // Cleared so that the next onStart registers a new receiver.
            playlistReceiver = null;
        }
    }

    private Intent managerIntent(String action) {
        // The intent names the manager class explicitly, and its action tells the manager which
        // job to run.
        Intent intent = new Intent(MANAGER + "action." + action, null, getApplicationContext(),
                Podcast32191_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
        return intent;
    }

    /**
     * Seeds a new empty playlist with the podcast's episodes, which the manager then saves.
     */
    private void expandPlaylist() {
        // The current playlist is replaced with a new empty one before EXPAND is sent, and the
        // manager fills that playlist from the arrays below.
        Podcast32191_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Podcast32191",
                getString(R.string.Podcast32191_activity_title)).build());
        Intent intent = managerIntent("EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast32191_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast32191_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast32191_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast32191_types);
        // Saving the expanded playlist lets the next LOAD find the file instead of expanding
        // again.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist() {
        Playlist playlist = Podcast32191_PlaylistManager.getCurrentPlaylist();
        // The list is cleared first so a reload does not append duplicates. A null playlist leaves
        // the list empty.
        episodes.clear();
        if (playlist != null) {
            for (AudioItem item : playlist.playlist) {
                episodes.add(item.title);
            }
        }
    }

    private class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A suffix match is used because the action carries the MANAGER prefix.
            if (action.endsWith(".PLAYLIST_LOADED") || action.endsWith(".PLAYLIST_EXPANDED")) {
                // A successful answer ends the pending load without any expansion.
                loading = false;
                showPlaylist();
            } else if (loading) {
                // The load gave no playlist: not found, stale or unreadable.
                loading = false;
                // At most one expansion per load. A later ERROR, such as one from the expand or
                // the save itself, arrives with loading false and is ignored, so a failing save
                // cannot start a loop of expansions.
                expandPlaylist();
            }
        }
    }
}
