/*
 * Shows a wait dialog with a progress circle that turns from its current angle up to 360 degrees,
 * and keeps a reference to its title TextView. onCreateDialog inflates the layout, stores the
 * title view and starts spinProgress. The dialog has no buttons or timeout, so it stays open until
 * other code dismisses it, and onDismiss then informs the host activity.
 */
package com.solbevio.surefleet.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solbevio.surefleet.R;
import com.solbevio.surefleet.utils.CircleProgress;

import java.util.Timer;
import java.util.TimerTask;

public class ProcessingDialog extends DialogFragment {
    /**
     * Package-private so code in this package can reach the title; it stays null until
     * onCreateDialog runs.
     */
    TextView titleView;


    private int angle;
    /**
     * Each tick runs on a new Timer thread 25 ms after the previous one. It sets the angle,
     * requests a redraw with postInvalidate, increments angle and schedules the next tick.
     * Starting from 0, that is 361 ticks, at least about 9 s, until angle reaches 361.
     */
    private void spinProgress(final CircleProgress progressCircle){
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                if(angle <= 360) {
                    progressCircle.setAngle(angle);
                    progressCircle.postInvalidate();
                    angle++;
                    spinProgress(progressCircle);
                }
            }
        }, 25);
    }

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
        View view = inflater.inflate(R.layout.dialog_processing, null);
        // Replaced each time onCreateDialog(Bundle) runs, so it points to the current layout's title.
        titleView = view.findViewById(R.id.title_text_view);
        CircleProgress progress = view.findViewById(R.id.progress_circle);
        spinProgress(progress);
        builder.setCancelable(false);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        FragmentActivity activity = getActivity();
        // The host activity receives the same DialogInterface only when it implements
        // OnDismissListener.
        if (activity instanceof DialogInterface.OnDismissListener){
            ((DialogInterface.OnDismissListener)activity).onDismiss(dialog);
        }
    }

    @Override
    public void onPause() {
        // Nothing is stopped here, so the spin keeps running while the host is paused until angle
        // passes 360.
        super.onPause();
    }



}
