package com.milatra.www.mrchemistry.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milatra.www.mrchemistry.R;

/**
 * Shows one text row per label in array order. The caller's array is kept, not copied, so edits to
 * its elements appear once rows are rebound; its length fixes the row count. A tapped row is passed
 * to the click listener.
 */
public class TimerAdapter extends RecyclerView.Adapter {
    private Context context;
    private String[] labels;
    private View.OnClickListener clickListener;

    public TimerAdapter(Context context, String[] labels, View.OnClickListener clickListener) {
        this.labels = labels;
        this.clickListener = clickListener;
        this.context = context;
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
        bindHolder((TimerHolder) holder, position);
    }

    public void bindHolder(TimerHolder holder, int position) {
        holder.countView.setText(labels[position]);
    }

    public TimerHolder createHolder(ViewGroup parent, int type) {
        return new TimerHolder(
                LayoutInflater.from(context)
                        .inflate(R.layout.timer_itme_layout, parent, false)
        );
    }

    public class TimerHolder extends RecyclerView.ViewHolder {
        private TextView countView;

        public TimerHolder(View itemView) {
            super(itemView);
            countView = (TextView) itemView.findViewById(R.id.txtTimerCounts);
            itemView.setOnClickListener(clickListener);
        }
    }
}
