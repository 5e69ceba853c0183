/*
 * Shows the available frame overlay templates as a horizontal strip of thumbnails and applies the
 * chosen one to the first clip of the current project. When the activity is created it builds two
 * lists: ThumbnailItem objects for the adapter and the matching FrameOverlay objects for lookup.
 * Both lists start with an entry built from a null template that has no thumbnail. Taps reach
 * onResult through the adapter only while the fragment is resumed. A matching template is parsed,
 * extracted and set on a background thread behind a loading dialog.
 */
package app.ui;

import com.zaldarix.bve.R;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.LoadingDialog;
import app.media.StorageManager;
import app.media.VideoProjectManager;
import app.project.FrameOverlay;

public class ItemListFragment extends BaseFragment implements ResultListener {

    /**
     * Display items handed to the adapter. onResult finds an item's template by matching its title
     * against itemData, not by position.
     */
    private List items = new ArrayList();
    /**
     * FrameOverlay objects for the shown entries, searched by name in onResult.
     */
    private ArrayList itemData = new ArrayList();

    private int page;

    private RecyclerView recyclerView;
    private ThumbnailAdapter adapter;

    private void initRecyclerView(){
        recyclerView = (RecyclerView)getView().findViewById(R.id.recyclerView);
    }

    /**
     * The first entry always comes from a null template and has no bitmap. Each stored template
     * JSON then adds one entry, with its thumbnail loaded through the activity.
     */
    private void loadItems(){
        items.clear();

        FrameOverlay noneFrame = new FrameOverlay(null);
        itemData.add(noneFrame);

        ThumbnailItem item = new ThumbnailItem(null, noneFrame.name);
        items.add(item);

        List templateList = StorageManager.getInstance().listTemplates();

        for (Object obj : templateList) {
            JSONObject json = (JSONObject) obj;
            FrameOverlay frameOverlay = new FrameOverlay(json);
            Bitmap thumb = frameOverlay.loadThumbnail(getActivity());
            item = new ThumbnailItem(thumb, frameOverlay.name);

            // Marks the template whose name matches the overlay already on clip 0, so the strip
            // opens with the current choice highlighted. A current overlay that is null, has no
            // name or is named "None" marks nothing.
            if (VideoProjectManager.getInstance().project != null) {
                FrameOverlay curFrame = VideoProjectManager.getInstance().project.getClip(0).getFrameOverlay();

                if (curFrame != null && curFrame.name != null && !curFrame.name.equals("None")) {
                    if (curFrame.name.equals(frameOverlay.name)) {
                        item.setSelected(true);
                    }
                }
            }
            items.add(item);
            itemData.add(frameOverlay);
        }
    }

    /**
     * The page index travels in the arguments bundle and is read back in onCreate.
     */
    public static ItemListFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE", page);
        ItemListFragment fragment = new ItemListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so getView is available for the RecyclerView lookup.
        // initSelection must follow loadItems so the adapter learns which item was pre-selected,
        // and a later tap on that item clears it.
        super.onActivityCreated(savedInstanceState);
        initRecyclerView();
        loadItems();

        adapter = new ThumbnailAdapter(items);
        adapter.initSelection();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        page = getArguments().getInt("ARG_PAGE");
    }

    /**
     * Receives the tapped item, or null when a tap cleared the selection; null changes nothing.
     * Playback is stopped first. A "None" title removes the template from clip 0, and any other
     * title applies the first template with that name. Without a project nothing is applied.
     */
    @Override
    public void onResult(ThumbnailItem item) {
        if(item == null)
            return;

        VideoProjectManager.getInstance().stopVideo();

        if(item.getTitle().equals("None")) {
            if(VideoProjectManager.getInstance().project != null) {
                VideoProjectManager.getInstance().setTemplate(null, 0);
            }
        }else if(VideoProjectManager.getInstance().project != null) {
            for (Object obj : itemData) {
                FrameOverlay template = (FrameOverlay) obj;

                if (template.name.equals(item.getTitle())) {

                    final LoadingDialog dialog = new LoadingDialog(getActivity());
                    dialog.show();

                    // Parsing dataJson and extracting the template run off the UI thread. The
                    // dialog is dismissed both on success and on a JSONException.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                JSONObject json = new JSONObject(template.dataJson);
                                StorageManager.getInstance().extractTemplate(json);

                                VideoProjectManager.getInstance().setTemplate(template, 0);

                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        }
                    }).start();
                    // Stops after the first template whose name matches.
                    return;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_template_selection, container, false);
    }

    /**
     * Detaching here and reattaching in onResume means taps are delivered only while the fragment
     * is in the foreground. The adapter exists by then because onActivityCreated runs first.
     */
    @Override
    public void onPause() {
        super.onPause();
        adapter.clearListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.setListener(this);
    }
}
