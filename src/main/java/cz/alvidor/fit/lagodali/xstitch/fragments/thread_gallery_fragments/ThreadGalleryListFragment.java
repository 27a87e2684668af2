package cz.alvidor.fit.lagodali.xstitch.fragments.thread_gallery_fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.adapters.MiniThreadsAdapter;
import cz.alvidor.fit.lagodali.xstitch.database.ContentWrapper;
import cz.alvidor.fit.lagodali.xstitch.fragments.TabBaseFragment;

/**
 * One tab of the thread gallery, listing every thread of one yarn.
 */
public class ThreadGalleryListFragment extends TabBaseFragment {

    private static final String KEY_YARN = "yarn";

    /**
     * Creates an instance of the fragment and stores the yarn as an argument.
     *
     * @param yarn the name of the yarn whose threads are listed
     * @return the newly created instance of the fragment
     */
    public static ThreadGalleryListFragment getInstance(String yarn) {
        ThreadGalleryListFragment fragment = new ThreadGalleryListFragment();
        Bundle args = new Bundle();
        args.putString(KEY_YARN, yarn);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_thread_gallery_list, container, false);

        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(new MiniThreadsAdapter(getContext(),
                ContentWrapper.getInstance().getAllThreads(getArguments().getString(KEY_YARN))));

        return view;
    }
}
