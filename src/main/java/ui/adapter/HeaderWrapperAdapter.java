/*
 * Wraps a MovieThumbnailAdapter and inserts titled header rows into its list for a RecyclerView
 * that uses a GridLayoutManager. setSections sorts sections by item position and stores each one
 * under its position in the combined list. isHeaderPosition and toWrappedPosition then map each
 * combined position to a header or to an index in the wrapped adapter. View types are shifted up
 * by one so that 0 stays free for headers, and a span lookup makes each header fill a whole grid
 * row. While the wrapped adapter is empty, no rows show at all, headers included.
 */
package ui.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

public class HeaderWrapperAdapter extends RecyclerView.Adapter
{
    private static final int TYPE_HEADER = 0;
    /**
     * Updated only in the wrapped adapter's onChanged; when false, getItemCount returns 0.
     */
    private boolean sectionsVisible = true;
    
    private RecyclerView.Adapter wrapped;
    private RecyclerView recyclerView;
    private int headerLayoutId;
    private int headerTextId;

    private final Context context;
    private LayoutInflater inflater;
    /**
     * Keyed by each header's position in the combined list, with its Section as the value.
     * SparseArray keeps keys in ascending order, which the loop in toWrappedPosition relies on.
     */
    private SparseArray headers = new SparseArray();

    public static class Section
    {
        /**
         * Index in the wrapped adapter before which this header appears.
         */
        int position;
        /**
         * Position of the header in the combined list; set by setSections.
         */
        int adjustedPosition;
        CharSequence title;

        public Section(int position, CharSequence title)
        {
            this.position = position;
            this.title = title;
        }
    }
    
    public static class HeaderViewHolder extends RecyclerView.ViewHolder 
	{
		public TextView title;
	
		public HeaderViewHolder(View itemView, int textViewId)
		{
			super(itemView);
			title = (TextView)itemView.findViewById(textViewId);
		}
	}
    
    public HeaderWrapperAdapter(Context context, int headerLayoutId, int headerTextId, RecyclerView rv, MovieThumbnailAdapter adapter)
    {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.headerLayoutId = headerLayoutId;
        this.headerTextId = headerTextId;
        wrapped = adapter;
        this.context = context;
        this.recyclerView = rv;
        
        // Only whole-data changes of the wrapped adapter are observed; they update visibility and
        // refresh this adapter.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
        {
            @Override
            public void onChanged()
            {
                sectionsVisible = (wrapped.getItemCount() > 0);
                notifyDataSetChanged();
            }
        });
        
        // The RecyclerView must already have a GridLayoutManager, or this cast throws.
        final GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
        	@Override
            public int getSpanSize(int position)
            {
                // Header rows take the span count that getSpanCount() returns, and items take 1.
                if (isHeaderPosition(position))
                    return layoutManager.getSpanCount();
                else
                    return 1;
            }
        });
    }

    @Override
    public int getItemCount()
    {
        // Each header adds one row; for example, 10 items and 2 sections give 12.
        return sectionsVisible ? wrapped.getItemCount() + headers.size() : 0;
    }

    @Override
    public long getItemId(int position)
    {
        if (isHeaderPosition(position))
            return Integer.MAX_VALUE - headers.indexOfKey(position);

        return wrapped.getItemId(toWrappedPosition(position));
    }

    @Override
    public int getItemViewType(int position)
    {
        if (isHeaderPosition(position))
            return TYPE_HEADER;

        // Item types are shifted up by one so they never equal TYPE_HEADER; onCreateViewHolder
        // subtracts the one again.
        return wrapped.getItemViewType(toWrappedPosition(position)) + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        if (isHeaderPosition(position))
        {
            ((HeaderViewHolder)holder).title.setText(((Section)headers.get(position)).title);
        }
        else
            wrapped.onBindViewHolder(holder, toWrappedPosition(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if (viewType == TYPE_HEADER)
        {
        	View view = LayoutInflater.from(context).inflate(headerLayoutId, parent, false);
        	return new HeaderViewHolder(view, headerTextId);
        }
        else
            return wrapped.onCreateViewHolder(parent, viewType - 1);
    }

    public boolean isHeaderPosition(int position)
    {
        return headers.get(position) != null;
    }

    /**
     * Returns -1 for a header. Otherwise it subtracts one for each header at or before the
     * position and stops at the first header after it. With headers at 0 and 4, position 5 gives 5
     * - 2 = 3, and position 3 gives 3 - 1 = 2.
     */
    public int toWrappedPosition(int position)
    {
        if (isHeaderPosition(position))
            return -1;

        int offset = 0;

        for (int i = 0; i < headers.size(); i++)
        {
            Section header = (Section)headers.valueAt(i);
            if (header.adjustedPosition <= position)
                offset--;
            else
                break;
        }

        return position + offset;
    }

    public void setSections(Section[] sections)
    {
        headers.clear();

        // The array passed in is sorted in place by position; equal positions compare as 0.
        Arrays.sort(sections, new Comparator()
        {
            public int compareSections(Section o1, Section o2)
            {
                return o1.position == o2.position ? 0 : o1.position < o2.position ? -1 : 1;
            }

            @Override
            public int compare(Object o1, Object o2)
            {
                return compareSections((Section)o1, (Section)o2);
            }
        });

        // Each earlier header pushes later ones down a row: sections at item positions 0 and 3 get
        // combined positions 0 and 4.
        int offset = 0;

        for (Section section : sections)
        {
            section.adjustedPosition = section.position + offset;
            headers.append(section.adjustedPosition, section);
            offset++;
        }

        notifyDataSetChanged();
    }
}
