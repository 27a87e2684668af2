/*
 * Hosts a five-page pattern-creation wizard in a ViewPager linked to a TabLayout, whose tab taps
 * are blocked while a page reports through onPageSwipeStateChanged that it is not on a swipe
 * border. Heavy color work runs in AsyncTasks on the thread pool. Each task shows a progress
 * dialog in onPreExecute and ends in endUpdate, which confirms the result on the shared
 * NewPatternController singleton and refreshes the threads and result pages. Saving goes through
 * AddPatternDialogFragment: when it is dismissed with a non-empty pattern name, the pattern is
 * stored in ContentWrapper and the host activity is asked to start embroidery.
 */
package cz.alvidor.fit.lagodali.xstitch.fragments.nav_drawer_fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.adapters.ViewPagerAdapter;
import cz.alvidor.fit.lagodali.xstitch.controllers.NewPatternController;
import cz.alvidor.fit.lagodali.xstitch.database.ContentWrapper;
import cz.alvidor.fit.lagodali.xstitch.fragments.TabBaseFragment;
import cz.alvidor.fit.lagodali.xstitch.fragments.dialogs.AddPatternDialogFragment;
import cz.alvidor.fit.lagodali.xstitch.fragments.new_pattern_fragments.NewPatternColorsFragment;
import cz.alvidor.fit.lagodali.xstitch.fragments.new_pattern_fragments.NewPatternImageFragment;
import cz.alvidor.fit.lagodali.xstitch.fragments.new_pattern_fragments.NewPatternResultFragment;
import cz.alvidor.fit.lagodali.xstitch.fragments.new_pattern_fragments.NewPatternSizeFragment;
import cz.alvidor.fit.lagodali.xstitch.fragments.new_pattern_fragments.NewPatternThreadsFragment;
import cz.alvidor.fit.lagodali.xstitch.interfaces.FragmentChanger;
import cz.alvidor.fit.lagodali.xstitch.interfaces.NewPatternBuilder;
import cz.alvidor.fit.lagodali.xstitch.model.EmPattern;
import cz.alvidor.fit.lagodali.xstitch.views.NonSwipableViewPager;

public class NewPatternFragment extends Fragment implements TabBaseFragment.OnPageSwipeListener, NewPatternBuilder {

    /**
     * Holds the five pages in the order setupViewPager adds them. The fixed indices 3 and 4 in
     * patternThreadsChanged and patternImageChanged depend on that order.
     */
    private ViewPagerAdapter adapter;
    private NonSwipableViewPager viewPager;
    /**
     * The host activity, cast in onAttach and set to null in onDetach, so savePattern can only
     * reach it while the fragment is attached.
     */
    private FragmentChanger fragmentChanger;
    /**
     * Written by pages through onPageSwipeStateChanged and read by the tab touch listeners. While
     * it is false, tab taps do nothing.
     */
    private boolean pagingEnabled = true;
    /**
     * Both dialogs show the same message. Quantization runs use the one with a Cancel button, and
     * assignment-only runs use the other.
     */
    private ProgressDialog cancelableProgressDialog;
    private ProgressDialog uncancelableProgressDialog;
    /**
     * Task references are kept so the Cancel button and onDestroyView can stop a running task.
     * endUpdate resets both to null.
     */
    private ColorQuantizationTask colorQuantizationTask;
    private ColorAssignmentTask colorAssignmentTask;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement FragmentChanger, or this cast throws
        // ClassCastException.
        fragmentChanger = (FragmentChanger) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentChanger = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_pattern, container, false);

        setHasOptionsMenu(true);
        getActivity().setTitle(getResources().getString(R.string.choose_image));

        viewPager = (NonSwipableViewPager) rootView.findViewById(R.id.viewpager);
        setupViewPager();

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Holds one icon per page, in the order setupViewPager adds the pages. The loop below
        // indexes this array by tab position, so a sixth tab without a sixth icon would throw.
        int[] icons = new int[]{
                R.drawable.ic_image,
                R.drawable.ic_adjust_size,
                R.drawable.ic_adjust_colors,
                R.drawable.ic_pattern_threads,
                R.drawable.ic_result_pattern
        };


        for (int i = 0; i < tabLayout.getTabCount(); ++i) {
            tabLayout.getTabAt(i).setIcon(icons[i]);
        }

        // Block tab clicks while paging is disabled
        LinearLayout tabStrip = ((LinearLayout) tabLayout.getChildAt(0));
        for (int i = 0; i < tabStrip.getChildCount(); ++i) {
            tabStrip.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true consumes the touch, so the tab never gets the tap that would
                    // switch pages.
                    return !pagingEnabled;
                }
            });
        }

        uncancelableProgressDialog = new ProgressDialog(getActivity());
        uncancelableProgressDialog.setMessage(getResources().getString(R.string.creatingPattern));
        uncancelableProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back presses and outside taps cannot close either dialog. Only setProgressBarVisible or
        // the Cancel button hides them.
        uncancelableProgressDialog.setCancelable(false);

        cancelableProgressDialog = new ProgressDialog(getActivity());
        cancelableProgressDialog.setMessage(getResources().getString(R.string.creatingPattern));
        cancelableProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        cancelableProgressDialog.setCancelable(false);
        // Pressing the negative button also dismisses the dialog. The handler then stops whichever
        // task is running and calls onCancel on every page.
        cancelableProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (colorQuantizationTask != null) {
                    // cancel(true) may interrupt the worker thread. The task then ends in
                    // onCancelled, which calls endUpdate with success false.
                    colorQuantizationTask.cancel(true);
                }

                if (colorAssignmentTask != null) {
                    colorAssignmentTask.cancel(true);
                }

                for (int i = 0; i < adapter.getCount(); ++i) {
                    TabBaseFragment page = (TabBaseFragment) adapter.instantiateItem(viewPager, i);
                    if (page != null) {
                        page.onCancel();
                    }
                }
            }
        });

        // The fragment starts with both dialogs hidden. They appear only when a task's
        // onPreExecute runs.
        setProgressBarVisible(false, false);
        return rootView;
    }

    private void setupViewPager() {
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(new NewPatternImageFragment(), null);
        adapter.addFragment(new NewPatternSizeFragment(), null);
        adapter.addFragment(new NewPatternColorsFragment(), null);
        adapter.addFragment(new NewPatternThreadsFragment(), null);
        adapter.addFragment(new NewPatternResultFragment(), null);

        // With five pages, a limit of four keeps every other page created whichever page is shown.
        viewPager.setOffscreenPageLimit(4);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Called repeatedly while dragging. position is the page left of the visible edge,
                // not necessarily the target. The final call at the settled page has zero offset
                // and hides nothing.
                TabBaseFragment page = (TabBaseFragment) adapter.instantiateItem(viewPager, position);
                if (page != null && positionOffsetPixels != 0) {
                    page.onHide();
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Every page must extend TabBaseFragment, or this cast throws. The selected page
                // supplies the activity title and is then told it is shown.
                TabBaseFragment page = (TabBaseFragment) adapter.instantiateItem(viewPager, position);
                if (page != null) {
                    getActivity().setTitle(page.getTitle());
                    page.onShow();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Once scrolling settles, any open soft keyboard is closed against the pager's
                // window.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
                }
            }
        });
        viewPager.setAdapter(adapter);
    }

    /**
     * Showing picks one dialog by the cancelable flag, while hiding hides both, so callers need
     * not remember which one was shown. The null checks cover calls made before onCreateView has
     * built the dialogs.
     */
    public void setProgressBarVisible(boolean visible, boolean cancelable) {
        if (visible) {
            if (cancelable) {
                if (cancelableProgressDialog != null) {
                    cancelableProgressDialog.show();
                }
            } else {
                if (uncancelableProgressDialog != null) {
                    uncancelableProgressDialog.show();
                }
            }
        } else {
            if (cancelableProgressDialog != null) {
                cancelableProgressDialog.hide();
            }

            if (uncancelableProgressDialog != null) {
                uncancelableProgressDialog.hide();
            }
        }
    }

    /**
     * Tasks still running would end on views and a fragment manager that are gone, so they are
     * cancelled, and both dialogs are dismissed with the view that made them.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (colorQuantizationTask != null) {
            colorQuantizationTask.cancel(true);
        }
        if (colorAssignmentTask != null) {
            colorAssignmentTask.cancel(true);
        }
        cancelableProgressDialog.dismiss();
        uncancelableProgressDialog.dismiss();
    }

    @Override
    public void onPageSwipeStateChanged(boolean isOnBorder) {
        // A false value blocks tab taps until a later call passes true.
        pagingEnabled = isOnBorder;
    }

    @Override
    public void colorAssignment() {
        // Runs assignment alone under the dialog without a Cancel button. THREAD_POOL_EXECUTOR
        // lets it run alongside other AsyncTasks instead of queueing on the serial default
        // executor.
        colorAssignmentTask = new ColorAssignmentTask();
        colorAssignmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void colorQuantization() {
        // Does nothing when quantization is disabled. Passing false means a successful run
        // refreshes the pages without opening the save dialog.
        if (NewPatternController.getInstance().isQuantizationEnable()) {
            colorQuantizationTask = new ColorQuantizationTask(false);
            colorQuantizationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void patternThreadsChanged() {
        // Index 3 is the threads page as added in setupViewPager. This cast fails if the page
        // order changes.
        NewPatternThreadsFragment threadsFragment = (NewPatternThreadsFragment) adapter.getItem(3);
        if (threadsFragment != null) {
            threadsFragment.notifyDataSetChanged();
        }
    }

    @Override
    public void patternImageChanged() {
        NewPatternResultFragment resultFragment = (NewPatternResultFragment) adapter.getItem(4);
        if (resultFragment != null) {
            resultFragment.replaceImage();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added by the activity or other fragments, leaving only this
        // screen's menu.
        menu.clear();
        inflater.inflate(R.menu.menu_new_pattern, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_create_pattern) {
            // With quantization enabled, the save dialog waits for the task.
            // ColorQuantizationTask(true) reaches endUpdate(true, true), which opens the dialog.
            // Otherwise the dialog opens at once.
            if (NewPatternController.getInstance().isQuantizationEnable()) {
                colorQuantizationTask = new ColorQuantizationTask(true);
                colorQuantizationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                createPatternDialog();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void createPatternDialog() {
        // The static visible flag stops a second tap from stacking another dialog over one already
        // shown.
        if (AddPatternDialogFragment.visible) {
            return;
        }

        AddPatternDialogFragment dialog = AddPatternDialogFragment.getInstance();
        dialog.show(getFragmentManager(), "add_pattern");
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // An empty name after dismissal means nothing is stored and embroidery is not
                // started.
                if (!NewPatternController.getInstance().getPatternName().isEmpty()) {
                    savePattern(NewPatternController.getInstance().getPattern());
                }
            }
        });
    }

    /**
     * Quantizes and then assigns colors off the main thread under the dialog with a Cancel button.
     * createPattern is passed to endUpdate, which uses it to decide whether the save dialog
     * follows.
     */
    class ColorQuantizationTask extends AsyncTask<Void, Void, Void> {

        private boolean createPattern;

        public ColorQuantizationTask(boolean createPattern) {
            this.createPattern = createPattern;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startUpdate(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            NewPatternController controller = NewPatternController.getInstance();
            // Both steps run on the worker thread, so no view is touched here.
            controller.quantization();
            controller.assignment();
            return null;
        }

        @Override
        protected void onCancelled() {
            // A cancelled run still clears the task fields through endUpdate but skips
            // confirmation and the page refresh.
            endUpdate(false, createPattern);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            endUpdate(true, createPattern);
        }
    }

    /**
     * Recomputes only the assignment under the dialog without a Cancel button, and it never opens
     * the save dialog.
     */
    class ColorAssignmentTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startUpdate(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            NewPatternController.getInstance().assignment();
            return null;
        }

        @Override
        protected void onCancelled() {
            endUpdate(false, false);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            endUpdate(true, false);
        }


    }

    protected void startUpdate(boolean cancelable) {
        setProgressBarVisible(true, cancelable);
    }

    /**
     * Both fields are cleared whichever task finished, because only the end of a run, by success
     * or by cancel, reaches here.
     */
    protected void endUpdate(boolean success, boolean createPattern) {
        colorQuantizationTask = null;
        colorAssignmentTask = null;

        if (success) {
            Log.i("OK", "true");
            setProgressBarVisible(false, false);

            // Confirmation runs before the threads and result pages are refreshed. The save dialog
            // then opens only for a run started from the create menu item.
            NewPatternController.getInstance().confirmQuantization();
            patternThreadsChanged();
            patternImageChanged();
            if (createPattern) {
                createPatternDialog();
            }
        }
    }

    private void savePattern(EmPattern pattern) {
        ContentWrapper.getInstance().addPattern(pattern);
        // The host receives the name of the stored pattern to open it for embroidery.
        fragmentChanger.startEmbroidery(pattern.getName());
    }
}
