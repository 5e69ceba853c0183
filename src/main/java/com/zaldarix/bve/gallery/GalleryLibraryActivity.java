/*
 * Shows the app's stored media in a two-tab gallery. The user can open an item for playback,
 * import a video through the system picker, or enter a selection mode and reload after the chosen
 * items are handled. Lists are loaded into cache fields off the UI thread, copied into the two
 * displayed lists for the checked tab, and handed to the GalleryContainer, which calls back
 * onItemClick. Every exit or tab switch goes through confirmAction, which asks first when anything
 * is selected and then runs handleAction with a small action code. Selection mode is kept in the
 * static GalleryContainer.editMode flag, which the new-project screen reads too.
 */
package com.zaldarix.bve.gallery;

import app.dialog.LoadingDialog;
import app.dialog.MessageDialog;
import app.media.ProjectUtils;
import app.media.VideoProjectManager;
import model.MediaEntry;
import entry.RenderTarget;
import callback.DialogCallback;
import base.BaseActivity;
import util.FileUtils;
import theme.ThemeColors;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zaldarix.bve.R;
import com.zaldarix.helper.layout.GalleryContainer;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

public class GalleryLibraryActivity extends BaseActivity implements View.OnClickListener, RenderTarget, RadioGroup.OnCheckedChangeListener {

    private static final String TAG = "GalleryLibraryActivity";

    // List caches to partition gallery data into two categories
    private List cachedListOne = new ArrayList<MediaEntry>();
    private List cachedListTwo = new ArrayList<MediaEntry>();
    // Collections of objects currently rendered on the screen
    private List displayedListTwo = new ArrayList<MediaEntry>();
	private List displayedListOne = new ArrayList<MediaEntry>();

	private ImageButton toggleButton;
	private TextView cancelText;
	private GalleryContainer galleryContainer;
	private TextView titleText;
	private TextView importText;
	private Button reloadButton;
	private Button selectButton;

	private RadioButton firstTypeRadio;
	private RadioButton secondTypeRadio;

	/**
	 * Raised by restoreRadio so that the check-change caused by its own setChecked calls is
	 * swallowed once in onCheckedChanged instead of reopening the confirmation.
	 */
	private boolean suppressCheckChange;

	/**
	 * Runs the action at once when nothing is selected. Otherwise it shows a warning that the
	 * selection would be lost: confirming runs the action, and cancelling puts the radio buttons
	 * back so the checked tab matches the lists on screen.
	 */
	private void confirmAction(final int action) {
		int selected = galleryContainer.getSelectedCount();

		if (selected == 0) {
			handleAction(action);
			return;
		}

		final String title = getResources().getString(R.string.warning);
		final String message = getResources().getString(R.string.unsaved_data);

		MessageDialog dialog = new MessageDialog(this, title, message, true, new DialogCallback() {
            @Override
            public void onConfirm(String args) {
                handleAction(action);
            }

            @Override
            public void onCancel() {
                restoreRadio(action);

            }
        });
        dialog.show();
	}

	/**
	 * Runs behind a loading dialog. The worker thread hands copies of both displayed lists to
	 * ProjectUtils.deleteSelected, reloads the caches and rebuilds the displayed lists for
	 * whichever tab is checked. It then posts back to the UI thread to dismiss the dialog and push
	 * the lists into the container.
	 */
	private void reloadGallery() {

        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Copies are used so the lists the container renders are not changed from this
				// thread.
				ArrayList<MediaEntry> listOne = new ArrayList<MediaEntry>(displayedListOne);
				ArrayList<MediaEntry> listTwo = new ArrayList<MediaEntry>(displayedListTwo);
				ProjectUtils.deleteSelected(listOne, GalleryLibraryActivity.this);
				ProjectUtils.deleteSelected(listTwo, GalleryLibraryActivity.this);
				loadCaches();


				// Reload the list of the checked tab
				if (firstTypeRadio.isChecked()) {
					selectFirstList();
				} else if (secondTypeRadio.isChecked()) {
					selectSecondList();
				}

				// The dialog and the container are views, so they are only touched inside this
				// UI-thread runnable.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}

						refreshContainer();
					}
				});
			}
		});
		thread.start();

	}

    private void bindViews() {
		titleText = (TextView)findViewById(R.id.title_text_view);
		toggleButton = (ImageButton)findViewById(R.id.toggle_image_button);
		cancelText = (TextView)findViewById(R.id.cancel_text_view);
		galleryContainer = (GalleryContainer)findViewById(R.id.gallery_container);
		importText = (TextView)findViewById(R.id.bring_import_view);
		selectButton = (Button)findViewById(R.id.select_button);
		reloadButton = (Button)findViewById(R.id.reload_button);
		firstTypeRadio = (RadioButton)findViewById(R.id.first_type_radio_button);
        secondTypeRadio = (RadioButton)findViewById(R.id.second_type_radio_button);

	}

    /**
     * Type-1 items go to cachedListOne and videos to cachedListTwo; each call replaces both lists
     * rather than adding to them.
     */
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
                // Action 0 leaves the screen, but only after the unsaved-selection check.
                confirmAction(0);
            }
        });
    }

	/**
	 * Request code 0 is the one onActivityResult switches on.
	 */
	private void launchPicker() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		this.startActivityForResult(photoPickerIntent, 0);
	}

	// Open the playback according to type and position passed in
	private void openPlayback(int typeValue, int positionValue){
		String filePath = null;
		int type = -1;

		// A typeValue other than 0 or 1 leaves type at -1 and the path null, and both are still
		// sent to the playback screen.
		if(typeValue == 0){
			type = ((MediaEntry) displayedListOne.get(positionValue)).getType();
			filePath = ((MediaEntry) displayedListOne.get(positionValue)).getFile().getAbsolutePath();
		} else if (typeValue == 1){
			type = ((MediaEntry) displayedListTwo.get(positionValue)).getType();
			filePath = ((MediaEntry) displayedListTwo.get(positionValue)).getFile().getAbsolutePath();
		}

		// GalleryPlaybackActivity reads TYPE_KEY to choose image or video mode and FILE_PATH_KEY
		// for the file to show.
		Intent intent = new Intent();
		intent.putExtra("TYPE_KEY", type);
		intent.putExtra("FILE_PATH_KEY", filePath);
		intent.setClass(GalleryLibraryActivity.this, GalleryPlaybackActivity.class);
		startActivity(intent);
	}


	private void bindListeners() {
		// ImageButton
		toggleButton.setOnClickListener(this);
		cancelText.setOnClickListener(this);
		selectButton.setOnClickListener(this);
		reloadButton.setOnClickListener(this);
		importText.setOnClickListener(this);

		SegmentedGroup bsb = (SegmentedGroup)findViewById(R.id.picture_type);
        bsb.setOnCheckedChangeListener(this);
	}

    /**
     * Fills the first list from ProjectUtils.listItems(0, ...) and the second with a fresh copy of
     * cachedListOne, so clearing the displayed lists never empties the cache.
     */
    private void loadListOne() {
        displayedListOne = ProjectUtils.listItems(0, this);
        displayedListTwo = new ArrayList<MediaEntry>(cachedListOne);
    }

	/**
	 * Copies cachedListTwo so that clearing in handleAction leaves the cache intact;
	 * displayedListOne keeps whatever it already holds.
	 */
	private void loadListTwo() {
        displayedListTwo = new ArrayList<MediaEntry>(cachedListTwo);
    }

    /**
     * Clears the static editMode that onItemClick reads to choose between opening playback and
     * counting selections.
     */
    private void showNormalMode() {
        GalleryContainer.editMode = false;
		selectButton.setVisibility(View.VISIBLE);
		toggleButton.setVisibility(View.VISIBLE);
		importText.setVisibility(View.VISIBLE);
		reloadButton.setVisibility(View.GONE);
		cancelText.setVisibility(View.GONE);
		final String text = this.getResources().getString(R.string.gallery_library);
		titleText.setText(text);
	}

	private void confirmReload() {

		final String title = getResources().getString(R.string.warning);
		final String message = getResources().getString(R.string.reload_confirm);

		MessageDialog dialog = new MessageDialog(this, title, message, true, new DialogCallback() {
            @Override
            public void onConfirm(String args) {
                reloadGallery();
            }

            @Override
            public void onCancel() {
                // nothing
            }
        });
        dialog.show();
	}

	/**
	 * The reload button starts disabled and grey; onItemClick enables it once at least one item is
	 * selected.
	 */
	private void enterSelectionMode() {
        GalleryContainer.editMode = true;
		selectButton.setVisibility(View.GONE);
		toggleButton.setVisibility(View.GONE);
		importText.setVisibility(View.GONE);
		reloadButton.setVisibility(View.VISIBLE);
		reloadButton.setEnabled(false);
		reloadButton.setTextColor(ThemeColors.getColor(this, R.color.gray_7f7f7f));
		cancelText.setVisibility(View.VISIBLE);
		final String text = this.getResources().getString(R.string.select_data);
		titleText.setText(text);
	}

	private void selectFirstList() {
        loadListOne();
	}

	private void selectSecondList() {
        loadListTwo();
	}

	/**
	 * After the new lists are set, the current static list/grid mode is applied again so the
	 * container renders in that mode.
	 */
	private void refreshContainer() {
        galleryContainer.setLists(displayedListOne, displayedListTwo);
		boolean mode = GalleryContainer.isListMode();
		galleryContainer.setListMode(mode);
	}

	/**
	 * Flips the shared list mode. In list mode the button shows the grid icon and in grid mode the
	 * list icon, so it always shows the layout a tap would switch to.
	 */
	private void toggleGridMode() {
		boolean mode = GalleryContainer.isListMode();
		mode = !mode;
		galleryContainer.setListMode(mode);
		if (mode==true) {
			toggleButton.setImageResource(R.drawable.grid_icon);
		} else {
			toggleButton.setImageResource(R.drawable.list_icon);
		}
	}

	/**
	 * Action 1 means the user was on the second tab before the cancelled switch, and 2 means the
	 * first. Any other code changes nothing and leaves the suppress flag clear.
	 */
	private void restoreRadio(int type) {
		suppressCheckChange = type == 1 || type == 2;

		if (type == 1) {
			secondTypeRadio.setChecked(true);
			firstTypeRadio.setChecked(false);
		} else if (type == 2) {
			firstTypeRadio.setChecked(true);
			secondTypeRadio.setChecked(false);
		}
	}

	/**
	 * Action codes: 0 finishes, 3 leaves selection mode and clears the selection, 1 loads the
	 * first tab and 2 the second. For any code other than 0 or 3, both displayed lists are cleared
	 * first, refilled only for 1 or 2, and then pushed to the container.
	 */
	private void handleAction(int action) {

		if (action == 0) {
			finish();
			return;
		}

		if (action == 3) {

			showNormalMode();
			// Clear field to un-select item
			galleryContainer.clearSelection();
			return;
		}

		displayedListOne.clear();
		displayedListTwo.clear();

		if (action == 1) {
			selectFirstList();
		} else if (action == 2) {
			selectSecondList();
		}

		refreshContainer();

	}

	/**
	 * In selection mode a tap only updates the reload button: it is enabled and white with one or
	 * more items selected, and disabled and grey at zero. Outside selection mode the tap opens
	 * playback for that item.
	 */
	@Override
	public void onItemClick(int typeValue, int positionValue) {
        boolean isEdit = GalleryContainer.editMode;
		if (isEdit) {
			int selectedCount = galleryContainer.getSelectedCount();
			if (selectedCount == 0) {
				reloadButton.setEnabled(false);
				reloadButton.setTextColor(ThemeColors.getColor(this, R.color.gray_7f7f7f));
			} else {
				reloadButton.setEnabled(true);
				reloadButton.setTextColor(ThemeColors.getColorStateList(this, R.color.white_ffffff));
			}
		} else {
			openPlayback(typeValue, positionValue);
		}
	}

	/**
	 * Handles the result of launchPicker and returns early on null data. The path comes from
	 * FileUtils and falls back to the URI's own path when that is null. The editor is then opened
	 * as a video import, and this screen finishes.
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

	/**
	 * A raised suppress flag consumes exactly one callback. Checking the first tab requests action
	 * 1 and checking the second requests action 2, both through the unsaved-selection check.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		if (suppressCheckChange) {
			suppressCheckChange = false;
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
		int id = view.getId();

		switch (id) {
		case R.id.cancel_text_view:
			// Leaving selection mode also goes through the unsaved-selection check, as action 3.
			confirmAction(3);
			break;
		case R.id.reload_button:
			confirmReload();
			break;
		case R.id.toggle_image_button:
			toggleGridMode();
			break;
		case R.id.select_button:
			enterSelectionMode();
			break;
		case R.id.bring_import_view:
			launchPicker();
			break;
		}
	}

	/**
	 * Caches load on a worker thread behind a loading dialog. The first tab is built and shown
	 * only after that, on the UI thread, so the container stays empty until loading finishes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_library);
        setupToolbar();
		bindViews();
		bindListeners();

        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.show();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loadCaches();


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {


                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        selectFirstList();
                        refreshContainer();
                    }
                });
            }
        });
        thread.start();


	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		galleryContainer.release(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		galleryContainer.detach();
	}

	/**
	 * The container is attached to this activity as its RenderTarget while resumed and detached
	 * again in onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		galleryContainer.attach(this);
	}

}
