/*
 * Shows a success notice with a single return button and plays the upload_alert sound while the
 * dialog is being built. Pressing the button dismisses the dialog. onDismiss then passes the
 * dismissal to the host activity when that activity listens for dismissals.
 */
package com.solbevio.surefleet.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solbevio.surefleet.R;

public class SuccessDialog extends DialogFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Clears the default window background so only the inflated layout's own drawing shows.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        MediaPlayer mp = MediaPlayer.create(getContext(), R.raw.upload_alert);
        // Releases the player when the sound ends. A new player is created every time onCreateDialog(Bundle)
        // runs.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        // The sound starts before the layout is inflated; neither the button nor onDismiss stops
        // it, so it plays to the end even if the dialog closes first.
        mp.start();

        View view = inflater.inflate(R.layout.dialog_success, null);
        view.findViewById(R.id.return_success).setOnClickListener(this);

        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Only return_success has this class as its listener, so this is the only id that can
            // arrive here.
            case R.id.return_success:
                dismiss();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        FragmentActivity activity = getActivity();
        // The host activity receives the same DialogInterface only when it implements
        // OnDismissListener; other activities are not told.
        if(activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener)activity).onDismiss(dialog);
        }
    }
}
