package adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.v_2;

import pager.FragmentPagerBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter that keeps fragments with their title and subtitle lists index-aligned.
 */
public class FragmentTabAdapter extends FragmentPagerBase {
    private final List fragments, titles, subtitles;

    public FragmentTabAdapter(v_2 fm) {
        super(fm);

        fragments = new ArrayList();
        titles = new ArrayList();
        subtitles = new ArrayList();
    }

    @Override
    public Fragment getItem(int position) {
        return (Fragment) fragments.get(position);
    }

    /**
     * The title slot stays null, and the given text is stored as the subtitle.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(null);
        subtitles.add(title);
    }

    /**
     * All three lists grow together, so one position indexes the same tab in each.
     */
    public void addFragmentWithTitle(Fragment fragment, String title, String subtitle) {
        fragments.add(fragment);
        titles.add(title);
        subtitles.add(subtitle);
    }

    public String getTitle(int position) {
        return (String) titles.get(position);
    }

    public String getSubtitle(int position) {
        return (String) subtitles.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
