/*
 * Shows the media home screen, with one tile each for videos, time-lapses and photos giving a
 * count and a preview of the first item, and opens a per-type detail screen on tap.
 * onActivityCreated binds views and listeners. Each onResume recategorizes the manager's items,
 * refreshes the counts and starts loading previews, and onPause interrupts the preview threads.
 * Photo previews are set at once from the scanned bitmaps. Video and time-lapse previews come from
 * threads that poll every 500 ms until the first item has a thumbnail, then post it to the UI
 * thread.
 */
package app.gallery;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldarix.bve.R;
import com.zaldarix.bve.mymedia.MyMediaTypeDetailActivity;

import java.util.List;

public class MyMediaFragment extends Fragment implements View.OnClickListener{
    private TextView videoCountView, timelapseCountView, photoCountView;
    private ImageView videoThumbnail, timelapseThumbnail, photoThumbnail;
    /**
     * These are references to the manager's own per-type lists, not copies, so categorize's
     * clearing and refilling shows through here.
     */
    private List videos, timelapses, photos;
    /**
     * Replaced on each onResume; onPause interrupts whichever threads these fields name.
     */
    private Thread videoPoller, timelapsePoller;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_media, container, false);
    }

    private void bindViews(){
        // getView is available here because this runs from onActivityCreated, after onCreateView
        // has returned the layout.
        videoCountView = (TextView) getView().findViewById(R.id.mymedia_tvVideoCount);
        timelapseCountView = (TextView) getView().findViewById(R.id.mymedia_tvTimeLapseCount);
        photoCountView = (TextView) getView().findViewById(R.id.mymedia_tvPhotoCount);
        videoThumbnail = (ImageView) getView().findViewById(R.id.mymedia_ivVideoThumbnail);
        timelapseThumbnail = (ImageView) getView().findViewById(R.id.mymedia_ivTimeLapseThumbnail);
        photoThumbnail = (ImageView) getView().findViewById(R.id.mymedia_ivPhotoThumbnail);
    }

    private void updateCounts(){
        MediaManager manager = MediaManager.getInstance();
        // categorize must run before the sizes are read, because init fills only the combined
        // list.
        manager.categorize();

        int videoCount, timelapseCount, photoCount;
        videoCount = manager.getVideos().size();
        timelapseCount = manager.getTimelapses().size();
        photoCount = manager.getPhotos().size();

        // The counts are turned into strings so that setText shows them as text instead of
        // treating the int as a resource id.
        videoCountView.setText("" + videoCount);
        timelapseCountView.setText("" + timelapseCount);
        photoCountView.setText("" + photoCount);
    }

    private void openTypeDetail(int title, int type){
        Bundle bundle = new Bundle();
        bundle.putInt("title", title);
        bundle.putInt("type", type);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(getActivity(), MyMediaTypeDetailActivity.class);
        // Started through the host activity, so the result for request code 1 goes to the activity
        // rather than to this fragment.
        getActivity().startActivityForResult(intent, 1);
    }

    private void loadThumbnails(){
        videos = MediaManager.getInstance().getVideos();
        timelapses = MediaManager.getInstance().getTimelapses();
        photos = MediaManager.getInstance().getPhotos();

        if(videos.size() > 0) {
            // Each onResume starts a new poller, and onPause stops it.
            videoPoller = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the thread because a later categorize may have emptied
                    // the list after the size check above.
                    if(videos.size() <= 0){
                        return;
                    }

                    Bitmap bitmap = ((MediaItem) videos.get(0)).getThumbnail();

                    // wait until the adapter has generated the first thumbnail
                    while(bitmap == null){
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            return;
                        }

                        // An empty list keeps the loop sleeping instead of ending it; only an
                        // interrupt or a thumbnail stops the loop.
                        if(videos.size() == 0){
                            continue;
                        }
                        // The list can change between the size check and the get, so a failed read
                        // is ignored and retried on the next pass.
                        try {
                            bitmap = ((MediaItem) videos.get(0)).getThumbnail();
                        }
                        catch (Exception e) {
                        }
                    }

                    // getActivity returns null once the fragment is detached, so the update is
                    // skipped if the thumbnail arrives after the user leaves.
                    final Activity activity = getActivity();
                    if(activity == null){
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reads the first item again on the UI thread instead of reusing the
                            // bitmap found above.
                            videoThumbnail.setImageBitmap(((MediaItem)videos.get(0)).getThumbnail());

                            videoThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                    });
                }
            });
            videoPoller.start();
        }

        if(timelapses.size() > 0) {
            timelapsePoller = new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = ((MediaItem) timelapses.get(0)).getThumbnail();

                    // Polls every 500 ms like the video preview, and an interrupt from onPause
                    // ends it without touching the view.
                    while(bitmap == null){
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            return;
                        }

                        if(timelapses.size() == 0){
                            continue;
                        }
                        try {
                            bitmap = ((MediaItem) timelapses.get(0)).getThumbnail();
                        }
                        catch (Exception e){
                        }
                    }

                    final Activity activity = getActivity();
                    if(activity == null){
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timelapseThumbnail.setImageBitmap(
                                    ((MediaItem)timelapses.get(0)).getThumbnail());

                            timelapseThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                    });
                }
            });
            timelapsePoller.start();
        }

        if(photos.size() > 0) {
            // Photos get their thumbnails during the scan, so no polling thread is needed.
            photoThumbnail.setImageBitmap(((MediaItem)photos.get(0)).getThumbnail());

            photoThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    private void setClickListeners(){
        getView().findViewById(R.id.mymedia_Video).setOnClickListener(this);
        getView().findViewById(R.id.mymedia_TimeLapse).setOnClickListener(this);
        getView().findViewById(R.id.mymedia_Photo).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // Runs before the first onResume, so the views exist by the time counts and previews are
        // set.
        bindViews();
        setClickListeners();
    }

    @Override
    public void onResume(){
        super.onResume();

        // Counts come first because updateCounts runs categorize, which fills the lists that
        // loadThumbnails reads.
        updateCounts();
        loadThumbnails();
    }

    @Override
    public void onPause(){
        super.onPause();

        // An interrupt wakes a poller from its sleep so it returns; a poller already past its loop
        // may still post its image.
        if(videoPoller != null){
            videoPoller.interrupt();
        }
        if(timelapsePoller != null){
            timelapsePoller.interrupt();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.mymedia_Video:
                // The second argument is the MediaItem type code 0, 1 or 2, and the first is the
                // title string resource.
                openTypeDetail(R.string.my_media_fragment_tvVideo, 0);
                break;
            case R.id.mymedia_TimeLapse:
                openTypeDetail(R.string.my_media_fragment_tvTimeLapse, 1);
                break;
            case R.id.mymedia_Photo:
                openTypeDetail(R.string.my_media_fragment_tvPhoto, 2);
                break;
        }
    }
}
