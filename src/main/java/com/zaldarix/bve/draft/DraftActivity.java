/*
 * Screen that lists saved clips from ClipLoader in a DraftContainer grid with date headers, opens
 * a tapped clip in the editor, and in edit mode lets the user select clips and delete them after a
 * confirm dialog. onCreate runs toolbar setup, view lookup, listener wiring and loading in that
 * order, because loadDrafts needs the views already found. The container reports taps through
 * onClipSelected, which either updates the trash button or opens the draft, depending on the
 * container's edit mode. toggleEditMode keeps the editMode field and the container's own flag in
 * step.
 */
package com.zaldarix.bve.draft;

import com.zaldarix.bve.R;

import callback.DialogCallback;
import app.dialog.MessageDialog;

import app.clips.ClipInfo;
import app.clips.ClipLoader;
import app.clips.ClipSelectionListener;

import app.gallery.MediaManager;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.zaldarix.bcc.view.BottomButton;
import com.zaldarix.bve.mymedia.MediaPickerActivity;

import java.util.List;

public class DraftActivity extends MediaPickerActivity implements View.OnClickListener, ClipSelectionListener {

    private TextView selectButton, cancelButton;
    private DraftContainer draftContainer;
    private BottomButton bottomButton;
    private boolean editMode;
    private ClipLoader draftManager;
    /**
     * The same list object is handed to the container, which removes deleted entries from it, so
     * positions used in openDraft index the current list.
     */
    private List drafts;

    /**
     * The disabled state is paired with the greyed trash icon, so the button looks inactive while
     * nothing is selected.
     */
    private void disableBottomButton() {
        bottomButton.setEnabled(false);
        bottomButton.setIcon(R.drawable.btn_trash_disable);
    }

    private void enableBottomButton() {
        bottomButton.setEnabled(true);
        bottomButton.setIcon(R.drawable.btn_trash);
    }

    private void initViews() {
        selectButton = findViewById(R.id.select_button);
        cancelButton = findViewById(R.id.cancel_button);
        draftContainer = findViewById(R.id.draft_container);
        bottomButton = findViewById(R.id.button);
    }

    private void loadDrafts() {
        draftManager = new ClipLoader(getApplicationContext());
        drafts = draftManager.getClips();

        // Passing true turns on one section header per run of drafts with the same date.
        draftContainer.setDrafts(drafts, true);
        bottomButton.setIcon(R.drawable.btn_trash);
        bottomButton.setText(R.string.delete);
        bottomButton.setTextColor(0xFFFFFFFF);

        // Starts disabled because nothing is selected right after loading; this replaces the
        // normal icon set just above.
        disableBottomButton();

        // Resets every clip's selected flag and rebuilds the adapter before the listener is
        // attached.
        draftContainer.clearSelection();
        draftContainer.setListener(this);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void openDraft(int position) {
        ClipInfo draft = (ClipInfo) drafts.get(position);
        // The position comes from the container's selection event and indexes this activity's
        // drafts list, which the container shares.
        MediaManager.openEditor(this, "com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_PROJECT", draft.getFilePath(), 1);
    }

    private void setListeners() {
        selectButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        bottomButton.setOnClickListener(this);
    }

    private void showDeleteDialog() {
        String title = getResources().getString(R.string.delete);
        String msg = getResources().getString(R.string.msg_delete_selected_clips);
        new MessageDialog(this, title, msg, true, new DialogCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm(String tag) {
                // Deletion runs only on confirm; the container then calls onClipSelected(-1),
                // which in edit mode finds a zero count and disables the trash button.
                draftContainer.deleteSelected(draftManager);
            }
        }).show();
    }

    /**
     * Applies the editMode value that onClick set just before, and swaps the select and cancel
     * buttons; each switch clears the selection and disables trash, so no stale selection carries
     * across modes.
     */
    private void toggleEditMode() {
        draftContainer.setEditMode(editMode);
        if (editMode) {
            selectButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            selectButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
        }
        draftContainer.clearSelection();
        disableBottomButton();
    }


    @Override
    public void onClipSelected(int position) {
        // In edit mode a tap only changes the selection, so the trash button follows the
        // container's selected count; outside edit mode the same tap opens the draft.
        if (draftContainer.isEditMode()){
            if (draftContainer.getSelectedCount() == 0) {
                disableBottomButton();
            } else {
                enableBottomButton();
            }
        } else {
            openDraft(position);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // The trash button, cancel and select all share this listener and are told apart by view
        // id.
        switch (view.getId()) {
            case R.id.button :
                showDeleteDialog();
                break;

            case R.id.cancel_button:
                editMode = false;
                toggleEditMode();
                break;

            case R.id.select_button:
                editMode = true;
                toggleEditMode();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draft);
        setupToolbar();
        initViews();
        setListeners();
        loadDrafts();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the container also clears the shared drafts list and unregisters it from the
        // default EventBus, which would otherwise keep delivering events to it after the activity
        // is gone.
        draftManager.clear();
        draftContainer.release(true);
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
