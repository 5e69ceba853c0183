/*
 * Shows media items as a RecyclerView grid of square cells and turns taps into selection changes
 * and position events. setItems hands over a list of MediaItem objects. onBindViewHolder reads
 * each item's type, thumbnail, selection flag and duration to fill a cell, and stores the position
 * in the cell's tag so onClick can find the item again. startThumbnailLoading runs a worker thread
 * that creates missing video thumbnails, stores them on the items and posts a full refresh to the
 * main thread after each item. Selection rules depend on the container's select and loading modes,
 * and every tap is also posted as a PositionEvent on EventBus.
 */
package app.gallery;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldarix.application;
import com.zaldarix.bve.R;
import com.zaldarix.bve.mymedia.MyMediaContainer;

import java.util.ConcurrentModificationException;
import java.util.List;

public class MediaGridAdapter
        extends RecyclerView.Adapter
        implements View.OnClickListener{

    /**
     * The caller's list is kept by reference, not copied, and the thumbnail worker reads the same
     * list; null means an empty grid.
     */
    private List items;
    /**
     * Used only while the container is loading, to remember the one item that stays selected.
     */
    private MediaItem selectedItem;
    private MyMediaContainer container;
    /**
     * Bound to the main looper so the worker thread can hand UI refreshes back to the UI thread.
     */
    private final Handler mainHandler;
    /**
     * interruptThumbnailThread acts on whichever worker this field names at the moment it is
     * called.
     */
    Thread thumbnailThread;

    public MediaGridAdapter(MyMediaContainer container){
        this.container = container;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private void runOnMainThread(Runnable runnable){
        mainHandler.post(runnable);
    }

    @Override
    public int getItemCount(){
        if (items != null)
            return items.size();
        else return 0;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position){
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

        int w = 0, h = 0;

        MediaViewHolder holder = (MediaViewHolder) viewHolder;
        // The position stored here is read back by onClick, because one listener serves every
        // cell.
        holder.itemView.setTag(position);

        // Clearing first keeps a recycled cell from showing the previous item's image while this
        // item has no thumbnail yet.
        holder.thumbnail.setImageBitmap(null);

        int type = ((MediaItem)items.get(position)).getType();
        Bitmap bitmap = ((MediaItem)items.get(position)).getThumbnail();
        boolean selected = ((MediaItem)items.get(position)).isSelected();

        // Video shows the type icon, mode icon and duration; time-lapse hides the mode icon; photo
        // hides all three overlays.
        if (type == 0) {
            holder.typeIcon.setVisibility(View.VISIBLE);
            holder.modeIcon.setVisibility(View.VISIBLE);
            holder.durationText.setVisibility(View.VISIBLE);
        }
        else if (type == 1) {
            holder.typeIcon.setVisibility(View.VISIBLE);
            holder.modeIcon.setVisibility(View.GONE);
            holder.durationText.setVisibility(View.VISIBLE);
        }
        else if (type == 2) {
            holder.typeIcon.setVisibility(View.GONE);
            holder.modeIcon.setVisibility(View.GONE);
            holder.durationText.setVisibility(View.GONE);
        }

        // Videos and time-lapses with no thumbnail yet stay blank until the worker stores one and
        // a refresh rebinds the cell.
        if (bitmap != null || type == 2)
            holder.thumbnail.setImageBitmap(bitmap);

        if (selected)
            holder.selectionOverlay.setBackgroundResource(R.drawable.shape_multilayers_media_selected);
        else
            holder.selectionOverlay.setBackgroundResource(0);

        // four cells per row
        w = (metrics.widthPixels - 50) / 4;
        // Worked example: a screen 1080 pixels wide gives (1080 - 50) / 4 = 257 pixels, and the
        // height reuses that value so the cell is square.
        h = w;

        // Only the height is set here; the computed width is not applied to the cell, and the
        // screen width comes from system metrics rather than from the RecyclerView.
        holder.itemView.getLayoutParams().height = h;

        // The duration is in whole seconds, as the manager stores it; photos carry 0.
        long duration = ((MediaItem)items.get(position)).getDuration();

        holder.durationText.setText(application.formatTime(
                "mm:ss", duration));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_grid_thumbnail, parent, false);

        // One listener instance serves all cells and tells them apart by the position tag set in
        // onBindViewHolder.
        view.setOnClickListener(this);

        MediaViewHolder viewHolder = new MediaViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onClick(View v){
        // Outside select mode a tap changes no selection and only posts the position event below.
        if (container.isSelectMode()) {
            MediaItem item = (MediaItem) items.get((Integer) v.getTag());
            boolean selected = item.isSelected();
            item.setSelected(!selected);

            // While loading, tapping A selects it and reports onItemSelected. Tapping B then
            // clears A and moves the selection to B with no further callback, so the count stays
            // at one. Tapping B again clears selectedItem and reports onItemDeselected.
            if (container.isLoading()) {
                // only a single item may stay selected
                if (selectedItem == null) {
                    selectedItem = item;
                    container.onItemSelected();
                } else {
                    if (selectedItem != item) {
                        selectedItem.setSelected(false);
                        selectedItem = item;
                    } else if (selectedItem == item) {
                        if (!selected) {
                            container.onItemSelected();
                        } else {
                            selectedItem = null;
                            container.onItemDeselected();
                        }
                    }
                }
            } else {
                // In normal select mode any number of items may be selected, and each toggle is
                // reported to the container.
                if (!selected) {
                    container.onItemSelected();
                } else {
                    container.onItemDeselected();
                }
            }
            // A full refresh is used because the loading case may also have cleared another cell's
            // selection.
            notifyDataSetChanged();
        }
        // Posted for every tap, in or out of select mode, using the position from the cell's tag.
        org.greenrobot.eventbus.EventBus.getDefault().post(new PositionEvent((Integer)v.getTag()));
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Only sets the interrupt flag. The worker checks it before its next item, so a thumbnail
     * already being created finishes first.
     */
    public void interruptThumbnailThread() {
        if (thumbnailThread != null) {
            thumbnailThread.interrupt();
        }
    }

    public void setItems(List items){
        // Stores the caller's list itself, so later changes to it show on the next bind or
        // refresh.
        this.items = items;
        notifyDataSetChanged();
    }

    public void startThumbnailLoading() {
        // Each worker checks its own interrupt flag, and clears the field only while the field
        // still refers to that worker.
        thumbnailThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // The list is read once when the loop starts. If its iterator detects a change
                    // during the loop, the ConcurrentModificationException ends the loop at the
                    // catch below.
                    for (MediaItem item: (List<MediaItem>) items) {
                        Thread current = Thread.currentThread();
                        if (current.isInterrupted()) {
                            if (thumbnailThread == current)
                                thumbnailThread = null;
                            return;
                        }

                        int type = item.getType();
                        Bitmap bitmap = item.getThumbnail();

                        // Photos already carry a scaled bitmap from the scan, so only videos and
                        // time-lapses without one are generated here. The result is stored on the
                        // item, where later binds pick it up.
                        if (bitmap == null && type != 2) {
                            String path = item.getPath();
                            bitmap = ThumbnailUtils.createVideoThumbnail(path, 3);
                            item.setThumbnail(bitmap);
                        }

                        // A refresh is posted after every item, including ones that needed no
                        // work, because notifyDataSetChanged must run on the main thread.
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    }
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                }

            }
        });

        thumbnailThread.start();

    }

    /**
     * Caches the five child views of one grid cell so that binding does not search the layout
     * again.
     */
    class MediaViewHolder extends RecyclerView.ViewHolder {

        protected ImageView thumbnail;
        protected FrameLayout selectionOverlay;
        protected ImageView typeIcon;
        protected ImageView modeIcon;
        protected TextView durationText;

        public MediaViewHolder(View v) {
            super(v);
            this.thumbnail = (ImageView) v.findViewById(R.id.media_svThumbnail);
            this.selectionOverlay = (FrameLayout) v.findViewById(R.id.media_flSelected);
            this.typeIcon = (ImageView) v.findViewById(R.id.media_ivType);
            this.modeIcon = (ImageView) v.findViewById(R.id.media_ivMode);
            this.durationText = (TextView) v.findViewById(R.id.media_tvDuration);
        }
    }

}
