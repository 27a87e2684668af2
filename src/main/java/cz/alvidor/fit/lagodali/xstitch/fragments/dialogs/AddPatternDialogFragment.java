/*
 * Asks the user for a new pattern's name and stores it in the NewPatternController singleton.
 * While the dialog is open, a CursorLoader reads every patterns_main row through the content
 * provider. A text watcher compares each edit against those names to flag duplicates, and the
 * create button accepts the name only when no error is shown. The static visible flag is raised by
 * getInstance and lowered in onDismiss, which also passes the dismissal on to an optional
 * listener.
 */
package cz.alvidor.fit.lagodali.xstitch.fragments.dialogs;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.controllers.NewPatternController;
import cz.alvidor.fit.lagodali.xstitch.database.ContentWrapper;
import cz.alvidor.fit.lagodali.xstitch.database.XStitchContentProvider;
import cz.alvidor.fit.lagodali.xstitch.model.EmPattern;

import java.util.ArrayList;
import java.util.List;

public class AddPatternDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int ALL_PATTERNS_LOADER = 1;

    /**
     * Static, so all instances share it: it becomes true in getInstance and false when any
     * instance is dismissed.
     */
    public static boolean visible;

    /**
     * Stays empty until the loader delivers its data, so until then no name is reported as a
     * duplicate.
     */
    private List<EmPattern> allPatterns = new ArrayList<>();

    private DialogInterface.OnDismissListener onDismissListener;

    public static AddPatternDialogFragment getInstance() {
        visible = true;
        return new AddPatternDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_pattern_dialog, container, false);
        getDialog().setTitle(getResources().getString(R.string.name) + ":");
        // Starts the loader with id 1, or reconnects to it. Results arrive in onLoadFinished.
        // Because the provider registers query cursors on PATTERNS_MAIN_URI, a later insert
        // through that URI makes the loader deliver a fresh list.
        getLoaderManager().initLoader(ALL_PATTERNS_LOADER, null, this);

        final EditText patternName = (EditText) view.findViewById(R.id.pattern_name);
        patternName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The comparison is exact and case-sensitive: with a stored pattern "Rose", typing
                // "Rose" sets the error, while "Rose2" or "rose" clears it.
                boolean patternExists = false;
                String currentText = s.toString();

                for (EmPattern ep : allPatterns) {
                    if (currentText.equals(ep.getName())) {
                        patternExists = true;
                        break;
                    }
                }

                if (patternExists) {
                    patternName.setError(getResources().getString(R.string.nameExists));
                } else {
                    patternName.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Button create = (Button) view.findViewById(R.id.create_pattern);
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name gets an error here, so the check below fails and the dialog stays
                // open. A duplicate name already carries the watcher's error, so it is rejected in
                // the same way.
                if (patternName.getText().toString().equals("")) {
                    patternName.setError(getResources().getString(R.string.emptyNameIsNotAllowed));
                }
                if (patternName.getError() == null) {
                    NewPatternController.getInstance().setPatternName(patternName.getText().toString());
                    dismiss();
                }
            }
        });
        return view;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.onDismissListener = listener;
    }

    /**
     * Clears the shared flag after the framework's own dismissal handling, then forwards the
     * dialog to the listener if one was set.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        AddPatternDialogFragment.visible = false;
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    /**
     * Requests every column of every patterns_main row, with no filter or sort order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getContext(), XStitchContentProvider.PATTERNS_MAIN_URI,
                null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Replaces the whole list, so text typed before a reload is only checked against the new
        // names on the next edit.
        allPatterns = ContentWrapper.getInstance().getAllPatternsMainFromCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
