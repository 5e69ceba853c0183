/*
 * Text entry page for the project's clip at index 0. The editor is filled with the stored text,
 * and a watcher counts the text's length in GBK bytes against a limit of 36. While the text is
 * over the limit, the watcher deletes the character before the cursor, and after every change it
 * saves the text to the project.
 */
package app.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.media.VideoProjectManager;

import com.zaldarix.bve.R;

import android.support.v4.app.Fragment;

import java.io.UnsupportedEncodingException;

public class TextInputFragment extends Fragment {
    private TextView countView;
    private EditText editText;
    /**
     * Selection captured at the start of each afterTextChanged, which decides what gets deleted
     * when the text is over the limit.
     */
    private int selStart, selEnd;
    /**
     * Set in onTextChanged, which runs before afterTextChanged, so it holds the text being
     * measured.
     */
    private CharSequence lastText;
    private int page;

    private void findViews() {
        editText = (EditText)getView().findViewById(R.id.input_text);
        countView = (TextView)getView().findViewById(R.id.count_text);
    }

    public static TextInputFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE", page);
        // set Fragmentclass Arguments
        TextInputFragment fragment = new TextInputFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void bindEditor() {
        // The watcher is added after setText, so loading the stored text is neither counted nor
        // saved again.
        editText.setText(VideoProjectManager.getInstance().project.getText(0));
        countView.setVisibility(View.INVISIBLE);
        editText.addTextChangedListener(new TextWatcher(){


            @Override
            public void afterTextChanged(Editable s) {
                int len = s.length();
                selStart = editText.getSelectionStart();
                selEnd = editText.getSelectionEnd();
                int charLength = 0;
                // GBK uses one byte per ASCII character and two per Chinese character. For
                // example, 'ab' plus two Chinese characters counts as 6 and shows 6/36. If GBK
                // were unsupported, the count would stay 0.
                try {
                    charLength = lastText.toString().getBytes("GBK").length;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String count = String.valueOf(charLength);
                String str = count + "/36";
                countView.setText(str);
                // Over 36 bytes the character before the cursor is removed and the cursor kept
                // where the deletion left it.
                if(charLength > 36 && selStart > 0){
                    // Removes the character before the cursor together with any selected text.
                    // Editing the Editable here re-enters this watcher, so trimming repeats until
                    // the text fits or the cursor reaches the start.
                    s.delete(selStart-1, selEnd);
                    // The cursor position after the delete is saved so it can be restored after
                    // setText replaces the content.
                    int tempSelection = editText.getSelectionStart();
                    editText.setText(s);
                    editText.setSelection(tempSelection);

                }
                /**
                 * save to project
                 */
                VideoProjectManager.getInstance().project.setText(s.toString(), 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                lastText = s;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findViews();
        bindEditor();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = getArguments().getInt("ARG_PAGE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_screen_input, container, false);
        return view;
    }
}
