/*
 * Shows one tab per label and colours the colorView of the tab at selectedPosition red, leaving
 * the rest dark grey. A tapped label reports its adapter position to callback.setPosition, but the
 * adapter does not move the mark itself; the highlight changes only after setSelectedPosition and
 * a rebind. selectedPosition starts at 0, so the first tab is marked until the caller says
 * otherwise.
 */
package com.milatra.www.mrchemistry.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milatra.www.mrchemistry.R;
import com.milatra.www.mrchemistry.controller.CardListView;

public class TopTabAdapter extends RecyclerView.Adapter {
    private Context context;
    private String[] labels;
    private int selectedPosition;
    private CardListView callback;

    public TopTabAdapter(Context context, String[] labels, CardListView listener) {
        this.context = context;
        this.labels = labels;
        this.callback = listener;
    }

    @Override
    public int getItemCount() {
        return labels.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((TopTabHolder) holder, position);
    }

    public void bindHolder(TopTabHolder holder, int position) {
        holder.label.setText(labels[position]);

        if (position == selectedPosition) {
            holder.colorView.setBackgroundColor(Color.parseColor("#F44336"));
        } else {
            holder.colorView.setBackgroundColor(Color.parseColor("#1D1D1D"));
        }
    }

    public TopTabHolder createHolder(ViewGroup parent, int type) {
        return new TopTabHolder(
                LayoutInflater.from(context)
                        .inflate(R.layout.top_item_layout, parent, false)
        );
    }

    /**
     * Stores the position only. No notify call is made here, so tabs that are already bound keep
     * their colours until the caller refreshes them.
     */
    public void setSelectedPosition(int pos) {
        selectedPosition = pos;
    }

    class TopTabHolder extends RecyclerView.ViewHolder {
        View colorView;
        TextView label;

        TopTabHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.txtTopItem);
            colorView = itemView.findViewById(R.id.vSelectColor);
            label.setGravity(Gravity.CENTER);
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on a tab whose position is NO_POSITION (negative) are dropped.
                    if (getAdapterPosition() >= 0) {
                        callback.setPosition(getAdapterPosition());
                    }
                }
            });
        }
    }
}
