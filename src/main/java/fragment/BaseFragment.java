package fragment;

import f.m_2;

/** Base of the editor pages, so that all seven fit one pager. */
public class BaseFragment extends m_2 {
}
