/*
 * Shows the menu screen: a horizontal strip of tab titles read from the "top" table, above a
 * ViewPager of card list pages. Both are sized by the same titles array. The constructor loads the
 * titles, and onFinishInflate then builds both adapters from them, so construction must come
 * before inflation finishes. Card selection and editing calls are passed on to a CardSyncManager,
 * whose pending changes are committed before page switches, track loads and opening settings. The
 * current page index, tab scroll position, grid mode and list type live in static AppState, so
 * they survive a rebuild of this view.
 */
package com.milatra.www.mrchemistry.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;

import com.milatra.www.mrchemistry.AppContext;
import com.milatra.www.mrchemistry.AppState;
import com.milatra.www.mrchemistry.CardDataLoader;
import com.milatra.www.mrchemistry.MainActivity;
import com.milatra.www.mrchemistry.R;
import com.milatra.www.mrchemistry.adapter.TopTabAdapter;
import com.milatra.www.mrchemistry.adapter.CardListPagerAdapter;
import com.milatra.www.mrchemistry.manager.CardSyncManager;
import com.milatra.www.mrchemistry.database.DbOperations;
import com.milatra.www.mrchemistry.controller.Refreshable;

public class MenuPage extends ConstraintLayout implements Refreshable, com.milatra.www.mrchemistry.controller.CardListView {
    private ViewPager viewPager;
    private CardListPagerAdapter pagerAdapter;
    private String[] titles;
    private LinearLayoutManager topLayoutManager;
    private RecyclerView topRecycler;
    private TopTabAdapter topAdapter;
    /**
     * Reused as a scratch count: it holds the title count after loadTitles, then the linked webid
     * count after a loadTracks call with a mode other than 1.
     */
    private int itemCount;
    /**
     * Shared cursor field, reused by loadTitles and loadTracks; each closes it in its own finally
     * block.
     */
    private Cursor cursor;
    private CardSyncManager cardSync;
    /**
     * Set by the list/grid switches and cleared by the next page change, so each page other than 1
     * and 2 picks up the new mode once.
     */
    private boolean reloadOnPageChange = false;

    /**
     * Titles are loaded here, not at inflation, because onFinishInflate needs them to build both
     * the tab and pager adapters.
     */
    public MenuPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        AppState.setSyncEnabled(false);
        loadTitles();
        cardSync = new CardSyncManager(this, getContext());
    }

    private void loadTitles () {
        try {
            // Casting aiid to an integer sorts rows numerically, so "10" comes after "9" rather
            // than after "1".
            cursor = DbOperations.queryOrdered("top", "CAST(aiid AS INTEGER)");
            itemCount = cursor.getCount();
            titles =  new String[itemCount];

            if (cursor!=null) {
                cursor.moveToFirst();
                // Reads one title per row, stepping the cursor forward once per pass.
                for (int i=0;i<itemCount;i++) {
                    // Title column depends on locale: 3 for zh-TW, 4 for zh-CN, 5 for "ja",
                    // otherwise 2.
                    switch (AppState.getLocaleLanguage()) {
                        case "zh":
                            if (AppState.getLocaleCountry().equals("TW"))
                                titles[i] = cursor.getString(3);
                            else if (AppState.getLocaleCountry().equals("CN"))
                                titles[i] = cursor.getString(4);
                            else titles[i] = cursor.getString(2);
                            break;
                        case "ja":
                            titles[i] = cursor.getString(5);
                            break;
                        default:
                            titles[i] = cursor.getString(2);
                            break;
                    }
                    cursor.moveToNext();
                }
            }
        } catch (SQLiteException sqle) {
            // On a database error the trace is printed, and the finally block still closes the
            // cursor.
            sqle.printStackTrace();
        } finally {
            if (cursor!=null)
                cursor.close();
        }
    }

    @Override
    public void refresh() {
        // Back key sets this flag; loadTracks clears it. Page 1 opens only while it is clear.
        if (!AppState.isDialogDismissed()) {
            ((MainActivity)getContext()).getLayoutContainer().setTab(1);
        }
    }

    @Override
    public void refreshCard(int position) {
        // The page is found by its "page"+index tag; if the pager has not created that page,
        // nothing happens.
        CardListView cardlv = (CardListView)viewPager.findViewWithTag("page"+AppState.getMenuPageIndex());
        if (cardlv!=null)
            cardlv.refreshItem(position);
    }

    @Override
    public void addItem(int position, String webid) {
        // The addition is only recorded in cardSync; it is not written until commitChanges runs.
        cardSync.markAdded(position, webid);
    }

    @Override
    public void loadTracks(int mode, String webid, int index) {
        // Clearing this flag lets a later refresh() open tab 1 again.
        AppState.setDialogDismissed(false);
        if (cardSync.hasPending())
            cardSync.commitChanges();

        // Mode 1 takes the list type from the item's own wtype. Other modes always get
        // type "3" plus the webid as card id, but only when the card_webid query returns a
        // cursor.
        if (mode==1) {
            AppState.setUpdated(true);
            try {
                // If webid has no row in "main", the list type keeps its previous value.
                cursor = DbOperations.queryColumnsWhere("main", new String[]{"wtype"}, "webid=?", new String[]{webid});
                if (cursor != null && cursor.moveToFirst())
                    AppState.setListType(cursor.getString(0));
            } catch (SQLiteException sqle) {
                sqle.printStackTrace();
            } finally {
                if (cursor!=null)
                    cursor.close();
            }
        } else {
            AppState.setUpdated(false);
            // Finds every webid linked to the card id stored at this index of AppState's card id
            // list.
            Cursor c = DbOperations.queryColumnsWhere("card_webid", new String[]{"webid"}, "cid = ?", new String[]{AppState.getCardIds().get(index)});
            if (c!=null) {
                try {
                    itemCount = c.getCount();

                    // singleChannelCard is true only when exactly one webid is linked to the title at
                    // index.
                    if (itemCount == 1)
                        AppState.setSingleChannelCard(true);
                    else AppState.setSingleChannelCard(false);

                    c.moveToFirst();
                    // Stops at the first webid whose wtype is "1". For example, with webids A
                    // (wtype "2"), B ("1") and C, A leaves updated false, B sets it true, and C is
                    // never checked.
                    do {
                        cursor = DbOperations.queryColumnsWhere("main", new String[]{"wtype"}, "webid=?", new String[]{c.getString(0)});
                        if (cursor != null && cursor.moveToFirst() && cursor.getString(0).equals("1"))
                            AppState.setUpdated(true);
                        if (cursor != null)
                            cursor.close();
                    } while (c.moveToNext() && !AppState.isUpdated());
                } catch (SQLiteException sqle) {
                    sqle.printStackTrace();
                } finally {
                    if (cursor!=null)
                        cursor.close();
                    c.close();
                }
                // These run after the try block, so they are set even when a query above threw.
                AppState.setListType("3");
                AppState.setCardId(webid);
            }
        }
        // Saves the top tab position before the loader runs. onFinishInflate passes it
        // back to the top layout manager when the page is rebuilt.
        saveTopTabPosition();
        // The pending flag is raised before the loader is created.
        AppState.setCardsReloadPending(true);
        new CardDataLoader(getContext(), this, mode, webid);
    }

    @Override
    public void saveCard(int position, String cardName, boolean isEdit) {
        cardSync.saveCardChannels(position, cardName, isEdit);
    }

    @Override
    public void deselectWebId(String webId) {
        cardSync.deselectWebId(webId);
    }

    @Override
    public void setChecked(String webId, boolean isChecked) {
        cardSync.setSelected(webId, isChecked);
    }

    @Override
    public String findSkuByType(String type) {
        return cardSync.findSkuByType(type);
    }

    @Override
    public void clearSelection() {
        cardSync.clearSelection();
    }

    @Override
    public void editCurrentCard() {
        CardListView cardlv = (CardListView)viewPager.findViewWithTag("page"+AppState.getMenuPageIndex());
        if (cardlv!=null)
            cardlv.editCurrentCard();
    }

    /**
     * Used by the settings button so that selections are saved before leaving this page.
     */
    public void commitPendingChanges() {
        if (cardSync.hasPending())
            cardSync.commitChanges();
    }

    /**
     * Reloads only the page now shown; other pages are not touched.
     */
    public void resumeCurrentPage() {
        CardListView cardlv = (CardListView)viewPager.findViewWithTag("page"+AppState.getMenuPageIndex());
        if (cardlv!=null) {
            cardlv.reload();
        }
    }

    public void saveTopTabPosition() {
        // Stores the first visible tab, not the selected one. For example, if tabs 5–9 are on
        // screen and tab 7 is selected, 5 is saved.
        AppState.setTopTabPosition(topLayoutManager.findFirstVisibleItemPosition());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        topRecycler = findViewById(R.id.recyclerTop);
        topLayoutManager = new LinearLayoutManager(getContext());
        topLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        topRecycler.setLayoutManager(topLayoutManager);

        topAdapter = new TopTabAdapter(getContext(), titles, this);
        topRecycler.setAdapter(topAdapter);

        viewPager = findViewById(R.id.viewPager);
        // One pager page per title, so tab i always maps to page i.
        pagerAdapter = new CardListPagerAdapter(getContext(), titles.length, this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                topAdapter.setSelectedPosition(i);
                topRecycler.getLayoutManager().scrollToPosition(i);
                // A full redraw clears the highlight from the previously selected tab as well as
                // setting the new one.
                topAdapter.notifyDataSetChanged();
                // Keeps the menu page index in step with the pager, so the "page"+index tag lookups
                // elsewhere find the shown page.
                AppState.setMenuPageIndex(i);

                // Changes made on the page being left are committed before any reload of the new
                // page.
                if (cardSync.hasPending())
                    cardSync.commitChanges();
                // Pages 1 and 2 reload on every visit. Other pages reload only once after a
                // list/grid switch, which sets reloadOnPageChange.
                if (reloadOnPageChange || i==2 || i==1) {
                    reloadOnPageChange = false;
                    // Looks the page up by i directly; this matches the menu page index set just
                    // above.
                    CardListView cardlv = (CardListView)viewPager.findViewWithTag("page"+i);
                    if (cardlv!=null)
                        cardlv.reload();
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        final ImageView btnSetting = findViewById(R.id.imgvSettingInMenu);
        final ImageView switchToList = findViewById(R.id.imgvSwitchToL);
        final ImageView switchToGrid = findViewById(R.id.imgvSwitchToG);
        btnSetting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Commits pending changes, then switches the container to tab 6.
                commitPendingChanges();
                ((MainActivity)getContext()).getLayoutContainer().setTab(6);
            }
        });

        // Only the switch to the other mode is shown: in list mode the list button is hidden and
        // the grid button shown.
        if (!AppState.isGridMode()) {
            switchToList.setVisibility(INVISIBLE);
            switchToGrid.setVisibility(VISIBLE);
        }
        switchToList.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToList.setVisibility(INVISIBLE);
                switchToGrid.setVisibility(VISIBLE);
                AppState.setGridMode(false);
                reloadOnPageChange = true;
                CardListView cardlv = (CardListView) viewPager.findViewWithTag("page" + AppState.getMenuPageIndex());
                // Only the current page reloads now; other pages reload when next selected,
                // through reloadOnPageChange.
                cardlv.reload();
            }
        });
        switchToGrid.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToGrid.setVisibility(GONE);
                switchToList.setVisibility(VISIBLE);
                AppState.setGridMode(true);
                reloadOnPageChange = true;
                CardListView cardlv = (CardListView) viewPager.findViewWithTag("page" + AppState.getMenuPageIndex());
                cardlv.reload();
            }
        });

        SearchView searchView = findViewById(R.id.searchView);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit handling to SearchView.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Only search if there are two characters (or resulting bytes if it's Chinese characters)
                boolean takeAction;

                // Equal char and byte counts mean every character encodes as one byte in the
                // default charset. For example, "ab" (2 chars, 2 bytes) searches and "a" does not,
                // while "水" (1 char, 3 bytes in UTF-8) searches at once.
                if (s.length()==s.getBytes().length) {
                    takeAction = s.length()>=2;
                } else takeAction = true;

                if (takeAction) {
                    // Searching always jumps to the last page and runs the search on that page.
                    setPosition(titles.length-1);
                    CardListView cardlv = (CardListView)viewPager.findViewWithTag("page"+AppState.getMenuPageIndex());
                    if (cardlv!=null)
                        cardlv.search(s);
                }
                return true;
            }
        });

        // Restores the page and tab strip after a rebuild; index 0 is the pager's default, so it
        // is skipped.
        if (AppState.getMenuPageIndex()!=0) {
            viewPager.setCurrentItem(AppState.getMenuPageIndex());
            topAdapter.setSelectedPosition(AppState.getMenuPageIndex());
            // This is the first visible tab saved by saveTopTabPosition, not the selected tab.
            final int position = AppState.getTopTabPosition();
            topAdapter.notifyDataSetChanged();
            topRecycler.getLayoutManager().scrollToPosition(position);
        }

        // The update prompt shows only when the stored "version" pref exceeds 4110 and the
        // first-run flag is set; clearing the flag first means it shows once.
        if (AppContext.getIntPref("version")>4110 && AppState.isFirstRun()) {
            AppState.setFirstRun(false);
            AlertDialog dialog = new AlertDialog.Builder(getContext()).setMessage(R.string.update_message).
                    setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Opens this app's store page through the market URI scheme.
                    intent.setData(Uri.parse("market://details?id=com.milatra.www.mrchemistry"));
                    getContext().startActivity(intent);
                }
            }).
                    setNegativeButton(R.string.update_later, new DialogInterface.OnClickListener() {
                        // "Later" does nothing beyond the dialog closing.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).
                    create();
            dialog.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back raises the flag that stops refresh() from reopening tab 1, then default
            // handling goes on.
            AppState.setDialogDismissed(true);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setPosition(int position) {
        // If the page changes, ViewPager also fires onPageSelected, which updates the index,
        // commits pending changes and may reload the page.
        viewPager.setCurrentItem(position);
        topAdapter.setSelectedPosition(position);
        topAdapter.notifyDataSetChanged();
    }
}
