/*
 * Requests the signed-in user's YouTube channel snippet as soon as the page is built from XML,
 * sending it through MainActivity's Volley manager under tag "list" and receiving the reply as
 * ApiCallback.
 */
package com.milatra.www.mrchemistry.views;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.Log;

import com.android.volley.VolleyError;
import com.milatra.www.mrchemistry.AppContext;
import com.milatra.www.mrchemistry.MainActivity;
import com.milatra.www.mrchemistry.network.ApiCallback;

public class YoutubePlaylistPage extends ConstraintLayout implements ApiCallback {

  private Context context;

  public YoutubePlaylistPage(Context context, AttributeSet attrs){
    super(context, attrs);
    this.context = context;
    // The request starts from the constructor, so context must already be MainActivity and its
    // layout container must exist.
    getPlaylist();
  }

  // Only requests the channel when the user signed in with sign-in type "3"
  private void getPlaylist() {
    if(AppContext.getStringPref("signintype").equals("3")){
      String url = "https://www.googleapis.com/youtube/v3/channels?part=snippet&forUsername="+AppContext.getStringPref("googleid")+"&key=YOUR_API_KEY";
      ((MainActivity)context).getLayoutContainer().getVolleyManager().get("list", url, this);
    }
  }

  @Override
  public void onSuccess(String tag, String response) {
    // "list" must match the tag passed to get in getPlaylist.
    if(tag.equals("list")){
      // Only logs the raw response body; nothing is parsed or shown.
      Log.e("result", response);
    }

  }

  @Override
  public void onError(String tag, VolleyError error) {

  }
}
