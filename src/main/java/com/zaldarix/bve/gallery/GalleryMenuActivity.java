/*
 * Entry menu with two buttons: one starts GalleryProjectActivity and the other starts
 * GalleryLibraryActivity. Labels are set once in onCreate, while file counts and last-update dates
 * are read from ProjectUtils on every resume, so they reflect changes made on the screens it
 * opens.
 */
package com.zaldarix.bve.gallery;

import base.BaseActivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.zaldarix.bve.R;
import com.zaldarix.helper.layout.GalleryMenuButton;

import app.media.ProjectUtils;

public class GalleryMenuActivity extends BaseActivity implements View.OnClickListener {

    GalleryMenuButton projectMenuButton;
    GalleryMenuButton libraryMenuButton;

    private void bindViews() {
        projectMenuButton = (GalleryMenuButton)findViewById(R.id.project_menu_button);
        libraryMenuButton = (GalleryMenuButton)findViewById(R.id.library_menu_button);
    }

    private void setupButtons() {
        projectMenuButton.setType(R.string.photo_folder);
        libraryMenuButton.setType(R.string.main_folder);
    }

    private void setupToolbar() {
        Toolbar myToolbar = (Toolbar) findViewById(R.id.gallery_toolbar);
        myToolbar.setTitle("");
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationIcon(R.drawable.arrow_left_icon);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Called from onResume rather than onCreate, so coming back from a gallery screen shows fresh
     * counts and dates.
     */
    private void refreshCounts() {
        projectMenuButton.setFileCount(ProjectUtils.countProjects());
        projectMenuButton.setUpdateDate(ProjectUtils.getProjectDate());
        libraryMenuButton.setFileCount(ProjectUtils.countFiles());
        libraryMenuButton.setUpdateDate(ProjectUtils.getLastModifiedDate());
    }

    /**
     * Listeners are set by id on the same views that bindViews stores, and onClick dispatches on
     * those ids.
     */
    private void bindClicks() {
        findViewById(R.id.project_menu_button).setOnClickListener(this);
        findViewById(R.id.library_menu_button).setOnClickListener(this);
    }

    /**
     * Each button starts its screen with an explicit class, and this menu stays below it on the
     * back stack.
     */
    @Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch(v.getId()) {
			case R.id.project_menu_button:
				intent.setClass(this, GalleryProjectActivity.class);
				break;
			case R.id.library_menu_button:
				intent.setClass(this, GalleryLibraryActivity.class);
				break;
		}
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery_menu);
        setupToolbar();
        bindViews();
		bindClicks();
        setupButtons();
	}

    @Override
    protected void onResume () {
        super.onResume();
        refreshCounts();
    }

}
