/*
 * Shows a tabbed thread gallery of four list pages in a ViewPager linked to a TabLayout. Each page
 * is built by ThreadGalleryListFragment.getInstance from a string resource that also becomes its
 * tab title. The activity title is set once when the view is created. The pager tells pages when
 * they are hidden during a drag and when they are shown after selection.
 */
package cz.alvidor.fit.lagodali.xstitch.fragments.nav_drawer_fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.adapters.ViewPagerAdapter;
import cz.alvidor.fit.lagodali.xstitch.fragments.TabBaseFragment;
import cz.alvidor.fit.lagodali.xstitch.fragments.thread_gallery_fragments.ThreadGalleryListFragment;
import cz.alvidor.fit.lagodali.xstitch.views.NonSwipableViewPager;

public class ThreadGalleryFragment extends Fragment {

    private ViewPagerAdapter adapter;
    private NonSwipableViewPager viewPager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_thread_gallery, container, false);

        // The title is set once here. Selecting a page does not change it.
        getActivity().setTitle(getResources().getString(R.string.nav_thread_gallery));


        viewPager = (NonSwipableViewPager) rootView.findViewById(R.id.viewpager);
        setupViewPager();

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        // setupWithViewPager reads tab titles from the adapter, so it must run after
        // setupViewPager has set the adapter.
        tabLayout.setupWithViewPager(viewPager);

        return rootView;
    }

    private void setupViewPager() {
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        // The same string goes to getInstance and becomes the tab title, so a new page needs both.
        adapter.addFragment(ThreadGalleryListFragment.getInstance(getResources().getString(R.string.dmc)), getResources().getString(R.string.dmc));
        adapter.addFragment(ThreadGalleryListFragment.getInstance(getResources().getString(R.string.anchor)), getResources().getString(R.string.anchor));
        adapter.addFragment(ThreadGalleryListFragment.getInstance(getResources().getString(R.string.sullivans)), getResources().getString((R.string.sullivans)));
        adapter.addFragment(ThreadGalleryListFragment.getInstance(getResources().getString(R.string.jpcoats)), getResources().getString(R.string.jpcoats));
        // With four pages, any limit of three or more keeps every page created, so switching tabs
        // never rebuilds a list.
        viewPager.setOffscreenPageLimit(99);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Fires repeatedly while dragging. position is the page left of the visible edge.
                // The final call at the settled page has zero offset and hides nothing.
                TabBaseFragment page = (TabBaseFragment) adapter.instantiateItem(viewPager, position);
                if (page != null && positionOffsetPixels != 0) {
                    page.onHide();
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Every page must extend TabBaseFragment, or this cast throws. Only onShow is
                // called here, with no title change.
                TabBaseFragment page = (TabBaseFragment) adapter.instantiateItem(viewPager, position);
                if (page != null) {
                    page.onShow();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setAdapter(adapter);
    }
}
