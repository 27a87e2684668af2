/*
 * Asks the user to confirm exporting the pattern as images, showing the target folder and page
 * count. OK sets the ok flag, calls the listener's ok and dismisses; any other way of closing ends
 * in onDismiss, which calls cancel. The listener is static, so it is shared by all instances and
 * must be set before the dialog closes. The instance is retained across configuration changes so
 * the flag and dialog survive recreation.
 */
package cz.alvidor.fit.lagodali.xstitch.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.interfaces.OnConfirmationListener;

/**
 * Potvrzeni exportu vzoru do obrazku.
 */
public class ExportPatternDialogFragment extends DialogFragment {

    private static final String KEY_FOLDER = "folder";
    private static final String KEY_PAGES_COUNT = "pages_count";
    public static boolean visible = false;

    /**
     * Read in onDismiss to tell a confirmed close from a cancelled one.
     */
    private boolean ok = false;
    private static OnConfirmationListener onConfirmationListener;

    public static ExportPatternDialogFragment getInstance(String folder, int pagesCount) {
        visible = true;
        ExportPatternDialogFragment fragment = new ExportPatternDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_FOLDER, folder);
        args.putInt(KEY_PAGES_COUNT, pagesCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.exportAsImages) + ":")
                .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before dismiss so onDismiss sees it and skips cancel.
                        ok = true;
                        onConfirmationListener.ok();
                        dismiss();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No callback here; onDismiss reports cancel because ok is still false.
                        dismiss();
                    }
                });

        // Inflated with no parent because the AlertDialog supplies the container via setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_export_as_images_dialog, null);

        // Falls back to an empty folder and zero pages when the arguments lack them.
        String folder = getArguments().getString(KEY_FOLDER, "");
        int pagesCount = getArguments().getInt(KEY_PAGES_COUNT, 0);

        TextView folderView = view.findViewById(R.id.folder);
        TextView pagesCountView = view.findViewById(R.id.pagesCount);

        folderView.setText(folder);
        pagesCountView.setText(String.valueOf(pagesCount));

        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, destroying the view during recreation would dismiss the
        // dialog; clearing the dismiss message stops that from reaching onDismiss and firing
        // cancel.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    public static void setOnConfirmationListener(OnConfirmationListener onConfirmationListener) {
        ExportPatternDialogFragment.onConfirmationListener = onConfirmationListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        visible = false;
        if (!ok)
            onConfirmationListener.cancel();
    }

}
