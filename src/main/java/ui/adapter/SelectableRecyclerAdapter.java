/*
 * Shows ItemEntry rows as radio-button style choices. addItem and clearItems change the list. A
 * tap toggles the tapped entry, turns off the entry selected before, refreshes every row and posts
 * the entry on the default EventBus. getSelectedItem returns the entry last selected by a tap, or
 * null.
 */
package ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldarix.bcc.R;

import app.camera.ItemEntry;
import org.greenrobot.eventbus.EventBus;
import model.ItemHolder;

import java.util.ArrayList;
import java.util.List;

public class SelectableRecyclerAdapter extends RecyclerView.Adapter implements View.OnClickListener
{
	/**
	 * Starts empty and is changed in place by addItem and clearItems.
	 */
	private List items = new ArrayList();
	private ItemEntry selectedItem;
	
	public SelectableRecyclerAdapter()
	{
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
		ViewHolder h = (ViewHolder)holder;
		h.itemView.setTag(position);
		
		ItemEntry selector = (ItemEntry)items.get(position);
		boolean isSelected = selector.isSelected();
		
		String label = selector.getLabel();
		
		// An empty or null label falls back to the entry's name.
		if (!TextUtils.isEmpty(label))
			h.label.setText(label);
		else
		{
			String fallback = selector.getName();
			h.label.setText(fallback);
		}
		
		if (isSelected)
		{
			h.icon.setImageResource(R.drawable.radio_on);
		}
		else
		{
			h.icon.setImageResource(R.drawable.radio_off);
		}
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selectable, parent, false);
		itemView.setOnClickListener(this);
        ViewHolder viewHolder = new ViewHolder(itemView);
        
        return viewHolder;
	}
	
	class ViewHolder extends RecyclerView.ViewHolder
	{
		protected ImageView icon;
		protected TextView label;
		
		public ViewHolder(View view) 
		{
			super(view);
			
			icon = (ImageView)view.findViewById(R.id.icon);
	        label = (TextView)view.findViewById(R.id.label);
		}
	}

	@Override
	public void onClick(View v)
	{
		int index = (int)v.getTag();
		ItemEntry item = (ItemEntry)items.get(index);
		item.setSelected(!item.isSelected());
		
		// Tapping the selected entry again turns it off and leaves nothing selected. Tapping
		// another entry turns the previous one off, so taps leave at most one selection.
		if (selectedItem == item)
			selectedItem = null;
		else
		{
			if (selectedItem != null)
				selectedItem.setSelected(false);
			
			selectedItem = item;
		}
		
		notifyDataSetChanged();
		// The entry is posted whether it was just selected or deselected; its isSelected() tells
		// which.
		EventBus.getDefault().post(new ItemHolder(item));
	}
	
	public void addItem(ItemEntry item)
	{
		items.add(item);
		notifyDataSetChanged();
	}
	
	public void clearItems()
	{
		items.clear();
		notifyDataSetChanged();
	}
	
	public ItemEntry getSelectedItem()
	{
		return selectedItem;
	}
}
