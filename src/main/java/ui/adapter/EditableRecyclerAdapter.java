/*
 * Shows MovieFile thumbnails whose rows each carry a delete button and a mark badge. A tap on
 * delete removes the item from the list given to the constructor. A tap on a thumbnail toggles its
 * marked flag, but only while setEditable(true) is in force. Every click rebinds the whole list,
 * and on bind the badge follows isMarked().
 */
package ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zaldarix.bcc.R;

import app.camera.MovieFile;

import java.util.List;

public class EditableRecyclerAdapter extends RecyclerView.Adapter
{
	private Context context;
	private List items;
	private int editMode;
	private boolean editable;
	
	public EditableRecyclerAdapter(Context c, List items)
	{
		context = c;
		this.items = items;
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
		Resources.getSystem().getDisplayMetrics();
		
		ViewHolder h = (ViewHolder)holder;
		h.itemView.setTag(position);
		
		MovieFile item = (MovieFile)items.get(position);
		h.thumbnail.setImageBitmap(item.getBitmap());
		// GONE rather than INVISIBLE, so an unmarked item leaves no space for the badge.
		h.badge.setVisibility(item.isMarked() ? View.VISIBLE : View.GONE);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_editable, parent, false);
        ViewHolder viewHolder = new ViewHolder(itemView);
        
        return viewHolder;
	}
	
	public void setEditable(boolean editable)
	{
		this.editable = editable;
		
		// Only turning editing off refreshes the rows; binding does not read editable, so turning
		// it on changes nothing on screen.
		if (!editable)
		{
			editMode = 0;
			notifyDataSetChanged();
		}
	}
	
	public void refreshItem(int position)
	{
		notifyDataSetChanged();
	}
	
	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		protected ImageView thumbnail;
		protected FrameLayout badgeFrame;
		protected ImageView badge;
		protected ImageButton deleteButton;
		
		public ViewHolder(View view)
		{
			super(view);
			
	        thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
	        
	        badgeFrame = (FrameLayout)view.findViewById(R.id.frame_badge);
	        badge = (ImageView)view.findViewById(R.id.badge);
	        deleteButton = (ImageButton)view.findViewById(R.id.button_delete);
	        
	        // The delete button is shown on every row, whatever the editable state.
	        deleteButton.setVisibility(View.VISIBLE);
	        
	        thumbnail.setOnClickListener(this);
	        deleteButton.setOnClickListener(this);
		}
		
		@Override
		public void onClick(View view)
		{
			// NO_POSITION means the holder is not bound to a current position; going on would
			// index the list with -1.
			if (getAdapterPosition() == RecyclerView.NO_POSITION)
				return;
			
			switch (view.getId())
			{
				case R.id.button_delete:
					// The list passed to the constructor is changed in place.
					items.remove(getAdapterPosition());
					break;
					
				case R.id.thumbnail:
					// While editing, a tap marks or unmarks the frame.
					MovieFile item = (MovieFile)items.get(getAdapterPosition());
					if (editable)
						item.setMarked(!item.isMarked());
					break;
			}
			
			// A full refresh follows either branch, so after a removal every later row is rebound
			// at its new position.
			notifyDataSetChanged();
		}
	}
}
