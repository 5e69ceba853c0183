/*
 * Reads the track list from StorageManager once in onCreate and shows it through an inline
 * BaseAdapter whose item ids are the row positions. Each row shows the cover image StorageManager
 * finds for the file and the name FileNameUtil.getBaseName derives from it. A tap returns
 * RESULT_OK with the track's file Uri as data and closes the screen.
 */
package com.zaldarix.bve.edit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldarix.bve.R;

import java.io.File;

import app.media.StorageManager;
import app.util.FileNameUtil;
import base.BaseActivity;

/** Lists the music that ships with the app, each with its cover; a tap returns the track's file. */
public class ZaldarixMusicActivity extends BaseActivity {
    private File[] tracks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zaldarix_music);
        setTitle(R.string.music_title);
        tracks = StorageManager.getInstance().listAudioFiles();
        // A null listing is treated as an empty one, so getCount returns 0 instead of throwing.
        if (tracks == null) {
            tracks = new File[0];
        }
        ListView list = (ListView) findViewById(R.id.music_list);
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return tracks.length;
            }

            @Override
            public Object getItem(int position) {
                return tracks[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Recycled rows are reused, and both the cover and the name are set on every call,
                // so a reused row never keeps another track's content.
                if (view == null) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_music, parent, false);
                }
                ((ImageView) view.findViewById(R.id.music_item_cover))
                        .setImageBitmap(StorageManager.getInstance().findJpegFor(tracks[position]));
                ((TextView) view.findViewById(R.id.music_item_name))
                        .setText(FileNameUtil.getBaseName(tracks[position].getName()));
                return view;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(tracks[position])));
                finish();
            }
        });
    }
}
