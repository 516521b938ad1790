package com.milatra.www.mrchemistry.manager;

import android.content.Context;

import com.milatra.www.mrchemistry.MainActivity;
import com.milatra.www.mrchemistry.player.FloatPlayerService;

/**
 * MainActivity with FloatPlayerService
 */

public class ActivityBridge {

    private Context context;
    private FloatPlayerService player;

    /**
     * The context must be a MainActivity; loginWithProvider and logoutFromProvider cast it and throw
     * ClassCastException otherwise.
     */
    public ActivityBridge(Context context) {
        this.context = context;
    }

    public FloatPlayerService getPlayer() {
        return player;
    }

    public void loginWithProvider(int provider) {
        ((MainActivity) context).loginWithProvider(provider);
    }

    public void setPlayer(FloatPlayerService player) {
        this.player = player;
    }

    public void logoutFromProvider(int provider) {
        ((MainActivity) context).logoutFromProvider(provider);
    }
}
