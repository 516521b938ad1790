/*
 * Shows the playlist screen: a vertical list backed by PlaylistAdapter, a title taken from
 * AppState, a back link that hands control to the layout container, and an ad area filled by
 * AppState. The adapter is created in onFinishInflate, so refreshList and reloadList can only be
 * used after inflation.
 */
package com.milatra.www.mrchemistry.views;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milatra.www.mrchemistry.AppState;
import com.milatra.www.mrchemistry.MainActivity;
import com.milatra.www.mrchemistry.R;
import com.milatra.www.mrchemistry.adapter.PlaylistAdapter;

public class PlayListPage extends ConstraintLayout {
    private PlaylistAdapter playlistAdapter;

    public PlayListPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Redraws the current data without reloading it.
     */
    public void refreshList() {
        playlistAdapter.notifyDataSetChanged();
    }
    public void reloadList() {
        // Unlike refreshList, this reloads titles in the adapter before redrawing.
        playlistAdapter.loadTitles();
        playlistAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        RecyclerView playlistView = findViewById(R.id.recyclerInPlaylist);
        playlistView.setLayoutManager(new LinearLayoutManager(getContext()));
        playlistAdapter = new PlaylistAdapter(getContext());
        playlistView.setAdapter(playlistAdapter);

        TextView txtvBack = findViewById(R.id.txtBackInPlaylist);
        TextView txtvTop = findViewById(R.id.txtTitleInPlaylist);
        // Page title is whatever AppState holds as the playlist title.
        txtvTop.setText(AppState.getPlaylistTitle());
        txtvBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getContext()).getLayoutContainer().handleBack();
            }
        });

        ViewGroup adViewer = findViewById(R.id.ad_layout);
        // The ad container is handed to AppState, which fills it.
        AppState.loadAd(adViewer);
    }
}
