/*
 * Hosts the single page container and is the hub the pages reach by casting their Context. It
 * starts and binds the floating player service, hands the bound service to the container's
 * controller, and keeps AppState's landscape and stopped flags current. Sign-in, image-pick and
 * crop results arrive in onActivityResult and become calls on the login handler, AppState or the
 * container. Back presses go to the container first. Purchases run through BillingHelper and, when
 * they succeed, reload the cards and clear the calling page's selection.
 */
package com.milatra.www.mrchemistry;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.auth.api.Auth;
import com.milatra.www.mrchemistry.billing.BillingHelper;
import com.milatra.www.mrchemistry.billing.BillingResult;
import com.milatra.www.mrchemistry.controller.CardListView;
import com.milatra.www.mrchemistry.login.SocialLoginHandler;
import com.milatra.www.mrchemistry.player.FloatPlayerService;
import com.milatra.www.mrchemistry.views.SinglePaneContainer;

import org.json.JSONObject;

/**
 * The one activity: holds the page container, binds the floating player service, and routes
 * sign-in, crop and purchase results to the pages.
 */
public class MainActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Indexed by the provider number callers pass: 1 is "facebook", 2 "twitter", 3 "google". Any
     * index outside the array throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] PROVIDERS = {"", "facebook", "twitter", "google"};

    private SinglePaneContainer layoutContainer;
    private SocialLoginHandler socialLoginHandler;
    private BillingHelper iabHelper = new BillingHelper();
    /**
     * Created with the activity on the main thread, so whatever pages post through getHandler runs
     * on the main thread.
     */
    private Handler handler = new Handler();

    /**
     * The controller learns of the player only through this connection, so getPlayer() stays unset
     * until the bind completes. A disconnect clears it so the controller never keeps a service
     * that has gone away.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            layoutContainer.getController().setPlayer(((FloatPlayerService.FloatPlayerBinder) service).getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            layoutContainer.getController().setPlayer(null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        layoutContainer = findViewById(R.id.layoutContainer);
        socialLoginHandler = new SocialLoginHandler(this, this);
        // Seeds the landscape flag from the starting configuration; onConfigurationChanged keeps
        // it current afterwards.
        AppState.setLandscape(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        Intent intent = new Intent(this, FloatPlayerService.class);
        // Starting the service as well as binding it keeps it alive after onDestroy unbinds, so
        // the floating player can outlive the activity.
        startService(intent);
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppState.setActivityStopped(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The floating player stays over other apps; a drop on its kill target now ends the app.
        AppState.setActivityStopped(true);
    }

    @Override
    protected void onDestroy() {
        // Unbinding here matches the bind in onCreate, so the connection is not leaked when the
        // activity goes away.
        unbindService(playerConnection);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppState.setLandscape(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed. The activity finishes only when handleBack returns
        // true; otherwise the container has handled the press itself.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (layoutContainer.handleBack()) finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1000 goes to the Google handler whatever resultCode is, so a cancelled Google
        // sign-in is still passed on.
        if (requestCode == 1000) {
            socialLoginHandler.handleGoogleResult(Auth.k.a(data));
        } else if (requestCode == 200) {
            // A picked image's URI goes to AppState.cropImage. Cancels and a null Intent are
            // dropped.
            if (resultCode == RESULT_OK && data != null) AppState.cropImage(this, data.getData());
        } else if (requestCode == 300) {
            // The bitmap is read from the "data" extra; a missing extra or bitmap leaves the photo
            // unchanged.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                Bitmap photo = data.getExtras().getParcelable("data");
                if (photo != null) layoutContainer.setPhoto(photo);
            }
        } else {
            // Every other request code, including unknown ones, goes to the callback manager.
            socialLoginHandler.getCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
    }

    public SinglePaneContainer getLayoutContainer() {
        return layoutContainer;
    }

    public Handler getHandler() {
        return handler;
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public BillingHelper getIabHelper() {
        return iabHelper;
    }

    /** 1 Facebook, 2 Twitter, 3 Google. */
    public void loginWithProvider(int provider) {
        socialLoginHandler.startSignIn(PROVIDERS[provider]);
    }

    public void logoutFromProvider(int provider) {
        socialLoginHandler.signOut(PROVIDERS[provider]);
    }

    /** The mini player was tapped while it showed over the app: the app goes to the back. */
    public void moveAppToBack() {
        moveTaskToBack(true);
    }

    /** Full screen is landscape with the player filling the window; back to portrait restores it. */
    public void toggleOrientation() {
        // Flips the stored full-screen flag first, then requests the matching orientation. The
        // player is told normal size is the opposite of full, so full screen gives
        // setNormalSize(false).
        boolean full = !AppState.isFullScreen();
        AppState.setFullScreen(full);
        setRequestedOrientation(full ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        layoutContainer.getController().getPlayer().setNormalSize(!full);
    }

    public void purchaseItem(String sku, String type) {
        // With a null callback no page selection is cleared after the purchase.
        purchaseItemWithCallback(sku, type, null, -1);
    }

    /**
     * A paid purchase reloads the cards from the server, so new or renewed cards show; the
     * callback's page then refreshes its view.
     */
    public void purchaseItemWithCallback(String sku, String type, final CardListView callback, int position) {
        iabHelper.purchase(sku, type, new BillingHelper.PurchaseCallback() {
            @Override
            public void onPurchaseFinished(BillingResult result, JSONObject purchase) {
                // On failure only the toast shows; prefs and cards stay as they were.
                if (result.isFailure()) {
                    Toast.makeText(MainActivity.this, R.string.fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(MainActivity.this, R.string.success, Toast.LENGTH_SHORT).show();
                // The pref is written before loadCards so the reload sees it.
                AppContext.putBooleanPref("notfirstin", false);
                layoutContainer.loadCards();
                // Runs after loadCards has been called, so the page clears its selection only on a
                // successful purchase.
                if (callback != null) callback.clearSelection();
            }
        });
    }
}
