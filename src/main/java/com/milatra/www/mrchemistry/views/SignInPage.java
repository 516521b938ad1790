/*
 * Sign-in screen with four rows. The email row opens tab 10 of the layout container, and the three
 * provider rows call the controller's loginWithProvider with 3, 1 or 2.
 */
package com.milatra.www.mrchemistry.views;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.milatra.www.mrchemistry.MainActivity;
import com.milatra.www.mrchemistry.R;
import com.milatra.www.mrchemistry.controller.ActivityView;

/**
 * Sign-in screen. The numbers passed to loginWithProvider are the ones SettingPage.signOut passes to
 * logoutFromProvider for the same signintype.
 */
public class SignInPage extends ConstraintLayout implements View.OnClickListener {

    private ActivityView navigator;
    
    public SignInPage(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        // Resolved once in the constructor, so the hosting context must be a MainActivity whose
        // layout container already exists when this view is built.
        navigator = ((MainActivity)ctx).getLayoutContainer();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        TextView txtEmail = findViewById(R.id.txtEmailSignIn);
        TextView txtGoogle = findViewById(R.id.txtGSignIn);
        TextView txtFB = findViewById(R.id.txtFBSignIn);
        TextView txtTW = findViewById(R.id.txtTWSignIn);

        txtEmail.setOnClickListener(this);
        txtGoogle.setOnClickListener(this);
        txtFB.setOnClickListener(this);
        txtTW.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.txtEmailSignIn:
                // Tab 10 stores back code 3 in the container, so back from the email sign-in page
                // returns here to tab 2.
                navigator.setTab(10);
                break;
            case R.id.txtGSignIn:
                navigator.getController().loginWithProvider(3);
                break;
            case R.id.txtFBSignIn:
                navigator.getController().loginWithProvider(1);
                break;
            case R.id.txtTWSignIn:
                navigator.getController().loginWithProvider(2);
                break;
            default:
                break;
        }
    }
    
}
