/*
 * Shows the picked image as the first step of new-pattern creation and records its real dimensions
 * in the NewPatternController singleton. For display, the image is decoded downsampled to fit the
 * screen's shorter side. The full-size width and height are read separately and swapped when the
 * media store reports a 90 or 270 degree rotation. From those sizes it derives the aspect ratio
 * and a pattern height that keeps the current pattern width in proportion. If decoding fails, or
 * the change button is tapped, the hosting activity restarts the new-pattern flow.
 */
package cz.alvidor.fit.lagodali.xstitch.fragments.new_pattern_fragments;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.controllers.BitmapController;
import cz.alvidor.fit.lagodali.xstitch.controllers.NewPatternController;
import cz.alvidor.fit.lagodali.xstitch.fragments.TabBaseFragment;
import cz.alvidor.fit.lagodali.xstitch.interfaces.FragmentChanger;

/**
 * Fragment shows choosed image tab and change button.
 *
 * @see Fragment
 */
public class NewPatternImageFragment extends TabBaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_pattern_image,
                container, false);
        setTitle(getString(R.string.choose_image));

        NewPatternController npCtrl = NewPatternController.getInstance();

        Uri selectedImage = npCtrl.getSelectedImage();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        Log.i("metrics", "width: " + displayMetrics.widthPixels + " height: " + displayMetrics.heightPixels);

        // The shorter screen side bounds both decode dimensions, so the preview fits whichever way
        // the device is held; for example, a 1080x1920 screen gives 1080.
        int shorterSide =
                (displayMetrics.widthPixels < displayMetrics.heightPixels ? displayMetrics.widthPixels : displayMetrics.heightPixels);
        Bitmap image = BitmapController.decodeSampledBitmapFromUri(getContext(), selectedImage, shorterSide, shorterSide);
        // A null bitmap means the Uri could not be decoded. The flow restarts and the rest of the
        // setup, including the controller reset, is skipped.
        if (image == null) {
            Toast.makeText(getContext(), R.string.illegal_image, Toast.LENGTH_SHORT).show();
            ((FragmentChanger) getActivity()).startNewPattern();
            return view;
        }

        Log.i("metrics", "width: " + image.getWidth() + " height: " + image.getHeight());

        Point size = BitmapController.getDimensionsFromUri(getContext(), selectedImage);

        int width = size.x;
        int height = size.y;

        // The labelled block lets a null cursor leave with break, so the dimensions stay
        // unswapped.
        close: {
            String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
            Cursor cur = getContext().getContentResolver().query(selectedImage, orientationColumn, null, null, null);
            int orientation = -1;
            if (cur == null) break close;
            // An empty cursor leaves orientation at -1, so no swap happens.
            if (cur.moveToFirst()) {
                orientation = cur.getInt(0);
            }
            cur.close();
            // A rotated image has its width and height stored sideways; for example, a 4000x3000
            // file tagged 90 becomes 3000x4000.
            if (orientation == 90 || orientation == 270) {
                int temp = width;
                width = height;
                height = temp;
            }
        }

        // The sizes below are written after this reset.
        npCtrl.reset();

        npCtrl.setImageWidth(width);
        npCtrl.setImageHeight(height);
        // The float cast avoids integer division: 3000 / 4000 gives 0.75 instead of 0.
        npCtrl.setAspectRatio((float) width / height);
        // The height follows the current pattern width; for example, width 100 with ratio 0.75
        // gives round(133.33) = 133.
        npCtrl.setPatternHeight(Math.round(npCtrl.getPatternWidth() / npCtrl.getAspectRatio()));

        ((ImageView) view.findViewById(R.id.selected_image)).setImageBitmap(image);

        Button btnChangeImage = view.findViewById(R.id.changeImage);
        btnChangeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FragmentChanger) getActivity()).startNewPattern();
            }
        });
        return view;
    }
}
