/*
 * Tells the user a detection was false, animates a progress circle from its current angle up to
 * 360 degrees and closes itself after 5 s. onCreateDialog inflates the layout, starts the
 * animation, attaches the caller's report listener and posts a delayed message. When that message
 * arrives, DismissHandler calls dismiss() through a weak reference. onDismiss and onPause remove
 * that message, so the timeout does not fire once the dialog has closed or the host has paused.
 */
package com.solbevio.surefleet.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solbevio.surefleet.R;
import com.solbevio.surefleet.utils.CircleProgress;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class FalseDetectionDialog extends DialogFragment {

    /**
     * Shared by every tick of the animation. It starts at 0 with the fragment and only increases.
     */
    private int angle;
    /**
     * Each tick runs on a new Timer thread 10 ms after the previous one. It sets the angle,
     * requests a redraw with postInvalidate, which may be called off the UI thread, increments
     * angle and schedules the next tick. Starting from 0, that is 361 ticks, at least about 3.6 s,
     * before angle reaches 361 and the chain stops.
     */
    private void animateProgress(final CircleProgress progressCircle){
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                if(angle <= 360) {
                    progressCircle.setAngle(angle);
                    progressCircle.postInvalidate();
                    angle++;
                    animateProgress(progressCircle);
                }
            }
        }, 10);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Clears the default window background so only the inflated layout's own drawing shows.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return view;
    }


    View.OnClickListener reportListener;
    /**
     * Must be set before onCreateDialog(Bundle) runs. A later call does not reach the button.
     */
    public void setReportListener(View.OnClickListener reportListener) {
        this.reportListener = reportListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_false_detection, null);
        CircleProgress progress = view.findViewById(R.id.progress_circle);
        animateProgress(progress);
        // A null reportListener leaves the button with no click handler. The button does not close
        // the dialog itself, so closing is left to the listener or to the 5 s timeout.
        view.findViewById(R.id.report_incident_button).setOnClickListener(reportListener);
        builder.setView(view);
        // 5000 ms is 5 s, after which dismiss() is called unless the dialog is dismissed or onPause() runs
        // first.
        dismissHandler.sendEmptyMessageDelayed(0, 5000);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        FragmentActivity activity = getActivity();
        if(activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener)activity).onDismiss(dialog);
        }
        dismissHandler.removeCallbacksAndMessages(null);
    }

    // Closes the dialog when the delayed message arrives
    static class DismissHandler extends Handler {
        /**
         * Held weakly so the queued message does not on its own keep the fragment reachable; a
         * collected fragment makes get() return null and the message is dropped.
         */
        private final WeakReference<FalseDetectionDialog> dialogRef;

        DismissHandler(FalseDetectionDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Unlike the accident timeout, this has no further check before calling dismiss().
                if (dialogRef != null && dialogRef.get() != null) {
                    dialogRef.get().dismiss();
                }
            }
        }
    }

    /**
     * Built together with the fragment and bound to the looper of the thread that constructs it.
     */
    private final DismissHandler dismissHandler = new DismissHandler(this);

    @Override
    public void onPause() {
        super.onPause();
        // The dismissal is not posted again on resume, because only onCreateDialog posts it.
        dismissHandler.removeCallbacksAndMessages(null);
    }

}
