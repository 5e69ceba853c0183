/*
 * Shows the saved projects in a GalleryContainer and lets the user open one in the editor, start a
 * new one, switch between list and grid layouts, or enter a select mode to delete several. Each
 * onResume loads the project list on a worker thread behind a LoadingDialog, then pushes it into
 * the container on the UI thread; deletion follows the same worker-then-UI path. Select mode lives
 * in the static GalleryContainer.editMode flag. enterSelectMode and exitSelectMode flip it along
 * with the toolbar buttons, and onItemClick reads it to decide between updating the delete button
 * and opening a project. Back, the toolbar arrow and the cancel text all go through confirmLeave,
 * which asks for confirmation only while items are selected.
 */
package com.zaldarix.bve.gallery;

import app.dialog.LoadingDialog;
import app.dialog.MessageDialog;

import entry.RenderTarget;
import model.MediaEntry;

import theme.ThemeColors;

import callback.DialogCallback;

import app.media.ProjectUtils;

import app.project.MediaFileUtils;

import base.BaseActivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zaldarix.bve.R;
import com.zaldarix.helper.layout.GalleryContainer;

import java.util.ArrayList;
import java.util.List;

public class GalleryProjectActivity extends BaseActivity implements View.OnClickListener, RenderTarget
{
  private Button newProjectButton;
  private Button selectModeButton;
  private ImageButton viewToggleButton;
  private Button deleteButton;
  private TextView cancelText;
  private TextView titleText;
  private GalleryContainer galleryContainer;

  /**
   * Raw list of MediaEntry objects; loadProjects replaces it wholesale on a worker thread, and
   * updateGallery and importProject read it on the UI thread.
   */
  private List projects = new ArrayList();

  /**
   * Action 0 finishes the activity and action 1 leaves select mode. With nothing selected the
   * action runs at once; otherwise it runs only after the user confirms the dialog, and cancelling
   * leaves everything as it was.
   */
  private void confirmLeave(final int action)
  {
    if (this.galleryContainer.getSelectedCount() == 0)
    {
      handleAction(action);
      return;
    }
    String title = getResources().getString(R.string.dialog_title);
    String message = getResources().getString(R.string.dialog_cancel_message);

    new MessageDialog(this, title, message, true, new DialogCallback()
    {
      @Override
      public void onCancel()
      {
      }

      @Override
      public void onConfirm(String message)
      {
        handleAction(action);
      }
    }).show();
  }

  private void deleteProjects()
  {
    // The dialog stays up until the UI-thread block below dismisses it, after the files are
    // removed and the list is reloaded.
    final LoadingDialog loadingDialog = new LoadingDialog(this);
    loadingDialog.show();
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        // Deletes the selected entries of the projects list.
        MediaFileUtils.deleteMediaFiles((ArrayList)projects, GalleryProjectActivity.this);
        // Reloads from storage so the deleted entries drop out of projects before the gallery is
        // rebuilt.
        GalleryProjectActivity.this.refreshProjects();
        GalleryProjectActivity.this.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            // isShowing guards dismiss in case the dialog was already closed.
            if (loadingDialog.isShowing())
              loadingDialog.dismiss();
            GalleryProjectActivity.this.updateGallery();
            // refresh follows setLists so the container redraws with the reloaded list.
            GalleryProjectActivity.this.galleryContainer.refresh();
          }
        });
      }
    }).start();
  }

  private void bindViews()
  {
    this.titleText = ((TextView)findViewById(R.id.title));
    this.viewToggleButton = ((ImageButton)findViewById(R.id.view_toggle));
    this.cancelText = ((TextView)findViewById(R.id.cancel_button));
    this.galleryContainer = ((GalleryContainer)findViewById(R.id.gallery_container));
    this.newProjectButton = ((Button)findViewById(R.id.new_project));
    this.selectModeButton = ((Button)findViewById(R.id.select_mode));
    this.deleteButton = ((Button)findViewById(R.id.delete_button));
  }

  /**
   * Any action code other than 0 or 1 does nothing.
   */
  private void handleAction(int action)
  {
    switch (action)
    {
    case 1:
      exitSelectMode();
      // The selection is cleared after the buttons are restored, so a later confirmLeave with
      // nothing selected skips the dialog.
      this.galleryContainer.clearSelection();
      return;
    case 0:
      finish();
      return;
    }
  }

  private void setupToolbar()
  {
    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    // The toolbar title is left empty; the visible heading is titleText, which enterSelectMode and
    // exitSelectMode rewrite.
    toolbar.setTitle("");
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    toolbar.setNavigationOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        GalleryProjectActivity.this.confirmLeave(0);
      }
    });
  }

  private void openNewProject()
  {
    // The current layout mode is passed as the "is_list" extra to the new-project screen.
    boolean listMode = GalleryContainer.isListMode();
    Intent intent = new Intent();
    intent.setClass(this, GalleryNewProjectActivity.class);
    Bundle bundle = new Bundle();
    bundle.putBoolean("is_list", listMode);
    intent.putExtras(bundle);
    startActivity(intent);
  }

  /**
   * Only clickedPosition indexes projects; position is not used here. The entry's absolute file
   * path is handed to the editor with the project import type.
   */
  private void importProject(int position, int clickedPosition)
  {
    MediaEntry item = (MediaEntry)this.projects.get(clickedPosition);
    ProjectUtils.openEditor(this, "com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_PROJECT", item.getFile().getAbsolutePath());
  }

  private void bindClickListeners()
  {
    this.viewToggleButton.setOnClickListener(this);
    this.cancelText.setOnClickListener(this);
    this.selectModeButton.setOnClickListener(this);
    this.deleteButton.setOnClickListener(this);
    this.newProjectButton.setOnClickListener(this);
  }

  private void loadProjects()
  {
    // The value 3 is passed through to ProjectUtils.listProjects as is; the returned list replaces
    // the previous one.
    this.projects = ProjectUtils.listProjects(3, this);
  }

  private void exitSelectMode()
  {
    GalleryContainer.editMode = false;
    this.selectModeButton.setVisibility(View.VISIBLE);
    this.viewToggleButton.setVisibility(View.VISIBLE);
    this.newProjectButton.setVisibility(View.VISIBLE);
    this.deleteButton.setVisibility(View.GONE);
    this.cancelText.setVisibility(View.GONE);
    this.titleText.setText(R.string.project_tab);
  }

  private void confirmDelete()
  {
    String title = getResources().getString(R.string.dialog_title);
    String message = getResources().getString(R.string.dialog_delete_message);

    new MessageDialog(this, title, message, true, new DialogCallback()
    {
      @Override
      public void onCancel()
      {
      }

      @Override
      public void onConfirm(String message)
      {
        GalleryProjectActivity.this.deleteProjects();
      }
    }).show();
  }

  private void enterSelectMode()
  {
    GalleryContainer.editMode = true;
    this.selectModeButton.setVisibility(View.GONE);
    this.viewToggleButton.setVisibility(View.GONE);
    this.newProjectButton.setVisibility(View.GONE);
    this.deleteButton.setVisibility(View.VISIBLE);
    // Delete starts disabled in the theme colour until onItemClick sees at least one selected
    // item.
    this.deleteButton.setEnabled(false);
    this.deleteButton.setTextColor(ThemeColors.getColor(this, R.color.theme_color));
    this.cancelText.setVisibility(View.VISIBLE);
    this.titleText.setText(R.string.title_selected);
  }

  private void refreshProjects()
  {
    loadProjects();
  }

  private void updateGallery()
  {
    // The second list argument is null; the container's mode is then reapplied from the static
    // isListMode value.
    this.galleryContainer.setLists(this.projects, null);
    this.galleryContainer.setListMode(GalleryContainer.isListMode());
  }

  private void toggleListMode()
  {
    // The mode is read before toggling: switching from grid into list sets the btn_grid icon, and
    // switching out of list sets btn_list.
    boolean listMode = GalleryContainer.isListMode();

    this.galleryContainer.setListMode(!listMode);

    if (!listMode)
      this.viewToggleButton.setImageResource(R.drawable.btn_grid);
    else
      this.viewToggleButton.setImageResource(R.drawable.btn_list);
  }

  @Override
  public void onItemClick(int position, int clickedPosition)
  {
    // In select mode a tap only updates the delete button, disabled in the theme colour with zero
    // selected and enabled in green otherwise; outside select mode the tap opens the project.
    if (GalleryContainer.editMode)
    {
      if (this.galleryContainer.getSelectedCount() == 0)
      {
        this.deleteButton.setEnabled(false);
        this.deleteButton.setTextColor(ThemeColors.getColor(this, R.color.theme_color));
        return;
      }
      this.deleteButton.setEnabled(true);
      this.deleteButton.setTextColor(ThemeColors.getColorStateList(this, R.color.theme_color_green));
      return;
    }
    importProject(position, clickedPosition);
  }

  @Override
  public void onBackPressed()
  {
    confirmLeave(0);
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
    case R.id.cancel_button:
      confirmLeave(1); break;
    case R.id.select_mode:
      enterSelectMode(); break;
    case R.id.delete_button:
      confirmDelete(); break;
    case R.id.new_project:
      openNewProject(); break;
    case R.id.view_toggle:
      toggleListMode();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.gallery_project_activity);
    setupToolbar();
    bindViews();
    bindClickListeners();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // release(true) runs once on destroy, while onPause and onResume detach and reattach the
    // container each time the screen is hidden and shown.
    this.galleryContainer.release(true);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    this.galleryContainer.detach();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Reattaches the container, undoing the detach in onPause, then reloads the projects on every
    // resume rather than only once in onCreate.
    this.galleryContainer.attach(this);
    final LoadingDialog loadingDialog = new LoadingDialog(this);
    loadingDialog.show();
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        GalleryProjectActivity.this.refreshProjects();
        GalleryProjectActivity.this.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            if (loadingDialog.isShowing())
              loadingDialog.dismiss();
            GalleryProjectActivity.this.updateGallery();
          }
        });
      }
    }).start();
  }
}
