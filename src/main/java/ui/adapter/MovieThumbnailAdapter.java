/*
 * Binds MovieFile items to square thumbnail cells and handles taps on them. onBindViewHolder picks
 * the image and the overlays to show from the item's type and from whether a thumbnail bitmap
 * exists. It sizes the cell from the screen width and, for types 0 and 3, shows a duration. In
 * edit mode a tap toggles the item's selected flag and keeps the container's selected count in
 * step, allowing one selection at a time while the container reports ready. Every tap posts the
 * item's position on the default EventBus.
 */
package ui.adapter;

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
import com.zaldarix.bcc.R;
import com.zaldarix.bcc.ViewMovieContainer;

import app.camera.MovieFile;
import org.greenrobot.eventbus.EventBus;
import model.IntHolder;

import java.util.List;

public class MovieThumbnailAdapter extends RecyclerView.Adapter implements View.OnClickListener
{	
	/**
	 * Supplies the edit and ready state and keeps the selected count.
	 */
	private ViewMovieContainer container;
	/**
	 * The single selection kept while the container is ready; null when there is none.
	 */
	private MovieFile selectedItem;
	private List items;
	
	public MovieThumbnailAdapter(ViewMovieContainer container)
	{
		this.container = container;
	}
	
	@Override
	public int getItemCount()
	{
		if (items != null)
			return items.size();
		
		return 0;
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		
		ViewHolder h = (ViewHolder)holder;
		// onClick reads this tag to find the tapped item.
		h.itemView.setTag(position);
		
		int type = ((MovieFile)items.get(position)).getType();
		Bitmap bitmap = ((MovieFile)items.get(position)).getThumbnail();
		boolean selected = ((MovieFile)items.get(position)).isSelected();
		
		if (bitmap != null)
		{
			h.thumbnail.setImageBitmap(bitmap);
			// With a bitmap, type 0 shows badge, play icon and duration, type 3 hides only the
			// play icon, and type 1 hides all three.
			switch (type)
			{
				case 1:
					h.badge.setVisibility(View.GONE);
					h.icon.setVisibility(View.GONE);
					h.duration.setVisibility(View.GONE);
					break;
					
				case 0:
					h.badge.setVisibility(View.VISIBLE);
					h.icon.setVisibility(View.VISIBLE);
					h.duration.setVisibility(View.VISIBLE);
					break;
					
				case 3:
					h.badge.setVisibility(View.VISIBLE);
					h.icon.setVisibility(View.GONE);
					h.duration.setVisibility(View.VISIBLE);
					break;
			}
		}
		else
		{
			// Without a bitmap, each of these types gets its own default image and every overlay
			// is hidden.
			switch (type)
			{
				case 1:
					h.thumbnail.setImageResource(R.drawable.ic_phone_video_default);
					h.badge.setVisibility(View.GONE);
					h.icon.setVisibility(View.GONE);
					h.duration.setVisibility(View.GONE);
					break;
					
				case 0:
					h.thumbnail.setImageResource(R.drawable.ic_timelapse_default);
					h.badge.setVisibility(View.GONE);
					h.icon.setVisibility(View.GONE);
					h.duration.setVisibility(View.GONE);
					break;
					
				case 3:
					h.thumbnail.setImageResource(R.drawable.ic_timelapse_default_unknown);
					h.badge.setVisibility(View.GONE);
					h.icon.setVisibility(View.GONE);
					h.duration.setVisibility(View.GONE);
					break;
			}
		}
		
		if (selected)
			h.badgeFrame.setBackgroundResource(R.drawable.fog_thumbnail);
		else
			h.badgeFrame.setBackgroundResource(0);
		
		// A quarter of the screen width after 50 px are taken off, with integer division: a 1080
		// px wide screen gives (1080 - 50) / 4 = 257. The result is applied as the cell's height.
		int width = (metrics.widthPixels - 50) / 4;
		
		h.itemView.getLayoutParams().height = width;
		
		if (((MovieFile)items.get(position)).getType() == 0 || ((MovieFile)items.get(position)).getType() == 3)
		{
			// Integer division truncates: 250 frames at 30 fps gives 8 seconds. A frame rate of 0
			// throws ArithmeticException.
			long totalSeconds = ((MovieFile)items.get(position)).getFrameCount() / ((MovieFile)items.get(position)).getFrameRate();
			h.duration.setText(application.formatTime("mm:ss", totalSeconds));
		}
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_thumbnail, parent, false);
		itemView.setOnClickListener(this);
        ViewHolder viewHolder = new ViewHolder(itemView);
        
        return viewHolder;
	}
	
	class ViewHolder extends RecyclerView.ViewHolder
	{
		protected ImageView thumbnail;
		protected FrameLayout badgeFrame;
		protected ImageView badge;
		protected ImageView icon;
		protected TextView duration;
		
		public ViewHolder(View view)
		{
			super(view);
			
	        thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
	        badgeFrame = (FrameLayout)view.findViewById(R.id.frame_badge);
	        badge = (ImageView)view.findViewById(R.id.badge);
	        icon = (ImageView)view.findViewById(R.id.play_icon);
	        duration = (TextView)view.findViewById(R.id.duration);
		}
	}

	@Override
	public void onClick(View v)
	{
		// Outside edit mode a tap changes nothing and only posts the event below.
		if (container.isEditable())
		{
			MovieFile movie = (MovieFile)items.get((int)v.getTag());
			boolean selected = movie.isSelected();
			movie.setSelected(!selected);
			
			// When ready, at most one item stays selected. The first pick increments the count.
			// Picking another item deselects the previous one and leaves the count unchanged.
			// Tapping the current item again toggles it, and turning it off clears selectedItem
			// and decrements the count.
			if (container.isReady())
			{
				if (selectedItem == null)
				{
					selectedItem = movie;
					container.incrementSelectedCount();
				}
				else if (selectedItem != movie)
				{
					selectedItem.setSelected(false);
					selectedItem = movie;
				}
				else if (selectedItem == movie)
				{
					if (!selected)
						container.incrementSelectedCount();
					else
					{
						selectedItem = null;
						container.decrementSelectedCount();
					}
				}
			}
			else
			{
				// When not ready, several items can be selected, and the count follows each
				// toggle.
				if (!selected)
					container.incrementSelectedCount();
				else
					container.decrementSelectedCount();
			}
			
			notifyDataSetChanged();
		}

		// Posted for every tap, after any selection change, and carries the tapped position from
		// the tag.
		EventBus.getDefault().post(new IntHolder((int)v.getTag()));
	}
	
	public void refresh()
	{
		notifyDataSetChanged();
	}
	
	public void setItems(List items)
	{
		this.items = items;
		
		notifyDataSetChanged();
	}
}
