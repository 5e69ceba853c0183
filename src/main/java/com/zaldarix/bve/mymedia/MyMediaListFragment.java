/*
 * Shows every media item in a MyMediaContainer grid, with bottom buttons to delete, move, open
 * drafts and import a video. onCreateView inflates the layout, and onActivityCreated then binds
 * views, attaches click listeners and loads the list in that order. The host activity switches
 * selection mode through onToggle, and the container reports item clicks through onItemClick. Both
 * paths set which buttons are active from the current mode and the selected count. Import and
 * drafts are routed through the host activity, which must be a MyMediaActivity.
 */
package com.zaldarix.bve.mymedia;

import com.zaldarix.bve.R;

import app.dialog.MessageDialog;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.gallery.MediaManager;
import entry.RenderTarget;

import com.zaldarix.bcc.view.BottomButton;
import com.zaldarix.bve.draft.DraftActivity;

import callback.DialogCallback;

import java.util.List;

public class MyMediaListFragment extends Fragment implements
        View.OnClickListener,
        RenderTarget,
        MyMediaActivity.ToggleListener {
    /**
     * Holds the items together with selection mode and the selected set; this fragment reads them
     * to decide which buttons can be used.
     */
    private MyMediaContainer mediaContainer;
    private List mediaList;
    private BottomButton deleteButton;
    private BottomButton moveButton;
    private BottomButton draftButton;

    /**
     * Each enable or disable helper sets the enabled flag and the matching icon together, so the
     * icon always shows whether the button works.
     */
    private void disableMoveButton() {
        moveButton.setEnabled(false);
        moveButton.setIcon(R.drawable.ic_move_disabled);
    }

    private void disableDeleteButton() {
        deleteButton.setEnabled(false);
        deleteButton.setIcon(R.drawable.ic_delete_disabled);
    }

    private void disableDraftButton() {
        draftButton.setEnabled(false);
        draftButton.setIcon(R.drawable.ic_draft_disabled);
    }

    private void enableMoveButton() {
        moveButton.setEnabled(true);
        moveButton.setIcon(R.drawable.ic_move_enabled);
    }

    private void enableDeleteButton() {
        deleteButton.setEnabled(true);
        deleteButton.setIcon(R.drawable.ic_delete_enabled);
    }

    private void enableDraftButton() {
        draftButton.setEnabled(true);
        draftButton.setIcon(R.drawable.ic_draft_enabled);
    }

    private void bindViews() {
        mediaContainer = (MyMediaContainer) getView().findViewById(R.id.medias);
        deleteButton = (BottomButton) getView().findViewById(R.id.btn_delete);
        moveButton = (BottomButton) getView().findViewById(R.id.btn_move);
        draftButton = (BottomButton) getView().findViewById(R.id.btn_draft);
    }

    /**
     * Needs bindViews to have run first, because every button and the container are used here.
     */
    private void loadMediaList() {
        mediaList = MediaManager.getInstance().getAllItems();

        mediaContainer.setItems(mediaList, true);

        // Each button gets its label and opaque white text (ARGB 0xFFFFFFFF). Delete and move then
        // start disabled and drafts enabled, which matches normal, non-selection mode.
        deleteButton.setIcon(R.drawable.ic_delete_enabled);
        deleteButton.setText(R.string.delete);
        deleteButton.setTextColor(0xFFFFFFFF);
        disableDeleteButton();
        moveButton.setIcon(R.drawable.ic_move_enabled);
        moveButton.setText(R.string.move);
        moveButton.setTextColor(0xFFFFFFFF);
        disableMoveButton();
        draftButton.setIcon(R.drawable.ic_draft_enabled);
        draftButton.setText(R.string.drafts);
        draftButton.setTextColor(0xFFFFFFFF);
        enableDraftButton();

        // The selection is cleared before the fragment registers as the host activity's toggle
        // listener, so the first toggle starts with nothing selected.
        mediaContainer.resetSelection();
        ((MyMediaActivity) getActivity()).setToggleListener(this);
    }

    /**
     * Importing is handed to the host activity; the cast fails if that activity is not a
     * MyMediaActivity.
     */
    private void pickVideo() {
        ((MyMediaActivity) getActivity()).pickVideo();
    }

    private void openDraft() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), DraftActivity.class);
        // Started through the host activity, so the request code 1 result goes to the activity's
        // onActivityResult and not to this fragment.
        getActivity().startActivityForResult(intent, 1);
    }

    private void bindClickListeners() {
        getView().findViewById(R.id.btn_av_import).setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        moveButton.setOnClickListener(this);
        draftButton.setOnClickListener(this);
    }

    private void confirmMove() {
        String title = getResources().getString(R.string.media_move_title);
        String text = getResources().getString(R.string.media_move_message);

        new MessageDialog(
                getActivity(),
                title,
                text,
                true,
                new DialogCallback() {
                    @Override
                    public void onConfirm(String input) {
                        // Runs only after the user confirms. Move is enabled only while exactly
                        // one item is selected, so this opens that one item.
                        mediaContainer.openSelectedItems(getActivity(), 1);
                    }

                    @Override
                    public void onCancel() {
                    }
                }
        ).show();
    }

    private void confirmDelete() {
        String title = getResources().getString(R.string.live_view_dialog_title);
        String text = getResources().getString(R.string.media_delete_message);

        new MessageDialog(
                getActivity(),
                title,
                text,
                true,
                new DialogCallback() {
                    @Override
                    public void onConfirm(String input) {
                        // Items are deleted only after the user confirms; cancelling leaves the
                        // selection unchanged.
                        mediaContainer.deleteSelected();
                    }

                    @Override
                    public void onCancel() {
                    }
                }
        ).show();
    }

    @Override
    public void onItemClick(int position, int id) {
        // In selection mode the buttons follow the container's selected count. A count of 0
        // disables delete and move, 1 enables both, and 2 or more keeps delete but disables move,
        // so move is offered only for a single item.
        if (mediaContainer.isSelectMode()) {
            if (mediaContainer.getSelectedCount() == 0) {
                disableDeleteButton();
                disableMoveButton();
            } else if (mediaContainer.getSelectedCount() == 1) {
                enableMoveButton();
                enableDeleteButton();
            } else {
                enableDeleteButton();
                disableMoveButton();
            }
        } else {
            // Outside selection mode a click opens playback for the clicked position and id.
            MediaManager.openPlayback(getActivity(), 11, position, id, 1);
        }
    }

    @Override
    public void onToggle(boolean selectMode) {
        // Leaving selection mode clears the selection, turns drafts back on and disables move;
        // entering it disables drafts. Delete is disabled in both cases until an item click checks
        // the count again.
        mediaContainer.setSelectMode(selectMode);

        if (!selectMode) {
            mediaContainer.resetSelection();
            enableDraftButton();
            disableMoveButton();
        } else {
            disableDraftButton();
        }

        disableDeleteButton();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters here: views must be found before listeners are attached, and loadMediaList
        // uses the bound views and the host activity, which exists by this callback.
        bindViews();
        bindClickListeners();
        loadMediaList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_av_import:
                pickVideo();
                break;

            case R.id.btn_delete:
                confirmDelete();
                break;

            case R.id.btn_move:
                confirmMove();
                break;

            case R.id.btn_draft:
                openDraft();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_media_list, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After the view is torn down, the container is told to refresh its adapter.
        mediaContainer.updateAdapter();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The container's bus is unregistered each time the fragment pauses.
        mediaContainer.unregisterBus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment registers itself again as selection listener on every resume, so item
        // clicks keep reaching onItemClick.
        mediaContainer.setSelectionListener(this);
    }
}
