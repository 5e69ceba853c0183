/*
 * Speed page offering five fixed playback speeds for the project's clip at index 0. After the
 * activity is created, it finds the five views, registers itself as their click listener, seeds
 * the highlight at 1x and then highlights the stored speed. A tap moves the highlight, saves the
 * chosen speed on the project and notifies the manager.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.media.VideoProjectManager;

import com.zaldarix.bve.R;

import android.support.v4.app.Fragment;

public class SpeedFragment extends Fragment implements View.OnClickListener {

    private TextView selectedView;
    private TextView speed025View;
    private TextView speed05View;
    private TextView speed1View;
    private TextView speed2View;
    private TextView speed3View;

    /**
     * Uses getView(), so it can only run once onCreateView has returned the layout, as it does in
     * onActivityCreated.
     */
    private void findViews() {
        speed025View = (TextView)getView().findViewById(R.id.speed_025);
        speed05View = (TextView)getView().findViewById(R.id.speed_05);
        speed1View = (TextView)getView().findViewById(R.id.speed_1);
        speed2View = (TextView)getView().findViewById(R.id.speed_2);
        speed3View = (TextView)getView().findViewById(R.id.speed_3);
    }

    private void updateSpeedSelection() {
            // Exact float comparisons work because 0.25, 0.5, 1, 2 and 3 are exactly
            // representable, so a value stored from these constants matches. Any other value, such
            // as 1.5, falls to the last branch and highlights 1x.
            float spd= VideoProjectManager.getInstance().project.getSpeed(0);
            if(spd == 1.0f){
                selectSpeedView(speed1View);
            }else if(spd== 0.25f){
                selectSpeedView(speed025View);
            }
            else if(spd == 0.5f){
                selectSpeedView(speed05View);
            }
            else if(spd == 2.0f){
                selectSpeedView(speed2View);
            }
            else if(spd == 3.0f){
                selectSpeedView(speed3View);
            } else {
                // unknown speeds are shown as 1x
                selectSpeedView(speed1View);
                VideoProjectManager.getInstance().project.setSpeed(spd, 0);
            }
    }

    public static SpeedFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE", page);
        // set Fragmentclass Arguments
        SpeedFragment fragment = new SpeedFragment();
        fragment.setArguments(args);
        return fragment;
    }


    private void setClickListeners() {

        speed025View.setOnClickListener(this);
        speed05View.setOnClickListener(this);
        speed1View.setOnClickListener(this);
        speed2View.setOnClickListener(this);
        speed3View.setOnClickListener(this);
    }

    /**
     * The speed is stored on clip 0 before notifySpeedChanged is called, so the project already
     * holds the new value when the notification goes out.
     */
    private void applySpeed(float speed) {
        /**
         * save data and update playback
         */
        VideoProjectManager.getInstance().project.setSpeed(speed, 0);
        VideoProjectManager.getInstance().notifySpeedChanged();
    }

    /**
     * Background resource 0 removes the old highlight. selectedView must already be non-null,
     * which onActivityCreated ensures before the first call.
     */
    private void selectSpeedView(TextView view) {
        selectedView.setBackgroundResource(0);
        selectedView = view;
        selectedView.setBackgroundResource(R.drawable.bg_btn_operation);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findViews();
        setClickListeners();
        // Seeded before updateSpeedSelection so that selectSpeedView has a view to clear.
        selectedView = speed1View;
        updateSpeedSelection();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_screen_speed, container, false);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onClick(View v) {
        // Each tap highlights its view and then stores that view's fixed speed. Ids outside these
        // five are ignored.
        switch (v.getId()) {
            case R.id.speed_025:
                selectSpeedView(speed025View);
                applySpeed(0.25f);
                break;
            case R.id.speed_05:
                selectSpeedView(speed05View);
                applySpeed(0.5f);
                break;
            case R.id.speed_1:
                selectSpeedView(speed1View);
                applySpeed(1.0f);
                break;
            case R.id.speed_2:
                selectSpeedView(speed2View);
                applySpeed(2.0f);
                break;
            case R.id.speed_3:
                selectSpeedView(speed3View);
                applySpeed(3.0f);
                break;
        }
    }

}
