/*
 * Shows a blank placeholder screen: it clears the activity title and inflates fragment_empty
 * without attaching it, leaving the container to the fragment manager.
 */
package cz.alvidor.fit.lagodali.xstitch.fragments.nav_drawer_fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cz.alvidor.fit.lagodali.xstitch.R;

public class EmptyFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Blanks the title so a title left by an earlier screen does not remain.
        getActivity().setTitle("");
        return inflater.inflate(R.layout.fragment_empty, container, false);
    }
}
