/*
 * Lists the stored scenes as checkable rows and lets the user delete the checked ones, or export
 * each one as a JSON report and share the files. The adapter reports each check to onCheckChanged,
 * which keeps selectedItems and sets both buttons from it. Delete, export and sharing all read
 * that list. Export builds and writes the reports on a worker thread, then posts sharing back to
 * the UI thread. Views are looked up in onActivityCreated, after the layout is inflated, and the
 * files under the scene path are removed when the view is destroyed.
 */
package fragments;

import app.ble.FileUtils;

import app.dialog.LoadingDialog;
import app.dialog.MessageDialog;

import app.files.SceneStore;

import report.ExportReport;
import report.ReportWriter;

import app.camera.ChildSetting;
import app.camera.DeviceProfile;

import listeners.ChildCheckListener;

import app.media.StorageManager;

import theme.ThemeColors;

import ui.adapter.CheckableListAdapter;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zaldarix.bcc.R;
import com.zaldarix.bcc.view.BottomButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExportFragment extends Fragment implements View.OnClickListener, ChildCheckListener {

	private ListView							listView;
	private BottomButton						deleteButton;
	private BottomButton						exportButton;
	private CheckableListAdapter				adapter;
	/**
	 * Profiles checked in the list, in the order they were checked. Only deleteSelected clears the
	 * whole list, so a finished export leaves the selection as it was.
	 */
	private List<DeviceProfile>	selectedItems	= new ArrayList<DeviceProfile>();

	/**
	 * Deletes every plain file beneath the given path and descends into subdirectories. The
	 * directories themselves stay in place, and the result is true in every case.
	 */
	private boolean deleteRecursive(File fileOrDirectory) {

		if (fileOrDirectory.exists()){
			File[] files = fileOrDirectory.listFiles();

			for (int i = 0; i < files.length; i++){
				if (files[i].isDirectory()){
					deleteRecursive(files[i]);
				}
				else{
					files[i].delete();
				}
			}
		}

		return true;
	}

	/**
	 * Disabled buttons get the primaryDark colour and an icon alpha of 70, against 255 when they
	 * are enabled.
	 */
	private void disableDeleteButton() {

		deleteButton.setEnabled(false);
		deleteButton.setTextColor(ThemeColors.getColor(getActivity(), R.color.primaryDark));
		deleteButton.setIconAlpha(70);

	}

	private void disableExportButton() {

		exportButton.setEnabled(false);
		exportButton.setTextColor(ThemeColors.getColor(getActivity(), R.color.primaryDark));
		exportButton.setIconAlpha(70);

	}

	private void enableDeleteButton() {

		deleteButton.setEnabled(true);
		deleteButton.setTextColor(ThemeColors.getColorStateList(getActivity(), R.color.primary));
		deleteButton.setIconAlpha(255);

	}

	private void enableExportButton() {

		exportButton.setEnabled(true);
		exportButton.setTextColor(ThemeColors.getColorStateList(getActivity(), R.color.primary));
		exportButton.setIconAlpha(255);

	}

	/**
	 * button1 is the delete button and button2 the export button; onClick switches on these same
	 * ids.
	 */
	private void bindViews() {

		View view = getView();
		listView = (ListView) view.findViewById(R.id.listView);
		deleteButton = (BottomButton) view.findViewById(R.id.button1);
		exportButton = (BottomButton) view.findViewById(R.id.button2);

	}

	/**
	 * Passes the ids of the selected profiles to SceneStore in one call, as decimal strings, then
	 * empties the selection. onClick reloads the list afterwards.
	 */
	private void deleteSelected() {

		int size = selectedItems.size();
		String[] strings = new String[size];

		for (int i = 0; i < size; i++){
			strings[i] = String.valueOf(selectedItems.get(i).getId());
		}

		new SceneStore().deleteScenes(strings);
		selectedItems.clear();

	}

	/**
	 * Shows a loading dialog, then writes one JSON report per selected profile on a new thread and
	 * finishes by sharing them.
	 */
	private void exportSelected() {

		final LoadingDialog loadingDialog = new LoadingDialog(getActivity());
		loadingDialog.show();

		new Thread() {

			@Override
			public void run() {

				for (int i = 0, size = selectedItems.size(); i < size; i++){
					DeviceProfile profile = selectedItems.get(i);
					// The same toFileName result names the written report, and shareFiles rebuilds
					// it to find that report, so both places must derive it the same way.
					String absolutePath = FileUtils.toFileName(selectedItems.get(i).getName());
					// Settings missing from the profile keep these defaults: "0" or 0 for numbers and ""
					// for text.
					String frame = "0";
					int duration = 0;
					String mode = "";
					int interval = 0;
					String endTime = "";

					// If a key appears more than once, the last matching setting wins; keys not
					// listed below are skipped.
					List<ChildSetting> data = profile.getSettings();

					for (int j = 0, n = data.size(); j < n; j++){
						ChildSetting childSetting = data.get(j);
						String key = childSetting.getKey();

						// Settings are matched by their key, which does not change with the locale.
						if (TextUtils.equals(key, "capture_interval")){
							// Kept as text, since an interval may have a fraction such as 2.5.
							frame = childSetting.getValue();
						}
						else if (TextUtils.equals(key, "playback_rate")){
							// Integer.valueOf throws NumberFormatException for text that is not a
							// whole number, and nothing in this thread catches it.
							duration = Integer.valueOf(childSetting.getValue());
						}
						else if (TextUtils.equals(key, "wb")){
							mode = FileUtils.toWbLabel(childSetting.getValue());
						}
						else if (TextUtils.equals(key, "exposure_mode")){
							interval = Integer.valueOf(childSetting.getValue());
						}
						else if (TextUtils.equals(key, "exposure_value")){
							endTime = FileUtils.parseEndTime(childSetting.getValue());
						}
					}

					ExportReport object = new ExportReport();
					// setValues takes the file name in fourth place, between mode and interval.
					object.setValues(frame, duration, mode, absolutePath, interval, endTime);

					String json = ReportWriter.toJson(object);

					boolean writeJSON = ReportWriter.writeJson(getActivity(), absolutePath, json);

					// On the first failed write the dialog is closed, an error dialog is posted
					// and the remaining profiles are skipped.
					if (writeJSON == false){
						if (loadingDialog.isShowing()){
							loadingDialog.dismiss();
						}
						showExportError();
						break;
					}
				}

				// Reached both after every report is written and after a break on failure; sharing
				// is posted in both cases.
				if (loadingDialog.isShowing())
					loadingDialog.dismiss();
				shareFiles();

			}
		}.start();

	}

	private void setListeners() {

		deleteButton.setOnClickListener(this);
		exportButton.setOnClickListener(this);

	}

	private void shareFiles() {

		// startActivity and the dialogs need the UI thread, which is why this is posted from the
		// worker. A screen left while the reports were written shares nothing.
		Activity activity = getActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (!isAdded())
					return;
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share));
				sendIntent.setType("text/json");

				ArrayList<Uri> files = new ArrayList<Uri>();

				// Each path is the scene path, a slash, the toFileName result and ".json". If
				// toFileName returns "scene1", the file is <scenePath>/scene1.json.
				for (int n = 0; n < selectedItems.size(); n++){
					String filename = StorageManager.getInstance().getScenePath() + "/"
							+ FileUtils.toFileName(selectedItems.get(n).getName()) + ".json";
					File file = new File(filename);
					Uri uri = Uri.fromFile(file);
					files.add(uri);
				}

				sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
				startActivity(sendIntent);

			}
		});

	}

	/**
	 * Called from the export thread, so the dialog is posted to the UI thread and skipped if the
	 * fragment has been detached in the meantime.
	 */
	private void showExportError() {

		Activity activity = getActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (!isAdded())
					return;
				String title = getResources().getString(R.string.error);
				String text = getResources().getString(R.string.search_export_error);
				new MessageDialog(getActivity(), title, text, false).show();

			}
		});

	}

	/**
	 * Replaces the items in the adapter with a fresh read of all scenes from SceneStore.
	 */
	private void refreshAdapterData() {

		adapter.setItems(new SceneStore().getAllScenes());

	}

	/**
	 * Adds or removes the profile, then sets the buttons. With nothing selected both are disabled;
	 * otherwise both are enabled, and delete is turned off again if any selected profile is a
	 * default. For example, checking one ordinary scene and one default scene leaves export
	 * enabled and delete disabled.
	 */
	@Override
	public void onCheckChanged(boolean isSelected, DeviceProfile profile) {

		if (isSelected){
			selectedItems.add(profile);
		}
		else{
			// List.remove drops only the first equal entry, so a profile that was added twice
			// stays once after one uncheck.
			selectedItems.remove(profile);
		}

		if (selectedItems.size() == 0){
			disableDeleteButton();
			disableExportButton();
		}
		else{
			enableDeleteButton();
			enableExportButton();

			for (int i = 0; i < selectedItems.size(); i++){
				if (selectedItems.get(i).isDefault()){
					disableDeleteButton();
					break;
				}
			}
		}

	}

	/**
	 * Wiring happens here because getView returns the inflated layout only after onCreateView has
	 * returned.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		bindViews();
		setListeners();

		// The adapter gets this fragment as its ChildCheckListener, so row checks arrive in
		// onCheckChanged.
		adapter = new CheckableListAdapter(this);
		listView.setAdapter(adapter);
		refreshAdapterData();

		deleteButton.setText(R.string.tab_delete);
		deleteButton.setIcon(R.drawable.svg_delete);
		// Both buttons start disabled to match an empty selection.
		disableDeleteButton();

		exportButton.setText(R.string.tab_export);
		exportButton.setIcon(R.drawable.svg_export);
		disableExportButton();

	}

	@Override
	public void onClick(View view) {

		switch (view.getId()){
		case R.id.button1:
			deleteSelected();
			// After deletion the list is reloaded and both buttons are disabled, matching the now
			// empty selection.
			refreshAdapterData();
			disableDeleteButton();
			disableExportButton();
			break;

		case R.id.button2:
			exportSelected();
			break;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_export, container, false);

	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();
		// Removes the files under the scene path, which is where shareFiles looks for the written
		// reports.
		deleteRecursive(new File(StorageManager.getInstance().getScenePath()));

	}

}
