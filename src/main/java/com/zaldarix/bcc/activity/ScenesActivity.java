/*
 * Hosts scene fragments in one container, starting with ManualFragment. The choose button swaps in
 * ExportFragment and hides itself. Back and the toolbar's up arrow return to ManualFragment and
 * show the button again, or close the screen when ManualFragment is already showing. fragmentShown
 * records which of the two is showing, because the swaps are not added to the back stack.
 */
package com.zaldarix.bcc.activity;

import fragments.ExportFragment;
import fragments.ManualFragment;

import base.BaseActivity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.zaldarix.bcc.R;

public class ScenesActivity extends BaseActivity implements View.OnClickListener {
    private TextView scenesButton;

    private boolean fragmentShown;

    /**
     * Handles the system back key and the toolbar up arrow in the same way.
     */
    private void handleBack() {
        if (fragmentShown) {
            setFragmentVisible(false);
            showFragment(new ManualFragment());
        } else {
            finish();
        }
    }

    private void bindViews() {
        scenesButton = (TextView) findViewById(R.id.scenes_choose_id);
    }

    private void setupToolbar() {
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar_id);
        toolBar.setTitle("");
        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBack();
            }
        });
    }

    /**
     * The fragment is replaced without adding the transaction to the back stack. Exceptions from
     * commit, such as a commit after the state has been saved, are swallowed and leave the current
     * fragment in place.
     */
    private void showFragment(Fragment fragment) {
        android.app.FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        try {
            getFragmentManager().beginTransaction();
            transaction.replace(R.id.container_id, fragment);
            transaction.commit();
        } catch (Exception e) {
        }
    }

    private void bindClickListener() {
        scenesButton.setOnClickListener(this);
    }

    /**
     * The button is visible only while ManualFragment is showing, so ExportFragment cannot be
     * opened twice.
     */
    private void setFragmentVisible(boolean shown) {
        fragmentShown = shown;
        if (fragmentShown) {
            scenesButton.setVisibility(View.GONE);
        } else {
            scenesButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scenes_choose_id:
                setFragmentVisible(true);
                showFragment(new ExportFragment());
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scenes_activity);
        setupToolbar();
        bindViews();
        bindClickListener();
        showFragment(new ManualFragment());
    }
}
