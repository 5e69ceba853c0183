/*
 * A FrameLayout that wraps a four-column RecyclerView of MediaItem objects, optionally divided by
 * date headers. It tracks a selection count and can open or delete the selected items. setItems
 * builds a fresh MediaGridAdapter, wraps it in a MyMediaSectionAdapter through refreshSections,
 * and starts thumbnail loading; each later change to the item list rebuilds the section adapter
 * the same way. Taps arrive as PositionEvent posts on the default EventBus, which this view joins
 * in setSelectionListener and leaves in unregisterBus. They are forwarded to the RenderTarget
 * listener with the item's type and index.
 */
package com.zaldarix.bve.mymedia;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import app.gallery.MediaGridAdapter;
import app.gallery.MediaItem;
import app.gallery.MediaManager;
import app.gallery.PositionEvent;
import entry.RenderTarget;

import com.zaldarix.application;
import com.zaldarix.bve.R;
import com.zaldarix.bve.edit.EditActivity;

import java.util.ArrayList;
import java.util.List;

public class MyMediaContainer extends FrameLayout
{
  private RecyclerView recyclerView;
  private MediaGridAdapter adapter;
  private MyMediaSectionAdapter sectionAdapter;
  private List items;
  private RenderTarget selectionListener;
  private boolean selectMode;
  private boolean loading;
  private boolean listMode;
  /**
   * Counter moved by onItemSelected and onItemDeselected, and reset to zero by setItems,
   * resetSelection and deleteSelected; it is not recomputed from the items' selected flags.
   */
  private int selectedCount = 0;
  private Context context;

  public MyMediaContainer(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    View v = LayoutInflater.from(context).inflate(R.layout.my_media_container, this);
    this.context = context;
    bindViews(v);
  }

  private void bindViews(View v)
  {
    this.recyclerView = ((RecyclerView)v.findViewById(R.id.recycler_view));
  }

  /**
   * Headers appear only in list mode; in grid mode the section array is empty. Each header sits at
   * the first index of a run of equal dates, so dates A, A, B give headers at 0 and 2. Each call
   * builds and sets a new section adapter.
   */
  private void refreshSections()
  {
    List sectionList = new ArrayList();

    if (this.listMode)
    {
      // With -1 as the starting value, index 0 opens a section unless its own date is also -1.
      long preDate = -1L;
      int i = 0; for (int size = this.items.size(); i < size; i++)
      {
        long curDate = ((MediaItem)this.items.get(i)).getDate();
        // a new date header starts wherever the date changes
        if (preDate != curDate)
        {
          // The header text is the date formatted as yyyy/MM/dd by application.formatDate.
          sectionList.add(new MyMediaSectionAdapter.Section(i, application.formatDate("yyyy/MM/dd", curDate)));
          preDate = curDate;
        }
      }
    }

    MyMediaSectionAdapter.Section[] dummy = new MyMediaSectionAdapter.Section[sectionList.size()];
    this.sectionAdapter = new MyMediaSectionAdapter(this.context, R.layout.grid_date_header, R.id.date_header_text, this.recyclerView, this.adapter);
    this.sectionAdapter.setSections((MyMediaSectionAdapter.Section[])sectionList.toArray(dummy));
    this.recyclerView.setAdapter(this.sectionAdapter);
  }

  public void onItemSelected()
  {
    this.selectedCount += 1;
  }

  /**
   * Clears every item's selected flag and the counter, then rebuilds the sections and hands the
   * list back to the adapter so the cleared state is redrawn.
   */
  public void resetSelection()
  {
    int i = 0; for (int size = this.items.size(); i < size; i++)
    {
      MediaItem item = (MediaItem)this.items.get(i);
      item.setSelected(false);
      this.selectedCount = 0;
    }
    refreshSections();
    this.adapter.setItems(this.items);
  }

  /**
   * Walks from the last item to the first and starts EditActivity for a result once per selected
   * item; type 2 is imported as an image and any other type as a video.
   */
  public void openSelectedItems(Activity activity, int requestCode)
  {
    for (int i = this.items.size() - 1; i >= 0; i--)
    {
      MediaItem item = (MediaItem)this.items.get(i);
      if (item.isSelected())
      {
        String mIntentType = item.getType() == 2 ? "com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_IMAGE" : "com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_VIDEO";
        String filePath = item.getPath();
        Intent intent = new Intent();
        intent.setClass(activity, EditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("com.zaldarix.bve.core.videoMaanager.FILEPATH_KEY", filePath);
        bundle.putString("com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_KEY", mIntentType);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
      }
    }
  }

  public void deleteSelected()
  {
    // Iterating backwards keeps the indexes of the items not yet visited valid while remove(i)
    // shifts the later ones. Each removed item is also deleted through the MediaManager singleton.
    for (int i = this.items.size() - 1; i >= 0; i--)
    {
      MediaItem item = (MediaItem)this.items.get(i);
      if (item.isSelected())
      {
        this.items.remove(i);
        MediaManager store = MediaManager.getInstance();
        store.deleteItem(item);
      }
    }
    refreshSections();
    this.adapter.setItems(this.items);
    this.selectedCount = 0;
    if (this.selectionListener == null)
      return;
    // -1 and -1 stand in for a type and index, since no single item triggered this call.
    this.selectionListener.onItemClick(-1, -1);
  }

  public void updateAdapter()
  {
    this.adapter.interruptThumbnailThread();
  }

  public void setSelectMode(boolean selectMode)
  {
    this.selectMode = selectMode;
  }

  public int getSelectedCount()
  {
    return this.selectedCount;
  }

  public boolean isSelectMode()
  {
    return this.selectMode;
  }

  public boolean isLoading()
  {
    return this.loading;
  }

  public void setSelectionListener(RenderTarget selectionListener)
  {
    this.selectionListener = selectionListener;
    // Registration with the default EventBus happens here, so unregisterBus must be called before
    // this view is dropped, or it keeps receiving PositionEvents.
    EventBus.getDefault().register(this);
  }

  public void setItems(List items, boolean listMode)
  {
    this.selectedCount = 0;
    this.items = items;
    this.listMode = listMode;
    this.adapter = new MediaGridAdapter(this);
    this.adapter.setItems(this.items);
    // The grid is four columns wide in both modes; listMode only decides whether date headers are
    // added.
    this.recyclerView.setLayoutManager(new GridLayoutManager(this.context, 4));
    refreshSections();
    this.recyclerView.setAdapter(this.sectionAdapter);
    this.adapter.startThumbnailLoading();
  }

  public void onItemDeselected()
  {
    this.selectedCount -= 1;
  }

  public void unregisterBus()
  {
    this.selectionListener = null;
    EventBus.getDefault().unregister(this);
  }

  @Subscribe
  public void onEvent(PositionEvent event)
  {
    int position = event.getPosition();
    Log.e("container", "onEvent: " + position);
    // The listener receives the item's media type as the first argument and its position as the
    // second.
    this.selectionListener.onItemClick(((MediaItem)this.items.get(position)).getType(), position);
  }
}
