/*
 * Shows the movies that CameraClient returns for type 100 in a ViewMovieContainer. Its delete and
 * share buttons are enabled only while the container is editable and has a selection. The fragment
 * registers as the controls listener of its host ViewMovieGalleryActivity, which switches edit
 * mode through setControlsVisible. Share opens a progress dialog and calls startPlayback on the
 * host; delete asks for confirmation, then shows a loading dialog and calls startThumbnailMode.
 * The public refresh and progress methods run their work through runOnUiThread, and each needs an
 * attached fragment because getActivity is dereferenced.
 */
package fragments;

import app.camera.MovieFile;

import app.camera.CameraClient;

import app.camera.protocol.CameraState;

import app.dialog.LoadingDialog;
import app.dialog.MessageDialog;
import app.dialog.ProgressDialog;

import callback.DialogCallback;
import listener.ItemClickListener;

import theme.ThemeColors;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaldarix.bcc.R;
import com.zaldarix.bcc.ViewMovieContainer;
import com.zaldarix.bcc.activity.ViewMovieActivity;
import com.zaldarix.bcc.activity.ViewMovieGalleryActivity;
import com.zaldarix.bcc.view.BottomButton;

import java.util.List;

public class ViewMovieTimeFragment
		extends Fragment
		implements
		View.OnClickListener,
		ItemClickListener,
		ViewMovieGalleryActivity.ControlsListener {

	private BottomButton			deleteButton;
	private BottomButton			shareButton;
	private ViewMovieContainer		movieContainer;
	private List<MovieFile>			movies;
	/**
	 * Replaced on each showProgress call. updateProgressInternal uses it without a null check, so
	 * showProgress must have run first.
	 */
	private ProgressDialog			progressDialog;
	/**
	 * Created on the first showLoading call and reused after that; refreshData is the method that
	 * dismisses it.
	 */
	private LoadingDialog			loadingDialog;
	/**
	 * refreshData reads the movie list from here when it reloads.
	 */
	CameraClient		dataManager			= CameraClient.getInstance();

	private void bindViews() {

		movieContainer = (ViewMovieContainer) getView().findViewById(R.id.movieContainer);
		deleteButton = (BottomButton) getView().findViewById(R.id.delete);
		shareButton = (BottomButton) getView().findViewById(R.id.share);

	}

	private void dismissLoading() {

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (loadingDialog != null && loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
			}
		});

	}

	private void dismissProgress() {

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
		});

	}

	/**
	 * Loads the movie list, starts with both buttons disabled and nothing selected, and registers
	 * this fragment with the host. A null list leaves the container as it was.
	 */
	private void setupData() {

		movies = CameraClient.getInstance().getMovies(100);
		if (movies != null){
			movieContainer.setItems(movies, true);
		}

		deleteButton.setText(R.string.tab_delete);
		setDeleteEnabled(false);

		shareButton.setText(R.string.tab_share);
		setShareEnabled(false);

		movieContainer.clearSelection();
		((ViewMovieGalleryActivity) getActivity()).setControlsListener(this);

	}

	/**
	 * position indexes movies directly, so it must match the order given to the container. Type
	 * 100 is the same code that setupData loads with.
	 */
	private void openMovie(int position) {

		Intent intent = new Intent();
		intent.setClass(getActivity(), ViewMovieActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("file name", movies.get(position).getFileName());
		bundle.putInt("data type", 100);
		intent.putExtras(bundle);
		((ViewMovieGalleryActivity) getActivity()).setExiting(true);
		getActivity().startActivity(intent);

	}

	private void setListeners() {

		deleteButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);

	}

	private void showLoading() {

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (loadingDialog == null){
					loadingDialog = new LoadingDialog(getActivity());
				}

				loadingDialog.show();
			}
		});

	}

	private void showDeleteConfirm() {

		String title = getResources().getString(R.string.error);
		String text = getResources().getString(R.string.search_message_delete_media);

		MessageDialog dialog = new MessageDialog(getActivity(), title, text, true, new DialogCallback() {

			@Override
			public void onCancel() {}

			@Override
			public void onConfirm(String parameter) {

				// The loading dialog stays up until refreshData dismisses it.
				showLoading();

				((ViewMovieGalleryActivity) getActivity()).startThumbnailMode();
			}
		});

		dialog.show();

	}

	/**
	 * Builds a new progress dialog whose message is the cancel label and whose hint is "%".
	 * Cancelling clears the selection, disables both buttons, closes the dialog and calls
	 * restartRecording on the host.
	 */
	public void showProgress(final String title) {

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				progressDialog = new ProgressDialog(getActivity(), new ProgressDialog.CancelListener() {

					@Override
					public void onCancel() {

						movieContainer.clearSelection();
						movieContainer.refresh();
						setDeleteEnabled(false);
						setShareEnabled(false);
						dismissProgress();

						((ViewMovieGalleryActivity) getActivity()).restartRecording();
					}
				});

				progressDialog.setTitle(title);
				progressDialog.setMessage(getResources().getString(R.string.cancel));
				progressDialog.setHint("%");
				progressDialog.show();
			}
		});

	}

	/**
	 * Posts a progress update to the UI thread.
	 */
	public void updateProgressWithTitle(final int progress, final String message, final String title) {

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				updateProgressInternal(progress, message, title);
			}
		});

	}

	/**
	 * Posts a progress update with a progress of 0 to the UI thread.
	 */
	public void updateProgressTitle(final String message, final String title) {

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				updateProgressInternal(0, message, title);
			}
		});

	}

	/**
	 * Resets the buttons and dismisses the progress dialog on the UI thread.
	 */
	public void cancelProgress() {

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Unlike the cancel path of the dialog itself, this keeps the selection and does
				// not restart recording.
				movieContainer.refresh();
				setDeleteEnabled(false);
				setShareEnabled(false);
				dismissProgress();
			}
		});

	}

	/**
	 * Posts a progress update with a progress of 100 to the UI thread.
	 */
	public void updateProgressMessage(final String message, final String title) {

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				updateProgressInternal(100, message, title);
			}
		});

	}

	// MOVIE LIST CLICKED
	@Override
	public void onItemClick(int listPosition, int position) {

		// In edit mode the buttons follow the selection count: selecting a first movie enables
		// both, and clearing the last one disables both. Outside edit mode, a tap opens the movie
		// only while CameraState.ready is set.
		if (movieContainer.isEditable()){

			if (movieContainer.getSelectedCount() == 0){
				setDeleteEnabled(false);
				setShareEnabled(false);
			}
			else{
				setDeleteEnabled(true);
				setShareEnabled(true);
			}

		}
		else{

			if (CameraState.ready){
				openMovie(position);
			}

		}
	}

	@Override
	public void setControlsVisible(boolean visible) {

		movieContainer.setEditable(visible);

		// Leaving edit mode also drops the selection, so hidden checks do not carry over into the
		// next edit.
		if (visible == false){
			movieContainer.clearSelection();
		}

	}

	/**
	 * Resets the buttons, reloads the type 100 movies into the container and dismisses the loading
	 * dialog that the delete confirmation showed.
	 */
	public void refreshData() {

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				movieContainer.refresh();
				setDeleteEnabled(false);
				setShareEnabled(false);

				movies = dataManager.getMovies(100);

				if (movies != null){
					movieContainer.setItems(movies, true);
				}

				dismissLoading();
			}
		});

	}

	/**
	 * Swaps the icon between its active and inactive drawables as well as the colour, so the icon
	 * alone shows the state.
	 */
	public void setDeleteEnabled(boolean flag) {

		if (flag){
			deleteButton.setEnabled(true);
			deleteButton.setIcon(R.drawable.svg_delete);
			deleteButton.setTextColor(ThemeColors.getColorStateList(getActivity(), R.color.primary));
		}
		else{
			deleteButton.setEnabled(false);
			deleteButton.setIcon(R.drawable.svg_delete_inactive);
			deleteButton.setTextColor(ThemeColors.getColor(getActivity(), R.color.primaryDark));
		}

	}

	public void setShareEnabled(boolean flag) {

		if (flag){
			shareButton.setEnabled(true);
			shareButton.setIcon(R.drawable.svg_share);
			shareButton.setTextColor(ThemeColors.getColorStateList(getActivity(), R.color.primary));
		}
		else{
			shareButton.setEnabled(false);
			shareButton.setIcon(R.drawable.svg_share_inactive);
			shareButton.setTextColor(ThemeColors.getColor(getActivity(), R.color.primaryDark));
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		bindViews();
		setListeners();

		setupData();

	}

	@Override
	public void onClick(View view) {

		switch (view.getId()){
		case R.id.share:

			showProgress(getResources().getString(R.string.share_process));
			((ViewMovieGalleryActivity) getActivity()).startPlayback();
			break;
		case R.id.delete:
			// Deletion waits for confirmation, while sharing starts at once.
			showDeleteConfirm();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_view_movies_time, container, false);
	}

	@Override
	public void onPause() {

		super.onPause();
		movieContainer.detach();

	}

	@Override
	public void onResume() {

		super.onResume();
		// Set on every resume, after onPause has detached the container.
		movieContainer.setListener(this);

	}

	public void notifyAdapterChanged() {

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				movieContainer.refresh();
				Log.e("ViewMovieTimeFragment", "notifyChangedAdapter");
			}
		});

	}

	/**
	 * synchronized covers only the posting; the refresh itself runs later on the UI thread.
	 */
	public synchronized void notifyDataChanged(final int index) {

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				movieContainer.refresh();
			}
		});

	}

	/**
	 * Updates the progress dialog on the UI thread.
	 */
	public void updateProgressInternal(final int progress, final String message, final String title) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.setTitle(title);
				progressDialog.setProgress(progress);
				// Each update overwrites the cancel label that showProgress set with the message
				// passed in here.
				progressDialog.setMessage(message);
			}
		});
	}
}
