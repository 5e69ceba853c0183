/*
 * Shows the media of one type, chosen by the launching intent's "type" extra, with an edit/cancel
 * switch for selection mode and the same bottom buttons as the full media list. onCreate sets the
 * layout and then prepares the toolbar, views, click listeners and the list, in that order. Item
 * clicks either update the buttons from the selected count or open playback. Importing uses the
 * inherited gallery picker and its result handling, and onDestroy clears the selection and
 * unregisters the container's bus.
 */
package com.zaldarix.bve.mymedia;

import com.zaldarix.bve.R;

import app.dialog.MessageDialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import app.gallery.MediaManager;
import entry.RenderTarget;

import com.zaldarix.bcc.view.BottomButton;
import com.zaldarix.bve.draft.DraftActivity;

import callback.DialogCallback;

import java.util.List;

public class MyMediaTypeDetailActivity extends MediaPickerActivity implements View.OnClickListener, RenderTarget {
    private MyMediaContainer mediaContainer;
    private List mediaList;
    private TextView titleText;
    private TextView editText;
    private TextView cancelText;
    private BottomButton deleteButton;
    private BottomButton moveButton;
    private BottomButton draftButton;

    /**
     * Each helper sets the enabled state and the icon together, so the two always match.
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

    /**
     * Looks up views in the layout set in onCreate, so it must run after setContentView.
     */
    private void bindViews() {
        titleText = (TextView) findViewById(R.id.text_title);
        editText = (TextView) findViewById(R.id.text_edit);
        cancelText = (TextView) findViewById(R.id.text_cancel);
        mediaContainer = (MyMediaContainer) findViewById(R.id.medias);
        deleteButton = (BottomButton) findViewById(R.id.btn_delete);
        moveButton = (BottomButton) findViewById(R.id.btn_move);
        draftButton = (BottomButton) findViewById(R.id.btn_draft);
    }

    private void loadMediaList() {
        // The launching intent must carry extras holding a "title" string resource id and a "type"
        // value.
        Bundle extrasBundle = getIntent().getExtras();

        int stringIdOfTitle = extrasBundle.getInt("title");
        TextView title = (TextView) findViewById(R.id.text_title);
        // text_title is the same view as titleText, so for types 0 to 2 this title is replaced by
        // the type title below. It stays only for any other type.
        title.setText(stringIdOfTitle);
        int typeOfMedia = extrasBundle.getInt("type");
        // Type 0 lists videos, 1 time-lapses and 2 photos; any other value leaves mediaList null.
        switch (typeOfMedia) {
            case 0:
                titleText.setText(R.string.type_title_video);
                mediaList = MediaManager.getInstance().getVideos();
                break;
            case 1:
                titleText.setText(R.string.type_title_time_lapse);
                mediaList = MediaManager.getInstance().getTimelapses();
                break;
            case 2:
                titleText.setText(R.string.type_title_photo);
                mediaList = MediaManager.getInstance().getPhotos();
                break;
        }

        // For an unknown type the method stops here. The container stays empty, no selection
        // listener is set, and the buttons keep the state they have in the layout.
        if (mediaList == null) {
            return;
        }

        mediaContainer.setItems(mediaList, false);
        // Registers this activity for item clicks, which set the button state in onItemClick.
        mediaContainer.setSelectionListener(this);

        // As in normal mode, delete and move start disabled and drafts enabled, each with a label
        // and opaque white text.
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

    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's own title is emptied, so the heading appears only in text_title.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_type_detail_back);
        // Tapping the back arrow finishes this activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyMediaTypeDetailActivity.this.finish();
            }
        });
    }

    /**
     * Entering selection mode disables drafts and shows cancel in place of edit. Leaving it turns
     * drafts back on, disables move, clears the selection and shows edit again. Delete is disabled
     * in both cases until an item click checks the count.
     */
    private void setEditMode(Boolean selectedMode) {
        mediaContainer.setSelectMode(selectedMode);
        disableDeleteButton();
        if (selectedMode) {
            disableDraftButton();
            editText.setVisibility(View.GONE);
            cancelText.setVisibility(View.VISIBLE);
        } else {
            enableDraftButton();
            disableMoveButton();
            mediaContainer.resetSelection();
            editText.setVisibility(View.VISIBLE);
            cancelText.setVisibility(View.GONE);
        }
    }

    private void openDraft() {
        Intent intent = new Intent();
        intent.setClass(this, DraftActivity.class);
        // Drafts is started without asking for a result, so nothing from it reaches the inherited
        // onActivityResult.
        startActivity(intent);
    }

    private void bindClickListeners() {
        editText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        findViewById(R.id.btn_av_import).setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        moveButton.setOnClickListener(this);
        draftButton.setOnClickListener(this);
    }

    private void confirmMove() {
        String title = getResources().getString(R.string.media_move_title);
        String text = getResources().getString(R.string.media_move_message);

        new MessageDialog(
                MyMediaTypeDetailActivity.this,
                title,
                text,
                true,
                new DialogCallback() {
                    @Override
                    public void onConfirm(String input) {

                        // Runs only after the user confirms. Move is enabled only while exactly
                        // one item is selected, so only that item is opened.
                        mediaContainer.openSelectedItems(MyMediaTypeDetailActivity.this, 1);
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
                MyMediaTypeDetailActivity.this,
                title,
                text,
                true,
                new DialogCallback() {
                    @Override
                    public void onConfirm(String input) {

                        // Items are deleted only after the user confirms; cancelling does nothing.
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
        // The buttons follow the selected count. A count of 0 disables delete and move, 1 enables
        // both, and 2 or more enables delete but disables move.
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
            // Outside selection mode the launching "type" extra is passed to playback together
            // with the clicked position and id.
            MediaManager.openPlayback(MyMediaTypeDetailActivity.this, getIntent().getExtras().getInt("type"), position, id, 1);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_av_import:
                // The inherited picker opens the gallery with request code 0, and the inherited
                // onActivityResult handles the chosen file.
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
            // Edit enters selection mode and cancel leaves it, swapping which of the two labels is
            // visible.
            case R.id.text_edit:
                setEditMode(true);
                mediaContainer.setSelectMode(true);
                editText.setVisibility(View.GONE);
                cancelText.setVisibility(View.VISIBLE);
                break;
            case R.id.text_cancel:
                setEditMode(false);
                mediaContainer.setSelectMode(false);
                mediaContainer.resetSelection();
                editText.setVisibility(View.VISIBLE);
                cancelText.setVisibility(View.GONE);
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set first because every later step looks up views. loadMediaList runs
        // last because it needs the bound views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_media_type_detail);

        setupToolbar();
        bindViews();
        bindClickListeners();
        loadMediaList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // When the activity is destroyed, the selection is cleared and the container's bus is
        // unregistered.
        mediaContainer.resetSelection();
        mediaContainer.unregisterBus();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
