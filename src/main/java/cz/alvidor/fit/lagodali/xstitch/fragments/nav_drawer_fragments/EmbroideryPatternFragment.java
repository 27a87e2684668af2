/*
 * Shows and edits the last opened embroidery pattern. Two cursor loaders fetch the pattern row and
 * its thread list, and whichever finishes second builds a PatternView sized to the pattern. The
 * view calls back through the controller and tools interfaces. Taps toggle a stitch, or open
 * dialogs that change one cross or every cross of a colour. Each change is wrapped in an Action on
 * a bounded undo/redo list, which applies it and saves it through ContentWrapper. The options menu
 * runs undo, redo, PDF export through settings and progress dialogs, and PNG export through a
 * confirmation dialog whose ok and cancel come back here.
 */
package cz.alvidor.fit.lagodali.xstitch.fragments.nav_drawer_fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.activities.GridSettingsActivity;
import cz.alvidor.fit.lagodali.xstitch.activities.PatternInfoActivity;
import cz.alvidor.fit.lagodali.xstitch.activities.ShowPatternActivity;
import cz.alvidor.fit.lagodali.xstitch.analytics.FirebaseTracker;
import cz.alvidor.fit.lagodali.xstitch.analytics.PDFEvent;
import cz.alvidor.fit.lagodali.xstitch.analytics.ToolEvent;
import cz.alvidor.fit.lagodali.xstitch.controllers.Tools;
import cz.alvidor.fit.lagodali.xstitch.database.ContentWrapper;
import cz.alvidor.fit.lagodali.xstitch.database.XStitchContentProvider;
import cz.alvidor.fit.lagodali.xstitch.fragments.dialogs.ChangeCrossDialogFragment;
import cz.alvidor.fit.lagodali.xstitch.fragments.dialogs.ChangeCrossesDialogFragment;
import cz.alvidor.fit.lagodali.xstitch.fragments.dialogs.ExportPatternDialogFragment;
import cz.alvidor.fit.lagodali.xstitch.interfaces.OnChooseListener;
import cz.alvidor.fit.lagodali.xstitch.interfaces.OnConfirmationListener;
import cz.alvidor.fit.lagodali.xstitch.interfaces.PatternController;
import cz.alvidor.fit.lagodali.xstitch.model.EmPattern;
import cz.alvidor.fit.lagodali.xstitch.model.EmThread;
import cz.alvidor.fit.lagodali.xstitch.pdf.PDFGenerator;
import cz.alvidor.fit.lagodali.xstitch.pdf.PDFPrintDocumentAdapter;
import cz.alvidor.fit.lagodali.xstitch.pdf.PNGPrinter;
import cz.alvidor.fit.lagodali.xstitch.pdf.PatternCanvasConfiguration;
import cz.alvidor.fit.lagodali.xstitch.undoredo.Action;
import cz.alvidor.fit.lagodali.xstitch.undoredo.ChangeCrossAction;
import cz.alvidor.fit.lagodali.xstitch.undoredo.ChangeCrossesAction;
import cz.alvidor.fit.lagodali.xstitch.undoredo.ToggleCompleteStitchAction;
import cz.alvidor.fit.lagodali.xstitch.utils.LastOpenedPatternPreferences;
import cz.alvidor.fit.lagodali.xstitch.views.PatternView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for embroidery mode
 */

public class EmbroideryPatternFragment extends Fragment
        implements PatternController, PatternView.ToolsController,
        OnConfirmationListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Stays null until both loaders have delivered; onLoadFinished uses that null to build the
     * view only once.
     */
    private PatternView patternView;
    /**
     * Replaced by the object each Action's undo or redo returns, so other methods must always read
     * this field rather than keep an earlier reference.
     */
    private EmPattern currentPattern = null;
    /**
     * Holds the loaded threads until the pattern row arrives; loadCurrentPattern then attaches
     * them to the pattern.
     */
    private List<EmThread> patternThreads = null;
    /**
     * Colour chosen last in the single-cross dialog, passed back to it as the preset; transparent
     * until a first choice is made.
     */
    private int lastSelectedColor = Color.TRANSPARENT;
    private String currentPatternName;
    /**
     * Entries before undoRedoIndex are applied, entries from it onward can be redone; for example,
     * size 4 and index 2 means two undos and two redos are possible.
     */
    private List<Action> undoRedoStack = new ArrayList<>();
    /**
     * Counts applied actions, kept within 0 to undoRedoStack.size().
     */
    private int undoRedoIndex = 0;
    /**
     * Pushing the 101st action drops the oldest, so at most 100 steps can be undone.
     */
    private static final int UNDO_REDO_STACK_MAX_SIZE = 100;
    private FloatingActionMenu fab_menu;
    private FloatingActionButton fab_cross_button;
    private FloatingActionButton fab_eyedropper;
    private FloatingActionButton fab_change_cross;
    private FloatingActionButton fab_change_crosses;
    /**
     * Read by the PatternView through getCurrentTool on each interaction; the tool buttons are the
     * only writers.
     */
    private int currentTool = Tools.CROSS_BUTTON;
    private LinearLayout rootCanvasLayout;

    private CoordinatorLayout coordinatorLayout;
    /**
     * Created only when PNG export is chosen from the menu; ok and cancel use it, so they rely on
     * that menu item having run first.
     */
    private PNGPrinter pngPrinter;

    /**
     * Request code that onRequestPermissionsResult matches to resume the PDF export.
     */
    private static final int STORAGE_PERMISSIONS_REQUEST = 1;

    /**
     * Loader ids that onCreateLoader and onLoadFinished switch on to tell the two cursors apart.
     */
    private static final int PATTERN_MAIN_LOADER = 1;
    private static final int PATTERN_THREADS_LOADER = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The export dialog takes its listener through a static setter, so the fragment registers
        // itself again on every resume.
        ExportPatternDialogFragment.setOnConfirmationListener(this);

        if (patternView != null) {
            // Re-reads grid settings when returning, for example from the grid settings screen
            // started by the menu; before the loaders finish the view is still null.
            patternView.checkGridSettings();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_embroidery_pattern, container, false);
        // Runs before the early return, so the tool buttons are wired even when no pattern is
        // open.
        initFabs(v);

        // Without a last opened pattern the bare layout is returned. No loaders start, the undo
        // list stays empty and the layouts stay unset.
        currentPatternName = LastOpenedPatternPreferences.getInstance().getLastOpenedPatternName();
        if (currentPatternName == null) {
            return v;
        }

        // Both loaders use currentPatternName as their selection argument, so the name must be
        // read before they start.
        getLoaderManager().initLoader(PATTERN_MAIN_LOADER, null, this);
        getLoaderManager().initLoader(PATTERN_THREADS_LOADER, null, this);

        undoRedoStack = new ArrayList<>();

        coordinatorLayout = v.findViewById(R.id.coordinatorLayout);
        rootCanvasLayout = v.findViewById(R.id.rootCanvasLayout);

        return v;
    }

    /**
     * Each of the four buttons does the same three steps: set currentTool, show that tool's icon
     * on the closed menu, and close the menu with animation.
     */
    private void initFabs(View v) {
        fab_menu = v.findViewById(R.id.fab_menu);
        // Keeps the menu icon still when the menu opens, since the icon itself is swapped to show
        // the chosen tool.
        fab_menu.setIconAnimated(false);
        fab_cross_button = v.findViewById(R.id.fab_cross_button);
        fab_eyedropper = v.findViewById(R.id.fab_eyedropper);
        fab_change_cross = v.findViewById(R.id.fab_change_cross);
        fab_change_crosses = v.findViewById(R.id.fab_change_crosses);

        fab_cross_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTool = Tools.CROSS_BUTTON;
                fab_menu.getMenuIconView().setImageResource(R.drawable.ic_cross_button);
                fab_menu.close(true);
            }
        });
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
            public void onClick(View v) {
                currentTool = Tools.CHANGE_CROSS;
                fab_menu.getMenuIconView().setImageResource(R.drawable.ic_change_cross);
                fab_menu.close(true);
            }
        });
        fab_change_crosses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTool = Tools.CHANGE_CROSSES;
                fab_menu.getMenuIconView().setImageResource(R.drawable.ic_change_crosses);
                fab_menu.close(true);
            }
        });
    }

    /**
     * Requires both currentPattern and patternThreads to be set and the layouts from onCreateView
     * to exist. The fragment is passed twice, as the view's PatternController and as its
     * ToolsController.
     */
    private void loadCurrentPattern() {
        currentPattern.setThreads(patternThreads);
        patternView = new PatternView(getActivity(), coordinatorLayout, this,
                this, currentPattern.getWidth(),
                currentPattern.getHeight());
        // The loaders finish after onResume, so the new view reads the stored grid settings here.
        patternView.checkGridSettings();
        rootCanvasLayout.addView(patternView);
        // Uses the name stored in the loaded pattern, not the preference value.
        getActivity().setTitle(currentPattern.getName());
    }

    /**
     * Undo and redo always return true, even when there is nothing to do. Every other item falls
     * through to the superclass call at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.action_undo) {
            Log.i("undoredo", "undo");
            // Index 0 means no applied action is left to undo.
            if (undoRedoIndex == 0) {
                return true;
            }
            Log.i("undoredo", "undoRedoIndex = " + undoRedoIndex);

            // The last applied action sits just below the index; with index 3, element 2 is undone
            // and the index becomes 2.
            Action current = undoRedoStack.get(undoRedoIndex - 1);

            currentPattern = current.undo(currentPattern);
            undoRedoIndex--;
            // Makes the menu run onPrepareOptionsMenu again, so undo and redo are enabled or
            // disabled for the new index.
            getActivity().invalidateOptionsMenu();
            updateAfterAction(current);
            return true;
        }
        if (itemId == R.id.action_redo) {
            Log.i("undoredo", "redo");
            // Index equal to the list size means nothing has been undone, so there is nothing to
            // redo.
            if (undoRedoIndex >= undoRedoStack.size()) {
                return true;
            }
            // Redo replays the first undone entry; with index 2 and size 4, element 2 is reapplied
            // and the index becomes 3.
            Action current = undoRedoStack.get(undoRedoIndex);

            currentPattern = current.redo(currentPattern);
            undoRedoIndex++;
            getActivity().invalidateOptionsMenu();
            updateAfterAction(current);
            return true;
        }
        if (itemId == R.id.action_export_to_pdf) {
            // Below API 19 this item does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From API 30 (R) the write permission is no longer granted; the PDF goes to the
                // app's own folder, which needs none.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                        || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    grantedExportToPDF();
                } else {
                    // Only for API levels from 19 up to 29, where writing to shared storage still
                    // needs the runtime permission.
                    if (ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The answer arrives in onRequestPermissionsResult, which starts the
                            // export if the permission was granted.
                            requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    STORAGE_PERMISSIONS_REQUEST);
                        }
                    } else {
                        grantedExportToPDF();
                    }
                }
            }
        } else if (itemId == R.id.action_export_to_png) {
            // The dialog's static visible flag keeps a second copy from opening on repeated taps.
            if (!ExportPatternDialogFragment.visible) {
                // A new printer is made for each export; the dialog shows its target folder and
                // page count before the user confirms.
                pngPrinter = new PNGPrinter(getActivity().getApplicationContext(), currentPattern);
                ExportPatternDialogFragment.getInstance(
                        pngPrinter.getFolderPath().getAbsolutePath(),
                        pngPrinter.getTotalPages())
                        .show(getFragmentManager(), "export_images");
                ExportPatternDialogFragment.setOnConfirmationListener(this);
            }
        } else if (itemId == R.id.action_show_pattern) {
            // The other screens are started with the pattern name, not the pattern object.
            ShowPatternActivity.start(getActivity(), currentPattern.getName());
        } else if (itemId == R.id.action_grid_settings) {
            GridSettingsActivity.start(getActivity());
        } else if (itemId == R.id.action_about_pattern) {
            PatternInfoActivity.start(getActivity(), currentPattern.getName());
        }
        // Items not handled above go to the superclass, which returns false for them.
        return super.onOptionsItemSelected(item);
    }

    // export to pdf through the system print service
    private void grantedOldExportToPDF() {
        // Hands the pattern to the system print service through PDFPrintDocumentAdapter, with ISO
        // A4 as the default paper size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            PrintManager printManager = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
            Log.i("EXPORT_TO_PDF", "Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT");
            PrintAttributes.Builder builder = new PrintAttributes.Builder();
            builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
            Log.i("EXPORT_TO_PDF", "Before print");
            printManager.print("Pattern Document", new PDFPrintDocumentAdapter(getActivity().getApplicationContext(), currentPattern), builder.build());
            Log.i("EXPORT_TO_PDF", "After print");
        }
    }

    // export to pdf for devices with SDK >= 19
    private void grantedExportToPDF() {
        // The print and PDF classes used below need API 19.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        // One generator is made per export. The switch and spinner below change its configuration
        // until OK starts it with execute.
        final PDFGenerator generator = new PDFGenerator(getContext(), currentPattern);

        // view with color switch and pagesize spinner
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pdf_settings, null, false);

        final SwitchCompat colorSwitch = view.findViewById(R.id.color_switch);
        AppCompatSpinner pageSizeSpinner = view.findViewById(R.id.size_spinner);

        // Export starts in black and white; the switch only sets COLOR_PATTERN on whatever
        // configuration the generator holds at that moment.
        colorSwitch.setChecked(false);
        colorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PatternCanvasConfiguration configuration = generator.getConfiguration();
                configuration.COLOR_PATTERN = colorSwitch.isChecked();
                generator.setConfiguration(configuration);
            }
        });

        List<String> configurationNames = new ArrayList<>();
        for (PatternCanvasConfiguration c : PatternCanvasConfiguration.configurations) {
            configurationNames.add(c.getName());
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, configurationNames);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pageSizeSpinner.setAdapter(dataAdapter);

        pageSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing page size swaps in another configuration from the shared list, so the
                // switch state is copied onto it to keep the colour choice.
                PatternCanvasConfiguration configuration = PatternCanvasConfiguration.configurations.get(position);
                configuration.COLOR_PATTERN = colorSwitch.isChecked();
                generator.setConfiguration(configuration);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Preselects the first configuration in the list.
        pageSizeSpinner.setSelection(0);

        // dialog for choosing print settings
        new MaterialDialog.Builder(getContext())
            .title(R.string.pdf_settings)
            .positiveText(R.string.ok)
            .customView(view, true)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    // The callback is set further down in this method, but it is still in place
                    // before this click, because the click can only happen after the method has
                    // returned.
                    generator.execute();
                }

            }).show();

        // generation progress dialog
        final MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                .title(R.string.generating_pdf)
                .progress(false, 100)
                .cancelable(false)
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The dialog cannot be dismissed with back or by touching outside it, so
                        // this button is the only way to stop generation; the cancel is logged.
                        generator.cancel(false);
                        FirebaseTracker.log(new PDFEvent(PDFEvent.Action.GENERATE_CANCEL));
                    }
                }).build();

        // Indeterminate dialog shown while the finished PDF is written; it replaces the progress
        // dialog once progress reaches 100.
        final MaterialDialog dialogSaving = new MaterialDialog.Builder(getContext())
                .cancelable(false)
                .title(R.string.saving)
                .content(R.string.saving_to_the_folder)
                .progress(true, 100)
                .negativeText("Cancel")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Cancelling during saving is logged with its own action, separate from
                        // cancelling generation.
                        generator.cancel(false);
                        FirebaseTracker.log(new PDFEvent(PDFEvent.Action.SAVE_CANCEL));
                    }
                })
                .build();

        generator.setCallback(new PDFGenerator.Callback() {
            @Override
            public void onProgressUpdate(int progress) {
                // Values below 100 move the bar; 100 or more switches dialogs. For example, 42
                // sets the bar to 42, and 100 closes the bar and shows the saving dialog.
                if (progress < 100) {
                    dialog.setProgress(progress);
                } else {
                    dialog.dismiss();
                    dialogSaving.show();
                    FirebaseTracker.log(new PDFEvent(PDFEvent.Action.SAVE_START));
                }
            }

            @Override
            public void onPreExecute() {
                // The progress dialog opens when generation starts, not when OK is pressed.
                dialog.show();
                FirebaseTracker.log(new PDFEvent(PDFEvent.Action.GENERATE_START));
            }

            @Override
            public void onPostExecute(final File file) {
                // The saving dialog is closed in every case; a null file ends the export with no
                // share offer.
                dialogSaving.dismiss();
                if (file == null) return;
                FirebaseTracker.log(new PDFEvent(PDFEvent.Action.READY));

                new MaterialDialog.Builder(getContext())
                        .title(R.string.shareDialog_title)
                        .content(R.string.shareDialog_message)
                        .positiveText(R.string.shareDialog_positive_action)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // FileProvider URIs need an authority declared for a provider;
                                // here it is the package name plus ".provider".
                                String fileProviderAuthority = requireContext().getApplicationContext().getPackageName() + ".provider";
                                Uri pdfUri = FileProvider.getUriForFile(requireContext(), fileProviderAuthority, file);
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("application/pdf");
                                // Lets the app chosen from the share sheet read the content URI
                                // without any storage permission.
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, currentPattern.getName());
                                getActivity().startActivity(Intent.createChooser(shareIntent, getString(R.string.share_pdf)));
                                FirebaseTracker.log(new PDFEvent(PDFEvent.Action.SHARE));
                            }
                        })
                .show();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only the storage request is handled here. Export resumes only when exactly one result
        // comes back and it is granted; a denial does nothing.
        switch (requestCode) {
            case STORAGE_PERMISSIONS_REQUEST:
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    grantedExportToPDF();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu resource is chosen by API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            inflater.inflate(R.menu.menu_embroidery_mode_above19, menu);
        } else {
            inflater.inflate(R.menu.menu_embroidery_mode_below19, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Assumes undo is the first item and redo the second in both menu resources. Undo is
        // enabled for any applied action, and redo while undone entries remain.
        menu.getItem(0).setEnabled(undoRedoIndex != 0);
        menu.getItem(1).setEnabled(undoRedoIndex < undoRedoStack.size());
    }

    private void updateAfterAction(Action action) {
        // A stitch toggle repaints one cell and saves only the completion data. Cross changes
        // redraw the whole image and save the threads. Other Action types change neither the view
        // nor the store.
        if (action instanceof ToggleCompleteStitchAction) {
            ToggleCompleteStitchAction a = (ToggleCompleteStitchAction) action;
            patternView.toggleCompleteStitch(a.getColumn(), a.getRow());
            ContentWrapper.getInstance().updatePatternCompleteStitches(currentPattern);
        } else if (action instanceof ChangeCrossAction || action instanceof ChangeCrossesAction) {
            patternView.refreshImage();
            ContentWrapper.getInstance().updatePatternThreads(currentPattern);
        }
    }

    /**
     * Order of steps: drop the redo tail, append, trim to the cap, then apply. For example, with
     * size 5 and index 3, entries 3 and 4 are removed, the new action becomes entry 3, and the
     * index becomes 4.
     */
    private void makeAction(Action a) {
        // if not in last element, clear all elements after this one.
        undoRedoStack.subList(undoRedoIndex, undoRedoStack.size()).clear();
        // if max elements in stack, delete first
        undoRedoStack.add(a);
        // At the cap, with size 100 and index 100, the add makes 101 entries; the oldest is
        // removed and the index goes to 99, then to 100 below, so it still points past the new
        // action.
        if (undoRedoStack.size() > UNDO_REDO_STACK_MAX_SIZE) {
            undoRedoStack.remove(0);
            undoRedoIndex--;
        }
        undoRedoIndex++;

        // Refreshes the undo and redo enabled states for the new index.
        getActivity().invalidateOptionsMenu();
        // A new action is applied for the first time through redo, the same path a later redo
        // uses.
        currentPattern = a.redo(currentPattern);
        updateAfterAction(a);
    }

    @Override
    public void toggleCompleteStitch(int column, int row) {
        // Each toggle becomes an undoable action.
        ToggleCompleteStitchAction action = new ToggleCompleteStitchAction(column, row);
        makeAction(action);

    }

    @Override
    public void changeCross(final int column, final int row) {
        // The static visible flag stops a second dialog from opening while one is showing.
        if (ChangeCrossDialogFragment.visible)
            return;

        // The cross colour is the pixel at that column and row of the pattern image. If no thread
        // has exactly that colour, the lookup returns null and the dialog receives null.
        int color = currentPattern.getImage().getPixel(column, row);
        final EmThread selectedThreadOfCross = getThreadByColor(color);

        ChangeCrossDialogFragment dialog = ChangeCrossDialogFragment
                .getInstance(lastSelectedColor, selectedThreadOfCross);
        dialog.setPatternController(EmbroideryPatternFragment.this);
        dialog.show(getFragmentManager(), "change_cross");
        // The listener is attached right after show; choose runs later, once the user picks a
        // thread.
        dialog.setOnChooseListener(new OnChooseListener() {
            @Override
            public void choose(EmThread threadOfNewCross) {
                // Remembered so the next single-cross dialog opens on this colour.
                lastSelectedColor = threadOfNewCross.getColor();
                ChangeCrossAction action = new ChangeCrossAction(column, row, selectedThreadOfCross, threadOfNewCross);
                makeAction(action);
            }
        });
    }

    @Override
    public void changeCrosses(int color) {
        // Same static visible guard as for the single-cross dialog.
        if (ChangeCrossesDialogFragment.visible)
            return;

        // The colour comes from the view, for example from an eyedropper-style pick, and is
        // matched to a thread by exact equality.
        final EmThread pickedThreadOfCross = getThreadByColor(color);

        ChangeCrossesDialogFragment dialog = ChangeCrossesDialogFragment.getInstance(pickedThreadOfCross);
        dialog.setPatternController(EmbroideryPatternFragment.this);
        dialog.show(getFragmentManager(), "change_crosses");
        dialog.setOnChooseListener(new OnChooseListener() {
            @Override
            public void choose(final EmThread newThread) {
                // repaint each pixel with picked color
                newThread.setNumOfStitchesInPattern(pickedThreadOfCross.getNumOfStitchesInPattern());
                // The new thread takes over the picked thread's stitch count, because every cross
                // of the picked colour moves to it.
                ChangeCrossesAction action = new ChangeCrossesAction(pickedThreadOfCross, newThread);
                makeAction(action);
            }
        });
    }

    @Override
    public EmThread getThreadByColor(int color) {
        // Linear scan returning the first thread whose colour equals the argument, or null when
        // none matches.
        for (EmThread thrd : currentPattern.getThreads()) {
            if (thrd.getColor() == color) {
                return thrd;
            }
        }
        return null;
    }

    @Override
    public Bitmap getPatternImage() {
        return currentPattern.getImage();
    }

    @Override
    public int getPatternWidth() {
        return currentPattern.getWidth();
    }

    @Override
    public int getPatternHeight() {
        return currentPattern.getHeight();
    }

    @Override
    public byte[] getCompleteStitches() {
        // The pattern's own completion array, as the PatternView reads it to draw finished
        // stitches.
        return currentPattern.getCompleteStitches();
    }

    @Override
    public List<EmThread> getPatternThreads() {
        return currentPattern.getThreads();
    }

    @Override
    public void logTool(int tool) {
        // Each tool use is logged with the pattern size and its current count of complete
        // stitches.
        FirebaseTracker.log(new ToolEvent(
                ToolEvent.Origin.EMBROIDERY,
                ToolEvent.Tool.from(tool),
                getPatternWidth(),
                getPatternHeight(),
                currentPattern.getNumberOfCompleteStitches())
        );
    }

    @Override
    public void ok() {
        // Runs when the PNG export dialog is confirmed; the bar runs from 0 to the printer's page
        // count.
        final ProgressDialog p = new ProgressDialog(getActivity());
        p.setMessage(getResources().getString(R.string.exporting));
        p.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        p.setMax(pngPrinter.getTotalPages());
        p.setCancelable(false);
        p.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog cannot be cancelled by back, so this button is the only way
                        // to stop the export.
                        pngPrinter.clear();
                    }
                });
        p.setProgress(0);
        p.show();
        pngPrinter.setCallback(new PNGPrinter.Callback() {
            @Override
            public void updateProgress(int progress) {
                p.setProgress(progress);
                // Progress is compared with the page count; with 6 pages, a report of 6 closes the
                // dialog and shows the success toast.
                if (p.getProgress() == p.getMax()) {
                    p.cancel();
                    Toast.makeText(getActivity(), R.string.exportedSuccessfully, Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
        // Printing starts only after the callback is in place, so no progress update is lost.
        pngPrinter.print();
    }

    @Override
    public void cancel() {
        // Called when the PNG export dialog is dismissed without confirming.
        pngPrinter.clear();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The main loader matches the name against patterns_main._id, and the threads loader
        // against pattern_name. An unknown id yields no loader.
        switch (id) {
            case PATTERN_MAIN_LOADER:
                return new CursorLoader(getContext(), XStitchContentProvider.PATTERNS_FULL_URI, null, "patterns_main._id=?", new String[]{currentPatternName}, null);
            case PATTERN_THREADS_LOADER:
                return new CursorLoader(getContext(), XStitchContentProvider.THREADS_IN_PATTERNS_URI, null, "pattern_name=?", new String[]{currentPatternName}, null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case PATTERN_MAIN_LOADER:
                // The null check ignores later deliveries, such as a CursorLoader reloading after
                // the data changes, once the view exists. An empty cursor leaves the field null,
                // so the view is never built.
                if (patternView == null && data.moveToFirst()) {
                    currentPattern = ContentWrapper.getInstance().getPatternFullFromCursor(data);
                    // Whichever of the two loaders finishes second builds the view, so the result
                    // is the same in either order.
                    if (patternThreads != null) {
                        loadCurrentPattern();
                    }
                }
                break;
            case PATTERN_THREADS_LOADER:
                if (patternView == null && data.moveToFirst()) {
                    patternThreads = ContentWrapper.getInstance().getPatternThreadsFromCursor(data);
                    // Mirror of the check above: the thread list alone does not build the view
                    // until the pattern row has also arrived.
                    if (currentPattern != null) {
                        loadCurrentPattern();
                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public int getCurrentTool() {
        // Polled by the PatternView to decide what a tap does.
        return currentTool;
    }
}
