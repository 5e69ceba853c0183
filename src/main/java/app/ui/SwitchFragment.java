/*
 * Reverse-playback switch for the project. Flipping it stops playback and asks for confirmation.
 * If a reversed file for clip 0 already exists, confirming just sets the reverse flag; otherwise
 * it reverses the current clip on a worker thread behind a progress dialog. Declining the
 * confirmation, cancelling the progress dialog and any reversal failure all put the switch back
 * with checkListener detached, so the reset does not open another confirmation. The pending flag
 * is shared between the dialog's cancel handler and the worker's progress callbacks.
 */
package app.ui;

import app.dialog.MessageDialog;
import app.dialog.ProgressDialog;
import app.media.Project;
import app.media.StorageManager;
import app.media.VideoProjectManager;

import callback.DialogCallback;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.zaldarix.bve.R;

import android.support.v4.app.Fragment;

import java.io.File;
import java.io.IOException;

public class SwitchFragment extends Fragment {


    private int page;
    private Switch switchView;

    /**
     * Set true when the user cancels the progress dialog and reset at each new reversal. While it
     * is true, progress callbacks neither reshow nor update the dialog.
     */
    private boolean pending = false;
    public static SwitchFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE", page);
        // set Fragmentclass Arguments
        SwitchFragment fragment = new SwitchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void initState() {
    }

    /**
     * Checks free space for the file at address, then runs VideoProjectManager.reverseVideo off
     * the UI thread while a progress dialog is shown.
     */
    private void startDownload(final String address) {
        // With too little space, an error is shown and the method returns before the dialog, the
        // thread or the reverse flag are touched.
        if (!StorageManager.getInstance().hasSpaceForFile(address)) {
            final String title = getResources().getString(R.string.title_error);
            new MessageDialog(getActivity(), title, "Insufficient device storage", false, new DialogCallback() {
                @Override
                public void onConfirm(String msg) {

                }

                @Override
                public void onCancel() {

                }
            }).show();
            return;
        }
        pending = false;
        final ProgressDialog dialog = new ProgressDialog(getActivity(), new ProgressDialog.CancelListener() {
            @Override
            public void onCancel() {
                // Cancel sets pending first so later progress callbacks leave the dialog alone,
                // then cancels the work and turns the switch off silently.
                pending = true;
                VideoProjectManager.getInstance().cancel();
                switchView.setOnCheckedChangeListener(null);
                switchView.setChecked(false);
                switchView.setOnCheckedChangeListener(checkListener);
                VideoProjectManager.getInstance().setReverse(false);
            }
        });

        dialog.setTitle(getString(R.string.loading));
        dialog.setMessageRes(R.string.reversing);
        dialog.show();
        // The manager is marked running on the UI thread before the worker starts.
        VideoProjectManager.getInstance().markRunning();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    VideoProjectManager.getInstance().reverseVideo(address, new VideoProjectManager.ProjectListener() {
                        @Override
                        public void onProjectReady(VideoProjectManager manager, Project copy) {
                            VideoProjectManager.getInstance().setReverse(true);
                            if (!getActivity().isFinishing() && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }

                        @Override
                        public void onProjectError(Exception e) {
                            if (!getActivity().isFinishing() && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            // A null exception yields an empty clue. The failure dialog is posted
                            // to the UI thread because it changes views.
                            String clue = "";
                            if (e != null) {
                                clue = e.getMessage();
                            }
                            VideoProjectManager.getInstance().cancel();
                            final String msg = clue;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showReverseFailure(msg);
                                }
                            });

                        }
                    }, new VideoProjectManager.ProgressListener() {
                        @Override
                        public void onProgress(String message, float val) {
                            // If the dialog was hidden, it is reshown on the UI thread. The float
                            // progress is truncated by the int cast, so 42.9 becomes 42.
                            if (!pending) {
                                if(!dialog.isShowing()) {
                                    if (!getActivity().isFinishing()) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.show();
                                            }
                                        });
                                    }
                                }
                                dialog.setMessageRes(R.string.reversing);
                                dialog.setProgress((int) val);
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    final String clue = e.getMessage() != null ? e.getMessage() : "";
                    VideoProjectManager.getInstance().cancel();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!getActivity().isFinishing() && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            showReverseFailure(clue);
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Turns the switch off without firing its listener, clears reverse and shows why reversing
     * failed.
     */
    private void showReverseFailure(String clue) {
        /**
         * 关闭开关
         */
        switchView.setOnCheckedChangeListener(null);
        switchView.setChecked(false);
        switchView.setOnCheckedChangeListener(checkListener);

        VideoProjectManager.getInstance().setReverse(false);
        final String title = getString(R.string.failed_to_reverse);
        new MessageDialog(getActivity(), title, getString(R.string.reverse_error_msg) + "\n" + clue, false, new DialogCallback() {
            @Override
            public void onConfirm(String msg) {

            }

            @Override
            public void onCancel() {

            }
        }).show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = getArguments().getInt("ARG_PAGE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_screen_switch, container, false);
        switchView = (Switch)view.findViewById(R.id.reverse_btn);
        // The initial state comes from hasMultipleClips and is set before the listener is
        // attached, so creating the view never opens the confirmation.
        switchView.setChecked(VideoProjectManager.getInstance().hasMultipleClips());
        switchView.setOnCheckedChangeListener(checkListener);
        return view;
    }

    /**
     * Kept in a field so every silent reset can detach and reattach this same listener.
     */
    final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            // Playback is stopped before the dialog appears, whatever the user answers.
            VideoProjectManager.getInstance().stopVideo();
            StorageManager.getInstance().getProjectPath(VideoProjectManager.getInstance().project.getName());

            // A null reversed path is treated like a missing file, so confirming starts a new
            // reversal.
            final String clipPath = VideoProjectManager.getInstance().project.getClip(0).getReverseFilePath();

            final File reverseFile = clipPath != null ? new File(clipPath) : null;
            String msg = getResources().getString(R.string.reverse_msg);
            String message;
            // Turning off while the reversed file exists shows the switch-clip message instead of the
            // reverse message.
            if (reverseFile != null && reverseFile.exists() && !isChecked) {
                message = getResources().getString(R.string.switch_clip_message);
            } else {
                message = msg;
            }
            String title = getResources().getString(R.string.title_error);
            new MessageDialog(getActivity(), title, message, true, new DialogCallback() {
                @Override
                public void onConfirm(String msg) {
                    // An existing reversed file only flips the flag; otherwise the source is reversed
                    // first through startDownload.
                    if (reverseFile != null && reverseFile.exists()) {
                        VideoProjectManager.getInstance().setReverse(isChecked);
                    } else {
                        String address = VideoProjectManager.getInstance().getCurrentClip().getPath();
                        startDownload(address);
                    }
                }

                @Override
                public void onCancel() {
                    // Declining flips the switch back to its previous state without firing this
                    // listener again.
                    buttonView.setOnCheckedChangeListener(null);
                    buttonView.setChecked(!isChecked);
                    buttonView.setOnCheckedChangeListener(checkListener);

                }
            }).show();
        }
    };

}
