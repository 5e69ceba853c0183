/*
 * A menu screen with a toolbar and three buttons. Only the gallery button acts, opening
 * ViewMovieGalleryActivity; the edit and mini buttons fall into empty cases.
 */
package com.zaldarix.bcc.activity;

import base.BaseActivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.zaldarix.bcc.R;

public class CameraActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		setupToolbar();
		setupListeners();
	}

	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
	}

	/**
	 * Starts the given activity with an explicit intent and no extras; this screen stays on the
	 * back stack.
	 */
	private void openActivity(Class activityClass) {
		Intent intent = new Intent();
		intent.setClass(this, activityClass);
		startActivity(intent);
	}

	private void setupListeners() {
		findViewById(R.id.btn_gallery).setOnClickListener(this);
		findViewById(R.id.btn_edit).setOnClickListener(this);
		findViewById(R.id.btn_mini).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_gallery:
			openActivity(ViewMovieGalleryActivity.class);
			break;
		case R.id.btn_edit:
			break;
		case R.id.btn_mini:
			break;
		default:
			break;
		}
	}
}
