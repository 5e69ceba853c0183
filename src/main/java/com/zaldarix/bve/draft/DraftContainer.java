/*
 * FrameLayout holding a four-column RecyclerView of clips; it keeps the list given to setDrafts,
 * wraps it in a ClipAdapter, and rebuilds a DraftAdapter with per-date headers whenever the list
 * or the selection is reset. It registers with the default EventBus on construction and forwards
 * each ItemSelectedEvent position to the ClipSelectionListener, while selectItem and deselectItem
 * track a selected count. setDrafts must run before clearSelection or deleteSelected, since both
 * read the list and the data source; release unregisters from the bus.
 */
package com.zaldarix.bve.draft;

import com.zaldarix.bve.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.clips.ClipAdapter;
import app.clips.ClipInfo;
import app.clips.ClipLoader;
import app.clips.ClipSelectionListener;
import app.clips.ItemSelectedEvent;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.zaldarix.application;

import java.util.ArrayList;
import java.util.List;

public class DraftContainer extends FrameLayout {

    private RecyclerView recyclerView;
    private List drafts;
    private boolean showDateHeaders;
    private DraftAdapter adapter;
    private ClipAdapter draftDataSource;
    private ClipSelectionListener listener;
    private boolean loaded;
    private Context context;
    private boolean editMode;
    /**
     * Changed only by selectItem, deselectItem and the resets in this class; it is not recomputed
     * from the clips' selected flags.
     */
    private int selectedCount = 0;

    public DraftContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.container_draft, this);
        this.context = context;
        bindViews(view);
        // Registration relies on the @Subscribe method below; release performs the matching
        // unregister.
        EventBus.getDefault().register(this);
    }

    private void bindViews(View view) {
        this.recyclerView = view.findViewById(R.id.searchResult);
    }

    /**
     * Consecutive drafts with the same date share one header, e.g. dates A, A, B give headers at
     * positions 0 and 2.
     */
    private void refreshAdapter() {
        List<DraftAdapter.SectionHeader> sections = new ArrayList();
        if (this.showDateHeaders) {
            long lastDate = -1;
            int count = this.drafts.size();
            // Start a new date header whenever the date changes from the previous draft
            for (int i = 0; i < count; i++) {
                long date = ((ClipInfo) this.drafts.get(i)).getDate();
                if (lastDate != date) {
                    sections.add(new DraftAdapter.SectionHeader(i, application.formatDate("yyyy/MM/dd", date)));
                    lastDate = date;
                }
            }
        }
        // A new DraftAdapter is built each time, which registers another observer on the same
        // ClipAdapter and reinstalls the span lookup.
        this.adapter = new DraftAdapter(this.context, R.layout.header_type_2, R.id.header_text, this.recyclerView, this.draftDataSource);
        this.adapter.setSections((DraftAdapter.SectionHeader[]) sections.toArray(new DraftAdapter.SectionHeader[sections.size()]));
        this.recyclerView.setAdapter(this.adapter);
    }

    public void selectItem() {
        selectedCount ++;
    }

    public void clearSelection() {
        int count = this.drafts.size();
        for (int i = 0; i < count; i++) {
            ((ClipInfo) this.drafts.get(i)).setSelected(false);
            selectedCount = 0;
        }
        // Rebuilds the headers and pushes the same list to the data source so the cleared flags
        // are shown.
        refreshAdapter();
        this.draftDataSource.setClips(this.drafts);
    }

    public void deleteSelected(ClipLoader manager) {
        int i;
        // Walks backwards so that removing index i does not shift the indexes still to be visited.
        for (i = this.drafts.size() - 1; i >= 0; i--) {
            ClipInfo draft = (ClipInfo) this.drafts.get(i);
            if (draft.isSelected()) {
                this.drafts.remove(i);
                manager.deleteClip(draft);
            }
        }
        refreshAdapter();
        this.draftDataSource.setClips(this.drafts);
        selectedCount = 0;
        if (listener == null) {
            return;
        }
        // Reports position -1 so the listener re-reads getSelectedCount, which is now zero.
        listener.onClipSelected(-1);
    }

    public void release(boolean waitForEnd) {
        // Clearing empties the caller's list as well, since drafts is the same object that was
        // passed to setDrafts.
        if (this.drafts != null) {
            this.drafts.clear();
            this.drafts = null;
        }
        EventBus.getDefault().unregister(this);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public int getSelectedCount() {
        return selectedCount;
    }
    public boolean isLoaded() {
        return this.loaded;
    }

    public void setListener(ClipSelectionListener l) {
        this.listener = l;
    }

    public void setDrafts(List drafts, boolean showDateHeaders) {
        selectedCount = 0;
        this.drafts = drafts;
        this.showDateHeaders = showDateHeaders;
        this.draftDataSource = new ClipAdapter(this);
        this.draftDataSource.setClips(this.drafts);
        // Four columns, which DraftAdapter's span lookup stretches headers across; this must be
        // set before refreshAdapter, because DraftAdapter reads the layout manager.
        this.recyclerView.setLayoutManager(new GridLayoutManager(this.context, 4));
        refreshAdapter();
        this.recyclerView.setAdapter(this.adapter);
    }

    @Subscribe
    public void onEvent(ItemSelectedEvent event) {
        int position = event.getPosition();
        Log.e("container", "onEvent: " + position );
        listener.onClipSelected(position);
    }

    public void deselectItem() {
        selectedCount --;
    }
}
