/*
 * Inflates the kill-target layout into itself when created; FloatPlayerService adds it as a hidden
 * overlay window that appears during mini-player drags.
 */
package com.milatra.www.mrchemistry.player;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;

import com.milatra.www.mrchemistry.R;

public class FloatKillView extends ConstraintLayout {

    public FloatKillView(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.float_player_kill_layout, this);
    }
}
