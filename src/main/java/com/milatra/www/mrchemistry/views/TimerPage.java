/*
 * Builds a list of sleep-timer lengths and restarts the player's countdown with the picked one,
 * showing the time left as the player reports it. The page finds the player through MainActivity
 * each time it needs it and registers itself as the player's time listener once inflation
 * finishes, so the service must already be bound by then. The back button goes through the
 * container's handleBack, the same path as the hardware back key.
 */
package com.milatra.www.mrchemistry.views;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.milatra.www.mrchemistry.MainActivity;
import com.milatra.www.mrchemistry.R;
import com.milatra.www.mrchemistry.adapter.TimerAdapter;
import com.milatra.www.mrchemistry.controller.DimensionListener;
import com.milatra.www.mrchemistry.player.FloatPlayerService;

/**
 * Sleep timer page (timer_layout). A picked row restarts the player's countdown, and the
 * remaining hours and minutes come back through onTimeLeft while the page is shown.
 */
public class TimerPage extends ConstraintLayout implements View.OnClickListener, DimensionListener {
    /**
     * Labels and clicks both index this array, so row i always means MINUTES[i].
     */
    private static final int[] MINUTES = {15, 30, 45, 60, 90, 120};
    private RecyclerView timerView;
    private TextView hourText;
    private TextView minuteText;

    public TimerPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Assumes the page sits in MainActivity and that the player is bound.
     */
    private FloatPlayerService getPlayer() {
        return ((MainActivity) getContext()).getLayoutContainer().getController().getPlayer();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        timerView = findViewById(R.id.timerRecyclerView);
        hourText = findViewById(R.id.txtvTimerHour);
        minuteText = findViewById(R.id.txtvTimerMinute);

        // Labels read h:mm, so 90 minutes shows as 1:30.
        String[] labels = new String[MINUTES.length];
        for (int i = 0; i < MINUTES.length; i++) {
            // For example, 15 gives "0:15" and 120 gives "2:00".
            labels[i] = MINUTES[i] / 60 + ":" + String.format("%02d", MINUTES[i] % 60);
        }
        timerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The page itself is the row click listener, and onClick maps the tapped row back to its
        // position.
        timerView.setAdapter(new TimerAdapter(getContext(), labels, this));

        findViewById(R.id.imgbTimerBack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getContext()).getLayoutContainer().handleBack();
            }
        });
        getPlayer().setTimeListener(this);
    }

    @Override
    public void onClick(View view) {
        // A view that is not a row of this list gives -1 and is ignored.
        int position = timerView.getChildAdapterPosition(view);
        if (position >= 0) {
            // The old countdown is cancelled first so only the new one runs; 45 minutes gives 45 *
            // 60000 = 2,700,000 ms.
            getPlayer().cancelCountdown();
            getPlayer().startCountdown(MINUTES[position] * 60000L);
        }
    }

    @Override
    public void onTimeLeft(int hours, int minutes) {
        hourText.setText(String.valueOf(hours));
        // Minutes are padded to two digits, so 5 shows as "05".
        minuteText.setText(String.format("%02d", minutes));
    }
}
