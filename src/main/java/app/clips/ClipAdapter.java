/*
 * Shows a list of ClipInfo items as square grid cells with a thumbnail, a selection border and the
 * duration formatted with an mm:ss pattern, and turns taps into selection changes. setClips
 * supplies the list and redraws. Each bound cell stores its position as the view tag, which
 * onClick reads back to find the clip. In edit mode a tap toggles the clip's selected flag,
 * updates selectedClip and tells the DraftContainer to select or deselect. Every tap, in any mode,
 * then posts an ItemSelectedEvent on the default EventBus.
 */
package app.clips;

import android.content.res.Resources;
import android.graphics.Bitmap;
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
import com.zaldarix.bve.draft.DraftContainer;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class ClipAdapter
        extends RecyclerView.Adapter<ClipAdapter.DraftViewHolder>
        implements View.OnClickListener
{
    private DraftContainer container;
    /**
     * Raw list of ClipInfo; null until setClips, in which case getItemCount reports no items.
     */
    private List clips;
    /**
     * Clip last chosen while the container is loaded; used to clear the previous clip when another
     * one is tapped.
     */
    private ClipInfo selectedClip;

    class DraftViewHolder
            extends RecyclerView.ViewHolder
    {
        protected ImageView thumbnail;
        protected FrameLayout selectionFrame;
        protected ImageView checkIcon;
        protected TextView durationText;

        public DraftViewHolder(View v)
        {
            super(v);
            thumbnail = v.findViewById(R.id.ivThumbnail);
            selectionFrame = v.findViewById(R.id.flItem);
            checkIcon = v.findViewById(R.id.ivCheck);
            durationText = v.findViewById(R.id.dateText);

            // default value
            checkIcon.setVisibility(View.INVISIBLE);
            checkIcon.setImageResource(R.drawable.ic_draft_unselected);
        }
    }

    public ClipAdapter(DraftContainer container)
    {
        this.container = container;
    }

    @Override
    public ClipAdapter.DraftViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_draft, parent, false);
        // One listener on the adapter serves all cells; the tapped cell is identified later by its
        // tag.
        v.setOnClickListener(this);
        return new ClipAdapter.DraftViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ClipAdapter.DraftViewHolder vh, int position)
    {
        final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        vh.itemView.setTag(position);
        final Bitmap bitmap = ((ClipInfo) clips.get(position)).getThumbnail();
        final boolean selected = ((ClipInfo) clips.get(position)).isSelected();
        vh.thumbnail.setImageBitmap(bitmap);

        if (selected)
            vh.selectionFrame.setBackgroundResource(R.drawable.item_selection_border);
        else
            vh.selectionFrame.setBackgroundResource(0);

        // Cell side is a quarter of the full screen width after subtracting 50 pixels, with
        // integer division: a 1080-pixel screen gives (1080 - 50) / 4 = 257, and height equals
        // width for a square cell.
        final int width = (metrics.widthPixels - 50) / 4;
        final int height = width;
        vh.itemView.getLayoutParams().height = height;

        ClipInfo clip = ((ClipInfo) clips.get(position));
        long duration = clip.getDuration();
        String durationStr = application.formatTime("mm:ss", duration);
        vh.durationText.setText(durationStr);
    }

    @Override
    public int getItemCount()
    {
        return (clips != null) ? clips.size() : 0;
    }

    @Override
    public void onClick(View v)
    {
        if (container.isEditMode())
        {
            ClipInfo clip = (ClipInfo) clips.get((int) v.getTag());
            boolean selected_new = !clip.isSelected();
            clip.setSelected(selected_new);

            // With the container loaded: tapping A selects it and calls selectItem; tapping B then
            // clears A, selects B and makes no container call; tapping B again unselects it,
            // clears selectedClip and calls deselectItem.
            if (container.isLoaded())
            {
                if (selectedClip == null)
                {
                    selectedClip = clip;
                    container.selectItem();
                } else if (selectedClip != clip)
                {
                    selectedClip.setSelected(false);
                    selectedClip = clip;
                } else if (selectedClip == clip)
                {
                    if (selected_new)
                        container.selectItem();
                    else
                    {
                        selectedClip = null;
                        container.deselectItem();
                    }
                }
            } else
            {
                // When not loaded, selectedClip is left alone and only the tapped clip's new state
                // is reported.
                if (selected_new)
                    container.selectItem();
                else
                    container.deselectItem();

            }
            // Redraws every cell, since one tap can change the border of two clips.
            notifyDataSetChanged();
        }


        EventBus.getDefault().post(new ItemSelectedEvent((int) v.getTag()));
    }

    public void setClips(List _clips)
    {
        clips = _clips;
        notifyDataSetChanged();
    }
}
