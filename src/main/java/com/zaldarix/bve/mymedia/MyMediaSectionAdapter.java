/*
 * Wraps a grid item adapter and inserts full-width header rows between its items. setSections
 * turns each Section's order, the item index where that section starts, into an adapter position.
 * Every later call first checks whether a position holds a header; for item positions it subtracts
 * the headers above to find the wrapped adapter's position. View types are shifted up by one so
 * that 0 is free for headers, and the span lookup set in the constructor makes headers cover all
 * grid columns.
 */
package com.zaldarix.bve.mymedia;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.gallery.MediaGridAdapter;

import java.util.Arrays;
import java.util.Comparator;

public class MyMediaSectionAdapter extends RecyclerView.Adapter {
    private final Context context;
    private RecyclerView recyclerView;

    /**
     * Keys are the adapter positions of header rows and values are Sections. SparseArray keeps its
     * keys in ascending order, and toItemPosition depends on that.
     */
    private SparseArray headers = new SparseArray<>();
    /**
     * This is updated only when the item adapter sends a full onChanged. While it is false, no
     * rows are shown, not even headers.
     */
    private boolean hasItems = true;

    private RecyclerView.Adapter itemAdapter;

    private LayoutInflater inflater;
    private int headerLayoutRes;
    private int headerTextId;

    public MyMediaSectionAdapter(Context context, int headerLayoutRes, int headerTextId, RecyclerView recyclerView, MediaGridAdapter itemAdapter) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.headerLayoutRes = headerLayoutRes;
        this.headerTextId = headerTextId;
        this.itemAdapter = itemAdapter;
        this.context = context;
        this.recyclerView = recyclerView;

        itemAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                MyMediaSectionAdapter.this.hasItems = MyMediaSectionAdapter.this.itemAdapter.getItemCount() > 0;
                MyMediaSectionAdapter.this.notifyDataSetChanged();
            }
        });

        // The RecyclerView must already use a GridLayoutManager, or this cast fails.
        final GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                if (isHeaderPosition(i)) {
                    return manager.getSpanCount();
                }
                else {
                    return 1;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return hasItems ? itemAdapter.getItemCount() + headers.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE to stay apart from item ids
        return isHeaderPosition(position)
                ? Integer.MAX_VALUE - headers.indexOfKey(position)
                : itemAdapter.getItemId(toItemPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        // Item view types are raised by one so that 0 always means a header, and
        // onCreateViewHolder lowers them again. For example, item type 0 becomes 1 here and 0
        // again there.
        return isHeaderPosition(position)
                ? 0
                : itemAdapter.getItemViewType(toItemPosition(position)) + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isHeaderPosition(position)) {
            SectionHeaderHolder sectionHeaderHolder = (SectionHeaderHolder) holder;
            Section section = (Section) headers.get(position);
            sectionHeaderHolder.titleText.setText(section.title);
        } else {
            itemAdapter.onBindViewHolder(holder, toItemPosition(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(context)
                    .inflate(headerLayoutRes, parent, false);
            return new SectionHeaderHolder(view, headerTextId);
        } else {
            return itemAdapter.onCreateViewHolder(parent, viewType - 1);
        }
    }

    public static class SectionHeaderHolder extends RecyclerView.ViewHolder {
        public TextView titleText;

        public SectionHeaderHolder(View itemView, int headerTextId) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(headerTextId);
        }
    }

    public static class Section {
        /**
         * The item index at which this section begins; setSections derives headerPosition from it.
         */
        int order;
        int headerPosition;
        CharSequence title;

        public Section(int order, CharSequence title) {
            this.order = order;
            this.title = title;
        }
    }

    public boolean isHeaderPosition(int position) {
        return headers.get(position) != null;
    }

    public int toItemPosition(int position) {
        if (isHeaderPosition(position)) return -1;

        int offset = 0;

        // Each header at or before position takes away one slot. With headers at 0 and 4, position
        // 2 passes only the first header and maps to item 1, while position 5 passes both and maps
        // to item 3. The loop stops at the first later header because the keys are ascending.
        for (int i = 0; i < headers.size(); i++) {
            if (((Section) headers.valueAt(i)).headerPosition <= position) {
                offset--;
            } else {
                break;
            }
        }

        return position + offset;
    }

    public void setSections(Section[] sections) {
        headers.clear();

        // The caller's array is sorted in place by order, so each header is placed after every
        // header with a smaller order.
        Arrays.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section lhs, Section rhs) {
                return (lhs.order == rhs.order ? 0 : (lhs.order < rhs.order ? -1 : 1));
            }
        });

        int offset = 0;

        for (Section section : sections) {
            // A header moves down by the number of headers before it. Orders 0 and 3 give
            // positions 0 and 4 (3 plus one earlier header), which leaves item 3 at position 5.
            section.headerPosition = section.order + offset;
            headers.append(section.headerPosition, section);
            offset++;
        }

        this.notifyDataSetChanged();
    }
}
