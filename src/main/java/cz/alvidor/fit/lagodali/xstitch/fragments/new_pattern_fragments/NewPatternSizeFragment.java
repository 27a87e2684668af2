/*
 * Lets the user pick the pattern's width and height in stitches while keeping the imported image's
 * aspect ratio (width divided by height). onCreateView reads the ratio from the
 * NewPatternController singleton and derives bounds so that neither dimension leaves the
 * controller's minimum and maximum pattern size. It then seeds both fields and the controller. Two
 * text watchers couple the fields: editing one recomputes the other, sends the controller the
 * value or the nearest bound, shows an error when out of range and tells the parent whether
 * swiping to the next page is allowed.
 */
package cz.alvidor.fit.lagodali.xstitch.fragments.new_pattern_fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.controllers.NewPatternController;
import cz.alvidor.fit.lagodali.xstitch.fragments.TabBaseFragment;

/**
 * Fragment for setting the size of imported pattern
 */
public class NewPatternSizeFragment extends TabBaseFragment {

    /**
     * Parent fragment, told after every edit whether the current size is valid so it can enable or
     * block page swiping.
     */
    private TabBaseFragment.OnPageSwipeListener listener;
    // calculation constants
    private int MAX_WIDTH;
    /**
     * Recomputed in each onCreateView from the aspect ratio, so the bounds of one dimension also
     * keep the other dimension within the controller's limits.
     */
    private int MAX_HEIGHT;
    private int MIN_WIDTH;
    private int MIN_HEIGHT;
    // aspect ratio that depends on the imported image
    private float mAspectRatio = 1;
    // the current size
    private int mWidth;
    /**
     * Last value parsed or derived; the watchers compare against it to tell a real edit from the
     * echo of their own setText calls.
     */
    private int mHeight;
    // views
    private EditText mWidthField;
    private EditText mHeightField;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment must implement OnPageSwipeListener, otherwise this cast throws
        // ClassCastException.
        listener = (OnPageSwipeListener) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_pattern_size, container, false);
        setTitle(getString(R.string.adjust_size));

        final NewPatternController npCtrl = NewPatternController.getInstance();

        mAspectRatio = npCtrl.getAspectRatio();

        // A wide image (ratio above 1) is limited by its width, so the width gets the absolute
        // maximum and the height gets the absolute minimum; a ratio of exactly 1 takes the else
        // branch, which gives the same bounds.
        if (mAspectRatio > 1) {
            MAX_WIDTH = NewPatternController.MAX_PATTERN_SIZE;
            // With a ratio of 2.0 the minimum width is twice MIN_PATTERN_SIZE, so the derived
            // height can reach MIN_PATTERN_SIZE.
            MIN_WIDTH = Math.round(NewPatternController.MIN_PATTERN_SIZE * mAspectRatio);

            // With a ratio of 2.0 the maximum height is half of MAX_PATTERN_SIZE, matching the
            // maximum width.
            MAX_HEIGHT = Math.round(MAX_WIDTH / mAspectRatio);
            MIN_HEIGHT = NewPatternController.MIN_PATTERN_SIZE;
        } else {
            // A tall image is limited by its height; with a ratio of 0.5 the maximum width is half
            // of MAX_PATTERN_SIZE.
            MAX_WIDTH = Math.round(NewPatternController.MAX_PATTERN_SIZE * mAspectRatio);
            MIN_WIDTH = NewPatternController.MIN_PATTERN_SIZE;

            MAX_HEIGHT = NewPatternController.MAX_PATTERN_SIZE;
            // With a ratio of 0.5 the minimum height is twice MIN_PATTERN_SIZE.
            MIN_HEIGHT = Math.round(NewPatternController.MIN_PATTERN_SIZE / mAspectRatio);
        }

        // The start width is 100, kept within the width limits, and the height is derived from
        // it. For example, a ratio of 2.0 gives height 50.
        mWidth = Math.max(MIN_WIDTH, Math.min(NewPatternController.DEFAULT_PATTERN_WIDTH, MAX_WIDTH));
        mWidthField = (EditText) view.findViewById(R.id.widthEditText);
        // The text is set before any watcher is attached, so seeding the fields does not run the
        // validation logic.
        mWidthField.setText(mWidth + "");

        mHeightField = (EditText) view.findViewById(R.id.heightEditText);
        setUpHeight();

        // The controller gets the starting size here, because the watchers that normally update it
        // are not attached yet.
        npCtrl.setPatternWidth(mWidth);
        npCtrl.setPatternHeight(mHeight);

        mWidthField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // restrict the length of the input in the field
                if (s.length() > 6) {

                    // setText re-enters this watcher with the shortened text before the rest of
                    // this call runs, and this call then reads that same shortened text.
                    mWidthField.setText(s.subSequence(0, 5));
                }

                int oldWidth = mWidth;
                mWidth = getInt(mWidthField);
                // setUpHeight rewrites the height field, which fires the height watcher; that
                // watcher parses the value just stored in mHeight, sees no change and so does not
                // call setUpWidth back, which ends the loop.
                if (oldWidth != mWidth)
                    setUpHeight();


                // This check runs after the height watcher fired inside setUpHeight, so the width
                // result sets the final swipe state. An emptied field parses as 0 and is reported
                // as below MIN_WIDTH.
                if (mWidth > MAX_WIDTH) {
                    npCtrl.setPatternWidth(MAX_WIDTH);
                    mWidthField.setError(getResources().getString(R.string.widthOnly) + " > " + MAX_WIDTH);
                    listener.onPageSwipeStateChanged(false);
                } else if (mWidth < MIN_WIDTH) {
                    npCtrl.setPatternWidth(MIN_WIDTH);
                    mWidthField.setError(getResources().getString(R.string.widthOnly) + " < " + MIN_WIDTH);
                    listener.onPageSwipeStateChanged(false);
                } else {
                    npCtrl.setPatternWidth(mWidth);
                    mWidthField.setError(null);
                    listener.onPageSwipeStateChanged(true);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mHeightField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int oldHeight = mHeight;
                // An edit that comes from setUpHeight parses to the mHeight value just set, so
                // setUpWidth is skipped; only a user edit recomputes the width.
                mHeight = getInt(mHeightField);
                if (oldHeight != mHeight)
                    setUpWidth();

                // Mirrors the width check: the controller receives the nearest bound, the field
                // shows the limit, and swiping is blocked until the value is back in range.
                if (mHeight > MAX_HEIGHT) {
                    npCtrl.setPatternHeight(MAX_HEIGHT);
                    mHeightField.setError(getResources().getString(R.string.heightOnly) + " > " + MAX_HEIGHT);
                    listener.onPageSwipeStateChanged(false);
                } else if (mHeight < MIN_HEIGHT) {
                    npCtrl.setPatternHeight(MIN_HEIGHT);
                    mHeightField.setError(getResources().getString(R.string.heightOnly) + " < " + MIN_HEIGHT);
                    listener.onPageSwipeStateChanged(false);
                } else {
                    npCtrl.setPatternHeight(mHeight);
                    mHeightField.setError(null);
                    listener.onPageSwipeStateChanged(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return view;
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    @Override
    public void onShow() {
        super.onShow();

    }

    /**
     * Returns 0 for text Integer.parseInt rejects: empty, sign-only or beyond the int range.
     * Callers treat 0 as an ordinary value, so it goes through the same range checks.
     */
    private int getInt(EditText et) {
        int num;

        try {
            num = Integer.parseInt(et.getText().toString());
        } catch (NumberFormatException e) {
            num = 0;
        }

        return num;
    }

    /**
     * Sets the correct value to the height view based on the given width
     */
    private void setUpHeight() {
        // Math.round on the float quotient; width 100 with ratio 1.5 gives 66.67, so height 67.
        mHeight = Math.round(mWidth / mAspectRatio);
        // A zero height is shown as an empty field; the height watcher then parses "" as 0, which
        // equals mHeight, so no update bounces back.
        if (mHeight != 0)
            mHeightField.setText(mHeight + "");
        else
            mHeightField.setText("");
    }

    /**
     * Sets the correct value to the width view based on the given height
     */
    private void setUpWidth() {
        // Rounding can drift on a round trip: height 67 with ratio 1.5 gives 100.5, which rounds
        // to 101, not the original 100.
        mWidth = Math.round(mHeight * mAspectRatio);
        if (mWidth != 0)
            mWidthField.setText(mWidth + "");
        else
            mWidthField.setText("");
    }

    /**
     * Hides the soft keyboard when either size field loses focus.
     */
    private class MyFocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            // Only the two size fields are handled; focus changes on any other view are ignored.
            if (v.getId() == R.id.heightEditText || v.getId() == R.id.widthEditText) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
    }


}
