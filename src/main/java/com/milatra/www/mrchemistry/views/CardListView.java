/*
 * Hosts one RecyclerView inside an inflated pager layout whose count, title and bar views are
 * hidden. It picks a layout manager and one of seven adapters from the type string and
 * AppState.isGridMode(). The constructor and reload() make the same choice, so calling reload()
 * after grid mode changes rebuilds the list in the new mode. An adapter field is only filled once
 * its type and mode have been built, and refreshItem, search and editCurrentCard forward to
 * whichever field matches the current mode.
 */
package com.milatra.www.mrchemistry.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.milatra.www.mrchemistry.AppState;
import com.milatra.www.mrchemistry.R;
import com.milatra.www.mrchemistry.adapter.BillingAdapter;
import com.milatra.www.mrchemistry.adapter.CardAdapter;
import com.milatra.www.mrchemistry.adapter.CardListAdapter;
import com.milatra.www.mrchemistry.adapter.ChannelAdapter;
import com.milatra.www.mrchemistry.adapter.FavoriteListAdapter;
import com.milatra.www.mrchemistry.adapter.GridAdapter;
import com.milatra.www.mrchemistry.adapter.HistoryAdapter;

/**
 * Card list whose layout and adapter depend on type and on AppState.isGridMode(). Type "2" is
 * always a linear BillingAdapter list; other types use a 2-column grid in grid mode,
 * otherwise a linear list.
 */
public class CardListView extends FrameLayout {

  private Context context;
  private RecyclerView recyclerView;
  private String type;
  /**
   * Passed to every adapter except BillingAdapter; it is fully qualified because the controller
   * type has the same simple name as this class.
   */
  private com.milatra.www.mrchemistry.controller.CardListView listener;
  /**
   * A single instance, added once in the constructor for non-"2" types; reload() never adds it
   * again, so its offsets do not stack.
   */
  private SpacingItemDecoration decoration;
  private CardAdapter gridCardAdapter;
  private ChannelAdapter gridDefaultAdapter;
  private GridAdapter gridSimpleAdapter;
  private CardListAdapter listCardAdapter;
  private FavoriteListAdapter listDefaultAdapter;
  private HistoryAdapter listSimpleAdapter;
  private BillingAdapter billingAdapter;

  public CardListView(Context context, com.milatra.www.mrchemistry.controller.CardListView listener, String type) {
    super(context);
    this.context = context;
    this.type = type;
    this.listener = listener;
    // Inflated with no parent, so the XML root's layout attributes are not applied; the view is
    // attached to this FrameLayout with addView at the end of the constructor.
    View view = LayoutInflater.from(getContext()).inflate(R.layout.view_pager_layout, null);
    TextView txtCounts = (TextView) view.findViewById(R.id.txtCardCounts);
    EditText edtTitle = (EditText) view.findViewById(R.id.edtCardTitle);
    View vBar = view.findViewById(R.id.vBarInView);
    txtCounts.setVisibility(View.GONE);
    edtTitle.setVisibility(View.GONE);
    vBar.setVisibility(View.GONE);
    recyclerView = (RecyclerView) view.findViewById(R.id.recyclerInViewPage);
    // Must come after context is assigned, because the decoration's spacing fields read context's
    // display metrics when it is constructed.
    decoration = new SpacingItemDecoration();
    if(type.equals("2")){
      recyclerView.setLayoutManager(new LinearLayoutManager(context));
      billingAdapter = new BillingAdapter(context);
      recyclerView.setAdapter(billingAdapter);
    }else {
      // Added in both grid and list modes, but it only adds offsets in grid mode.
      recyclerView.addItemDecoration(decoration);
      if (AppState.isGridMode()) { // grid
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        // Maps type to a grid case: "0" gives 1 (GridAdapter), "1" gives 0 (CardAdapter), and any
        // other type stays -1 and falls to ChannelAdapter, for example type "5".
        int switcher = -1;
        switch (type){
          case "0":
            switcher = 1;
            break;
          case "1":
            switcher = 0;
            break;
        }
        switch (switcher){
          case 0:
            gridCardAdapter = new CardAdapter(context, listener, type);
            recyclerView.setAdapter(gridCardAdapter);
            break;
          case 1:
            gridSimpleAdapter = new GridAdapter(context, listener);
            recyclerView.setAdapter(gridSimpleAdapter);
            break;
          default:
            gridDefaultAdapter = new ChannelAdapter(context, listener, type);
            recyclerView.setAdapter(gridDefaultAdapter);
            break;
        }
      } else { // list
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // List mode matches the type directly: "0" gives HistoryAdapter, "1" gives
        // CardListAdapter, and any other type gives FavoriteListAdapter.
        switch (type){
          case "0":
            listSimpleAdapter = new HistoryAdapter(context, listener);
            recyclerView.setAdapter(listSimpleAdapter);
            break;
          case "1":
            listCardAdapter = new CardListAdapter(context, listener, type);
            recyclerView.setAdapter(listCardAdapter);
            break;
          default:
            listDefaultAdapter = new FavoriteListAdapter(context, listener, type);
            recyclerView.setAdapter(listDefaultAdapter);
            break;
        }
      }
    }
    // Attached only after the layout manager and adapter are set.
    addView(view);
  }

  /**
   * Builds a new layout manager and adapter on every call, so grid or list follows the current grid
   * mode. Adapter fields from the other mode are not cleared.
   */
  public void reload(){
    if(type.equals("2")){
      // billingAdapter is only created for type "2", which is the only case reaching this line.
      billingAdapter.refreshCounts();
    }else {
      // Unlike the constructor, list mode also goes through switcher here, and the mapping gives
      // the same adapters: "1" gives 0 (CardListAdapter) and "0" gives 1 (HistoryAdapter).
      int switcher = -1;
      if (AppState.isGridMode()) {
        // A fresh layout manager each call, so going from grid to list replaces the 2-column span
        // with a single column.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        switch (type){
          case "0":
            switcher = 1;
            break;
          case "1":
            switcher = 0;
            break;
        }

        switch (switcher){
          case 0:
            gridCardAdapter = new CardAdapter(context, listener, type);
            recyclerView.setAdapter(gridCardAdapter);
            gridCardAdapter.notifyDataSetChanged();
            break;
          case 1:
            gridSimpleAdapter = new GridAdapter(context, listener);
            recyclerView.setAdapter(gridSimpleAdapter);
            gridSimpleAdapter.notifyDataSetChanged();
            break;
          default:
            gridDefaultAdapter = new ChannelAdapter(context, listener, type);
            recyclerView.setAdapter(gridDefaultAdapter);
            gridDefaultAdapter.notifyDataSetChanged();
            break;
        }
      } else {
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        switch (type){
          case "0":
            switcher = 1;
            break;
          case "1":
            switcher = 0;
            break;
        }
        switch (switcher){
          case 0:
            listCardAdapter = new CardListAdapter(context, listener, type);
            recyclerView.setAdapter(listCardAdapter);
            listCardAdapter.notifyDataSetChanged();
            break;
          case 1:
            listSimpleAdapter = new HistoryAdapter(context, listener);
            recyclerView.setAdapter(listSimpleAdapter);
            listSimpleAdapter.notifyDataSetChanged();
            break;
          default:
            listDefaultAdapter = new FavoriteListAdapter(context, listener, type);
            recyclerView.setAdapter(listDefaultAdapter);
            listDefaultAdapter.notifyDataSetChanged();
            break;
        }
      }
    }
  }

  /**
   * currentItem is an adapter position. Only the card adapters, built for type "1", are notified;
   * for other types both fields stay null and nothing happens.
   */
  public void refreshItem(int currentItem){
    if(AppState.isGridMode()) {
      if(gridCardAdapter != null) gridCardAdapter.notifyItemChanged(currentItem);
    }else{
      if(listCardAdapter != null) listCardAdapter.notifyItemChanged(currentItem);
    }
  }

  /**
   * The text is wrapped as "%text%" and bound four times, once per title column, so "acid" matches
   * any title containing it. Grid mode sends it to ChannelAdapter and list mode to
   * FavoriteListAdapter, which are the adapters built for types other than "0", "1" and "2".
   */
  public void search(String str) {
    if(AppState.isGridMode()) {
      gridDefaultAdapter.setQuery("wtitle like ? OR wtitle_tw like ? OR wtitle_ch like ? OR wtitle_jp like ?",
              new String[]{"%"+str+"%", "%"+str+"%", "%"+str+"%", "%"+str+"%"});
    }else{
      listDefaultAdapter.load("wtitle like ? OR wtitle_tw like ? OR wtitle_ch like ? OR wtitle_jp like ?",
              new String[]{"%"+str+"%", "%"+str+"%", "%"+str+"%", "%"+str+"%"});
    }
  }

  /**
   * Forwards to the card adapter of the current mode, which is only created for type "1" built in
   * that mode.
   */
  public void editCurrentCard() {
    if(AppState.isGridMode()) {
      gridCardAdapter.editCurrentCard();
    }else{
      listCardAdapter.editCurrentCard();
    }
  }

  private class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Spacing in dp converted to pixels and truncated by the cast; at density 1.5 this gives 7 px
     * vertical and 9 px horizontal.
     */
    private int verticalSpacing = (int) (5 * context.getResources().getDisplayMetrics().density);
    private int horizontalSpacing = (int) (6 * context.getResources().getDisplayMetrics().density);
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
      // Checked on each layout pass, so after a reload into list mode the decoration stays
      // attached but adds zero offsets.
      if(AppState.isGridMode()) {
        // Every side of each item is padded, so two neighbouring columns end up 2 ×
        // horizontalSpacing apart.
        outRect.set(horizontalSpacing, verticalSpacing, horizontalSpacing, verticalSpacing);
      }
    }
  }
}
