/*
 * Shows a list of DeviceProfile rows, each with a label, a tinted icon and a checkbox, and lets
 * the user toggle the checked flag of profiles that are not default. setItems supplies the list
 * and refreshes the view. getView reuses row views through a ViewHolder kept in the view tag.
 * ItemClickListener flips the checked flag on the profile itself, tells the ChildCheckListener,
 * and mirrors the new state on the row's checkbox. The selected flag only drives the colours;
 * checking does not change them.
 */
package ui.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldarix.application;
import com.zaldarix.bcc.R;

import app.ble.FileUtils;
import app.camera.DeviceProfile;
import listeners.ChildCheckListener;
import theme.ThemeColors;

import java.util.List;

public class CheckableListAdapter extends BaseAdapter
{
	/**
	 * Told of each toggle; may be null, and toggles still change the profile without it.
	 */
	private ChildCheckListener listener;
	/**
	 * Raw list whose elements are cast to DeviceProfile in getView and onClick; null counts as an
	 * empty list.
	 */
	private List items;
	
	private LayoutInflater inflater;
	private final int layoutId = R.layout.item_group;
	
	public CheckableListAdapter(ChildCheckListener listener)
	{
		inflater = (LayoutInflater)application.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.listener = listener;
	}
	
	public void setItems(List items)
	{
		this.items = items;
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		// Null items give a count of zero, so nothing is drawn before setItems is called.
		if (items == null)
			return 0;
		
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		
		// With no recycled view, a row is inflated and its child views are looked up once and
		// cached in the tag; a recycled view reuses that cached holder.
		if (convertView == null)
		{
			convertView = inflater.inflate(layoutId, parent, false);
			
			holder = new ViewHolder();
			holder.checkBox = (CheckBox)convertView.findViewById(R.id.check_box);
			holder.icon = (ImageView)convertView.findViewById(R.id.icon_group);
			holder.label = (TextView)convertView.findViewById(R.id.title_group);
			
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder)convertView.getTag();
		
		DeviceProfile item = (DeviceProfile)items.get(position);
		boolean isDefault = item.isDefault();
		boolean isSelected = item.isSelected();
		// The value from getTextLength() is passed to ThemeColors.getDrawable as the drawable
		// resource id of the row icon.
		int icon = item.getTextLength();
		
		// Default profiles cannot be toggled: the row's click listener is cleared and the checkbox
		// is made INVISIBLE, so it still takes its space in the layout.
		if (isDefault)
		{
			convertView.setOnClickListener(null);
			holder.checkBox.setVisibility(View.INVISIBLE);
		}
		else
		{
			// Row and checkbox each get a listener for this position, and both do the same toggle.
			// Listeners are rebuilt on every bind because a recycled view may now show another
			// position.
			convertView.setOnClickListener(new ItemClickListener(position, holder.checkBox));
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setOnClickListener(new ItemClickListener(position, holder.checkBox));
		}
		
		if (isSelected)
		{
			holder.label.setTextColor(ThemeColors.getColor(application.getContext(), R.color.profile_highlight));
			// mutate() gives this drawable its own state, so the colour filter does not tint other
			// users of the same resource.
			Drawable colorIcon = ThemeColors.getDrawable(application.getContext(), icon).mutate();
			colorIcon.setColorFilter(ThemeColors.getColor(application.getContext(), R.color.profile_highlight), PorterDuff.Mode.MULTIPLY);
			holder.icon.setImageDrawable(colorIcon);
		}
		else
		{
			holder.label.setTextColor(ThemeColors.getColor(application.getContext(), R.color.alt_text));
			Drawable colorIcon = ThemeColors.getDrawable(application.getContext(), icon).mutate();
			colorIcon.setColorFilter(ThemeColors.getColor(application.getContext(), R.color.icon_dull), PorterDuff.Mode.MULTIPLY);
			holder.icon.setImageDrawable(colorIcon);
		}
		
		String label = FileUtils.formatSceneName(item.getName());
		holder.label.setText(label);
		// Set on every bind because a recycled view would otherwise keep the previous row's
		// checkbox state.
		holder.checkBox.setChecked(item.isChecked());
		
		return convertView;
	}
	
	private class ViewHolder
	{
		public TextView label;
		public ImageView icon;
		public CheckBox checkBox;
	}

	private class ItemClickListener implements View.OnClickListener
	{
		private CheckBox checkBox;
		private int position;
		
		ItemClickListener(int position, CheckBox checkbox)
		{
			this.position = position;
			this.checkBox = checkbox;
		}

		@Override
		public void onClick(View v)
		{
			// Uses the position captured when the row was bound.
			DeviceProfile item = (DeviceProfile)items.get(position);
			boolean checked = item.isChecked();
			// The listener receives the new value (!checked) while the profile still holds the old
			// one; the flag is flipped only after the callback returns.
			if (listener != null)
				listener.onCheckChanged(!checked, item);
			item.setChecked(!checked);
			checkBox.setChecked(!checked);
		}
	}
}
