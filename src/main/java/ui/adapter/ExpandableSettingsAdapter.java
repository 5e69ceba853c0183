/*
 * Shows device profiles as expandable groups whose children are the profile's settings, each child
 * a label with a formatted value. setItems stores the list and records the index of the first
 * selected profile in selectedGroup. A tap on a group's title or icon makes that profile the only
 * selected one and tells the ProfileActionListener. A tap on the arrow reports the group's
 * position to the listener. Group rows are tinted by their selected flag, and the arrow turns 90
 * degrees while its group is expanded.
 */
package ui.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldarix.application;
import com.zaldarix.bcc.R;

import app.ble.FileUtils;
import app.camera.ChildSetting;
import app.camera.DeviceProfile;
import listeners.ProfileActionListener;
import theme.ThemeColors;

import java.util.List;

public class ExpandableSettingsAdapter extends BaseExpandableListAdapter
{	
	private ProfileActionListener listener;
	private Context context;
	private List items;

	private LayoutInflater inflater;
	private final int groupLayoutId = R.layout.item_group;
	private final int childLayoutId = R.layout.item_child;

	/**
	 * Index of the selected group, -1 until setItems finds one or a group is tapped; a tap on this
	 * index is ignored.
	 */
	private int selectedGroup = -1;
	private int pendingIndex = -1;

	private class GroupViewHolder
	{
		public TextView title;
		public ImageView icon;
		public ImageView arrow;
	}

	private class ChildViewHolder
	{
		public TextView label;
		public TextView value;
	}

	public ExpandableSettingsAdapter(ProfileActionListener listener)
	{
		context = application.getContext();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listener = listener;
	}

	public void setItems(List profiles)
	{
		// Unlike the getters, this does not accept null: profiles.size() is read at once.
		items = profiles;

		int count = profiles.size();

		// Only the first profile with isSelected() sets selectedGroup; if none is selected, the
		// previous value is kept.
		for (int i = 0; i < count; i++)
		{
			if (((DeviceProfile)items.get(i)).isSelected())
			{
				selectedGroup = i;
				break;
			}
		}

		notifyDataSetChanged();
	}

	public Object getChild(int groupPosition, int childPosition)
	{
		if (items == null)
			return 0;

		return ((DeviceProfile)items.get(groupPosition)).getSettings().get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		ChildViewHolder holder = null;

		// A null convertView means a new child row is inflated and its two text views are cached
		// in the tag; otherwise the cached holder is reused.
		if (convertView == null)
		{
			convertView = inflater.inflate(childLayoutId, parent, false);

			holder = new ChildViewHolder();
			holder.label = (TextView)convertView.findViewById(R.id.label_child);
			holder.value = (TextView)convertView.findViewById(R.id.value_child);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ChildViewHolder)convertView.getTag();
		}

		// The element is cast to ChildSetting, so every entry from getSettings() must be one, or
		// this throws ClassCastException.
		ChildSetting child = (ChildSetting)((DeviceProfile)items.get(groupPosition)).getSettings().get(childPosition);

		String label = child.getLabel();
		String value = child.getValue();

		// The label text picks the formatting: duration and interval values go to FileUtils, the
		// speed label has its own handling below, and any other label shows the raw value.
		if (TextUtils.equals(label, context.getResources().getString(R.string.auto_recording_duration)))
			value = FileUtils.formatDuration(value);
		else if (TextUtils.equals(label, context.getResources().getString(R.string.auto_shooting_interval)))
			value = FileUtils.formatInterval(value);
		else if (TextUtils.equals(label, context.getResources().getString(R.string.auto_recording_speed)))
		{
			// Float.valueOf throws NumberFormatException for a non-numeric value. A whole number
			// such as "2.0" gives f == 2 and is passed to formatSpeed as 2. A fraction such as
			// "1.5" skips formatSpeed and, like a null result from it, is shown as the raw text
			// followed by the upper_x string.
			float f = Float.valueOf(value);
			String formatted = null;
			if (f == (int)f)
				formatted = FileUtils.formatSpeed(Math.round(f), 1);

			if (formatted == null)
				value = value + " " + context.getResources().getString(R.string.upper_x);
			else
				value = formatted;
		}

		holder.label.setText(label);
		holder.value.setText(value);

		return convertView;
	}

	public int getChildrenCount(int groupPosition)
	{
		if (items == null)
			return 0;

		return ((DeviceProfile)items.get(groupPosition)).getSettings().size();
	}

	public Object getGroup(int groupPosition)
	{
		if (items == null)
			return 0;

		return items.get(groupPosition);
	}

	public int getGroupCount()
	{
		if (items == null)
			return 0;

		return items.size();
	}

	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		GroupViewHolder holder = null;

		if (convertView == null)
		{
			convertView = inflater.inflate(groupLayoutId, parent, false);

			holder = new GroupViewHolder();
			holder.icon = (ImageView)convertView.findViewById(R.id.icon_group);
			holder.title = (TextView)convertView.findViewById(R.id.title_group);
			holder.arrow = (ImageView)convertView.findViewById(R.id.arrow_group);
			
			// The arrow is made visible when the row is inflated, and this adapter never hides it.
			holder.arrow.setVisibility(View.VISIBLE);

			convertView.setTag(holder);
		}
		else
		{
			holder = (GroupViewHolder)convertView.getTag();
		}

		// 點擊標題選擇 Profile
		holder.title.setOnClickListener(new GroupClickListener(groupPosition));
		// 點擊 Icon 選擇 Profile
		holder.icon.setOnClickListener(new GroupClickListener(groupPosition));
		// 點擊箭頭回報該 Profile 位置
		holder.arrow.setOnClickListener(new ArrowClickListener(groupPosition));

		DeviceProfile item = (DeviceProfile)items.get(groupPosition);
		
		// The value from getTextLength() is used as the drawable resource id of the group icon.
		int icon = item.getTextLength();
		Drawable colorIcon;
		String title = FileUtils.formatSceneName(item.getName());
		holder.title.setText(title);

		// Both branches tint the title, the profile icon and the settings arrow, using
		// profile_highlight when selected and alt_text or icon_dull otherwise. Both also set the
		// arrow's rotation, so a recycled row never keeps another group's angle.
		if (item.isSelected())
		{
			holder.title.setTextColor(ThemeColors.getColor(context, R.color.profile_highlight));

			colorIcon = ThemeColors.getDrawable(context, icon).mutate();
			colorIcon.setColorFilter(ThemeColors.getColor(context, R.color.profile_highlight), PorterDuff.Mode.MULTIPLY);
			holder.icon.setImageDrawable(colorIcon);
			
			// A new mutated copy is fetched, so the arrow's tint does not change the icon drawn
			// above it.
			colorIcon = ThemeColors.getDrawable(context, R.drawable.ic_setting_icon).mutate();
			colorIcon.setColorFilter(ThemeColors.getColor(context, R.color.profile_highlight), PorterDuff.Mode.MULTIPLY);
			holder.arrow.setImageDrawable(colorIcon);
			
			if (isExpanded)
			{
				holder.arrow.setRotation(90);
			}
			else
			{
				holder.arrow.setRotation(0);
			}
		}
		else
		{
			holder.title.setTextColor(ThemeColors.getColor(context, R.color.alt_text));

			colorIcon = ThemeColors.getDrawable(context, icon).mutate();
			colorIcon.setColorFilter(ThemeColors.getColor(context, R.color.icon_dull), PorterDuff.Mode.MULTIPLY);
			holder.icon.setImageDrawable(colorIcon);
			
			colorIcon = ThemeColors.getDrawable(context, R.drawable.ic_setting_icon).mutate();
			colorIcon.setColorFilter(ThemeColors.getColor(context, R.color.icon_dull), PorterDuff.Mode.MULTIPLY);
			holder.arrow.setImageDrawable(colorIcon);
			
			if (isExpanded)
			{
				holder.arrow.setRotation(90);
			}
			else
			{
				holder.arrow.setRotation(0);
			}
		}

		return convertView;
	}

	public boolean hasStableIds()
	{
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		// Setting rows are not selectable, so taps on them go nowhere.
		return false;
	}

	private class GroupClickListener implements View.OnClickListener
	{
		private int groupPosition;

		GroupClickListener(int position)
		{
			groupPosition = position;
		}

		@Override
		public void onClick(View v)
		{
			// Tapping the group already selected does nothing, and the listener is not told again.
			if (selectedGroup == groupPosition)
				return;

			// Every profile is cleared first, so exactly one ends up selected even if several were
			// selected before.
			int count = items.size();
			for (int i = 0; i < count; i++)
				((DeviceProfile)items.get(i)).setSelected(false);

			DeviceProfile item = (DeviceProfile)items.get(groupPosition);
			item.setSelected(true);

			// The listener runs after the new flag is set, so it sees the profile as selected.
			if (listener != null)
				listener.onProfileSelected(item);

			selectedGroup = groupPosition;
			notifyDataSetChanged();
		}
	}

	private class ArrowClickListener implements View.OnClickListener
	{
		private int groupPosition;

		ArrowClickListener(int position)
		{
			groupPosition = position;
		}

		@Override
		public void onClick(View v)
		{
			// With no listener the arrow tap has no effect.
			if (listener == null)
				return;
			
			listener.onSettingsClick(groupPosition);
		}
	}
}
