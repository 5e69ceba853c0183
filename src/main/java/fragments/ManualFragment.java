/*
 * Lists scenes from the legacy list of SceneStore in an expandable list and reloads them on each
 * resume. The adapter calls back into this fragment: onProfileSelected makes the chosen scene
 * current and onSettingsClick toggles a group. The settings button opens ManualActivity.
 */
package fragments;

import app.camera.DeviceProfile;

import app.files.SceneStore;

import listeners.ProfileActionListener;

import ui.adapter.ExpandableSettingsAdapter;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.zaldarix.bcc.R;
import com.zaldarix.bcc.activity.ManualActivity;

/**
 * Shows the scenes in an expandable list whose groups open only through onSettingsClick, never by a
 * direct tap.
 */
public class ManualFragment extends Fragment implements View.OnClickListener, ProfileActionListener {

	private ExpandableListView					listView;
	private ExpandableSettingsAdapter	adapter;

	private void bindViews() {

		listView = (ExpandableListView) getView().findViewById(R.id.expandableListView);

	}

	private void openManual() {

		Intent intent = new Intent();
		intent.setClass(getActivity(), ManualActivity.class);
		startActivity(intent);

	}

	private void disableGroupClick() {

		// Returning true marks the tap as handled, so the list never expands or collapses a group
		// by itself.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

				return true;
			}
		});

	}

	private void setupViews() {

		disableGroupClick();

		View settingsButton = getView().findViewById(R.id.settingsButton);
		settingsButton.setOnClickListener(this);

	}

	/**
	 * Transcript mode is turned off so the list keeps its position. The current scene is then
	 * cleared before the chosen one is stored.
	 */
	@Override
	public void onProfileSelected(DeviceProfile model) {

		listView.setTranscriptMode(ExpandableListView.TRANSCRIPT_MODE_DISABLED);

		SceneStore scenes = new SceneStore();
		scenes.clearCurrentScene();
		scenes.setCurrentScene(model);

	}

	@Override
	public void onSettingsClick(int groupPosition) {

		// Only the last group makes the list scroll to the bottom when it changes, so its expanded
		// children come into view. With five groups, that is position 4.
		if (groupPosition != listView.getExpandableListAdapter().getGroupCount() - 1){
			listView.setTranscriptMode(ExpandableListView.TRANSCRIPT_MODE_DISABLED);
		}
		else{
			listView.setTranscriptMode(ExpandableListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		}

		if (listView.isGroupExpanded(groupPosition)){
			listView.collapseGroup(groupPosition);
		}
		else{
			listView.expandGroup(groupPosition);
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		bindViews();
		setupViews();

		// The adapter gets this fragment as its ProfileActionListener, which routes its callbacks
		// to the two methods above.
		adapter = new ExpandableSettingsAdapter(this);
		listView.setAdapter(adapter);

	}

	@Override
	public void onClick(View view) {

		switch (view.getId()){
		case R.id.settingsButton:
			openManual();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_manual, container, false);

	}

	@Override
	public void onResume() {

		super.onResume();

		// Runs on every resume, including the return from ManualActivity. It also supplies the
		// first data, since onActivityCreated only attaches the adapter.
		adapter.setItems(new SceneStore().getAllScenesLegacy());

	}

}
