/*
 * Base dialog fragment that keeps its host activity, a progress dialog and an inflated layout for
 * subclasses. It switches between acting as a dialog and acting as an embedded fragment with an
 * options menu.
 */
package gr.mivilin.customactionbar;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

/**
 * Το CustomDialogFragment αποτελεί το πρότυπο των dialog fragments.
 *
 */

public class CustomDialogFragment extends DialogFragment {
    protected Activity activityContext;
    protected ProgressDialog progressDialog;
    protected Dialog dialog;
    protected View layoutView;
    protected boolean usedAsDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = getActivity();
        progressDialog = new ProgressDialog(activityContext);
        // Defaults to dialog use, which also turns the options menu off.
        setUsedAsDialog(true);
    }

    protected void showView(int idOflayout, LayoutInflater inflater, ViewGroup container) {
        layoutView = inflater.inflate(idOflayout, container, false);
        // The dialog is captured here, so setTitleOfDialog needs showView to have run first.
        dialog = getDialog();
    }

    protected void setTitleOfDialog(String title) {
        if (usedAsDialog)
            dialog.setTitle(title);
    }

    protected void setUsedAsDialog(boolean usedAsDialog) {
        setHasOptionsMenu(!usedAsDialog);
        this.usedAsDialog = usedAsDialog;
    }
}
