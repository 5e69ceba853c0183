/*
 * Hosts the user's media behind a segmented control that swaps a list fragment and a grid fragment
 * in the container view. Two tabs flip a listMode flag and report it to a registered
 * ToggleListener. onCreate builds the toolbar and listeners, then initialises the MediaManager
 * singleton on a worker thread behind a LoadingDialog; that step also installs the list fragment,
 * and a failure finishes the activity. onDestroy releases the MediaManager again.
 */
package com.zaldarix.bve.mymedia;

import app.dialog.LoadingDialog;

import app.gallery.MediaManager;
import app.gallery.MyMediaFragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zaldarix.bve.R;

import info.hoang8f.android.segmented.SegmentedGroup;

public class MyMediaActivity extends MediaPickerActivity
  implements View.OnClickListener, RadioGroup.OnCheckedChangeListener
{
  private static final String TAG = "MyMediaActivity";
  private MediaManager mediaStore;
  /**
   * Starts false; the grid tab sets it true, and the tab bound to cancel_button or the grid
   * segment sets it false.
   */
  private boolean listMode;
  private TextView gridTab;
  private TextView listTab;
  /**
   * Must be set through setToggleListener before updateVisibility runs, because updateVisibility
   * calls it directly.
   */
  private ToggleListener listener;

  private void bindViews()
  {
    this.gridTab = ((TextView)findViewById(R.id.grid_tab));
    // listTab is bound to the cancel_button view, which onClick treats as the tab that turns
    // listMode off.
    this.listTab = ((TextView)findViewById(R.id.cancel_button));
  }

  private void initData()
  {
    try
    {
      // Any exception from obtaining or initialising the store, or from installing the list
      // fragment, finishes the activity.
      this.mediaStore = MediaManager.getInstance();
      this.mediaStore.init(getApplicationContext());
      showListFragment();
      return;
    }
    catch (Exception e)
    {
      finish();
    }
  }

  private void setupToolbar()
  {
    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

    toolbar.setTitle("");

    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_close_b_s);

    toolbar.setNavigationOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MyMediaActivity.this.finish();
      }
    });
  }

  private void showListFragment()
  {
    replaceFragment(new MyMediaListFragment());
  }

  private void showGridFragment()
  {
    replaceFragment(new MyMediaFragment());
  }

  /**
   * Replaces whatever fragment is in R.id.container. Exceptions from the transaction are
   * swallowed, so a failed swap leaves the previous fragment shown.
   */
  private void replaceFragment(Fragment fragment)
  {
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    try
    {
      getFragmentManager().beginTransaction();
      ft.replace(R.id.container, fragment);
      ft.commit();
    }
    catch (Exception e) {
    }
  }

  private void bindListeners() {
    this.gridTab.setOnClickListener(this);
    this.listTab.setOnClickListener(this);
    SegmentedGroup group = (SegmentedGroup)findViewById(R.id.type_group);
    group.setOnCheckedChangeListener(this);
  }

  private void updateVisibility()
  {
    // Exactly one tab ends up visible: listTab in list mode, gridTab otherwise. The listener is
    // told the new mode first.
    if (this.listMode) {
      this.listener.onToggle(true);
      this.gridTab.setVisibility(View.GONE);
      this.listTab.setVisibility(View.VISIBLE);
    } else {
      this.listener.onToggle(false);
      this.gridTab.setVisibility(View.VISIBLE);
      this.listTab.setVisibility(View.GONE);
    }
  }

  public void setToggleListener(ToggleListener l)
  {
    this.listener = l;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId)
  {
    // The list segment shows the tab that matches the current mode and loads the list fragment.
    // The grid segment forces listMode off, runs updateVisibility, and then hides the grid tab as
    // well, so neither tab stays visible in grid view.
    switch (checkedId)
    {
    case R.id.list_segment:
      if (this.listMode)
        this.listTab.setVisibility(View.VISIBLE);
      else
        this.gridTab.setVisibility(View.VISIBLE);
      showListFragment(); break;
    case R.id.grid_segment:
      this.listMode = false;
      updateVisibility();
      this.gridTab.setVisibility(View.GONE);
      showGridFragment();
    }
  }

  @Override
  public void onClick(View v)
  {
    boolean tempState;
    switch (v.getId())
    {
    case R.id.grid_tab:
      tempState = true;
      this.listMode = tempState;
      updateVisibility(); break;
    case R.id.cancel_button:
      tempState = false;
      this.listMode = tempState;
      updateVisibility();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.my_media_activity);
    setupToolbar();
    bindViews();
    bindListeners();
    final LoadingDialog loadingDialog = new LoadingDialog(this);
    loadingDialog.show();
    new Thread(new Runnable() {
      @Override
      public void run() {
        MyMediaActivity.this.initData();
        String tag = MyMediaActivity.TAG;
        MyMediaActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (loadingDialog.isShowing())
              loadingDialog.dismiss();
          }
        });
      }
    }).start();
  }

  /**
   * Empty override that does not call super, so no instance state is saved.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    this.mediaStore.release();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Callback that receives the new listMode value each time updateVisibility runs.
   */
  public static abstract interface ToggleListener
  {
    public abstract void onToggle(boolean paramBoolean);
  }
}
