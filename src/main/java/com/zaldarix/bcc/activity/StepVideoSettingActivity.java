/*
 * Lets the user pick two values, each held in a RadioGroup whose buttons carry their number as a
 * string tag. onCreate checks the buttons that match the values already stored in CameraState's
 * mode-flag and size pairs. The listeners are attached only after that, so the initial checks are
 * not marked to be sent. onCheckedChanged reads the checked button's tag and stores it with the
 * send flag set.
 */
package com.zaldarix.bcc.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RadioGroup;

import app.camera.protocol.CameraState;
import base.BaseActivity;

import com.zaldarix.bcc.R;

/**
 * Interval screen opened from live view: picks the shooting interval and the recording length. Each
 * choice is marked to be sent, and live view sends it (syncDisplayConfig) when it comes back.
 */
public class StepVideoSettingActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    private RadioGroup intervalGroup;
    private RadioGroup durationGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_video_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_id);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        intervalGroup = (RadioGroup) findViewById(R.id.step_interval_group);
        durationGroup = (RadioGroup) findViewById(R.id.step_duration_group);
        // The stored pair's first element holds the value to show, and it is unboxed from Integer
        // here.
        check(intervalGroup, (Integer) CameraState.getModeFlagPair().first);
        check(durationGroup, (Integer) CameraState.getSizePair().first);
        intervalGroup.setOnCheckedChangeListener(this);
        durationGroup.setOnCheckedChangeListener(this);
    }

    /**
     * Looks for the button whose tag is the value's decimal text, so 10 matches tag "10". When no
     * button matches, the group keeps its default state.
     */
    private void check(RadioGroup group, int value) {
        View button = group.findViewWithTag(String.valueOf(value));
        if (button != null) {
            group.check(button.getId());
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Every button's tag must be a numeric string, or parseInt throws here.
        int value = Integer.parseInt((String) group.findViewById(checkedId).getTag());
        if (group == intervalGroup) {
            // The true flag marks the value as changed, so live view sends it when it comes back.
            CameraState.setModeFlagPair(value, true);
        } else {
            CameraState.setSizePair(value, true);
        }
    }
}
