/*
 * Wraps a ClipAdapter and inserts section header rows into its list, so a grid shows date titles
 * above groups of clips. Headers are keyed in a SparseArray by their position in the combined
 * list, and every other position is mapped back to the inner adapter's index by subtracting the
 * headers at or before it. View types are shifted by one so type 0 stays reserved for headers, and
 * the GridLayoutManager's span lookup gives each header the full row. setSections defines the
 * headers, and full data-set changes from the inner adapter are relayed through an observer.
 */
package com.zaldarix.bve.draft;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.clips.ClipAdapter;

import java.util.Arrays;
import java.util.Comparator;

public class DraftAdapter extends RecyclerView.Adapter {
    private final Context context;
    private RecyclerView.Adapter innerAdapter;
    private int itemLayoutRes;
    private LayoutInflater inflater;
    private int headerTextId;
    private RecyclerView recyclerView;
    /**
     * Becomes false when the inner adapter reports no items, which hides the headers as well, so
     * an empty list shows nothing.
     */
    private boolean hasData = true;
    /**
     * Maps a header's adjusted position, its index in the combined list, to the SectionHeader; the
     * keys ascend because setSections appends them in sorted order.
     */
    private SparseArray sectionHeaders = new SparseArray();

    public static class SectionHeader {
        /**
         * Index in the combined list once the earlier headers are counted; filled in by
         * setSections.
         */
        int adjustedPosition;
        /**
         * Index in the inner adapter of the first item that this header precedes.
         */
        int position;
        CharSequence title;

        public SectionHeader(int position, CharSequence title) {
            this.position = position;
            this.title = title;
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView headerText;

        public HeaderViewHolder(View itemView, int headerTextId) {
            super(itemView);
            this.headerText = (TextView) itemView.findViewById(headerTextId);
        }
    }

    public DraftAdapter(Context context, int itemLayoutRes, int headerTextId, RecyclerView recyclerView, ClipAdapter adapter) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.itemLayoutRes = itemLayoutRes;
        this.headerTextId = headerTextId;
        this.innerAdapter = adapter;
        this.context = context;
        this.recyclerView = recyclerView;
        // Only onChanged is overridden, so only full data-set change notifications update hasData
        // and refresh this adapter.
        this.innerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                hasData = innerAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }
        });

        // The RecyclerView must already have a GridLayoutManager, or this cast fails.
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        // Headers take the full row width
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (isHeaderPosition(position)) return layoutManager.getSpanCount();
                else return 1;
            }
        });
    }

    @Override
    public int getItemCount() {
        if (hasData) return innerAdapter.getItemCount() + sectionHeaders.size();
        else return 0;
    }

    @Override
    public long getItemId(int position) {
        if (isHeaderPosition(position)) {
            // Header ids count down from Integer.MAX_VALUE by the header's index, e.g. the third
            // header gets 2147483645, which keeps them apart from item ids that stay below that
            // range.
            return 2147483647L - ((long) sectionHeaders.indexOfKey(position));
        }
        return innerAdapter.getItemId(toInnerPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return 0;
        }
        // The +1 keeps inner view types from colliding with header type 0; onCreateViewHolder
        // subtracts it again.
        return innerAdapter.getItemViewType(toInnerPosition(position)) + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isHeaderPosition(position)) {
            ((HeaderViewHolder) holder).headerText.setText(((SectionHeader) sectionHeaders.get(position)).title);

        } else {
            innerAdapter.onBindViewHolder(holder, toInnerPosition(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            // itemLayoutRes is the header layout here, and headerTextId must name a TextView
            // inside it.
            View v = LayoutInflater.from(context).inflate(itemLayoutRes, parent, false);
            return new HeaderViewHolder(v, headerTextId);
        }
        return innerAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    public boolean isHeaderPosition(int position) {
        return sectionHeaders.get(position) != null;
    }

    /**
     * Returns -1 for a header. Example: headers at inner positions 0 and 3 sit at adjusted 0 and
     * 4; position 5 passes both keys, so adjusted is -2 and the inner index is 3.
     */
    public int toInnerPosition(int position) {
        if (isHeaderPosition(position)) {
            return -1;
        }
        // Skip over every header placed at or before this position
        int adjusted = 0;
        int n = 0;
        // valueAt walks the keys in ascending order, so the loop can stop at the first header that
        // lies past the position.
        while (n < this.sectionHeaders.size() && ((SectionHeader) this.sectionHeaders.valueAt(n)).adjustedPosition <= position) {
            adjusted--;
            n++;
        }
        return position + adjusted;
    }

    public void setSections(SectionHeader[] sections) {
        sectionHeaders.clear();
        // Sorting by inner position makes the running offsets below correct and keeps the
        // SparseArray.append keys ascending.
        Arrays.sort(sections, new Comparator<SectionHeader>() {
            @Override
            public int compare(SectionHeader o1, SectionHeader o2) {
                return compareHeaders(o1, o2);
            }

            public int compareHeaders( SectionHeader a,  SectionHeader b) {
                if (a.position == b.position) return 0;
                else if (a.position < b.position) return -1;
                else return 1;
            }
        });
        // Each earlier header shifts the following positions by one
        int offset = 0;
        for(SectionHeader header : sections) {
            // Example: inner positions 0, 3 and 7 become adjusted positions 0, 4 and 9.
            header.adjustedPosition = header.position + offset;
            sectionHeaders.append(header.adjustedPosition, header);
            offset++;
        }
        // A full refresh is needed because every position after a header shifts.
        notifyDataSetChanged();
    }
}
