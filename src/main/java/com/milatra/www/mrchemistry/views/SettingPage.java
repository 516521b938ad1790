/*
 * Settings screen that, once inflated, shows the stored user email, sends each tapped row to a tab
 * of the activity's layout container and loads an ad into its ad area. Most rows call setTab on
 * MainActivity's container, and some first store an AppState value: the web page type or the menu
 * page index. The friend row starts a plain-text share instead. Signing out from the email row or
 * the sign-out row ends the provider session named by the signintype preference, wipes the stored
 * user preferences, shows the sign-in tab (2) and stops a shown player. The view must be hosted by
 * a MainActivity, because onClick and signOut cast getContext() to it.
 */
package com.milatra.www.mrchemistry.views;

import android.content.Context;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.milatra.www.mrchemistry.AppContext;
import com.milatra.www.mrchemistry.AppState;
import com.milatra.www.mrchemistry.MainActivity;
import com.milatra.www.mrchemistry.R;

public class SettingPage extends ConstraintLayout implements View.OnClickListener{
    
    public SettingPage(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        // Each cast assumes the id exists in the inflated layout; findViewById returns null
        // otherwise, and the setOnClickListener calls below would then throw.
        TextView txtBack = (TextView)findViewById(R.id.txtBackInSetting);
        TextView txtGuide = (TextView)findViewById(R.id.txtSettingGuide);
        TextView txtFeedback = (TextView)findViewById(R.id.txtSettingFeedback);
        TextView txtOfficial = (TextView)findViewById(R.id.txtSettingOfficial);
        TextView txtFriend = (TextView)findViewById(R.id.txtSettingFriend);
        TextView txtUser = (TextView)findViewById(R.id.txtSettingUser);
        TextView txtPolicy = (TextView)findViewById(R.id.txtSettingPolicy);
        TextView txtSignOut = (TextView)findViewById(R.id.txtSettingSignOut);
        TextView txtVIP = (TextView)findViewById(R.id.txtSettingVIP);
        TextView txtUserEmail = (TextView)findViewById(R.id.txtUserEmail);
        Switch songSwitch = findViewById(R.id.switchInSetting);

        // The email comes from the useremail preference, which signOut sets to an empty string.
        txtUserEmail.setText(AppContext.getStringPref("useremail"));
        txtBack.setOnClickListener(this);
        txtGuide.setOnClickListener(this);
        txtFeedback.setOnClickListener(this);
        txtOfficial.setOnClickListener(this);
        txtFriend.setOnClickListener(this);
        txtUser.setOnClickListener(this);
        txtPolicy.setOnClickListener(this);
        txtSignOut.setOnClickListener(this);
        txtVIP.setOnClickListener(this);
        txtUserEmail.setOnClickListener(this);
        // The timer row is registered without a local variable; onClick sends it to tab 11.
        findViewById(R.id.txtTimerInSetting).setOnClickListener(this);
        // The switch always returns to the unchecked state
        songSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When the user turns the switch on, this runs with isChecked true and sets it
                // back to false. That fires the listener once more with false, and the inner
                // setChecked(false) changes nothing, so the calls stop there.
                buttonView.setChecked(false);
            }
        });

        // onFinishInflate runs on every inflation, and setTab(6) inflates this layout anew each
        // time, so each visit to the settings tab requests a new ad.
        AppState.loadAd((ViewGroup)findViewById(R.id.ad_layout));
    }

    @Override
    public void onClick(View v) {
        // Each row id maps to one tab number of SinglePaneContainer.setTab. For example, the VIP
        // row stores menu page index 2 and then shows tab 0, the menu page.
        switch(v.getId()) {
            case R.id.txtTimerInSetting:
                ((MainActivity) getContext()).getLayoutContainer().setTab(11);
                break;
            // Tapping the shown email signs out, the same as the sign-out row.
            case R.id.txtUserEmail:
                signOut();
                break;
            case R.id.txtSettingSignOut:
                signOut();
                break;
            case R.id.txtSettingVIP:
                // The index is stored before the tab switch; signOut resets it to 0.
                AppState.setMenuPageIndex(2);
                ((MainActivity) getContext()).getLayoutContainer().setTab(0);
                break;
            case R.id.txtSettingUser:
                // The official, user and policy rows all open tab 9 and differ only in the web
                // page type stored first (1, 2 or 3). With the first preference set, setTab(9)
                // gives these types back code 4, so back returns to the settings tab.
                AppState.setWebPageType(2);
                ((MainActivity) getContext()).getLayoutContainer().setTab(9);
                break;
            case R.id.txtBackInSetting:
                ((MainActivity) getContext()).getLayoutContainer().handleBack();
                break;
            case R.id.txtSettingFeedback:
                ((MainActivity) getContext()).getLayoutContainer().setTab(8);
                break;
            case R.id.txtSettingPolicy:
                AppState.setWebPageType(3);
                ((MainActivity) getContext()).getLayoutContainer().setTab(9);
                break;
            case R.id.txtSettingOfficial:
                AppState.setWebPageType(1);
                ((MainActivity) getContext()).getLayoutContainer().setTab(9);
                break;
            case R.id.txtSettingFriend:
                // The share goes through ACTION_SEND with a plain-text link and no explicit
                // target, so the system picks the receiving app.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.milatra.www.mrchemistry");
                getContext().startActivity(sharingIntent);
                break;
            case R.id.txtSettingGuide:
                ((MainActivity) getContext()).getLayoutContainer().setTab(7);
                break;
            default:
                break;
        }
    }

    /**
     * Closes the provider session recorded in signintype ("1" to "3", the same numbers SignInPage
     * passes to loginWithProvider). It then clears the user, shows tab 2 and pauses the player. Any
     * other value closes nothing but still clears the user.
     */
    private void signOut() {
        // The provider numbers are compared as strings, as they are stored in the signintype
        // preference.
        switch(AppContext.getStringPref("signintype")) {
            case "1":
                ((MainActivity) getContext()).getLayoutContainer().getController().logoutFromProvider(1);
                break;
            case "2":
                ((MainActivity) getContext()).getLayoutContainer().getController().logoutFromProvider(2);
                break;
            case "3":
                ((MainActivity) getContext()).getLayoutContainer().getController().logoutFromProvider(3);
                break;
            default:
                break;
        }

        // The keys are overwritten with empty strings rather than removed, so the next inflation
        // of this page shows an empty email.
        AppContext.putStringPref("username", "");
        AppContext.putStringPref("signintype", "");
        AppContext.putStringPref("useremail", "");
        AppContext.putBooleanPref("newperson", false);

        // The menu page index goes back to 0 on sign-out.
        AppState.setMenuPageIndex(0);

        ((MainActivity) getContext()).getLayoutContainer().setTab(2);

        // Once shown, the player would keep running after sign-out, so it is paused and
        // marked inactive.
        if(AppState.isPlayerShown()) {
            ((MainActivity) getContext()).getLayoutContainer().getController().getPlayer().getPlayerPanel().pause();
            ((MainActivity) getContext()).getLayoutContainer().getController().getPlayer().setPlayerVisible(false);
        }
    }
    
}
