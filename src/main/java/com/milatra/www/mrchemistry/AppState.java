/*
 * Holds process-wide UI, card-list and playback state in static fields behind plain getters and
 * setters, plus helpers for MainActivity purchases, image cropping, toasts, one shared progress
 * dialog and a banner ad. List state is built once in the static block and refilled in place by
 * its setters, so a list returned by a getter is the live shared list that later setters
 * overwrite. Toast dismissal and the delayed ad load both post to one Handler made during class
 * initialization. Helpers taking a Context cast it to MainActivity, so they need that activity
 * itself. Values last only as long as the process.
 */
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

public class AppState {
	private static Uri cropUri ;
	private static Toast toast ;
	private static AdView adView ;
	private static ProgressDialog progressDialog ;
	private static boolean dialogDismissed ;
	private static boolean menuPageShown ;
	private static List<String>
		cardIds ,
		cardCapacities ,
		descriptions ,
		cardNames ,
		imagePaths ,
		thumbnails ;
	private static List<String> tags ,
		categories ,
		cardSongCounts ;
	private static List<String> cardOrderIds ,
		ratings ,
		singleChannelWebIds ;
	private static List<Boolean>
		singleChannelCards ,
		emptyCards ;
	private static List<String> singleChannelCardPositions ;
	private static boolean firstRun ;
	private static boolean premium ;
	private static boolean gridMode ;
	private static boolean tutorialSeen ;
	private static boolean paused ;
	private static int selectedIndex ;
	private static Set<Integer> selectedIds ;
	private static String listType ;
	private static String searchText ;
	private static String searchSelection ;
	private static ArrayList<String> stids ;
	private static ArrayList<Integer> trackColumns ;
	private static ArrayList<Integer> trackRows ;
	private static int trackIndex ;
	/**
	 * Rings of cells searched around a touched cell: 0, 1 or 2, set by pinching.
	 */
	private static int radius = 1 ;
	private static String cardId ;
	private static int webPageType ;
	private static boolean singleChannelCard ;
	private static boolean tracksLoaded ;
	private static boolean playing ;
	private static Map<String , Integer> indexByName ;
	private static int menuPageIndex ;
	private static boolean miniLayout ;
	private static String webPageUrl ;
	private static String webPageTitle ;
	private static boolean cardEditDialogOpen ;
	private static String deviceId ;
	private static boolean playerPageShown ;
	private static boolean playerShown ;
	private static boolean activityStopped ;
	private static boolean unsavedSongs ;
	private static boolean updated ;
	private static int topTabPosition ;
	private static int cellWidth ;
	private static int cellHeight ;
	private static boolean cardsReloadPending ;
	private static String playlistTitle ;
	private static boolean debug ;
	private static boolean playerReady ;
	private static boolean fullScreen ;
	private static boolean timerPageShown ;
	private static boolean landscape ;
	private static boolean playlistPageShown ;
	private static boolean songsListPageShown ;
	private static boolean syncEnabled ;
	
	static {
		// Runs once, when the class is first used; fields not set here, such as premium, paused,
		// cardId or listType, keep the Java defaults of false, 0 or null.
		dialogDismissed = false ;
		menuPageShown = false ;
		trackIndex = 0 ;
		selectedIndex = 0 ;
		// Flags that start true rather than false: tracksLoaded, playing, gridMode, firstRun,
		// tutorialSeen, playerPageShown, playerReady and syncEnabled.
		tracksLoaded = true ;
		playing = true ;
		miniLayout = false ;
		// Each collection is created here once and never replaced, which is what lets the setters
		// below refill it in place while earlier getter results stay valid.
		selectedIds = new HashSet<Integer>() ;
		indexByName = new HashMap<String , Integer>() ;
		gridMode = true ;
		firstRun = true ;
		tutorialSeen = true ;
		stids = new ArrayList<String>() ;
		trackColumns = new ArrayList<Integer>() ;
		trackRows = new ArrayList<Integer>() ;
		cardIds = new ArrayList<String>() ;
		cardCapacities = new ArrayList<String>() ;
		descriptions = new ArrayList<String>() ;
		cardNames = new ArrayList<String>() ;
		imagePaths = new ArrayList<String>() ;
		thumbnails = new ArrayList<String>() ;
		tags = new ArrayList<String>() ;
		categories = new ArrayList<String>() ;
		cardSongCounts = new ArrayList<String>() ;
		cardOrderIds = new ArrayList<String>() ;
		ratings = new ArrayList<String>() ;
		singleChannelWebIds = new ArrayList<String>() ;
		singleChannelCardPositions = new ArrayList<String>() ;
		singleChannelCards = new ArrayList<Boolean>() ;
		emptyCards = new ArrayList<Boolean>() ;
		menuPageIndex = 0 ;
		cardEditDialogOpen = false ;
		toast = null ;
		playerPageShown = true ;
		playerShown = false ;
		activityStopped = false ;
		unsavedSongs = false ;
		updated = false ;
		topTabPosition = 0 ;
		cellWidth = 0 ;
		cellHeight = 0 ;
		cardsReloadPending = false ;
		debug = false ;
		playerReady = true ;
		// The no-argument Handler binds to the Looper of the thread that first initializes this
		// class and throws if that thread has none, so first use must happen on a thread with a
		// Looper, such as the main thread; toast dismissal and the ad load then run on that
		// thread.
		handler = new Handler() ;
		fullScreen = false ;
		timerPageShown = false ;
		landscape = false ;
		playlistPageShown = false ;
		songsListPageShown = false ;
		syncEnabled = true ;
		// Cancels whatever toast is current when it runs, not the one that was showing when it was
		// posted; showToast removes pending copies before posting a new one.
		toastDismisser = new Runnable() {
			@Override public void run() {
				toast.cancel() ;
			}
		} ;
	}
	
	/**
	 * Declared after the static block but without initializers, so the values the block assigned
	 * are kept; an initializer such as "= null" here would run after the block and wipe them.
	 */
	private static Handler handler ;
	private static Runnable toastDismisser ;
	
	public static int getTopTabPosition() {
		return topTabPosition ;
	}
	
	public static int getCellWidth() {
		return cellWidth ;
	}
	
	public static int getCellHeight() {
		return cellHeight ;
	}
	
	public static boolean isUnsavedSongs() {
		return unsavedSongs ;
	}
	
	public static boolean isUpdated() {
		return updated ;
	}
	
	public static boolean isActivityStopped() {
		return activityStopped ;
	}
	
	public static ArrayList<Integer>
	getTrackColumns() {
		return trackColumns ;
	}
	
	public static ArrayList<Integer>
	getTrackRows() {
		return trackRows ;
	}
	
	/**
	 * Returns the live list, not a copy: changes made through it are seen by every other caller,
	 * and the next setCardIds clears and refills this same object.
	 */
	public static List<String> getCardIds() {
		return cardIds ;
	}
	
	public static boolean isCardEditDialogOpen() {
		return cardEditDialogOpen ;
	}
	
	public static int getMenuPageIndex() {
		return menuPageIndex ;
	}
	
	public static List<String> getCardCapacities()
	{
		return cardCapacities ;
	}
	
	public static List<String> getDescriptions() {
		return descriptions ;
	}
	
	public static List<String> getCardNames() {
		return cardNames ;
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
	
	public static List<String> getCardSongCounts() {
		return cardSongCounts ;
	}
	
	public static List<String> getCardOrderIds() {
		return cardOrderIds ;
	}
	
	public static List<String> getRatings() {
		return ratings ;
	}
	
	public static List<String> getSingleChannelWebIds() {
		return singleChannelWebIds ;
	}
	
	public static List<Boolean> getSingleChannelCards() {
		return singleChannelCards ;
	}
	
	public static List<Boolean> getEmptyCards() {
		return emptyCards ;
	}

	public static List<String> getSingleChannelCardPositions() {
		return singleChannelCardPositions ;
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
	
	public static boolean isGridMode() {
		return gridMode ;
	}
	
	public static boolean isTutorialSeen() {
		return tutorialSeen ;
	}
	
	public static boolean isDialogDismissed() {
		return dialogDismissed ;
	}
	
	public static boolean isMenuPageShown() {
		return menuPageShown ;
	}
	
	public static boolean isPaused() {
		return paused ;
	}
	
	public static boolean isSingleChannelCard() {
		return singleChannelCard ;
	}
	
	public static boolean isTracksLoaded() {
		return tracksLoaded ;
	}
	
	public static boolean isPlaying() {
		return playing ;
	}
	
	public static boolean isSyncEnabled() {
		return syncEnabled ;
	}
	
	public static boolean isPlayerShown() {
		return playerShown ;
	}
	
	public static boolean isMiniLayout() {
		return miniLayout ;
	}
	
	public static boolean isPlayerPageShown() {
		return playerPageShown ;
	}
	
	public static boolean isCardsReloadPending() {
		return cardsReloadPending ;
	}
	
	public static boolean isDebug() {
		return debug ;
	}
	
	public static boolean isPlayerReady() {
		return playerReady ;
	}
	
	public static boolean isFullScreen() {
		return fullScreen ;
	}
	
	public static boolean isTimerPageShown() {
		return timerPageShown ;
	}
	
	public static boolean isLandscape() {
		return landscape ;
	}
	
	public static boolean isPlaylistPageShown() {
		return playlistPageShown ;
	}
	
	public static boolean isSongsListPageShown() {
		return songsListPageShown ;
	}
	
	public static Uri getCropUri() {
		return cropUri ;
	}
	
	public static void setSingleChannelCard(
		boolean singleChannelCard
	) {
		AppState.singleChannelCard = singleChannelCard ;
	}
	
	public static void setFirstRun(boolean firstRun)
	{
		AppState.firstRun = firstRun ;
	}
	
	public static void setPremium(boolean premium)
	{
		AppState.premium = premium ;
	}
	
	public static void setGridMode(boolean gridMode)
	{
		AppState.gridMode = gridMode ;
	}
	
	public static void setTutorialSeen(
		boolean tutorialSeen
	) {
		AppState.tutorialSeen = tutorialSeen ;
	}
	
	public static void setPaused(boolean paused) {
		AppState.paused = paused ;
	}
	
	public static void setMenuPageShown(boolean menuPageShown) {
		AppState.menuPageShown = menuPageShown ;
	}
	
	public static void setDialogDismissed(
		boolean dialogDismissed
	) {
		AppState.dialogDismissed = dialogDismissed ;
	}
	
	/**
	 * Stores the value unchecked; keeping it within 0 to 2 is up to the caller.
	 */
	public static void setRadius(int index) {
		AppState.radius = index ;
	}
	
	public static void setSelectedIndex(int index) {
		AppState.selectedIndex = index ;
	}
	
	public static void setListType(String token) {
		AppState.listType = token ;
	}
	
	public static void setSearch(
		String selection , String text
	) {
		AppState.searchSelection = selection ;
		AppState.searchText = text ;
	}
	
	/**
	 * Clears, then copies, keeping the same list object so earlier getStids results see the new
	 * content. Passing the list getStids returned empties it, since it is cleared before it is
	 * read. A null argument throws NullPointerException after the clear and leaves the list empty.
	 */
	public static void setStids(ArrayList<String> data) {
		stids.clear() ;
		stids.addAll(data) ;
	}
	
	public static void setTrackCells(
		
			ArrayList<Integer> data1 ,
			ArrayList<Integer> data2
			
	) {
		// Both lists are cleared before either is filled, so if data2 is null, addAll throws with
		// columns already refilled and rows empty; passing back the lists the getters returned
		// empties them the same way.
		trackColumns.clear() ;
		trackRows.clear() ;
		trackColumns.addAll(data1) ;
		trackRows.addAll(data2) ;
	}
	
	public static void setTrackIndex(int count) {
		AppState.trackIndex = count ;
	}
	
	public static void setCardId(String id) {
		AppState.cardId = id ;
	}
	
	public static void setWebPageType(int count) {
		webPageType = count ;
	}
	
	public static void setTracksLoaded(
		boolean enabled
	) {
		tracksLoaded = enabled ;
	}
	
	public static void
	setPlaying(boolean enabled) {
		playing = enabled ;
	}
	
	public static void setSyncEnabled(boolean enabled) {
		syncEnabled = enabled ;
	}
	
	public static void setMiniLayout(boolean miniLayout) {
		AppState.miniLayout = miniLayout ;
	}
	
	public static void setPlayerPageShown(
		boolean playerPageShown
	) {
		AppState.playerPageShown = playerPageShown ;
	}
	
	public static void setActivityStopped(boolean activityStopped) {
		AppState.activityStopped = activityStopped ;
	}
	
	public static void setPlayerShown(boolean playerShown) {
		AppState.playerShown = playerShown ;
	}
	
	public static void
	setMenuPageIndex(int menuPageIndex) {
		AppState.menuPageIndex = menuPageIndex ;
	}
	
	public static void setWebPageUrl(String webPageUrl) {
		AppState.webPageUrl = webPageUrl ;
	}
	
	public static void
	setWebPageTitle(String webPageTitle) {
		AppState.webPageTitle = webPageTitle ;
	}
	
	public static void setCardEditDialogOpen(boolean cardEditDialogOpen) {
		AppState.cardEditDialogOpen = cardEditDialogOpen ;
	}
	
	public static void setDeviceId(String deviceId) {
		AppState.deviceId = deviceId ;
	}
	
	public static void setUnsavedSongs(boolean unsavedSongs) {
		AppState.unsavedSongs = unsavedSongs ;
	}
	
	public static void setUpdated(boolean updated) {
		AppState.updated = updated ;
	}
	
	public static void setTopTabPosition(int topTabPosition) {
		AppState.topTabPosition = topTabPosition ;
	}
	
	public static void setCellSize(
		int cellWidth , int cellHeight
	) {
		AppState.cellWidth = cellWidth ;
		AppState.cellHeight = cellHeight ;
	}
	
	public static void setCardsReloadPending(boolean cardsReloadPending) {
		AppState.cardsReloadPending = cardsReloadPending ;
	}
	
	public static void setPlaylistTitle(String data) {
		playlistTitle = data ;
	}
	
	public static String getPlaylistTitle() {
		return playlistTitle ;
	}
	
	public static void setDebug(boolean enabled) {
		debug = enabled ;
	}
	
	public static void setPlayerReady(boolean data) {
		playerReady = data ;
	}
	
	public static void setFullScreen(boolean data) {
		fullScreen = data ;
	}
	
	public static void setTimerPageShown(boolean timerPageShown) {
		AppState.timerPageShown = timerPageShown ;
	}
	
	public static void setLandscape(boolean data) {
		landscape = data ;
	}
	
	public static void setPlaylistPageShown(boolean data) {
		playlistPageShown = data ;
	}
	
	public static void setSongsListPageShown(boolean data) {
		songsListPageShown = data ;
	}
	
	/**
	 * Same in-place refill as setStids, with the same rules for null and for passing back the
	 * getter's own list; each card list setter below works the same way.
	 */
	public static void setCardIds(List<String> data) {
		cardIds.clear() ;
		cardIds.addAll(data) ;
	}
	
	public static void setCardCapacities(List<String> data) {
		cardCapacities.clear() ;
		cardCapacities.addAll(data) ;
	}
	
	public static void setDescriptions(List<String> data) {
		descriptions.clear() ;
		descriptions.addAll(data) ;
	}
	
	public static void setCardNames(List<String> data) {
		cardNames.clear() ;
		cardNames.addAll(data) ;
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
	
	public static void setCardSongCounts(List<String> data) {
		cardSongCounts.clear() ;
		cardSongCounts.addAll(data) ;
	}
	
	public static void setCardOrderIds(List<String> data) {
		cardOrderIds.clear() ;
		cardOrderIds.addAll(data) ;
	}
	
	public static void setRatings(List<String> data) {
		ratings.clear() ;
		ratings.addAll(data) ;
	}
	
	public static void setSingleChannelWebIds(List<String> data) {
		singleChannelWebIds.clear() ;
		singleChannelWebIds.addAll(data) ;
	}
	
	public static void
	setSingleChannelCards(List<Boolean> data) {
		singleChannelCards.clear() ;
		singleChannelCards.addAll(data) ;
	}
	
	public static void setEmptyCards(List<Boolean> data)
	{
		emptyCards.clear() ;
		emptyCards.addAll(data) ;
	}

	public static void setSingleChannelCardPositions(List<String> data) {
		singleChannelCardPositions.clear() ;
		singleChannelCardPositions.addAll(data) ;
	}
	
	public static String getDeviceId() {
		return deviceId ;
	}
	
	public static int getTrackIndex() {
		return trackIndex ;
	}
	
	public static int getWebPageType() {
		return webPageType ;
	}
	
	public static String getWebPageUrl() {
		return webPageUrl ;
	}
	
	public static String getWebPageTitle() {
		return webPageTitle ;
	}
	
	public static ArrayList<String> getStids()
	{
		return stids ;
	}
	
	public static String getCardId() {
		return cardId ;
	}
	
	public static int getRadius() {
		return radius ;
	}
	
	public static String getListType() {
		return listType ;
	}
	
	public static String getSearchText() {
		return searchText ;
	}
	
	public static String getSearchSelection() {
		return searchSelection ;
	}
	
	/**
	 * Read from the default Locale at every call, so a locale change while the process runs shows
	 * up on the next call.
	 */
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
		// The key is country then language with no separator; for example, US and en give "USen".
		// If "USen" is stored and the locale becomes FR/fr, "FRfr" is stored and true is returned,
		// and the next call returns false.
		String
		
			currentLangAndCountry =
			getLocaleCountry() +
			getLocaleLanguage() ,
			
			lastLangAndCountry =
			AppContext.getStringPref(
				"lastLanguage"
			) ;
		
		// A null or empty preference is handled as the first check: the current value is saved and
		// no change is reported.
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
				// Matching value: nothing is written and false is returned.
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
	
	public static BillingHelper getMainData(
		Context context
	) {
		// Throws ClassCastException unless context is the MainActivity instance itself; an
		// application Context or a wrapper around the activity fails the cast.
		return ((MainActivity) context)
			.getIabHelper() ;
	}
	
	public static void cropImage(
		Context context ,
		Uri sourceUri
	) {
		// The extras ask the activity handling the camera crop action for a square crop of
		// sourceUri, scaled to 250 by 250, in JPEG format, with the image returned in the result
		// data.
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
		
		// The result is delivered to MainActivity's onActivityResult with request code 300; the
		// same cast rule as getMainData applies.
		intent.putExtra(
			"return-data" , true
		) ;
		
		((MainActivity) context)
		.startActivityForResult(
			intent , 300
		) ;
	}
	
	/**
	 * Forwards productId and itemType straight to MainActivity.purchaseItem; the cast throws
	 * unless context is that activity.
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
	 * Forwards all four values to MainActivity.purchaseItemWithCallback, under the same cast rule
	 * as showAlert.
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
		// Drops a dismiss posted by an earlier call; left pending, it would cancel the new toast
		// before its own second had passed.
		handler.removeCallbacks(
			toastDismisser
		) ;
		
		if(
			toast != null
		) {
			// Hides the previous toast at once, so the new one doesn't wait behind it in the
			// system's toast queue.
			toast.cancel() ;
			toast = Toast.makeText(
				context , id ,
				Toast.LENGTH_SHORT
			) ;
			
			handler.postDelayed(
				toastDismisser , 1000
			) ;
			
			toast.show() ;
		}
		
		else {
			// First call: there is nothing to cancel; otherwise this branch takes the same steps
			// as the one above.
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
		// A Dialog wraps the Context it is built with, so getBaseContext unwraps back to the
		// Context passed in; the cast relies on that wrapper.
		Context owner =
		progressDialog == null ? null :
		((ContextWrapper) progressDialog.getContext()).getBaseContext() ;
		
		// The dialog is reused unless the activity it was built with has been destroyed; one built
		// from a non-activity Context is never rebuilt.
		if(
			progressDialog != null
		&&
			!( owner instanceof Activity && ((Activity) owner).isDestroyed() )
		) {
			return progressDialog ;
		}
		
		progressDialog =
		new ProgressDialog(context) ;
		// With this off, the back key no longer cancels the dialog by itself, so the key listener
		// below handles it.
		progressDialog.setCancelable(false) ;
		progressDialog.setOnKeyListener(
			new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(
					DialogInterface dialog ,
					int keyCode ,
					KeyEvent event
				) {
					// Only ACTION_DOWN is matched, so one press dismisses once instead of on both
					// the down and the up event.
					if(
						keyCode == KeyEvent.KEYCODE_BACK
					&&
						event.getAction() ==
						KeyEvent.ACTION_DOWN
					) {
						progressDialog.dismiss(
						) ;
						
						// Nothing in this class clears the flag again; it stays true until
						// setDialogDismissed resets it.
						dialogDismissed =
						true ;
					}
					
					// Returning false leaves the key event unconsumed, so any other handling of it
					// still runs.
					return false ;
				}
			}
		) ;
		
		return progressDialog ;
	}
	
	public static void loadAd(
		final ViewGroup container
	) {
		// Shown at once so the space is reserved before the ad exists; it is hidden again only if
		// building or loading the ad throws.
		container.setVisibility(
			View.VISIBLE
		) ;
		
		// The ad is built 800 ms later on the Handler's thread, not during this call.
		handler.postDelayed(
			new Runnable() {
				@Override public void run() {
					try {
						// Each run makes a new AdView from AppContext.getInstance() and adds it to
						// container; the static field holds only the most recent one.
						adView =
						new AdView(
							AppContext.getInstance()
						) ;
						
						// The ad unit id is read from the "adkey" preference when the runnable
						// runs, not when loadAd is called.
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
						// Any Throwable, errors included, hides the container; the AdView may
						// already have been added to it when this happens.
						container.setVisibility(
							View.GONE
						) ;
					}
				}
			} , 800
		) ;
	}
}
