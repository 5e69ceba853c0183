/*
 * Binds a list of ThumbnailItem objects to square tiles in a RecyclerView and tracks one current
 * selection. Each bound tile stores its position as its tag. The shared click handler reads the
 * tag back, updates the selection flags and redraws every tile. It then reports the selected item,
 * or null after a deselect, to the registered ResultListener. initSelection should be called after
 * the list is filled, so an item already flagged as selected is treated as the current one.
 */
package app.ui;

import com.zaldarix.bve.R;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class ThumbnailAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * The same list instance the caller passed, so items added through it are seen here.
     */
    private List items;
    private ResultListener listener;
    /**
     * Current selection; null when nothing is selected.
     */
    private ThumbnailItem selectedItem;

    public ThumbnailAdapter(List items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Tile size comes from the whole screen's metrics rather than from the parent view.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

        ItemHolder itemHolder = (ItemHolder) holder;
        // onClick reads this tag to find the item, so it is set on every bind as holders are
        // reused.
        itemHolder.itemView.setTag(position);

        ThumbnailItem item = (ThumbnailItem) items.get(position);
        Bitmap bitmap = item.getBitmap();
        String title = item.getTitle();
        boolean isSelected = item.isSelected();

        itemHolder.thumbView.setImageBitmap(bitmap);

        if(isSelected){
            itemHolder.selectionFrame.setBackgroundResource(R.drawable.selected_item);
        }else{
            itemHolder.selectionFrame.setBackgroundResource(0);
        }

        itemHolder.titleView.setText(title);

        // Tiles are square, one ninth of the screen height. Example: a screen 1920 px high gives
        // 213 px after integer division.
        int newWidth = displayMetrics.heightPixels / 9;
        itemHolder.root.getLayoutParams().width = newWidth;
        itemHolder.thumbView.getLayoutParams().height = newWidth;
        itemHolder.thumbView.getLayoutParams().width = newWidth;
        itemHolder.selectionFrame.getLayoutParams().height = newWidth;
        itemHolder.selectionFrame.getLayoutParams().width = newWidth;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.thumbnail_item, parent, false);

        itemView.setOnClickListener(this);

        return new ItemHolder(itemView);
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        ThumbnailItem item = (ThumbnailItem) items.get(position);

        item.setSelected(!item.isSelected());

        // There are three cases. With no selection, the tapped item becomes selected. With another
        // item selected, that one is cleared and the tapped one selected. Tapping the selected
        // item clears it. Each case overrides the toggle above.
        if(selectedItem == null){
            item.setSelected(true);
            selectedItem = item;
        }else if(selectedItem != null && selectedItem != item){
            selectedItem.setSelected(false);
            item.setSelected(true);
            selectedItem = item;
        }else if(selectedItem == item){
            item.setSelected(false);
            selectedItem = null;
        }

        // Rebinds all tiles so that both the old and the new selection frames redraw.
        notifyDataSetChanged();
        // With no listener the selection still changes, but nobody is told.
        if(listener != null){
            if(item.isSelected())
                listener.onResult(item);
            else
                listener.onResult(null);
        }
    }

    public void setListener(ResultListener listener){
        this.listener = listener;
    }

    public void clearListener(){
        this.listener = null;
    }

    /**
     * Only the first flagged item is taken. Without this call, a tap on a pre-flagged item would
     * leave it selected and report it again instead of clearing it.
     */
    public void initSelection(){
        //the item list just load, looking for selected item
        for(Object obj:items){
            ThumbnailItem item = (ThumbnailItem)obj;

            if(item.isSelected()){
                selectedItem = item;
                break;
            }
        }
    }

    /**
     * Caches the tile's views; thumbnails scale to fit inside the square.
     */
    class ItemHolder extends RecyclerView.ViewHolder {

        protected LinearLayout root;
        protected ImageView thumbView;
        protected TextView titleView;
        protected RelativeLayout textContainer;
        protected FrameLayout selectionFrame;

        public ItemHolder(View itemView) {
            super(itemView);

            root = (LinearLayout) itemView.findViewById(R.id.root);
            textContainer = (RelativeLayout) itemView.findViewById(R.id.textContainer);
            thumbView = (ImageView) itemView.findViewById(R.id.thumbView);
            thumbView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            selectionFrame = (FrameLayout)itemView.findViewById(R.id.selectionFrame);
            titleView = (TextView) itemView.findViewById(R.id.titleView);
        }
    }
}
