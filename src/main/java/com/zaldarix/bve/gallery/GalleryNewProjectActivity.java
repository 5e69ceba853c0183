/*
 * Pick screen for starting a project. It shows the same two-tab gallery as the library, in pick
 * mode with single selection, and the user taps one item and confirms. The tap stores the item's
 * tab and position in selectedType and selectedIndex; the confirm button opens an overwrite
 * prompt, and accepting opens the editor with an image import for tab 0 or a video import
 * otherwise. Tab switches and leaving use the same confirmAction/handleAction codes as the library
 * screen, and a video chosen in the system picker goes straight to the editor.
 */
package com.zaldarix.bve.gallery;

import base.BaseActivity;
import app.media.ProjectUtils;
import app.media.VideoProjectManager;
import model.MediaEntry;
import entry.RenderTarget;
import util.FileUtils;
import theme.ThemeColors;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zaldarix.bve.R;
import com.zaldarix.helper.layout.GalleryContainer;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

public class GalleryNewProjectActivity extends BaseActivity implements View.OnClickListener, RenderTarget, RadioGroup.OnCheckedChangeListener {
	/**
	 * Tab (0 or 1) and position of the last tapped item. showOverwriteDialog uses them to find the
	 * file, so they must match the lists currently displayed.
	 */
	private int selectedType;
	private int selectedIndex;
	/**
	 * The last tapped entry, or null when it failed isValid; handleAction clears it on every tab
	 * change.
	 */
	private MediaEntry selectedClip;

	private GalleryContainer galleryContainer;

	/**
	 * Chooses which pair of lists the container shows and onItemClick looks up; it starts false.
	 */
	private boolean listMode = false;

	 // List caches to partition gallery data into two categories
    private List cachedListOne = new ArrayList<MediaEntry>();
    private List cachedListTwo = new ArrayList<MediaEntry>();
    // Collections of objects currently rendered on the screen
    private List displayedListTwo = new ArrayList<MediaEntry>();
	private List displayedListOne = new ArrayList<MediaEntry>();

    // Lists shown when listMode is set
    private List firstTypeList = new ArrayList<MediaEntry>();
    private List secondTypeList = new ArrayList<MediaEntry>();

	private TextView importText;
	private Button confirmButton;

	private RadioButton firstRadioButton;
	private RadioButton secondRadioButton;

	/**
	 * Raised by restoreRadio so the check-change its setChecked calls cause is swallowed once
	 * rather than reopening the dialog.
	 */
	private boolean skipCheckChange;

	/**
	 * Acts at once when nothing is selected. Otherwise a non-cancelable dialog must be answered:
	 * confirm runs the action, and cancel puts the radio buttons back on the previous tab.
	 */
	private void confirmAction(final int action) {
		int selected = galleryContainer.getSelectedCount();

		if (selected == 0) {
			handleAction(action);
			return;
		}

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.warning);
		alertDialog.setMessage(R.string.unsaved_data);
		alertDialog.setCancelable(false);

		alertDialog.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				handleAction(action);

			}
		});

        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
				restoreRadio(action);
            }
        });

        AlertDialog dialog = alertDialog.create();
        dialog.show();

	}

	/**
	 * The path is resolved before the dialog opens, from displayedListOne for type 0 and from
	 * displayedListTwo for any other type. Yes opens the editor and finishes; No only closes the
	 * dialog.
	 */
	private void showOverwriteDialog() {

		final String path;
		if (selectedType == 0) {
			path = ((MediaEntry) displayedListOne.get(selectedIndex)).getFile().getAbsolutePath();
		} else {
			path = ((MediaEntry) displayedListTwo.get(selectedIndex)).getFile().getAbsolutePath();
		}

		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.overwrite_title)
				.setMessage(R.string.make_sure_overwrite_clip)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String type;
						// Tab 0 is imported as an image and any other tab as a video.
						if (selectedType == 0) {
							type = "com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_IMAGE";
						} else {
							type = "com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_VIDEO";
						}

						ProjectUtils.openEditor(GalleryNewProjectActivity.this,
								type,
								path);

						finish();

					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();

	}

    private void bindViews() {
		galleryContainer = (GalleryContainer)findViewById(R.id.gallery_container);
		importText = (TextView)findViewById(R.id.bring_import_view);
		confirmButton = (Button)findViewById(R.id.confirm_button);
		firstRadioButton = (RadioButton)findViewById(R.id.first_type_radio_button);
        secondRadioButton = (RadioButton)findViewById(R.id.second_type_radio_button);
	}

    private void loadCaches() {
        cachedListOne = ProjectUtils.listItems(1, this);
        cachedListTwo = ProjectUtils.listVideos(this);
    }

    private void setupToolbar() {
        Toolbar myToolbar = (Toolbar) findViewById(R.id.gallery_toolbar);
        myToolbar.setTitle("");
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAction(0);
            }
        });

    }

	private void launchPicker() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		this.startActivityForResult(photoPickerIntent, 0);
	}

	private void bindListeners() {
		confirmButton.setOnClickListener(this);
		importText.setOnClickListener(this);

		SegmentedGroup bsb = (SegmentedGroup)findViewById(R.id.picture_type);
		bsb.setOnCheckedChangeListener(this);
	}

	/**
	 * Same split as the library screen: the first list comes from listItems(0, ...) and the second
	 * is a copy of cachedListOne.
	 */
	private void loadListOne() {
        displayedListOne = ProjectUtils.listItems(0, this);
        displayedListTwo = new ArrayList<MediaEntry>(cachedListOne);
	}

	private void loadListTwo() {
        displayedListTwo = new ArrayList<MediaEntry>(cachedListTwo);
	}

    private void prepareFirstMode() {
    }

    private void prepareSecondMode() {
    }

	/**
	 * With listMode off the displayed lists are reloaded; with it on, prepareFirstMode is called
	 * instead.
	 */
	private void chooseFirstList() {

        if (listMode) {
            prepareFirstMode();
        } else {
            loadListOne();
        }

	}

	private void chooseSecondList() {
        if (listMode) {
            prepareSecondMode();
        } else {
            loadListTwo();
        }
	}

	/**
	 * Besides setting the lists, it reads the is_list boolean from the launching intent's extras,
	 * so the launcher must supply extras. Pick mode and single selection are switched on again on
	 * every refresh.
	 */
	private void refreshContainer() {

        if (listMode) {
            galleryContainer.setLists(firstTypeList, secondTypeList);
        } else {
            galleryContainer.setLists(displayedListOne, displayedListTwo);
        }

		Bundle extras = getIntent().getExtras();
		boolean isList = extras.getBoolean("is_list");
		galleryContainer.setListMode(isList);
		galleryContainer.setPickMode(true);
		galleryContainer.setSingleSelect(true);
	}

	/**
	 * Stores the entry when isValid is true and null otherwise.
	 */
	private void setSelectedItem(MediaEntry mediaEntry) {
		if (mediaEntry.isValid()) {
			selectedClip = mediaEntry;
		} else {
            selectedClip = null;
        }

	}

	private void restoreRadio(int type) {

		skipCheckChange = type == 1 || type == 2;

		if (type == 1) {
			secondRadioButton.setChecked(true);
			firstRadioButton.setChecked(false);
		} else if (type == 2) {
			firstRadioButton.setChecked(true);
			secondRadioButton.setChecked(false);
		}

	}

	/**
	 * Action 0 finishes, and 3 only clears the selection without leaving any mode. Any other code
	 * clears all four lists, rebuilds the first tab for 1 or the second for 2, and refreshes. The
	 * stored clip is then dropped and the confirm button disabled until the next tap.
	 */
	private void handleAction(int action) {

		if (action == 0) {
			finish();
			return;
		}

		if (action == 3) {
			galleryContainer.clearSelection();
			return;
		}

		firstTypeList.clear();
		secondTypeList.clear();
		displayedListOne.clear();
		displayedListTwo.clear();

		if (action == 1) {
			chooseFirstList();
		} else if (action == 2) {
			chooseSecondList();
		}

		refreshContainer();

		selectedClip = null;
		confirmButton.setEnabled(false);
		confirmButton.setTextColor(ThemeColors.getColor(this, R.color.gray_7f7f7f));
	}

	/**
	 * The confirm button is toggled only when the shared static GalleryContainer.editMode is true,
	 * but the tapped tab and position are stored either way. Example: with listMode off, tapping
	 * position 2 on tab 1 sets selectedType 1 and selectedIndex 2 and looks up
	 * displayedListTwo.get(2).
	 */
	@Override
	public void onItemClick(int typeValue, int positionValue) {
		if (GalleryContainer.editMode) {
			int selectedCount = galleryContainer.getSelectedCount();
			if (selectedCount == 0) {
				confirmButton.setEnabled(false);
				confirmButton.setTextColor(ThemeColors.getColor(this, R.color.gray_7f7f7f));
			} else {
				confirmButton.setEnabled(true);
				confirmButton.setTextColor(ThemeColors.getColorStateList(this, R.color.white_ffffff));
			}
		}

		selectedType = typeValue;
		selectedIndex = positionValue;

		// Look up the item in the lists the container is showing
		switch (typeValue) {
			case 0:
				setSelectedItem((MediaEntry) (listMode ? firstTypeList : displayedListOne).get(positionValue));
				break;
			case 1:
				setSelectedItem((MediaEntry) (listMode ? secondTypeList : displayedListTwo).get(positionValue));
				break;
		}
	}

	/**
	 * Same flow as the library screen: request code 0 from launchPicker, null data ignored, path
	 * taken from FileUtils or else from the URI, editor opened for a video import, then finish.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		if (imageReturnedIntent == null)
			return;

		switch(requestCode) {
		case 0:


            VideoProjectManager.getInstance().reset();
			String stringFilePath = FileUtils.getFilePathFromUri(getApplicationContext(), imageReturnedIntent.getData());

			//Start the editor application

			stringFilePath = FileUtils.getFilePathFromUri(getApplicationContext(), imageReturnedIntent.getData());
			String videoPath = (stringFilePath == null) ? imageReturnedIntent.getData().getPath() : stringFilePath;
			ProjectUtils.openEditor(this,
					"com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_VIDEO",
					videoPath);

			finish();

			break;
		}
	}

	@Override
	public void onBackPressed() {
		confirmAction(0);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		if (skipCheckChange) {
			skipCheckChange = false;
			return;
		}

		switch(checkedId) {
		case R.id.first_type_radio_button:
			confirmAction(1);
			return;
		case R.id.second_type_radio_button:
			confirmAction(2);
			return;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.confirm_button:
			// While listMode is set, the confirm button does nothing.
			if (!listMode) {
				showOverwriteDialog();
			}
			break;
		case R.id.bring_import_view:
			launchPicker();
			break;
		}
	}

	/**
	 * Unlike the library screen, caches load synchronously on the UI thread before the first tab
	 * is built, and the confirm button starts disabled.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_project);

        setupToolbar();
		bindViews();
		bindListeners();

		loadCaches();

		chooseFirstList();
		refreshContainer();

		confirmButton.setEnabled(false);
		confirmButton.setTextColor(ThemeColors.getColor(this, R.color.gray_7f7f7f));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		galleryContainer.release(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		galleryContainer.detach();
	}

	/**
	 * The container is attached as the RenderTarget while resumed and detached in onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		galleryContainer.attach(this);
	}

}
