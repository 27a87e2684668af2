/*
 * Shows the quantized result of new-pattern creation in a PatternView and lets the user edit it.
 * The view reads its image, size and thread list from the NewPatternController singleton and calls
 * back here for the active tool and for edits. Single-cross and whole-colour changes open a
 * chooser dialog. After a choice, the code rewrites pixels in the controller's bitmap, adjusts
 * stitch counts in its thread list, redraws, and notifies the parent NewPatternBuilder. Showing
 * the tab asks the parent to run colour quantization. Cancelling covers the preview with an
 * overlay until replaceImage is called with a fresh result.
 */
package cz.alvidor.fit.lagodali.xstitch.fragments.new_pattern_fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.analytics.FirebaseTracker;
import cz.alvidor.fit.lagodali.xstitch.analytics.ToolEvent;
import cz.alvidor.fit.lagodali.xstitch.controllers.NewPatternController;
import cz.alvidor.fit.lagodali.xstitch.controllers.Tools;
import cz.alvidor.fit.lagodali.xstitch.fragments.TabBaseFragment;
import cz.alvidor.fit.lagodali.xstitch.fragments.dialogs.ChangeCrossDialogFragment;
import cz.alvidor.fit.lagodali.xstitch.fragments.dialogs.ChangeCrossesDialogFragment;
import cz.alvidor.fit.lagodali.xstitch.interfaces.NewPatternBuilder;
import cz.alvidor.fit.lagodali.xstitch.interfaces.OnChooseListener;
import cz.alvidor.fit.lagodali.xstitch.interfaces.PatternController;
import cz.alvidor.fit.lagodali.xstitch.model.EmThread;
import cz.alvidor.fit.lagodali.xstitch.views.PatternView;

import java.util.List;

/**
 * NewPatternResultFragment, extends TabBaseFragment, implements PatternController.
 * Result of "New pattern" scene, contains {@link PatternView} of new pattern.
 *
 * @see TabBaseFragment
 * @see PatternController
 * @see PatternView
 */
public class NewPatternResultFragment extends TabBaseFragment implements PatternController, PatternView.ToolsController {

    private PatternView patternView;
    private NewPatternBuilder patternBuilder;
    /**
     * Overlay shown while the preview is out of date; it swallows touches so the stale pattern
     * cannot be edited.
     */
    private View invalidPreview;

    /**
     * Colour last chosen in the single-cross dialog, passed back as its preset the next time; it
     * is 0 until a choice is made.
     */
    private int lastSelectedColor = 0;

    /**
     * Wires the floating menu: each button sets currentTool, shows that tool's icon on the menu
     * and closes the menu. The cross button is hidden in this scene.
     */
    private void initFabs(View view) {
        fab_menu = view.findViewById(R.id.fab_menu);
        fab_menu.setIconAnimated(false);
        view.findViewById(R.id.fab_cross_button).setVisibility(View.GONE);

        fab_eyedropper = view.findViewById(R.id.fab_eyedropper);
        fab_change_cross = view.findViewById(R.id.fab_change_cross);
        fab_change_crosses = view.findViewById(R.id.fab_change_crosses);


        // The initial icon matches the default CHANGE_CROSS tool.
        fab_menu.getMenuIconView().setImageResource(R.drawable.ic_change_cross);

        fab_eyedropper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTool = Tools.EYEDROPPER;
                fab_menu.getMenuIconView().setImageResource(R.drawable.ic_eyedropper);
                fab_menu.close(true);
            }
        });

        fab_change_cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentTool = Tools.CHANGE_CROSS;
                fab_menu.getMenuIconView().setImageResource(R.drawable.ic_change_cross);
                fab_menu.close(true);
            }
        });

        fab_change_crosses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentTool = Tools.CHANGE_CROSSES;
                fab_menu.getMenuIconView().setImageResource(R.drawable.ic_change_crosses);
                fab_menu.close(true);
            }
        });
    }

    private FloatingActionMenu fab_menu;
    private FloatingActionButton fab_eyedropper, fab_change_cross, fab_change_crosses;

    /**
     * Returned by getCurrentTool; it starts as CHANGE_CROSS to match the initial menu icon.
     */
    private int currentTool = Tools.CHANGE_CROSS;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent must implement NewPatternBuilder; the reference is cleared again in onDetach.
        patternBuilder = (NewPatternBuilder) getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        patternBuilder = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_pattern_result,
                container, false);

        setTitle(getString(R.string.result_pattern));

        initFabs(view);

        invalidPreview = view.findViewById(R.id.notValidPreview);
        // Returning true consumes every touch on the overlay, so none reaches the pattern view
        // beneath.
        invalidPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        view.findViewById(R.id.refreshPreview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refresh re-runs onShow, which asks the parent to quantize again.
                NewPatternResultFragment.this.onShow();
            }
        });
        // This fragment serves as both callbacks. The view is sized from the controller's pattern
        // dimensions at creation time.
        patternView = new PatternView(getActivity(), (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout),
                this, this,
                NewPatternController.getInstance().getPatternWidth(),
                NewPatternController.getInstance().getPatternHeight());
        LinearLayout rootCanvasLayout = view.findViewById(R.id.rootCanvasLayout);
        rootCanvasLayout.addView(patternView);
        return view;
    }

    /**
     * Called with a new result: hides the overlay and has the view reload the image.
     */
    public void replaceImage() {
        invalidPreview.setVisibility(View.GONE);
        patternView.replaceImage();
    }

    @Override
    public void onShow() {
        super.onShow();
        // Quantization runs again through the parent each time the tab is shown.
        patternBuilder.colorQuantization();
    }

    @Override
    public void onCancel() {
        super.onCancel();
        invalidPreview.setVisibility(View.VISIBLE);
    }

    @Override
    public EmThread getThreadByColor(int color) {
        List<EmThread> threads = NewPatternController.getInstance().getPatternThreads();
        for (EmThread thread : threads)
            if (thread.getColor() == color)
                return thread;
        return null;
    }

    @Override
    public void logTool(int tool) {
        // Logs the tool with the current pattern size; the last argument is 0.
        FirebaseTracker.log(new ToolEvent(ToolEvent.Origin.NEW_PATTERN, ToolEvent.Tool.from(tool), getPatternWidth(), getPatternHeight(), 0));
    }

    @Override
    public void changeCross(final int x, final int y) {
        // A static flag on the dialog class keeps a second dialog from opening while one is
        // showing.
        if (ChangeCrossDialogFragment.visible == true)
            return;
        NewPatternController npc = NewPatternController.getInstance();
        // The thread now under the tapped cell, found by the colour of the bitmap pixel.
        final EmThread currentThread = getThreadByColor(npc.getImage().getPixel(x, y));
        ChangeCrossDialogFragment dialogFragment =
                ChangeCrossDialogFragment.getInstance(lastSelectedColor, currentThread);
        dialogFragment.setPatternController(NewPatternResultFragment.this);
        dialogFragment.show(getFragmentManager(), "change_cross");
        dialogFragment.setOnChooseListener(new OnChooseListener() {
            @Override
            public void choose(EmThread selectedThread) {
                NewPatternController npc = NewPatternController.getInstance();
                lastSelectedColor = selectedThread.getColor();

                // Clones go into the list in place of the originals instead of the originals being
                // edited. For example, a chosen thread at 10 stitches becomes 11, and the replaced
                // one at 5 becomes 4.
                EmThread selectedThreadCopy = selectedThread.clone();
                selectedThreadCopy.setNumOfStitchesInPattern(selectedThreadCopy.getNumOfStitchesInPattern() + 1);
                npc.replaceThreadInPatternThreads(selectedThread, selectedThreadCopy);

                EmThread currentThreadCopy = currentThread.clone();
                currentThreadCopy.setNumOfStitchesInPattern(currentThreadCopy.getNumOfStitchesInPattern() - 1);
                npc.replaceThreadInPatternThreads(currentThread, currentThreadCopy);
                // The pixel is changed after the counts; the redraw and then the parent
                // notification follow, so both see the updated state.
                NewPatternController.getInstance().getImage().setPixel(x, y, selectedThread.getColor());
                patternView.refreshImage();
                patternBuilder.patternThreadsChanged();
            }
        });
    }

    @Override
    public void toggleCompleteStitch(int x, int y) {
    }

    @Override
    public void changeCrosses(final int color) {
        if (ChangeCrossesDialogFragment.visible)
            return;
        // Opens with the thread of the picked colour; every cell of that colour will be
        // recoloured.
        ChangeCrossesDialogFragment dialogFragment = ChangeCrossesDialogFragment.getInstance(getThreadByColor(color));
        dialogFragment.setPatternController(NewPatternResultFragment.this);
        dialogFragment.show(getFragmentManager(), "change_crosses");
        dialogFragment.setOnChooseListener(new OnChooseListener() {
            @Override
            public void choose(EmThread selectedThread) {
                NewPatternController npc = NewPatternController.getInstance();
                Bitmap image = NewPatternController.getInstance().getImage();
                // Pixels are copied into a row-major array at index y * width + x; for example,
                // with width 50, cell (3, 2) is at 103.
                int[] bmpPixels = new int[image.getHeight() * image.getWidth()];
                image.getPixels(bmpPixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        if (bmpPixels[y * image.getWidth() + x] == color)
                            bmpPixels[y * image.getWidth() + x] = selectedThread.getColor();
                    }
                }

                // The whole array is written back in one bulk call rather than per-pixel setPixel
                // calls.
                image.setPixels(bmpPixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

                // The selected thread is given the old thread's full stitch count, since every one
                // of those cells now uses its colour, and then replaces the old thread in the
                // list.
                EmThread thread = getThreadByColor(color);
                selectedThread.setNumOfStitchesInPattern(thread.getNumOfStitchesInPattern());
                npc.replaceThreadInPatternThreads(thread, selectedThread);
                patternView.refreshImage();
                patternBuilder.patternThreadsChanged();
            }
        });
    }

    @Override
    public Bitmap getPatternImage() {
        return NewPatternController.getInstance().getImage();
    }

    @Override
    public int getPatternWidth() {
        return NewPatternController.getInstance().getPatternWidth();
    }

    @Override
    public int getPatternHeight() {
        return NewPatternController.getInstance().getPatternHeight();
    }

    @Override
    public byte[] getCompleteStitches() {
        // A fresh zero-filled array of width * height entries, so no stitch counts as complete in
        // a pattern still being created.
        return new byte[getPatternHeight() * getPatternWidth()];
    }

    @Override
    public List<EmThread> getPatternThreads() {
        return NewPatternController.getInstance().getPatternThreads();
    }

    @Override
    public int getCurrentTool() {
        return currentTool;
    }
}
