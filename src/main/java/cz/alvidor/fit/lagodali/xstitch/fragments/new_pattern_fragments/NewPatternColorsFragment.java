/*
 * Shows the colour settings step of new-pattern creation and writes each change straight into the
 * shared NewPatternController singleton: the colour count, the yarn brand and the quantization
 * algorithm. The colour count field is checked on every keystroke. An out-of-range value is
 * clamped in the controller, flagged on the field, and reported to the parent fragment so it can
 * block swiping onward until the value is in range. The parent fragment must implement
 * OnPageSwipeListener, because onAttach casts to it.
 */
package cz.alvidor.fit.lagodali.xstitch.fragments.new_pattern_fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.controllers.NewPatternController;
import cz.alvidor.fit.lagodali.xstitch.fragments.TabBaseFragment;

/**
 * Fragment class with colors settings in create pattern. Contains settings for:
 * algorithm, yarns and color number.
 *
 * @see Fragment
 */
public class NewPatternColorsFragment extends TabBaseFragment {
    /**
     * Last value read from the field; an empty or unparsable entry reads as 0.
     */
    private int mNumberOfColors = NewPatternController.DEFAULT_NUMBER_OF_COLORS;

    private EditText mNumberOfColorsField;

    /**
     * Parent fragment, told whether swiping onward is allowed; if the parent does not implement
     * the interface, the cast in onAttach throws ClassCastException.
     */
    private TabBaseFragment.OnPageSwipeListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (TabBaseFragment.OnPageSwipeListener) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_pattern_color,
                container, false);

        setTitle(getString(R.string.adjust_colors));

        // Each new view starts from the default count. The field is filled before the watcher is
        // added, so this setText neither pushes a value to the controller nor toggles swiping.
        mNumberOfColors = NewPatternController.DEFAULT_NUMBER_OF_COLORS;
        mNumberOfColorsField = view.findViewById(R.id.numberOfColorsEditText);
        mNumberOfColorsField.setText(String.valueOf(mNumberOfColors));

        final NewPatternController npCtrl = NewPatternController.getInstance();

        mNumberOfColorsField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                mNumberOfColors = getInt(mNumberOfColorsField);

                // Clamps the controller to the nearest bound rather than keeping the old value,
                // and disables swiping. For example, typing anything above MAX_NUMBER_OF_COLORS
                // stores the maximum and shows an error on the field.
                if (mNumberOfColors > NewPatternController.MAX_NUMBER_OF_COLORS) {
                    npCtrl.setPatternNumberOfColors(NewPatternController.MAX_NUMBER_OF_COLORS);
                    mNumberOfColorsField.setError(getResources().getString(R.string.numberOfColors) + " > 130");
                    listener.onPageSwipeStateChanged(false);
                } else if (mNumberOfColors < NewPatternController.MIN_NUMBER_OF_COLORS) {
                    // A cleared field reads as 0 through getInt and is checked here like any other
                    // value.
                    npCtrl.setPatternNumberOfColors(NewPatternController.MIN_NUMBER_OF_COLORS);
                    mNumberOfColorsField.setError(getResources().getString(R.string.numberOfColors) + " < 1");
                    listener.onPageSwipeStateChanged(false);
                } else {
                    // Only an in-range value is stored as typed; it also clears the error and
                    // re-enables swiping.
                    npCtrl.setPatternNumberOfColors(mNumberOfColors);
                    mNumberOfColorsField.setError(null);
                    listener.onPageSwipeStateChanged(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        RadioGroup rgYarns = view.findViewById(R.id.yarns);
        rgYarns.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup arg0, int arg1) {
                // DMC is the fallback for any checked id not listed below, including -1 when the
                // group's selection is cleared.
                String yarnName = "DMC";
                switch (arg1) {
                    case R.id.anchor:
                        yarnName = "Anchor";
                        break;
                    case R.id.gamma:
                        yarnName = "Gamma";
                        break;
                    case R.id.jpcoats:
                        yarnName = "J&P Coats";
                        break;
                    case R.id.sullivans:
                        yarnName = "Sullivans";
                        break;
                }
                // The yarn is stored as its display name string, not as a view id.
                npCtrl.setYarn(yarnName);
            }
        });

        RadioGroup rgAlgorithms = view.findViewById(R.id.algorithms);
        rgAlgorithms.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup arg0, int arg1) {
                // KMEANS is the fallback for any id other than the two algorithm buttons.
                int algorithm = NewPatternController.KMEANS;
                switch (arg1) {
                    case R.id.kmeans:
                        algorithm = NewPatternController.KMEANS;
                        break;
                    case R.id.octree:
                        algorithm = NewPatternController.OCTREE;
                        break;
                }
                npCtrl.setAlgorithm(algorithm);
            }
        });

        return view;
    }

    /**
     * Parses the field text. NumberFormatException covers an empty field, non-digits and values
     * outside int range; each returns 0, which the watcher then checks against the bounds.
     */
    private int getInt(EditText e) {
        int integer;
        try {
            integer = Integer.parseInt(e.getText().toString());
        } catch (NumberFormatException ex) { //this is needed because you can clear a field
            integer = 0;
        }

        return integer;
    }
}
