/*
 * Shows one localized title per playlist entry and starts, pauses or resumes playback when a row
 * is tapped. loadTitles fills the titles from the data table when the adapter is built. Binding
 * highlights the current row with a stop or play icon, chosen by AppState.isPlaying. Both views of
 * a row send taps to togglePlayback, which drives the player panel, updates the track index and
 * playing flag in AppState, and redraws every row.
 */
package com.milatra.www.mrchemistry.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.milatra.www.mrchemistry.AppState;
import com.milatra.www.mrchemistry.MainActivity;
import com.milatra.www.mrchemistry.R;
import com.milatra.www.mrchemistry.database.DbOperations;

import java.util.ArrayList;

/**
 * Lists the entries in AppState.getStids(). The row at AppState.getTrackIndex() is the current
 * track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<String> titles = new ArrayList<String> ();
    /**
     * Position of the latest tapped row, set in onClick just before togglePlayback reads it; all
     * holders share it.
     */
    private int selectedIndex = 0;
    

    public PlaylistAdapter(Context context) {
        this.context = context;
        loadTitles ();
    }

    @Override
    public int getItemCount() {
        // Counts stids, not titles. bindItem needs a title for every stid, or titles.get goes out
        // of range.
        return AppState.getStids ().size ();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder ( viewGroup, i );
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem ( (PlaylistViewHolder) viewHolder, i );
    }

    public void bindItem(PlaylistViewHolder viewHolder, int i) {
        viewHolder.titleView.setText ( titles.get ( i ) );
        // isPlaying marks playback as running: pause clears it, while resume and play set
        // it.
        if (AppState.getTrackIndex () == i) {
            if (AppState.isPlaying ()) {
                // Example: the current row shows the stop icon while playing and the play icon
                // while paused; every other row shows the music icon.
                viewHolder.playButton.setImageResource ( R.drawable.list_stop_bt_v1_2x );
            } else {
                viewHolder.playButton.setImageResource ( R.drawable.list_play_bt_v2_2x );
            }
            viewHolder.background.setVisibility ( View.VISIBLE );
        } else {
            viewHolder.playButton.setImageResource ( R.drawable.list_music_bt_v1_2x );
            // Hiding the background here clears the highlight that a recycled holder may still
            // show from an earlier current row.
            viewHolder.background.setVisibility ( View.INVISIBLE );
        }
    }

    public PlaylistViewHolder createHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View layoutView = LayoutInflater.from ( context ).inflate ( R.layout.playlist_item_layout, viewGroup, false );
        return new PlaylistViewHolder ( layoutView );
    }

    class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleView;
        private ImageView playButton;
        private View background;

        public PlaylistViewHolder(View view) {
            super ( view );
            titleView = (TextView) view.findViewById ( R.id.txtPlaylistName );
            playButton = (ImageView) view.findViewById ( R.id.imgvPlaylistPicture );
            background = view.findViewById ( R.id.vBackgroundInPlaylist );
            // The title and the icon share one listener, so a tap on either acts the same way.
            titleView.setOnClickListener ( this );
            playButton.setOnClickListener ( this );
        }
        /**
         * Tapping the current row toggles pause and resume when isPlayerReady is set. Tapping any
         * other row starts that entry from position 0.
         */
        private void togglePlayback() {
            // In debug mode the player is made visible in its mini layout, and pause and resume
            // below are skipped, so tapping the current row only redraws it.
            if (AppState.isDebug ()) {
                ((MainActivity) context).getLayoutContainer ().getController ().getPlayer ().setPlayerVisible ( true );
                AppState.setMiniLayout ( true );
            }
            if (selectedIndex == AppState.getTrackIndex ()) {
                if (AppState.isPlayerReady ()) {
                    if (AppState.isPlaying () && !AppState.isDebug ()) {
                        ((MainActivity) context).getLayoutContainer ().getController ().getPlayer ().getPlayerPanel ().pause ();
                        AppState.setPlaying ( false );
                    } else {
                        if (!AppState.isDebug ()) {
                            ((MainActivity) context).getLayoutContainer ().getController ().getPlayer ().getPlayerPanel ().resume ();
                            AppState.setPlaying ( true );
                        }
                    }
                    notifyDataSetChanged ();
                }
            } else {
                // Updates the tapped holder's icon at once; notifyDataSetChanged then redraws
                // every row from AppState.
                playButton.setImageResource ( R.drawable.list_stop_bt_v1_2x );
                // The track index is set before the redraw, so bindItem highlights the newly
                // chosen row.
                AppState.setTrackIndex ( selectedIndex );
                ((MainActivity) context).getLayoutContainer ().getController ().getPlayer ().getPlayerPanel ().loadTrack ( AppState.getStids ().get ( selectedIndex ), 0 );
                AppState.setPlaying ( true );
                notifyDataSetChanged ();
            }
        }
        @Override
        public void onClick(View view) {
            // getAdapterPosition is -1 while the list is being laid out, and the tap is then
            // ignored.
            if (getAdapterPosition() >= 0) {
                selectedIndex = getAdapterPosition();
                switch (view.getId ()) {
                    case R.id.txtPlaylistName:
                        togglePlayback ();
                        break;
                    case R.id.imgvPlaylistPicture:
                        togglePlayback ();
                        break;
                    default:
                        break;
                }
            }
        }
        
    }
    /**
     * One query per stid, in stid order. A stid with no row in data gets an empty title, so every
     * stid has the title at its own index. Earlier titles are dropped first.
     */
    public void loadTitles() {
        Cursor cursor = null;
        titles.clear ();
        try {
            String titleColumn = "en_name";
            switch (AppState.getLocaleLanguage ()) {
                case "zh":
                    // Example: zh with TW reads tw_name, zh with CN reads ch_name, and zh with any
                    // other country, such as HK, stays on en_name.
                    titleColumn = AppState.getLocaleCountry ().equals ( "TW" ) ? "tw_name" : AppState.getLocaleCountry ().equals ( "CN" ) ? "ch_name" : "en_name";
                    break;
                case "ja":
                    titleColumn = "jp_name";
                    break;
            }
            int size = AppState.getStids ().size ();
            for (int i = 0; i < size; i++) {
                // Each query matches one stid, and only the first row's value is used.
                cursor = DbOperations.queryColumnsWhere ( "data", new String[] { titleColumn }, "stid=?", new String[] { AppState.getStids ().get ( i ) } );
                if (cursor != null && cursor.moveToFirst ()) {
                    titles.add ( cursor.getString ( 0 ) );
                } else {
                    titles.add ( "" );
                }
                // Each cursor is closed in the loop; finally closes the last one again when the
                // loop ends or a query throws.
                if (cursor != null) {
                    cursor.close ();
                }
            }
        } catch (SQLiteException sqlError) {
            sqlError.printStackTrace ();
        } finally {
            if (cursor != null) {
                cursor.close ();
            }
        }
        // Load again when stids were listed but no title was read, which only a failed query
        // leaves; an empty playlist has nothing to load.
        if (titles.isEmpty () && !AppState.getStids ().isEmpty ()) {
            loadTitles ();
        }
    }
}
