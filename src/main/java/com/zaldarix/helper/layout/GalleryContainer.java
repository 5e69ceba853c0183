/*
 * Lays both entry lists end to end in one RecyclerView: position p is listOne[p] while p is below
 * listOne's size, and listTwo[p - size] after that. entryAt and onTap both use this split.
 * Selection is stored in the MediaEntry objects themselves, so counting, clearing and refresh all
 * walk the caller's own entries. The static editMode and listMode flags are shared by every
 * instance.
 */
package com.zaldarix.helper.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldarix.bve.R;

import entry.RenderTarget;
import model.MediaEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows two lists of MediaEntry one after the other, as rows (list mode) or as a grid. While the
 * static editMode is on (select or pick), a tap toggles the entry's selection, one at a time when
 * single-select is set. Every tap is reported as (list 0 or 1, position in that list).
 */
public class GalleryContainer extends FrameLayout {
    /**
     * Public and static, so every container sees the same mode; release turns it off.
     */
    public static boolean editMode;
    private static boolean listMode;

    private final RecyclerView recyclerView;
    private final Adapter adapter = new Adapter();
    private List listOne = new ArrayList();
    private List listTwo = new ArrayList();
    private boolean singleSelect;
    private RenderTarget listener;

    /**
     * The RecyclerView fills the frame and starts as a four-column grid; setListMode changes the
     * span.
     */
    public GalleryContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        recyclerView.setId(R.id.gallery_list);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        recyclerView.setAdapter(adapter);
    }

    public static boolean isListMode() {
        return listMode;
    }

    /**
     * Rebinding every item lets row heights and name labels follow the new mode.
     */
    public void setListMode(boolean list) {
        listMode = list;
        ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(list ? 1 : 4);
        adapter.notifyDataSetChanged();
    }

    /** The second list may be null. The lists are shown as given, not copied. */
    public void setLists(List one, List two) {
        // A null list becomes an empty one, so getItemCount and entryAt never see null.
        listOne = one != null ? one : new ArrayList();
        listTwo = two != null ? two : new ArrayList();
        adapter.notifyDataSetChanged();
    }

    public void setPickMode(boolean pick) {
        editMode = pick;
    }

    public void setSingleSelect(boolean single) {
        singleSelect = single;
    }

    public int getSelectedCount() {
        int count = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (entryAt(i).isSelected()) {
                count++;
            }
        }
        return count;
    }

    public void clearSelection() {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            entryAt(i).setSelected(false);
        }
        adapter.notifyDataSetChanged();
    }

    /** After the selected entries were deleted: drops them from the lists shown. */
    public void refresh() {
        // These are the lists given to setLists, so the caller's lists lose the entries too.
        // Walking from the end keeps unvisited indexes valid: with entries 0 and 2 selected, index
        // 2 is removed first, then index 0.
        for (List list : new List[]{listOne, listTwo}) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (((MediaEntry) list.get(i)).isSelected()) {
                    list.remove(i);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void attach(RenderTarget target) {
        listener = target;
    }

    public void detach() {
        listener = null;
    }

    /** Leaves the edit mode, so the next gallery screen opens with taps opening items again. */
    public void release(boolean clearLists) {
        // Both the static mode and the listener are reset; the lists are replaced only when
        // clearLists is true.
        editMode = false;
        listener = null;
        if (clearLists) {
            listOne = new ArrayList();
            listTwo = new ArrayList();
        }
    }

    /**
     * With listOne of size 3, position 3 maps to listTwo[0]; a position at or past getItemCount
     * throws IndexOutOfBoundsException.
     */
    private MediaEntry entryAt(int position) {
        return (MediaEntry) (position < listOne.size() ? listOne.get(position) : listTwo.get(position - listOne.size()));
    }

    private void onTap(int position) {
        // getAdapterPosition gives NO_POSITION for a holder that is not tied to an item, such as
        // during a pending data change.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        MediaEntry entry = entryAt(position);
        if (editMode) {
            // The new state is taken before clearSelection. In single-select, a tap on the
            // selected entry therefore turns it off, and a tap on another entry selects that one
            // alone.
            boolean selected = !entry.isSelected();
            if (singleSelect) {
                clearSelection();
            }
            entry.setSelected(selected);
            adapter.notifyDataSetChanged();
        }
        if (listener != null) {
            // Outside edit mode the tap is reported too; with listOne of size 3, position 4 is
            // reported as (1, 1).
            if (position < listOne.size()) {
                listener.onItemClick(0, position);
            } else {
                listener.onItemClick(1, position - listOne.size());
            }
        }
    }

    /**
     * A saved project shows cover.jpg from its data folder, and a photo is decoded at one eighth
     * of its width and height. Any other type gets a small video frame. A file that cannot be read
     * gives null, which leaves the image empty.
     */
    private static Bitmap loadThumbnail(MediaEntry entry) {
        File file = entry.getFile();
        if (entry.getType() == 3) {
            return BitmapFactory.decodeFile(entry.getDataDir() + File.separator + "cover.jpg");
        }
        if (entry.getType() == 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 8;
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        }
        return ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            MediaEntry entry = entryAt(position);
            View view = holder.itemView;
            // Before layout the width is 0, so the screen width is used. For example, 1080 px
            // gives 216 px rows in list mode and 270 px cells in the grid.
            int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
            view.getLayoutParams().height = listMode ? width / 5 : width / 4;
            ((ImageView) view.findViewById(R.id.gallery_thumbnail)).setImageBitmap(loadThumbnail(entry));
            ((TextView) view.findViewById(R.id.gallery_name)).setText(listMode ? entry.getFile().getName() : "");
            // Resource 0 removes the background, so a recycled view drops the frame of an entry it
            // showed before.
            view.findViewById(R.id.gallery_selected).setBackgroundResource(
                    entry.isSelected() ? R.drawable.shape_multilayers_media_selected : 0);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time rather than bind time, so it stays right
                    // after items move.
                    onTap(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            return listOne.size() + listTwo.size();
        }
    }
}
