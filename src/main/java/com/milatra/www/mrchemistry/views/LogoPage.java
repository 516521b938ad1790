/*
 * Acts as a startup screen: once inflated, it checks for an active network, and with none it shows
 * a dialog that can only close the activity. With a network it turns sync on and starts a
 * CardDataLoader, passing this page as its Refreshable. refresh then picks the first tab from
 * stored preferences.
 */
package com.milatra.www.mrchemistry.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;

import com.milatra.www.mrchemistry.AppContext;
import com.milatra.www.mrchemistry.AppState;
import com.milatra.www.mrchemistry.CardDataLoader;
import com.milatra.www.mrchemistry.MainActivity;
import com.milatra.www.mrchemistry.R;
import com.milatra.www.mrchemistry.controller.Refreshable;

public class LogoPage
extends ConstraintLayout
implements Refreshable
{
    public LogoPage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private void checkNetwork(){
        ConnectivityManager manager = (ConnectivityManager) this.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(manager == null) {
            checkNetwork();
        } else if(manager.getActiveNetworkInfo() == null) {
            // No active network: the dialog cannot be dismissed, and its OK ends MainActivity.
            new AlertDialog.Builder(this.getContext())
                    .setMessage(R.string.caution_net_connect)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface p1, int p2)
                        {
                            ((MainActivity) getContext()).finish();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }else{
            // This page is passed as the Refreshable. The container is still inflating this page,
            // so the loader must not go through it (the menu turns this off).
            AppState.setSyncEnabled(true);
            new CardDataLoader(this.getContext(), this, 0, null);
        }
    }

    @Override
    public void refresh()
    {
        // "notfirstin" is cleared on every start, before a tab is chosen.
        AppContext.putBooleanPref("notfirstin", false);
        // Until GuidePage's start controls set "first", tab 7 is opened.
        if(!AppContext.getBooleanPref("first")){
            ((MainActivity) this.getContext()).getLayoutContainer().setTab(7);
        }else{
            String name = AppContext.getStringPref("username");
            // A single space is what a "logoutthis" reply stores, so it counts as signed out just
            // like an empty name: "abc" opens tab 0, while " " opens tab 2.
            if(!name.equals(" ") && !name.isEmpty()) {
                ((MainActivity) this.getContext()).getLayoutContainer().setTab(0);
            }else{
                ((MainActivity) this.getContext()).getLayoutContainer().setTab(2);
            }
        }
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Runs once the child views exist, so the network check and the loader start together with
        // the page.
        checkNetwork();
    }
}
