/*
 * Lets the user edit the name of the first clip of the current project and writes every change
 * straight back to it. A text watcher keeps a hidden character counter up to date. When the text
 * exceeds 40 bytes in GBK, the watcher removes the character just before the cursor. The views are
 * found and the watcher attached in onActivityCreated, after the layout is inflated.
 */
package app.ui;

import com.zaldarix.bve.R;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fragment.BaseFragment;

import java.io.UnsupportedEncodingException;

import app.media.VideoProjectManager;

public class NameInputFragment extends BaseFragment {

    private int page;
    private EditText editText;
    private TextView countView;
    /**
     * Latest text from onTextChanged, measured in afterTextChanged.
     */
    private CharSequence lastText;
    /**
     * Cursor range captured in afterTextChanged before any deletion.
     */
    private int selectionStart;
    private int selectionEnd;

    private void initViews(){
        editText = (EditText)getView().findViewById(R.id.editText);
        countView = (TextView)getView().findViewById(R.id.countView);
    }

    public static NameInputFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE", page);
        NameInputFragment fragment = new NameInputFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setupTextWatcher(){
        // The initial name is set before the watcher is added, so loading it neither trims it nor
        // writes it back.
        editText.setText(VideoProjectManager.getInstance().project.getClipName(0));

        countView.setVisibility(View.INVISIBLE);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                lastText = s;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                int count = editable.length();
                // Counts characters, not GBK bytes, so it can read below 40 while the byte limit
                // is already reached.
                countView.setText(count + "/40");

                selectionStart = editText.getSelectionStart();
                selectionEnd = editText.getSelectionEnd();

                // the name is limited to 40 bytes in GBK encoding
                int byteLength = 0;
                try {
                    byteLength = lastText.toString().getBytes("GBK").length;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Example: twenty Chinese characters take 40 bytes, and typing a twenty-first
                // gives 42. The range from one before the cursor to the selection end is then
                // deleted. With the cursor at 0 nothing can be removed, so over-long text is kept.
                if(byteLength > 40 && selectionStart > 0){
                    editable.delete(selectionStart - 1, selectionEnd);
                    int cursor = selectionStart - 1;

                    // Setting the text again calls this watcher again with the cursor at 0, so
                    // nothing more is removed.
                    editText.setText(editable);
                    editText.setSelection(cursor);
                }

                // Runs on every change, including the nested call from setText, so the project
                // ends up with the trimmed text.
                VideoProjectManager.getInstance().project.setClipName(editable.toString(), 0);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        setupTextWatcher();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = getArguments().getInt("ARG_PAGE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_name_input, container, false);
    }
}
