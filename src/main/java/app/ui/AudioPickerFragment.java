/*
 * Lets the user pick the project's audio: background music, the current clip's embedded audio, or
 * none. The choice is made in a radio group whose changes write the mode into the
 * VideoProjectManager singleton. Choosing music without a track, or tapping the music card, opens
 * a ChoiceDialog that launches either the system audio picker (request 10) or
 * ZaldarixMusicActivity (request 11). onActivityResult turns the returned Uri into a MediaItem,
 * stores it as the audio track and passes its path to EditActivity. When nothing is picked, the
 * radio reverts to the last embedded-or-none choice held in selectedRadio. onResume re-syncs the
 * radios from the stored mode.
 */
package app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.media.MediaItem;
import app.media.VideoProjectManager;

import com.zaldarix.bve.R;
import com.zaldarix.bve.edit.ZaldarixMusicActivity;
import com.zaldarix.bve.edit.EditActivity;

import android.support.v4.app.Fragment;

import app.project.AudioSource.AudioMode;

import util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

public class AudioPickerFragment extends Fragment {
    private int page;
    private RadioGroup radioGroup;
    private RelativeLayout container;
    private ImageView coverView;
    private TextView titleView;
    /**
     * Last non-music radio chosen, either embedded or none. The music branch never sets it, so it
     * is the fallback when a music pick is abandoned; it stays null until one of those two is
     * chosen.
     */
    private RadioButton selectedRadio;
    private RadioButton embeddedRadio;
    private RadioButton noneRadio;
    /**
     * Cover loaded for the stored track in onResume; onActivityResult shows it, or the default
     * card when it is null.
     */
    private Bitmap coverBitmap;


    /**
     * The page number travels in the arguments under ARG_PAGE, which onCreate reads back.
     */
    public static AudioPickerFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE", page);
        // set Fragmentclass Arguments
        AudioPickerFragment fragment = new AudioPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the presence of data and the request code pick the branch: request 11 is the in-app
        // music activity, and any other code is handled as the system picker.
        if (data != null) {
            if (requestCode != 11) {
                Uri uri = data.getData();
                Objects.toString(data.getData());
                FileUtils.getFilePathFromUri(getActivity().getApplicationContext(), uri);
                // Tracks from the system picker are built from the content Uri with a context,
                // while the request 11 branch below uses the Uri's path directly as a file path.
                MediaItem audio = new MediaItem(getActivity().getApplicationContext(), uri);
                VideoProjectManager.getInstance().setAudioTrack(audio);
                ((EditActivity)getActivity()).setAudioFilePath(audio.path);

            } else {
                Uri uri = data.getData();
                Objects.toString(data.getData());
                MediaItem audio = new MediaItem(uri.getPath());
                VideoProjectManager.getInstance().setAudioTrack(audio);
                ((EditActivity)getActivity()).setAudioFilePath(uri.getPath());
            }

            if (coverBitmap != null) {
                coverView.setImageBitmap(coverBitmap);
            } else {
                coverView.setImageResource(R.drawable.bg_music_card);
            }
            // The label shows the stored track's file path when getFilePath returns one; null
            // leaves the previous text.
            String title = VideoProjectManager.getInstance().getAudioTrack().getFilePath(getActivity().getApplicationContext());
            if (title != null) {
                titleView.setText(title);
            }
        } else {
            // No data came back. If no track was ever stored, the label reads none and the radio
            // falls back. Example: with selectedRadio still null, the comparison with noneRadio
            // fails, so the embedded radio is checked.
            if (VideoProjectManager.getInstance().getAudioTrack() == null) {
                titleView.setText(getResources().getText(R.string.none));
                if (selectedRadio == noneRadio) {
                    noneRadio.setChecked(true);
                } else {
                    embeddedRadio.setChecked(true);
                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = getArguments().getInt("ARG_PAGE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container1, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_screen_audio_picker, container1, false);
        radioGroup = (RadioGroup)view.findViewById(R.id.radiogroup);
        container = (RelativeLayout)view.findViewById(R.id.container);
        coverView = (ImageView)view.findViewById(R.id.music_cover);
        embeddedRadio = (RadioButton)view.findViewById(R.id.original_sound);
        noneRadio = (RadioButton)view.findViewById(R.id.no_sound);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPickerDialog();
            }
        });
        titleView = (TextView)view.findViewById(R.id.title_label);

        // Every change first resets the cover to the default card. Each branch then stores its
        // AudioMode and shows or hides the music card.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                coverView.setImageResource(R.drawable.bg_music_card);
                switch (checkedId) {
                    case R.id.sound_track:
                        VideoProjectManager.getInstance().setAudioMode(AudioMode.BACKGROUND_MUSIC);
                        container.setVisibility(View.VISIBLE);
                        MediaItem musicInfo = VideoProjectManager.getInstance().getAudioTrack();
                        // No track yet: the picker opens at once and the branch ends here. The
                        // result or skip path later fills in the label or reverts the radio.
                        if (musicInfo == null) {
                            showPickerDialog();
                            break;
                        }
                        // The file name is shown first and is replaced by the file path when
                        // getFilePath returns non-null. A failed or null cover load keeps the
                        // default card set above.
                        titleView.setText(VideoProjectManager.getInstance().getAudioTrack().fileName);
                        Bitmap bitmap = null;
                        try {
                            bitmap = musicInfo.loadBitmap(getActivity().getApplicationContext());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (bitmap != null) {
                            coverView.setImageBitmap(bitmap);
                        }
                        String title = VideoProjectManager.getInstance().getAudioTrack().getFilePath(getActivity().getApplicationContext());
                        if (title != null) {
                            titleView.setText(title);
                        }


                        break;
                    case R.id.original_sound:
                        VideoProjectManager.getInstance().setAudioMode(AudioMode.EMBEDED_AUDIO);
                        container.setVisibility(View.INVISIBLE);
                        // The embedded branch shows the current clip's embedded picture and
                        // records its radio as the fallback choice.
                        Bitmap embeddedBitmap = VideoProjectManager.getInstance().getCurrentClip().getEmbeddedBitmap();
                        coverView.setImageBitmap(embeddedBitmap);
                        selectedRadio = embeddedRadio;
                        break;
                    case R.id.no_sound:
                        VideoProjectManager.getInstance().setAudioMode(AudioMode.NONE);
                        container.setVisibility(View.INVISIBLE);
                        selectedRadio = noneRadio;
                        break;
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The embedded option is enabled only when the current clip has an embedded cover.
        if (VideoProjectManager.getInstance().getCurrentClip().getEmbeddedCover() == null)
            embeddedRadio.setEnabled(false);
        else
            embeddedRadio.setEnabled(true);
        // RadioGroup.check fires the change listener when the checked id changes. These calls
        // therefore also run the listener's branch logic, including opening the picker for music
        // when no track is stored.
        if (VideoProjectManager.getInstance().getAudioMode() == AudioMode.NONE) {
            radioGroup.check(R.id.no_sound);
            container.setVisibility(View.INVISIBLE);
        } else if (VideoProjectManager.getInstance().getAudioMode() == AudioMode.EMBEDED_AUDIO) {
            radioGroup.check(R.id.original_sound);
            container.setVisibility(View.INVISIBLE);
        } else {
            radioGroup.check(R.id.sound_track);
            container.setVisibility(View.VISIBLE);
            MediaItem audioInfo = VideoProjectManager.getInstance().getAudioTrack();
            if (audioInfo != null) {
                // The label starts as the file name. It is replaced by the title tag read through
                // MediaMetadataRetriever when that tag exists.
                File file = new File(audioInfo.path);
                VideoProjectManager.getInstance().setAudioTrack(audioInfo);
                titleView.setText(file.getName().toString());
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(getActivity().getApplicationContext(), Uri.fromFile(file));
                try {
                    coverBitmap = VideoProjectManager.getInstance().getAudioTrack().loadBitmap(getActivity().getApplicationContext());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (coverBitmap != null) {
                    coverView.setImageBitmap(coverBitmap);
                } else {
                    coverView.setImageResource(R.drawable.bg_music_card);
                }

                // The title is read before release. Errors thrown while releasing are swallowed,
                // so the label update below still runs.
                String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                try {
                    retriever.release();
                } catch (RuntimeException  ex) {
                    // Ignore failures while cleaning up.
                } catch (IOException e) {
                    // Ignore failures while cleaning up.
                }
                if (title != null) {
                    titleView.setText(title);
                }
            }

        }

    }

    /**
     * Runs when the chooser is skipped. It acts only when no track is stored, and then applies the
     * same fallback as a null result.
     */
    public void resetIfNoSelection() {
        if (VideoProjectManager.getInstance().getAudioTrack() == null) {
            titleView.setText(getResources().getText(R.string.none));
            if (selectedRadio == noneRadio) {
                noneRadio.setChecked(true);
            } else {
                embeddedRadio.setChecked(true);
            }
        }
    }

    public void showPickerDialog() {
        ChoiceDialog dialog = new ChoiceDialog(getActivity(), new ChoiceDialog.ChoiceListener() {
            @Override
            public void onOption(int choice) {
                // The request codes must match onActivityResult: 10 for the system picker and 11
                // for the music activity, whose result is read as a file path.
                switch (choice) {
                    case 0:
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, 10);
                        break;
                    default:
                        Intent musicintent = new Intent(getActivity(), ZaldarixMusicActivity.class);
                        startActivityForResult(musicintent, 11);
                        break;
                }
            }

            @Override
            public void onSkip() {
                resetIfNoSelection();
            }
        });
        dialog.show();
    }
}
