/*
 * Sets up a web page once its XML children are inflated: AppState.getWebPageType() picks the back
 * label, title and address, and the back label returns through MainActivity's layout container.
 * The WebView gets JavaScript, database, DOM storage and zoom enabled before it loads the address,
 * then an ad is loaded into the page's own ad container.
 */
package com.milatra.www.mrchemistry.views;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.milatra.www.mrchemistry.AppState;
import com.milatra.www.mrchemistry.MainActivity;
import com.milatra.www.mrchemistry.R;

/**
 * Shows one web page whose back label, title and address are picked by AppState.getWebPageType()
 * when the layout finishes inflating.
 */
public class WebPage extends ConstraintLayout {
  /**
   * Only the XML-inflation constructor exists, so the page is built from a layout, and all setup
   * waits for onFinishInflate, when the child views can be found.
   */
  public WebPage(Context context, AttributeSet attrs) { super(context, attrs); }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    TextView textBack = (TextView) findViewById(R.id.txtBackInWebView);
    TextView textTitle = (TextView) findViewById(R.id.txtTitleInWebView);
    WebView webView = (WebView) findViewById(R.id.webView);
    // For a type outside 1 to 5, both labels keep whatever the layout set and url stays at its
    // initial value.
    String url = "";
    switch (AppState.getWebPageType()) {
      case 1:
        textBack.setText(R.string.back_to_setting);
        textTitle.setText(R.string.official_title);
        url = "https://www.appvendor.example/album/apps.php";
        break;
      case 2:
        textBack.setText(R.string.back_to_setting);
        textTitle.setText(R.string.user_title);
        url = "https://www.appvendor.example/TermsOfUse.php";
        break;
      case 3:
        textBack.setText(R.string.back_to_setting);
        textTitle.setText(R.string.policy_title);
        url = "https://www.appvendor.example/Privacy.php";
        break;
      case 4:
        textBack.setText(R.string.back_to_guide);
        textTitle.setText(R.string.guide_more);
        url = "https://m.facebook.com/appvendor";
        break;
      case 5:
        textBack.setText(R.string.back_to_player);
        textTitle.setText(AppState.getWebPageTitle());
        // The address here is whatever AppState.getWebPageUrl() holds, shown under its title.
        url = AppState.getWebPageUrl();
        break;
      default:
        break;
    }
    textBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((MainActivity) getContext()).getLayoutContainer().handleBack();
      }
    });
    // The settings are applied before loadUrl so that the first page load already uses them.
    webView.getSettings().setJavaScriptEnabled(true); // enable javascript
    webView.getSettings().setDatabaseEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setBuiltInZoomControls(true);
    webView.loadUrl(url);
    AppState.loadAd((ViewGroup) findViewById(R.id.ad_layout));
  }
}
