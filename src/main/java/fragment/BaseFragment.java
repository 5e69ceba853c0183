package fragment;

import android.support.v4.app.Fragment;

/** Base of the editor pages, so that all seven fit one pager. */
public class BaseFragment extends Fragment {
}
