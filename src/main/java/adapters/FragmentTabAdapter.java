/*
 * ViewPager2 pages are appended through either add method and never removed, and the item count is
 * the size of the fragment list. createFragment returns the stored instance instead of building a
 * new one.
 */
package adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager2 adapter that keeps fragments with their title and subtitle lists index-aligned.
 */
public class FragmentTabAdapter extends FragmentStateAdapter {
    /**
     * These are raw lists, so getFragment, getTitle and getSubtitle cast on each read.
     */
    private final List fragments, titles, subtitles;

    public FragmentTabAdapter(FragmentActivity activity) {
        super(activity);

        fragments = new ArrayList();
        titles = new ArrayList();
        subtitles = new ArrayList();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return getFragment(position);
    }

    public Fragment getFragment(int position) {
        return (Fragment) fragments.get(position);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        // This method stores a null title and puts the given text in subtitles, so getTitle
        // returns null for pages added this way.
        titles.add(null);
        subtitles.add(title);
    }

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

    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getItemCount() {
        return getCount();
    }
}
