/*
 * Supplies the editor's seven pages to a ViewPager and builds each page's custom tab view. TITLES
 * and TAB_IDS are parallel arrays indexed by page position, and getCount takes its size from
 * TITLES. Adding a page therefore means extending both arrays and getItem's switch.
 * instantiateItem records each fragment the pager returns, so getFragment hands callers the
 * instance that is actually in use.
 */
package com.zaldarix.bve.edit;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldarix.bve.R;

import app.ui.AudioPickerFragment;
import app.ui.ItemListFragment;
import app.ui.NameInputFragment;
import app.ui.SpeedFragment;
import app.ui.SwitchFragment;
import app.ui.TextInputFragment;
import app.ui.TrimFragment;

/** The editor's pages, in tab order: trim, speed, reverse, music, text, frame and name. */
public class EditPagerAdapter extends FragmentPagerAdapter {
    private static final int[] TITLES = {R.string.tab_trim, R.string.tab_speed, R.string.tab_reverse,
            R.string.tab_music, R.string.tab_text, R.string.tab_frame, R.string.tab_name};
    private static final int[] TAB_IDS = {R.id.tab_trim, R.id.tab_speed, R.id.tab_reverse, R.id.tab_music,
            R.id.tab_text, R.id.tab_frame, R.id.tab_name};
    private final Context context;
    private final SparseArray<Fragment> fragments = new SparseArray<>();

    public EditPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public Fragment getItem(int position) {
        // Each fragment receives its own position. The default branch covers position 6, the name
        // page.
        switch (position) {
            case 0:
                return TrimFragment.newInstance(position);
            case 1:
                return SpeedFragment.newInstance(position);
            case 2:
                return SwitchFragment.newInstance(position);
            case 3:
                return AudioPickerFragment.newInstance(position);
            case 4:
                return TextInputFragment.newInstance(position);
            case 5:
                return ItemListFragment.newInstance(position);
            default:
                return NameInputFragment.newInstance(position);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // FragmentPagerAdapter gives back the fragment the FragmentManager already holds for this
        // position, or else builds one with getItem. Caching here covers both cases.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    /** The page's fragment, kept while its view is destroyed with another tab shown; null until first created. */
    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(TITLES[position]);
    }

    public View getTabView(int position) {
        // The view is inflated without a parent, so the tab container applies its own layout
        // parameters.
        TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.edit_tab_item, null);
        view.setText(TITLES[position]);
        // Each tab gets its own id from TAB_IDS; for example, position 3 gets R.id.tab_music.
        view.setId(TAB_IDS[position]);
        return view;
    }
}
