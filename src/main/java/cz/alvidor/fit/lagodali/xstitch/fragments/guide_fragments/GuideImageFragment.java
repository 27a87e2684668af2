/*
 * Shows one page of the user guide as an image decoded to fit a square as wide as the shorter
 * screen side. The resource id comes from the arguments set by getInstance, so it survives
 * fragment recreation.
 */
package cz.alvidor.fit.lagodali.xstitch.fragments.guide_fragments;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.controllers.BitmapController;

/**
 * Jeden obrazek z navodu k pouziti (strankovani).
 */
public class GuideImageFragment extends Fragment {

    private static final String KEY_IMAGE_ID = "image_id";

    public GuideImageFragment() { }

    public static GuideImageFragment getInstance(int imageId) {
        GuideImageFragment fragment = new GuideImageFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_IMAGE_ID, imageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide_image, container, false);

        // Nastaveni obrazku navodu.
        ImageView guideImage = view.findViewById(R.id.guideImage);

        // Measures the current display to size the decoded bitmap.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int reqWidth, reqHeight;
        // Both sides take the shorter screen dimension, giving a square target: a 1080×1920
        // portrait screen yields 1080×1080, and the same screen in landscape at 1920×1080 also
        // yields 1080×1080.
        if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
            reqWidth = displayMetrics.widthPixels;
            reqHeight = displayMetrics.widthPixels;
        } else {
            reqWidth = displayMetrics.heightPixels;
            reqHeight = displayMetrics.heightPixels;
        }

        // BitmapController receives the resource id and the square target size, and the bitmap it
        // returns is set on the image view.
        guideImage.setImageBitmap(BitmapController.decodeSampledBitmapFromResource(getResources(), getArguments().getInt(KEY_IMAGE_ID), reqWidth, reqHeight));

        return view;
    }
}
