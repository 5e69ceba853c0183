/*
 * Shows three movie categories, each with a movie count and the thumbnail of its first movie,
 * refreshed from CameraClient on every resume. Each tap area opens ViewMovieTypeDetailActivity
 * with a title string and the type code that updateCounts reads for that area: 0, 3 and 1 for the
 * first, second and third area. The host must be ViewMovieGalleryActivity, since it is cast to
 * that type before the detail screen starts.
 */
package fragments;

import app.camera.CameraClient;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldarix.bcc.R;
import com.zaldarix.bcc.activity.ViewMovieGalleryActivity;
import com.zaldarix.bcc.activity.ViewMovieTypeDetailActivity;

public class MovieTypeFragment extends Fragment implements View.OnClickListener {

	private TextView	firstCount;
	private TextView	secondCount;
	private TextView	thirdCount;
	private ImageView	firstThumb;
	private ImageView	secondThumb;
	private ImageView	thirdThumb;

	private void bindViews() {

		View view = getView();
		firstCount = (TextView) view.findViewById(R.id.textView1);
		secondCount = (TextView) view.findViewById(R.id.textView2);
		thirdCount = (TextView) view.findViewById(R.id.textView3);
		firstThumb = (ImageView) view.findViewById(R.id.imageView1);
		secondThumb = (ImageView) view.findViewById(R.id.imageView2);
		thirdThumb = (ImageView) view.findViewById(R.id.imageView3);

	}

	private void updateCounts() {

		CameraClient dataManager = CameraClient.getInstance();

		// Reloaded first, so the counts and thumbnails come from fresh data on each resume.
		dataManager.reload();

		int first = dataManager.getMovies(0).size();
		int second = dataManager.getMovies(3).size();
		int third = dataManager.getMovies(1).size();

		// A thumbnail is set only when the category has a movie and its first entry has a bitmap;
		// otherwise the view keeps what it already shows.
		if (first > 0 && dataManager.getMovies(0).get(0).getThumbnail() != null){
			firstThumb.setImageBitmap(dataManager.getMovies(0).get(0).getThumbnail());
			firstThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		if (second > 0 && dataManager.getMovies(3).get(0).getThumbnail() != null){
			secondThumb.setImageBitmap(dataManager.getMovies(3).get(0).getThumbnail());
			secondThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		if (third > 0 && dataManager.getMovies(1).get(0).getThumbnail() != null){
			thirdThumb.setImageBitmap(dataManager.getMovies(1).get(0).getThumbnail());
			thirdThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		// Concatenating with "" turns the count into text, since setText with a bare int would
		// treat it as a string resource id.
		firstCount.setText("" + first);
		secondCount.setText("" + second);
		thirdCount.setText("" + third);

	}

	/**
	 * Passes the title resource id and the type code as the extras "title" and "type", and marks
	 * the host as exiting before the activity starts.
	 */
	private void openTypeDetail(int titleId, int type) {

		Bundle extras = new Bundle();
		extras.putInt("title", titleId);
		extras.putInt("type", type);

		Intent intent = new Intent();
		intent.putExtras(extras);
		intent.setClass(getActivity(), ViewMovieTypeDetailActivity.class);

		((ViewMovieGalleryActivity) getActivity()).setExiting(true);
		getActivity().startActivity(intent);

	}

	private void setListeners() {

		// All three areas share this listener, and onClick tells them apart by id.
		getView().findViewById(R.id.image1Area).setOnClickListener(this);
		getView().findViewById(R.id.image2Area).setOnClickListener(this);
		getView().findViewById(R.id.image3Area).setOnClickListener(this);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		bindViews();
		setListeners();

	}

	@Override
	public void onClick(View view) {

		switch (view.getId()){
		case R.id.image1Area:
			openTypeDetail(R.string.title_streaming, 0);
			break;

		case R.id.image2Area:
			openTypeDetail(R.string.title_timelapse, 3);
			break;

		case R.id.image3Area:
			openTypeDetail(R.string.title_star, 1);
			break;

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_view_movies_type, container, false);

	}

	@Override
	public void onResume() {

		super.onResume();
		// Counts are refreshed on resume, so returning from the detail screen shows current
		// numbers.
		updateCounts();

	}
}
