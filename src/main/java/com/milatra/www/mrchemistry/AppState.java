package com.milatra.www.mrchemistry;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.milatra.www.mrchemistry.billing.BillingHelper;
import com.milatra.www.mrchemistry.controller.CardListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide state held in static fields, so every screen shares one copy while the process
 * lives. The list, set and map fields are created once in the static block and never reassigned.
 * The setters replace their contents in place, so references already returned by the getters stay
 * live and see the new data.
 */
public class AppState {
	private static Uri cropUri ;
	private static Toast toast ;
	private static AdView adView ;
	private static ProgressDialog progressDialog ;
	private static boolean dialogDismissed ;
	private static boolean busy ;
	private static List<String>
		titles ,
		subtitles ,
		descriptions ,
		urls ,
		imagePaths ,
		thumbnails ;
	private static List<String> tags ,
		categories ,
		authors ;
	private static List<String> dates ,
		ratings ,
		comments ;
	private static List<Boolean>
		enabledFlags ,
		checked ;
	private static List<String> prices ;
	private static boolean firstRun ;
	private static boolean premium ;
	private static boolean adsShown ;
	private static boolean tutorialSeen ;
	private static boolean paused ;
	private static int selectedIndex ;
	private static Set<Integer> selectedIds ;
	private static String userToken ;
	private static String serverHost ;
	private static String serverPath ;
	private static ArrayList<String> names ;
	private static ArrayList<Integer> itemIds ;
	private static ArrayList<Integer> itemCounts ;
	private static int pageCount ;
	/**
	 * Page numbering starts at 1 here while pageCount starts at 0.
	 */
	private static int pageIndex = 1 ;
	private static String sessionId ;
	private static int totalItems ;
	private static boolean needsRefresh ;
	private static boolean soundEnabled ;
	private static boolean vibrateEnabled ;
	private static Map<String , Integer> indexByName ;
	private static int fetchIndex ;
	private static boolean loggedIn ;
	private static String email ;
	private static String displayName ;
	private static boolean rated ;
	private static String deviceId ;
	private static boolean notifications ;
	private static boolean autoPlay ;
	private static boolean darkMode ;
	private static boolean offline ;
	private static boolean updated ;
	private static int minLevel ;
	private static int maxLevel ;
	private static int lastLevel ;
	private static boolean hidden ;
	private static String apiKey ;
	private static boolean debug ;
	private static boolean enabledFlag ;
	private static boolean connected ;
	private static boolean locked ;
	private static boolean reloading ;
	private static boolean sharing ;
	private static boolean finishing ;
	private static boolean syncEnabled ;
	
	static {
		dialogDismissed = false ;
		busy = false ;
		pageCount = 0 ;
		selectedIndex = 0 ;
		soundEnabled = true ;
		vibrateEnabled = true ;
		loggedIn = false ;
		selectedIds = new HashSet<Integer>() ;
		indexByName = new HashMap<String , Integer>() ;
		adsShown = true ;
		firstRun = true ;
		tutorialSeen = true ;
		names = new ArrayList<String>() ;
		itemIds = new ArrayList<Integer>() ;
		itemCounts = new ArrayList<Integer>() ;
		titles = new ArrayList<String>() ;
		subtitles = new ArrayList<String>() ;
		descriptions = new ArrayList<String>() ;
		urls = new ArrayList<String>() ;
		imagePaths = new ArrayList<String>() ;
		thumbnails = new ArrayList<String>() ;
		tags = new ArrayList<String>() ;
		categories = new ArrayList<String>() ;
		authors = new ArrayList<String>() ;
		dates = new ArrayList<String>() ;
		ratings = new ArrayList<String>() ;
		comments = new ArrayList<String>() ;
		prices = new ArrayList<String>() ;
		enabledFlags = new ArrayList<Boolean>() ;
		checked = new ArrayList<Boolean>() ;
		fetchIndex = 0 ;
		rated = false ;
		toast = null ;
		notifications = true ;
		autoPlay = false ;
		darkMode = false ;
		offline = false ;
		updated = false ;
		minLevel = 0 ;
		maxLevel = 0 ;
		lastLevel = 0 ;
		hidden = false ;
		debug = false ;
		enabledFlag = true ;
		// A Handler built with no Looper argument binds to the looper of the thread that first
		// loads this class, so that thread must have one. The toast timer and the ad loading both
		// run on it.
		handler = new Handler() ;
		connected = false ;
		locked = false ;
		reloading = false ;
		sharing = false ;
		finishing = false ;
		syncEnabled = true ;
		// Cancels whichever toast is current when it runs, not the one that was showing when it
		// was posted. The toast is non-null by then because showToast assigns it before posting.
		toastDismisser = new Runnable() {
			@Override public void run() {
				toast.cancel() ;
			}
		} ;
	}
	
	/**
	 * These fields are declared after the static block, yet keep the values it assigns, because
	 * fields with no initializer are not reset afterwards.
	 */
	private static Handler handler ;
	private static Runnable toastDismisser ;
	
	public static int getMinLevel() {
		return minLevel ;
	}
	
	public static int getMaxLevel() {
		return maxLevel ;
	}
	
	public static int getLastLevel() {
		return lastLevel ;
	}
	
	public static boolean isOffline() {
		return offline ;
	}
	
	public static boolean isUpdated() {
		return updated ;
	}
	
	public static boolean isDarkMode() {
		return darkMode ;
	}
	
	public static ArrayList<Integer>
	getItemIds() {
		return itemIds ;
	}
	
	public static ArrayList<Integer>
	getItemCounts() {
		return itemCounts ;
	}
	
	public static List<String> getTitles() {
		return titles ;
	}
	
	public static boolean isRated() {
		return rated ;
	}
	
	public static int getFetchIndex() {
		return fetchIndex ;
	}
	
	public static List<String> getSubtitles()
	{
		return subtitles ;
	}
	
	public static List<String> getDescriptions() {
		return descriptions ;
	}
	
	public static List<String> getUrls() {
		return urls ;
	}
	
	public static List<String> getImagePaths() {
		return imagePaths ;
	}
	
	public static List<String> getThumbnails() {
		return thumbnails ;
	}
	
	public static List<String> getTags() {
		return tags ;
	}
	
	public static List<String> getCategories() {
		return categories ;
	}
	
	public static List<String> getAuthors() {
		return authors ;
	}
	
	public static List<String> getDates() {
		return dates ;
	}
	
	public static List<String> getRatings() {
		return ratings ;
	}
	
	public static List<String> getComments() {
		return comments ;
	}
	
	public static List<Boolean> getEnabledFlags() {
		return enabledFlags ;
	}
	
	public static List<Boolean> getChecked() {
		return checked ;
	}

	public static List<String> getPrices() {
		return prices ;
	}
	
	public static boolean isFirstRun() {
		return firstRun ;
	}
	
	public static int getSelectedIndex() {
		return selectedIndex ;
	}
	
	public static Map<String, Integer> getIndexByName() {
		return indexByName ;
	}
	
	public static Set<Integer> getSelectedIds() {
		return selectedIds ;
	}
	
	public static boolean isPremium() {
		return premium ;
	}
	
	public static boolean isAdsShown() {
		return adsShown ;
	}
	
	public static boolean isTutorialSeen() {
		return tutorialSeen ;
	}
	
	public static boolean isDialogDismissed() {
		return dialogDismissed ;
	}
	
	public static boolean isBusy() {
		return busy ;
	}
	
	public static boolean isPaused() {
		return paused ;
	}
	
	public static boolean isNeedsRefresh() {
		return needsRefresh ;
	}
	
	public static boolean isSoundEnabled() {
		return soundEnabled ;
	}
	
	public static boolean isVibrateEnabled() {
		return vibrateEnabled ;
	}
	
	public static boolean isSyncEnabled() {
		return syncEnabled ;
	}
	
	public static boolean isAutoPlay() {
		return autoPlay ;
	}
	
	public static boolean isLoggedIn() {
		return loggedIn ;
	}
	
	public static boolean isNotifications() {
		return notifications ;
	}
	
	public static boolean isHidden() {
		return hidden ;
	}
	
	public static boolean isDebug() {
		return debug ;
	}
	
	public static boolean isEnabledFlag() {
		return enabledFlag ;
	}
	
	public static boolean isConnected() {
		return connected ;
	}
	
	public static boolean isLocked() {
		return locked ;
	}
	
	public static boolean isReloading() {
		return reloading ;
	}
	
	public static boolean isSharing() {
		return sharing ;
	}
	
	public static boolean isFinishing() {
		return finishing ;
	}
	
	public static Uri getCropUri() {
		return cropUri ;
	}
	
	public static void setNeedsRefresh(
		boolean needsRefresh
	) {
		AppState.needsRefresh = needsRefresh ;
	}
	
	public static void setFirstRun(boolean firstRun)
	{
		AppState.firstRun = firstRun ;
	}
	
	public static void setPremium(boolean premium)
	{
		AppState.premium = premium ;
	}
	
	public static void setAdsShown(boolean adsShown)
	{
		AppState.adsShown = adsShown ;
	}
	
	public static void setTutorialSeen(
		boolean tutorialSeen
	) {
		AppState.tutorialSeen = tutorialSeen ;
	}
	
	public static void setPaused(boolean paused) {
		AppState.paused = paused ;
	}
	
	public static void setBusy(boolean busy) {
		AppState.busy = busy ;
	}
	
	public static void setDialogDismissed(
		boolean dialogDismissed
	) {
		AppState.dialogDismissed = dialogDismissed ;
	}
	
	public static void setPageIndex(int index) {
		AppState.pageIndex = index ;
	}
	
	public static void setSelectedIndex(int index) {
		AppState.selectedIndex = index ;
	}
	
	public static void setUserToken(String token) {
		AppState.userToken = token ;
	}
	
	public static void setServerAddress(
		String path , String host
	) {
		AppState.serverPath = path ;
		AppState.serverHost = host ;
	}
	
	public static void setNames(ArrayList<String> data) {
		names.clear() ;
		names.addAll(data) ;
	}
	
	public static void setItemIdsAndCounts(
		
			ArrayList<Integer> data1 ,
			ArrayList<Integer> data2
			
	) {
		itemIds.clear() ;
		itemCounts.clear() ;
		itemIds.addAll(data1) ;
		itemCounts.addAll(data2) ;
	}
	
	public static void setPageCount(int count) {
		AppState.pageCount = count ;
	}
	
	public static void setSessionId(String id) {
		AppState.sessionId = id ;
	}
	
	public static void setTotalItems(int count) {
		totalItems = count ;
	}
	
	public static void setSoundEnabled(
		boolean enabled
	) {
		soundEnabled = enabled ;
	}
	
	public static void
	setVibrateEnabled(boolean enabled) {
		vibrateEnabled = enabled ;
	}
	
	public static void setSyncEnabled(boolean enabled) {
		syncEnabled = enabled ;
	}
	
	public static void setLoggedIn(boolean loggedIn) {
		AppState.loggedIn = loggedIn ;
	}
	
	public static void setNotifications(
		boolean notifications
	) {
		AppState.notifications = notifications ;
	}
	
	public static void setDarkMode(boolean darkMode) {
		AppState.darkMode = darkMode ;
	}
	
	public static void setAutoPlay(boolean autoPlay) {
		AppState.autoPlay = autoPlay ;
	}
	
	public static void
	setFetchIndex(int fetchIndex) {
		AppState.fetchIndex = fetchIndex ;
	}
	
	public static void setEmail(String email) {
		AppState.email = email ;
	}
	
	public static void
	setDisplayName(String displayName) {
		AppState.displayName = displayName ;
	}
	
	public static void setRated(boolean rated) {
		AppState.rated = rated ;
	}
	
	public static void setDeviceId(String deviceId) {
		AppState.deviceId = deviceId ;
	}
	
	public static void setOffline(boolean offline) {
		AppState.offline = offline ;
	}
	
	public static void setUpdated(boolean updated) {
		AppState.updated = updated ;
	}
	
	public static void setMinLevel(int minLevel) {
		AppState.minLevel = minLevel ;
	}
	
	public static void setLevelRange(
		int maxLevel , int lastLevel
	) {
		AppState.maxLevel = maxLevel ;
		AppState.lastLevel = lastLevel ;
	}
	
	public static void setHidden(boolean hidden) {
		AppState.hidden = hidden ;
	}
	
	public static void setApiKey(String data) {
		apiKey = data ;
	}
	
	public static String getApiKey() {
		return apiKey ;
	}
	
	public static void setDebug(boolean enabled) {
		debug = enabled ;
	}
	
	public static void setEnabledFlag(boolean data) {
		enabledFlag = data ;
	}
	
	public static void setConnected(boolean data) {
		connected = data ;
	}
	
	public static void setLocked(boolean locked) {
		AppState.locked = locked ;
	}
	
	public static void setReloading(boolean data) {
		reloading = data ;
	}
	
	public static void setSharing(boolean data) {
		sharing = data ;
	}
	
	public static void setFinishing(boolean data) {
		finishing = data ;
	}
	
	public static void setTitles(List<String> data) {
		titles.clear() ;
		titles.addAll(data) ;
	}
	
	public static void setSubtitles(List<String> data) {
		subtitles.clear() ;
		subtitles.addAll(data) ;
	}
	
	public static void setDescriptions(List<String> data) {
		descriptions.clear() ;
		descriptions.addAll(data) ;
	}
	
	public static void setUrls(List<String> data) {
		urls.clear() ;
		urls.addAll(data) ;
	}
	
	public static void setImagePaths(List<String> data) {
		imagePaths.clear() ;
		imagePaths.addAll(data) ;
	}
	
	public static void setThumbnails(List<String> data) {
		thumbnails.clear() ;
		thumbnails.addAll(data) ;
	}
	
	public static void setTags(List<String> data) {
		tags.clear() ;
		tags.addAll(data) ;
	}
	
	public static void setCategories(List<String> data) {
		categories.clear() ;
		categories.addAll(data) ;
	}
	
	public static void setAuthors(List<String> data) {
		authors.clear() ;
		authors.addAll(data) ;
	}
	
	public static void setDates(List<String> data) {
		dates.clear() ;
		dates.addAll(data) ;
	}
	
	public static void setRatings(List<String> data) {
		ratings.clear() ;
		ratings.addAll(data) ;
	}
	
	public static void setComments(List<String> data) {
		comments.clear() ;
		comments.addAll(data) ;
	}
	
	public static void
	setEnabledFlags(List<Boolean> data) {
		enabledFlags.clear() ;
		enabledFlags.addAll(data) ;
	}
	
	public static void setChecked(List<Boolean> data)
	{
		checked.clear() ;
		checked.addAll(data) ;
	}

	public static void setPrices(List<String> data) {
		prices.clear() ;
		prices.addAll(data) ;
	}
	
	public static String getDeviceId() {
		return deviceId ;
	}
	
	public static int getPageCount() {
		return pageCount ;
	}
	
	public static int getTotalItems() {
		return totalItems ;
	}
	
	public static String getEmail() {
		return email ;
	}
	
	public static String getDisplayName() {
		return displayName ;
	}
	
	public static ArrayList<String> getNames()
	{
		return names ;
	}
	
	public static String getSessionId() {
		return sessionId ;
	}
	
	public static int getPageIndex() {
		return pageIndex ;
	}
	
	public static String getUserToken() {
		return userToken ;
	}
	
	public static String getServerHost() {
		return serverHost ;
	}
	
	public static String getServerPath() {
		return serverPath ;
	}
	
	public static String getLocaleLanguage() {
		return Locale.getDefault()
		.getLanguage() ;
	}
	
	public static String getLocaleCountry() {
		return Locale.getDefault()
		.getCountry() ;
	}
	
	// Stores the current country and language and reports whether they differ from the stored ones.
	public static boolean hasLanguageChanged() {
		boolean changed = false ;
		// Country comes first, so "US" and "en" give "USen". The "lastLanguage" preference holds
		// this joined form, and a change in either part counts as a change.
		String
		
			currentLangAndCountry =
			getLocaleCountry() +
			getLocaleLanguage() ,
			
			lastLangAndCountry =
			AppContext.getStringPref(
				"lastLanguage"
			) ;
		
		// When nothing has been stored yet, the current value is saved and no change is reported.
		if(
			TextUtils.isEmpty(
				lastLangAndCountry
			)
		) {
			AppContext.putStringPref(
				"lastLanguage" ,
				currentLangAndCountry
			)
			;
		}
		
		else {
			if(
				currentLangAndCountry.equals(
					lastLangAndCountry
				)
			) {
				changed = false ;
			}
			
			else {
				AppContext.putStringPref(
					"lastLanguage" ,
					currentLangAndCountry
				)
				;
				
				changed = true ;
			}
		}
		
		return changed ;
	}
	
	/**
	 * The context must be a MainActivity; any other Context throws ClassCastException. cropImage,
	 * showAlert and showDialogWithCallback cast the same way.
	 */
	public static BillingHelper getMainData(
		Context context
	) {
		return ((MainActivity) context)
			.getIabHelper() ;
	}
	
	/**
	 * Requests a square 250 by 250 JPEG from an external crop activity. The result comes back to
	 * MainActivity under request code 300. With "return-data" set, the cropped image is asked for
	 * inside the result intent rather than in a file.
	 */
	public static void cropImage(
		Context context ,
		Uri sourceUri
	) {
		final Intent intent =
		new Intent(
			"com.android.camera.action.CROP"
		) ;
		
		intent.setDataAndType(
			sourceUri ,
			"image/*"
		) ;
		
		intent.putExtra(
			"crop" , "true"
		) ;
		
		intent.putExtra("aspectX" , 1) ;
		intent.putExtra("aspectY" , 1) ;
		intent.putExtra("outputX" , 250) ;
		intent.putExtra("outputY" , 250) ;
		intent.putExtra(
			"outputFormat" , "JPEG"
		) ;
		
		intent.putExtra(
			"noFaceDetection" , true
		) ;
		
		intent.putExtra(
			"return-data" , true
		) ;
		
		((MainActivity) context)
		.startActivityForResult(
			intent , 300
		) ;
	}
	
	/**
	 * Starts a purchase of productId through MainActivity; no dialog is built here.
	 */
	public static void showAlert(
		Context context ,
		String productId ,
		String itemType
	) {
		((MainActivity) context)
		.purchaseItem(
			productId , itemType
		) ;
	}
	
	/**
	 * Same purchase path as showAlert, also handing callback and position to MainActivity.
	 */
	public static void showDialogWithCallback(
		Context context ,
		String productId ,
		String itemType ,
		CardListView callback ,
		int position
	) {
		((MainActivity) context)
		.purchaseItemWithCallback(
			productId , itemType ,
			callback , position
		) ;
	}
	
	// Replaces any visible toast and cancels the new one after one second.
	public static void showToast(
		Context context , int id
	) {
		// Drops any pending dismissal first, so the earlier toast's timer cannot cancel the new
		// one before its full second is up.
		handler.removeCallbacks(
			toastDismisser
		) ;
		
		if(
			toast != null
		) {
			// Hides the previous toast at once so the new one does not queue behind it.
			toast.cancel() ;
			toast = Toast.makeText(
				context , id ,
				Toast.LENGTH_SHORT
			) ;
			
			// The dismissal is posted before show(). Both branches are the same apart from
			// cancelling the old toast.
			handler.postDelayed(
				toastDismisser , 1000
			) ;
			
			toast.show() ;
		}
		
		else {
			toast = Toast.makeText(
				context , id ,
				Toast.LENGTH_SHORT
			) ;
			
			handler.postDelayed(
				toastDismisser , 1000
			) ;
			
			toast.show() ;
		}
	}
	
	/**
	 * Returns one shared dialog, built with the Context of the first call; later calls ignore
	 * their argument until the activity it was built with is destroyed, and then build it anew
	 * with theirs. Because the dialog is not cancelable, the back-key handling below is the only
	 * way the user can close it.
	 */
	public static ProgressDialog
	getProgressDialog(Context context) {
		Context owner =
		progressDialog == null ? null :
		((ContextWrapper) progressDialog.getContext()).getBaseContext() ;
		
		if(
			progressDialog != null
		&&
			!( owner instanceof Activity && ((Activity) owner).isDestroyed() )
		) {
			return progressDialog ;
		}
		
		progressDialog =
		new ProgressDialog(context) ;
		progressDialog.setCancelable(false) ;
		progressDialog.setOnKeyListener(
			new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(
					DialogInterface dialog ,
					int keyCode ,
					KeyEvent event
				) {
					// 4 is the back key
					if(
						keyCode == 4
					&&
						event.getAction() ==
						KeyEvent.ACTION_DOWN
					) {
						// Closes the dialog by hand and records this in dialogDismissed. The flag
						// stays true until setDialogDismissed clears it.
						progressDialog.dismiss(
						) ;
						
						dialogDismissed =
						true ;
					}
					
					// Returning false leaves the key event unconsumed.
					return false ;
				}
			}
		) ;
		
		return progressDialog ;
	}
	
	public static void loadAd(
		final ViewGroup container
	) {
		// The container is shown at once, and the ad view is added 800 ms later on the handler's
		// thread. Each call adds another AdView to the container and replaces the static adView
		// reference.
		container.setVisibility(
			View.VISIBLE
		) ;
		
		handler.postDelayed(
			new Runnable() {
				@Override public void run() {
					try {
						// Built with the application context from AppContext, not the container's
						// own context.
						adView =
						new AdView(
							AppContext.getInstance()
						) ;
						
						// The ad unit id is read from the "adkey" preference at load time.
						adView.setAdUnitId(
							AppContext.getStringPref(
								"adkey"
							)
						) ;
						
						adView.setAdSize(
							AdSize.g
						) ;
						
						AdRequest.Builder adRequestBuilder =
						new AdRequest.Builder() ;
						container.addView(adView) ;
						adView.loadAd(
							adRequestBuilder.build(
							)
						) ;
						
						adView.bringToFront(
						) ;
					}
					
					catch(
						Throwable t
					) {
						// Any Throwable, including an Error, hides the container again. This
						// applies even when the view has already been added.
						container.setVisibility(
							View.GONE
						) ;
					}
				}
			} , 800
		) ;
	}
}
