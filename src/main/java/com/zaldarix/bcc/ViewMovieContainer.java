/*
 * Shows a list of MovieFile items as a four-column grid in a RecyclerView, with optional date
 * headers between days. setItems builds a MovieThumbnailAdapter and wraps it in a
 * HeaderWrapperAdapter, so it must run before clearSelection, refresh or any event, which all use
 * the items and adapters. setListener registers the view with the default EventBus, each IntHolder
 * event becomes an item click by position, and detach unregisters it. The selected count changes
 * only through the increment and decrement calls, and is reset by setItems and clearSelection.
 */
package com.zaldarix.bcc;

import ui.adapter.HeaderWrapperAdapter;
import ui.adapter.MovieThumbnailAdapter;

import app.camera.MovieFile;

import model.IntHolder;

import listener.ItemClickListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.zaldarix.application;

import java.util.ArrayList;
import java.util.List;

public class ViewMovieContainer extends FrameLayout {
  private Context context;

  private RecyclerView recyclerView;

  private List<MovieFile> items;

  private HeaderWrapperAdapter headerAdapter;

  private MovieThumbnailAdapter thumbnailAdapter;

  private boolean editable;

  private boolean ready;

  /**
   * Reset to zero whenever the items are replaced or the selection is cleared.
   */
  private int selectedCount = 0;

  private ItemClickListener listener;

  private boolean showDateHeaders;

  public ViewMovieContainer(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater inflater = LayoutInflater.from(context);
    View v = inflater.inflate(R.layout.component_movie_container, this);
    this.context = context;
    findViews(v);
  }

  private void findViews(View v) {
    this.recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
  }

  private void updateAdapter() {
    List<HeaderWrapperAdapter.Section> sections = new ArrayList<HeaderWrapperAdapter.Section>();
    if (this.showDateHeaders) {
      // One header section wherever the day changes between consecutive items
      int count = this.items.size();
      String lastDate = "";
      for (int i = 0; i < count; i++) {
        String newDate = application.formatDate("yyyy/MM/dd", ((MovieFile) this.items.get(i)).getTimestamp());
        if (!lastDate.equals(newDate)) {
          sections.add(new HeaderWrapperAdapter.Section(i, newDate));
          lastDate = newDate;
        }
      }
    }
    // Sized to the list so toArray fills this array rather than allocating one.
    HeaderWrapperAdapter.Section[] dummy = new HeaderWrapperAdapter.Section[sections.size()];
    // Rebuilt on every call around the current thumbnailAdapter, so a new thumbnail adapter from
    // setItems must exist first.
    this.headerAdapter = new HeaderWrapperAdapter(this.context, R.layout.item_header, R.id.month_header, this.recyclerView, this.thumbnailAdapter);
    this.headerAdapter.setSections(sections.<HeaderWrapperAdapter.Section>toArray(dummy));
    this.recyclerView.setAdapter(this.headerAdapter);
  }

  public void incrementSelectedCount() {
    this.selectedCount++;
  }

  public void clearSelection() {
    int count = this.items.size();
    for (int i = 0; i < count; i++) {
      ((MovieFile)this.items.get(i)).setSelected(false);
      this.selectedCount = 0;
    } 
    // Rebuilding the wrapper and passing the items again redraws every thumbnail without its
    // selection mark.
    updateAdapter();
    this.thumbnailAdapter.setItems(this.items);
  }

  public void setEditable(boolean b) {
    this.editable = b;
  }

  public boolean isEditable() {
    return this.editable;
  }

  public boolean isReady() {
    return this.ready;
  }

  public void refresh() {
    this.thumbnailAdapter.refresh();
  }

  public int getSelectedCount() {
    return this.selectedCount;
  }

  public void setListener(ItemClickListener listener) {
    this.listener = listener;
    // Each call registers again, so it must be paired with detach before the view is dropped.
    EventBus.getDefault().register(this);
  }

  public void setItems(List<MovieFile> items, boolean showDateHeader) {
    this.selectedCount = 0;
    this.items = items;
    this.showDateHeaders = showDateHeader;
    this.thumbnailAdapter = new MovieThumbnailAdapter(this);
    this.thumbnailAdapter.setItems(this.items);
    this.recyclerView.setLayoutManager(new GridLayoutManager(this.context, 4));
    updateAdapter();
    this.recyclerView.setAdapter(this.headerAdapter);
  }

  public void decrementSelectedCount() {
    this.selectedCount--;
  }

  public void detach() {
    this.listener = null;
    EventBus.getDefault().unregister(this);
  }

  @Subscribe
  public void onEvent(IntHolder holder) {
    int pos = holder.getValue();
    Log.e("container", "onEvent: " + pos);
    // The event value is used as an index into items, so it must lie between zero and the list
    // size minus one.
    this.listener.onItemClick(((MovieFile)this.items.get(pos)).getFile(), pos);
  }
}
